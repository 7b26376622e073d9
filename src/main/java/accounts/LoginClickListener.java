/*
 * Starts a login when clicked: it clears any earlier token, flags the login as started and passes
 * the text of the user field to the selected provider's chooseAccount.
 */
package accounts;

import android.view.View;
import android.widget.EditText;

import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class LoginClickListener implements View.OnClickListener {
    public final PluginActivity activity;
    public final View view;

    public LoginClickListener(PluginActivity pluginActivity, View view) {
        this.activity = pluginActivity;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        PluginActivity pluginActivity = this.activity;
        // Cleared first so a token from an earlier login is not reused; SaveOrTestListener rejects
        // a null token.
        pluginActivity.token = null;
        pluginActivity.loginStarted = true;
        pluginActivity.provider.chooseAccount(pluginActivity, ((EditText) this.view.findViewById(R.id.user)).getText().toString());
    }
}
