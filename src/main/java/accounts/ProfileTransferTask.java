/*
 * Exports stored accounts to a profile file or imports them from one, chosen by the mode given at
 * construction: 0 writes and any other value reads. The file is the Uri passed to execute, opened
 * through the content resolver. doInBackground returns null on success or an error message, and
 * onPostExecute dismisses the progress dialog and shows a toast, reloading the activity's accounts
 * after a good import. The context is held weakly, so if it is gone nothing is read or written.
 */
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
import ru.dornezo.zarchivercloud.R;

public final class ProfileTransferTask extends AsyncTask<Uri, Void, Object> {

    public final int mode;

    public final WeakReference<Context> contextRef;

    public final ProgressDialog progress;

    /**
     * Both branches build the same weak reference and dialog, so every mode gets a dialog bound to
     * the given context.
     */
    public ProfileTransferTask(Context context, int transferMode) {
        mode = transferMode;
        switch (transferMode) {
        case 1:
            contextRef = new WeakReference<Context>(context);
            progress = new ProgressDialog(context);
            break;
        default:
            contextRef = new WeakReference<Context>(context);
            progress = new ProgressDialog(context);
            break;
        }
    }

    @Override
    public final Object doInBackground(Uri... params) {
        switch (mode) {
        case 0:
            {
                Context context = contextRef.get();
                String ret = null;
                if (context != null) {
                    ContentResolver resolver = context.getContentResolver();
                    try {
                        // A null descriptor is turned into FileNotFoundException so that it
                        // reaches the IOException handler and its message becomes the result.
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(params[0], "w");
                        if (pfd != null) {
                            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                            OutputStreamWriter writer = new OutputStreamWriter(out);
                            writer.write("ZA Cloud Profile file\n");
                            // A new random secret is made for each export, and its bytes are the
                            // encryption key for every line that follows.
                            String secret = CryptoHelper.generateSecret();
                            byte[] key = secret.getBytes();
                            int count = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE).getInt("pcount", 0);
                            // The second line has the form ZAC/02:<count>#<secret>, for example
                            // ZAC/02:3#s for count 3 and secret s; import splits it at the colon
                            // and the hash.
                            writer.write("ZAC/02" + ":" + count + "#" + secret);
                            writer.write("\n");
                            // The encrypted check line starts with test, so import can tell
                            // whether decryption with the key worked.
                            writer.write(CryptoHelper.encrypt("test" + CryptoHelper.generateSecret(), key));
                            writer.write("\n");
                            // Accounts are loaded by the keys 0 to count-1, where count is the
                            // stored pcount preference (default 0); each one is serialized,
                            // encrypted and written on its own line.
                            for (int i = 0; i < count ; ++i) {
                                writer.write(CryptoHelper.encrypt(CloudAccounts.serializeAccount(CloudAccounts.loadAccount(context, Integer.toString(i))), key));
                                writer.write("\n");
                            }
                            writer.flush();
                            writer.close();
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
                Context context = contextRef.get();
                String ret = null;
                if (context != null) {
                    ContentResolver resolver = context.getContentResolver();
                    try {
                        final ParcelFileDescriptor pfd = resolver.openFileDescriptor(params[0], "r");
                        if (pfd != null) {
                            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            // Imported accounts are numbered from the current count onward, after
                            // the existing ones.
                            final int firstSlot = context.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE).getInt("pcount", 0);
                            // The first line is a header and is not checked.
                            reader.readLine();
                            byte[] key;
                            int count;
                            // If the file ends early this is null, and startsWith throws, which
                            // the generic handler reports as the profile-file error.
                            String line = reader.readLine();
                            // Current format: the key is everything after the hash and the count
                            // sits between the colon and the hash; the check line must decrypt to
                            // text starting with test, or the file is rejected before anything is
                            // imported.
                            if (line.startsWith("ZAC/02")) {
                                key = line.substring(line.indexOf('#') + 1).getBytes();
                                count = Integer.parseInt(line.substring(line.indexOf(':')+1, line.indexOf('#')));
                                line = CryptoHelper.decrypt(reader.readLine(), key);
                                if (line != null && line.startsWith("test")) {
                                        // all right
                                } else
                                    return context.getString(R.string.error_profile_file);
                            } else {
                                // Older format: the second line is itself encrypted with a fixed
                                // built-in key and must decrypt to text starting with ZAC, with
                                // the count after the first colon.
                                key = "ZArchiverCloud".getBytes("UTF-8");
                                line = CryptoHelper.decrypt(line, key);
                                if (line != null) {
                                    if (line.startsWith("ZAC")) {
                                        count = Integer.parseInt(line.substring(line.indexOf(':')+1));
                                    } else
                                        return context.getString(R.string.error_profile_file);
                                } else
                                    return context.getString(R.string.error_profile_file);
                            }
                            // Each account line is decrypted and parsed; entries that parse to
                            // null are skipped, while i still advances.
                            for (int i = 0; i < count; ++i) {
                                CloudAccount account = CloudAccounts.parseAccount(CryptoHelper.decrypt(reader.readLine(), key));
                                if (account != null) {
                                    // Keys continue from the existing slots: with firstSlot 2, the
                                    // first two entries get keys 2 and 3.
                                    account.key = Integer.toString(firstSlot + i);
                                    CloudAccounts.addAccount(context, account);
                                }
                            }
                            reader.close();
                            pfd.close();
                        } else {
                            throw new FileNotFoundException();
                        }
                    } catch (IOException e) {
                        ret = e.getMessage();
                    } catch (Exception e) {
                        ret = context.getString(R.string.error_profile_file);
                    }
                }
                return ret;
            }
        }
    }

    @Override
    public final void onPreExecute() {
        // Both modes set up the same indeterminate horizontal dialog with no number or percent
        // text.
        switch (mode) {
        case 0:
            {
                final ProgressDialog dialog = progress;
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(true);
                dialog.setProgressNumberFormat(null);
                dialog.setProgressPercentFormat(null);
                dialog.setTitle(R.string.please_wait);
                dialog.show();
            }
            break;
        default:
            {
                final ProgressDialog dialog = progress;
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(true);
                dialog.setProgressNumberFormat(null);
                dialog.setProgressPercentFormat(null);
                dialog.setTitle(R.string.please_wait);
                dialog.show();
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
                Context context = contextRef.get();
                if (context != null) {
                    if (result == null)
                        Toast.makeText(context, R.string.export_done, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, (String)result, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            {
                PluginActivity.dismissDialog(progress);
                Context context = contextRef.get();
                if (context != null) {
                    if (result == null) {
                        // Only an activity context is asked to reload its accounts.
                        if (context instanceof PluginActivity)
                            ((PluginActivity)context).reloadAccounts();
                        Toast.makeText(context, R.string.import_done, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, (String)result, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
}
