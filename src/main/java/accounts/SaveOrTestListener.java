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
    public final String string;
    public final Spinner spinner;
    public final View view;

    /**
     * A null accountName means a new account: saving adds a slot instead of overwriting one.
     */
    public SaveOrTestListener(PluginActivity pluginActivity, String accountName, Spinner spinner, View view, int i) {
        this.type = i;
        this.activity = pluginActivity;
        this.string = accountName;
        this.spinner = spinner;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                CloudAccount cloudAccount = new CloudAccount();
                cloudAccount.key = this.string;
                // The provider type is the spinner position, the same index
                // ProtocolSelectedListener passes to getProvider.
                cloudAccount.providerType = this.spinner.getSelectedItemPosition();
                View view2 = this.view;
                cloudAccount.title = ((EditText) view2.findViewById(R.id.title)).getText().toString();
                cloudAccount.server = ((EditText) view2.findViewById(R.id.summary)).getText().toString();
                PluginActivity pluginActivity = this.activity;
                // Shows the rows for supported features so that the fields validated below are
                // visible.
                if (pluginActivity.provider.supportsFeature(2)) {
                    view2.findViewById(R.id.row_root).setVisibility(0);
                }
                if (pluginActivity.provider.supportsFeature(4)) {
                    view2.findViewById(R.id.row_host).setVisibility(0);
                }
                if (pluginActivity.provider.supportsFeature(1)) {
                    view2.findViewById(R.id.row_summary).setVisibility(0);
                }
                // Checks run in order: title, summary when feature 1, then user when feature 4.
                // The first empty field gets focus and the save stops; the password may be empty.
                if (TextUtils.isEmpty(cloudAccount.title)) {
                    view2.findViewById(R.id.title).requestFocus();
                    Toast.makeText(pluginActivity, R.string.plugin_account_invalid, 0).show();
                    return;
                } else if (pluginActivity.provider.supportsFeature(1) && TextUtils.isEmpty(cloudAccount.server)) {
                    view2.findViewById(R.id.summary).requestFocus();
                    Toast.makeText(pluginActivity, R.string.plugin_account_invalid, 0).show();
                    return;
                } else if (pluginActivity.provider.supportsFeature(4)) {
                    cloudAccount.user = ((EditText) view2.findViewById(R.id.user)).getText().toString();
                    cloudAccount.password = ((EditText) view2.findViewById(R.id.pswd)).getText().toString();
                    if (TextUtils.isEmpty(cloudAccount.user)) {
                        view2.findViewById(R.id.user).requestFocus();
                        Toast.makeText(pluginActivity, R.string.plugin_account_invalid, 0).show();
                        return;
                    }
                } else if (pluginActivity.provider.supportsFeature(2)) {
                    if (pluginActivity.token == null) {
                        Toast.makeText(pluginActivity, R.string.plugin_account_invalid_cloud_token, 0).show();
                        return;
                    } else if (pluginActivity.provider.supportsFeature(16)) {
                        cloudAccount.server = pluginActivity.token;
                        cloudAccount.user = ((EditText) view2.findViewById(R.id.user)).getText().toString();
                        cloudAccount.password = ((EditText) view2.findViewById(R.id.pswd)).getText().toString();
                    } else {
                        cloudAccount.password = pluginActivity.token;
                    }
                }
                // The storage result is ignored, so the dialog closes even if storing failed.
                if (this.string == null) {
                    CloudAccounts.addAccount(pluginActivity, cloudAccount);
                } else {
                    CloudAccounts.saveAccount(pluginActivity, cloudAccount);
                }
                pluginActivity.reloadAccounts();
                PluginActivity.dismissDialog(pluginActivity.dialog);
                pluginActivity.dialog = null;
                return;
            }
            default: {
                // The test path builds the same account without a title and without empty-field
                // checks, so only a missing token stops it.
                CloudAccount cloudAccount2 = new CloudAccount();
                cloudAccount2.key = this.string;
                cloudAccount2.providerType = this.spinner.getSelectedItemPosition();
                View view3 = this.view;
                // Read whatever feature 1 says; feature 16 overwrites it with the token.
                cloudAccount2.server = ((EditText) view3.findViewById(R.id.summary)).getText().toString();
                PluginActivity pluginActivity2 = this.activity;
                if (pluginActivity2.provider.supportsFeature(4)) {
                    cloudAccount2.user = ((EditText) view3.findViewById(R.id.user)).getText().toString();
                    cloudAccount2.password = ((EditText) view3.findViewById(R.id.pswd)).getText().toString();
                } else if (pluginActivity2.provider.supportsFeature(2)) {
                    if (pluginActivity2.token == null) {
                        Toast.makeText(pluginActivity2, R.string.plugin_account_invalid_cloud_token, 0).show();
                        return;
                    } else if (pluginActivity2.provider.supportsFeature(16)) {
                        cloudAccount2.server = pluginActivity2.token;
                        cloudAccount2.user = ((EditText) view3.findViewById(R.id.user)).getText().toString();
                        cloudAccount2.password = ((EditText) view3.findViewById(R.id.pswd)).getText().toString();
                    } else {
                        cloudAccount2.password = pluginActivity2.token;
                    }
                }
                // Runs the test on the shared thread pool rather than the UI thread.
                new AccountTestTask(pluginActivity2, cloudAccount2, pluginActivity2.provider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        }
    }
}
