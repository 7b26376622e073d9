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

public final class AccountTestTask extends AsyncTask<Void, Void, Object> {

    public final CloudAccount account;

    public final ProgressDialog progress;

    public final CloudProvider client;

    public final WeakReference<Context> contextRef;

    public AccountTestTask(Context c, CloudAccount a, CloudProvider p) {
        contextRef = new WeakReference<Context>(c);
        account = a;
        progress = new ProgressDialog(c);
        client = p;
    }

    @Override
    public final Object doInBackground(Void... params) {
        CloudProvider p = client;
        Context c = contextRef.get();
        String ret = null;
        if (c != null) {
            try {
                p.connect(c, account);
            } catch(AuthRequiredException e) {
            }
            Cursor cursor = p.listFiles("/", null, new String[] { "_name" });
            if (cursor != null)
                cursor.close();
            else {
                ret = p.getDisplayName(c, true);
                if (ret == null)
                    ret = c.getString(2131624002);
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
        progress.setTitle(2131623988);
        progress.show();
    }

    @Override
    public final void onPostExecute(Object result) {
        PluginActivity.dismissDialog(progress);
        Context c = contextRef.get();
        if (c != null) {
            if (result == null)
                Toast.makeText(c, 2131624003, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(c, (String)result, Toast.LENGTH_SHORT).show();
        }
    }
}
