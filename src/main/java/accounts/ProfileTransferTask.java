package accounts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import crypto.CryptoHelper;
import ru.dornezo.zarchivercloud.PluginActivity;

public final class ProfileTransferTask extends AsyncTask<Uri, Void, Object> {

    public final int mode;

    public final WeakReference<Context> contextRef;

    public final ProgressDialog progress;

    public ProfileTransferTask(Context c, int m) {
        mode = m;
        switch (m) {
        case 1:
            contextRef = new WeakReference<Context>(c);
            progress = new ProgressDialog(c);
            break;
        default:
            contextRef = new WeakReference<Context>(c);
            progress = new ProgressDialog(c);
            break;
        }
    }

    @Override
    public final Object doInBackground(Uri... params) {
        switch (mode) {
        case 0:
            {
                Context c = contextRef.get();
                String ret = null;
                if (c != null) {
                    ContentResolver cr = c.getContentResolver();
                    try {
                        ParcelFileDescriptor pfd = cr.openFileDescriptor(params[0], "w");
                        if (pfd != null) {
                            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                            OutputStreamWriter w = new OutputStreamWriter(out);
                            w.write("ZA Cloud Profile file\n");
                            String k = CryptoHelper.generateSecret();
                            byte[] key = k.getBytes();
                            int count = c.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE).getInt("pcount", 0);
                            w.write("ZAC/02" + ":" + count + "#" + k);
                            w.write("\n");
                            w.write(CryptoHelper.encrypt("test" + CryptoHelper.generateSecret(), key));
                            w.write("\n");
                            for (int i = 0; i < count ; ++i) {
                                w.write(CryptoHelper.encrypt(CloudAccounts.serializeAccount(CloudAccounts.loadAccount(c, Integer.toString(i))), key));
                                w.write("\n");
                            }
                            w.flush();
                            w.close();
                            pfd.close();
                        } else {
                            throw new FileNotFoundException();
                        }
                    } catch (IOException e) {
                        ret = e.getMessage();
                    }
                }
                return ret;
            }
        default:
            {
                Context c = contextRef.get();
                String ret = null;
                if (c != null) {
                    ContentResolver cr = c.getContentResolver();
                    try {
                        final ParcelFileDescriptor pfd = cr.openFileDescriptor(params[0], "r");
                        if (pfd != null) {
                            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                            BufferedReader r = new BufferedReader(new InputStreamReader(in));
                            final int idx = c.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE).getInt("pcount", 0);
                            r.readLine();
                            byte[] key;
                            int count;
                            String line = r.readLine();
                            if (line.startsWith("ZAC/02")) {
                                key = line.substring(line.indexOf('#') + 1).getBytes();
                                count = Integer.parseInt(line.substring(line.indexOf(':')+1, line.indexOf('#')));
                                line = CryptoHelper.decrypt(r.readLine(), key);
                                if (line != null && line.startsWith("test")) {
                                        // all right
                                } else
                                    return c.getString(2131623980);
                            } else {
                                key = "ZArchiverCloud".getBytes("UTF-8");
                                line = CryptoHelper.decrypt(line, key);
                                if (line != null) {
                                    if (line.startsWith("ZAC")) {
                                        count = Integer.parseInt(line.substring(line.indexOf(':')+1));
                                    } else
                                        return c.getString(2131623980);
                                } else
                                    return c.getString(2131623980);
                            }
                            for (int i = 0; i < count; ++i) {
                                CloudAccount a = CloudAccounts.parseAccount(CryptoHelper.decrypt(r.readLine(), key));
                                if (a != null) {
                                    a.key = Integer.toString(idx + i);
                                    CloudAccounts.addAccount(c, a);
                                }
                            }
                            r.close();
                            pfd.close();
                        } else {
                            throw new FileNotFoundException();
                        }
                    } catch (IOException e) {
                        ret = e.getMessage();
                    } catch (Exception e) {
                        ret = c.getString(2131623980);
                    }
                }
                return ret;
            }
        }
    }

    @Override
    public final void onPreExecute() {
        switch (mode) {
        case 0:
            {
                final ProgressDialog p = progress;
                p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                p.setIndeterminate(true);
                p.setProgressNumberFormat(null);
                p.setProgressPercentFormat(null);
                p.setTitle(2131623988);
                p.show();
            }
            break;
        default:
            {
                final ProgressDialog p = progress;
                p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                p.setIndeterminate(true);
                p.setProgressNumberFormat(null);
                p.setProgressPercentFormat(null);
                p.setTitle(2131623988);
                p.show();
            }
            break;
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (mode) {
        case 0:
            {
                PluginActivity.dismissDialog(progress);
                Context c = contextRef.get();
                if (c != null) {
                    if (result == null)
                        Toast.makeText(c, 2131623990, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(c, (String)result, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            {
                PluginActivity.dismissDialog(progress);
                Context c = contextRef.get();
                if (c != null) {
                    if (result == null) {
                        if (c instanceof PluginActivity)
                            ((PluginActivity)c).reloadAccounts();
                        Toast.makeText(c, 2131623991, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(c, (String)result, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
}
