/*
 * Handles the save and test buttons of the account dialog by building a CloudAccount from the
 * dialog fields, the spinner position and the activity's token. Saving checks fields in order,
 * then adds a new slot or overwrites the given one through CloudAccounts, reloads the list and
 * closes the dialog. Testing skips the title and empty-field checks and runs AccountTestTask in
 * the background. Provider features decide the fields: with 4, user and password come from the
 * form; with 2, the login token is used.
 */
package accounts;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class SaveOrTestListener implements View.OnClickListener {
    /**
     * 0 - save, other - test
     */
    public final int type;

    public final PluginActivity activity;
    public final String accountKey;
    public final Spinner spinner;
    public final View view;

    /**
     * A null accountKey means a new account: saving adds a slot instead of overwriting one.
     */
    public SaveOrTestListener(PluginActivity pluginActivity, String accountKey, Spinner spinner, View view, int type) {
        this.type = type;
        this.activity = pluginActivity;
        this.accountKey = accountKey;
        this.spinner = spinner;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                CloudAccount cloudAccount = new CloudAccount();
                cloudAccount.key = this.accountKey;
                // The provider type is the spinner index, the same index ProtocolSelectedListener
                // passes to getProvider.
                cloudAccount.providerType = this.spinner.getSelectedItemPosition();
                View dialogView = this.view;
                cloudAccount.title = ((EditText) dialogView.findViewById(R.id.title)).getText().toString();
                cloudAccount.server = ((EditText) dialogView.findViewById(R.id.summary)).getText().toString();
                PluginActivity pluginActivity = this.activity;
                // Shows each row the provider uses again before validating, so requestFocus below
                // reaches a visible field.
                if (pluginActivity.provider.supportsFeature(2)) {
                    dialogView.findViewById(R.id.row_root).setVisibility(View.VISIBLE);
                }
                if (pluginActivity.provider.supportsFeature(4)) {
                    dialogView.findViewById(R.id.row_host).setVisibility(View.VISIBLE);
                }
                if (pluginActivity.provider.supportsFeature(1)) {
                    dialogView.findViewById(R.id.row_summary).setVisibility(View.VISIBLE);
                }
                // Checks run in order: title, server when feature 1, then user when feature 4.
                // The first empty field gets focus and the save stops; the password may be empty.
                if (TextUtils.isEmpty(cloudAccount.title)) {
                    dialogView.findViewById(R.id.title).requestFocus();
                    Toast.makeText(pluginActivity, R.string.plugin_account_invalid, Toast.LENGTH_SHORT).show();
                    return;
                } else if (pluginActivity.provider.supportsFeature(1) && TextUtils.isEmpty(cloudAccount.server)) {
                    dialogView.findViewById(R.id.summary).requestFocus();
                    Toast.makeText(pluginActivity, R.string.plugin_account_invalid, Toast.LENGTH_SHORT).show();
                    return;
                } else if (pluginActivity.provider.supportsFeature(4)) {
                    cloudAccount.user = ((EditText) dialogView.findViewById(R.id.user)).getText().toString();
                    cloudAccount.password = ((EditText) dialogView.findViewById(R.id.pswd)).getText().toString();
                    if (TextUtils.isEmpty(cloudAccount.user)) {
                        dialogView.findViewById(R.id.user).requestFocus();
                        Toast.makeText(pluginActivity, R.string.plugin_account_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (pluginActivity.provider.supportsFeature(2)) {
                    if (pluginActivity.token == null) {
                        Toast.makeText(pluginActivity, R.string.plugin_account_invalid_cloud_token, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (pluginActivity.provider.supportsFeature(16)) {
                        cloudAccount.server = pluginActivity.token;
                        cloudAccount.user = ((EditText) dialogView.findViewById(R.id.user)).getText().toString();
                        cloudAccount.password = ((EditText) dialogView.findViewById(R.id.pswd)).getText().toString();
                    } else {
                        cloudAccount.password = pluginActivity.token;
                    }
                }
                // addAccount picks the key itself; saveAccount writes the slot already named by
                // accountKey. Their results are not checked, so the list reloads and the dialog
                // closes either way.
                if (this.accountKey == null) {
                    CloudAccounts.addAccount(pluginActivity, cloudAccount);
                } else {
                    CloudAccounts.saveAccount(pluginActivity, cloudAccount);
                }
                pluginActivity.reloadAccounts();
                PluginActivity.dismissDialog(pluginActivity.dialog);
                // Clears the reference after dismissing so the activity no longer holds the closed
                // dialog.
                pluginActivity.dialog = null;
                return;
            }
            default: {
                // On the test path the title stays null and empty fields are not rejected; only a
                // missing token for a feature 2 provider without feature 4 stops the test.
                CloudAccount cloudAccount = new CloudAccount();
                cloudAccount.key = this.accountKey;
                cloudAccount.providerType = this.spinner.getSelectedItemPosition();
                View dialogView = this.view;
                cloudAccount.server = ((EditText) dialogView.findViewById(R.id.summary)).getText().toString();
                PluginActivity pluginActivity = this.activity;
                if (pluginActivity.provider.supportsFeature(4)) {
                    cloudAccount.user = ((EditText) dialogView.findViewById(R.id.user)).getText().toString();
                    cloudAccount.password = ((EditText) dialogView.findViewById(R.id.pswd)).getText().toString();
                } else if (pluginActivity.provider.supportsFeature(2)) {
                    if (pluginActivity.token == null) {
                        Toast.makeText(pluginActivity, R.string.plugin_account_invalid_cloud_token, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (pluginActivity.provider.supportsFeature(16)) {
                        cloudAccount.server = pluginActivity.token;
                        cloudAccount.user = ((EditText) dialogView.findViewById(R.id.user)).getText().toString();
                        cloudAccount.password = ((EditText) dialogView.findViewById(R.id.pswd)).getText().toString();
                    } else {
                        cloudAccount.password = pluginActivity.token;
                    }
                }
                // THREAD_POOL_EXECUTOR lets this test run alongside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                new AccountTestTask(pluginActivity, cloudAccount, pluginActivity.provider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        }
    }
}
