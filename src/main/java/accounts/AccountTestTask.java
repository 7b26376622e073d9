/*
 * Checks that a cloud account works by connecting and then listing the root folder in the
 * background, while an indeterminate progress dialog is shown. The result is null on success or an
 * error message, and onPostExecute turns it into a toast. The context is held weakly, so if it is
 * gone the test is skipped and no toast appears.
 */
package accounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import app.drive.AuthRequiredException;
import app.drive.CloudProvider;
import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class AccountTestTask extends AsyncTask<Void, Void, Object> {

    public final CloudAccount account;

    public final ProgressDialog progress;

    public final CloudProvider client;

    public final WeakReference<Context> contextRef;

    public AccountTestTask(Context context, CloudAccount cloudAccount, CloudProvider cloudProvider) {
        contextRef = new WeakReference<Context>(context);
        account = cloudAccount;
        progress = new ProgressDialog(context);
        client = cloudProvider;
    }

    @Override
    public final Object doInBackground(Void... params) {
        CloudProvider provider = client;
        Context context = contextRef.get();
        String ret = null;
        if (context != null) {
            // An authentication exception is swallowed here; the root listing below decides
            // whether the test passed.
            try {
                provider.connect(context, account);
            } catch(AuthRequiredException e) {
            }
            // Only the cursor's presence matters: non-null means success and it is closed at once,
            // while null means failure, reported with the provider's message or a generic text.
            Cursor cursor = provider.listFiles("/", null, new String[] { "_name" });
            if (cursor != null)
                cursor.close();
            else {
                ret = provider.getErrorMessage(context, true);
                if (ret == null)
                    ret = context.getString(R.string.test_failed);
            }
        }
        return ret;
    }

    @Override
    public final void onPreExecute() {
        final ProgressDialog progress = this.progress;
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setProgressNumberFormat(null);
        progress.setProgressPercentFormat(null);
        progress.setTitle(R.string.please_wait);
        progress.show();
    }

    @Override
    public final void onPostExecute(Object result) {
        // The dialog is dismissed before the context check, so it closes even when no toast can be
        // shown.
        PluginActivity.dismissDialog(progress);
        Context context = contextRef.get();
        if (context != null) {
            if (result == null)
                Toast.makeText(context, R.string.test_success, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, (String)result, Toast.LENGTH_SHORT).show();
        }
    }
}
