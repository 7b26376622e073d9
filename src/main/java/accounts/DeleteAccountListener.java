package accounts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import ru.dornezo.zarchivercloud.PluginActivity;

public final class DeleteAccountListener implements DialogInterface.OnClickListener {
    /** accountIndex */
    public final String mAccountIndex;
    public final PluginActivity mActivity;

    public DeleteAccountListener(PluginActivity pluginActivity, String accountKey) {
        this.mActivity = pluginActivity;
        this.mAccountIndex = accountKey;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        PluginActivity pluginActivity = this.mActivity;
        String accountKey = this.mAccountIndex;
        try {
            SharedPreferences sharedPreferences = pluginActivity.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("pcount", 0);
            int index = Integer.parseInt(accountKey);
            // A key that is out of range or not a number changes nothing; the parse exception is
            // swallowed.
            if (count > 0 && index < count) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // shift the following accounts down by one slot
                for (int i = index; i < count; i++) {
                    // Reads come from stored values, not pending edits, so each slot receives its
                    // old successor. The last pass copies the nonexistent slot count, so null and 0
                    // are written into the final slot.
                    edit.putString("ptitle" + i, sharedPreferences.getString("ptitle" + (i + 1), null));
                    edit.putInt("pprot" + i, sharedPreferences.getInt("pprot" + (i + 1), 0));
                    edit.putString("pserver" + i, sharedPreferences.getString("pserver" + (i + 1), null));
                    edit.putString("puser" + i, sharedPreferences.getString("puser" + (i + 1), null));
                    edit.putString("ppwd" + i, sharedPreferences.getString("ppwd" + (i + 1), null));
                }
                edit.putInt("pcount", count - 1);
                edit.apply();
            }
        } catch (Exception e) {
        }
        // The list reloads even when nothing was deleted.
        pluginActivity.reloadAccounts();
    }
}
