/*
 * Checks a Google account on a background thread by building a Drive client for it and fetching
 * the user field of About. onPostExecute then does one of two things: it feeds a success intent
 * carrying checkOk and authAccount straight into the activity's onActivityResult, or it launches
 * the recovery intent taken from a UserRecoverableAuthIOException so the user can grant access.
 * The caller must set activityRef and accountName before executing, as
 * DriveCloudProvider.handleAuthResult does.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;

import ru.dornezo.zarchivercloud.PluginActivity;

/**
 * Checks in the background that the chosen account can reach Drive, and hands the outcome back to
 * the activity under request code 100.
 * A failed check cancels the task, so nothing is handed back.
 */
public final class AccountAuthTask extends AsyncTask<Void, Void, Intent> {

    /**
     * Held weakly so the activity can be collected while the request runs; onPostExecute casts it
     * to Activity and then to PluginActivity, so it must refer to one.
     */
    public WeakReference<Context> activityRef;
    public String accountName;

    @Override
    protected Intent doInBackground(Void... voids) {
        Context context = activityRef.get();
        // If the activity is already gone, the task cancels itself, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (context == null) {
            cancel(true);
            return null;
        }
        // Create a Drive client to verify token
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccountName(accountName);
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName("ZArchiver Cloud")
                .build();
        try {
            // The reply content is not used: a normal return means the account has a usable token,
            // and control falls through to return null.
            drive.about().get().setFields("user").execute();
        } catch (UserRecoverableAuthIOException e) {
            // A recoverable auth failure returns the intent that lets the user resolve it, and
            // onPostExecute starts it.
            return e.getIntent();
        } catch (IOException ignore) {
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Intent result) {
        Activity activity = (Activity) activityRef.get();
        if (activity != null) {
            // null here means the check passed, since failures either returned an intent or
            // cancelled the task.
            if (result == null) {
                result = new Intent();
                result.putExtra("checkOk", "ok");
                // When this intent reaches handleAuthResult, checkOk makes it stop re-checking and
                // return the account name as the token.
                result.putExtra("authAccount", accountName);
                ((PluginActivity) activity).onActivityResult(PluginActivity.REQUEST_LOGIN, Activity.RESULT_OK, result);
            } else
                activity.startActivityForResult(result, PluginActivity.REQUEST_LOGIN);
        }
    }

    public AccountAuthTask() {
    }
}
