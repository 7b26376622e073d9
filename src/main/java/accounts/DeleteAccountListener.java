package accounts;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import ru.dornezo.zarchivercloud.PluginActivity;

public final class DeleteAccountListener implements DialogInterface.OnClickListener {
    /** accountIndex */
    public final String mAccountIndex;
    public final PluginActivity mActivity;

    public DeleteAccountListener(PluginActivity pluginActivity, String str) {
        this.mActivity = pluginActivity;
        this.mAccountIndex = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PluginActivity pluginActivity = this.mActivity;
        String str = this.mAccountIndex;
        try {
            SharedPreferences sharedPreferences = pluginActivity.getSharedPreferences("ZArchiverCloud", 0);
            int i2 = sharedPreferences.getInt("pcount", 0);
            int parseInt = Integer.parseInt(str);
            // A key that is out of range or not a number changes nothing; the parse exception is
            // swallowed.
            if (i2 > 0 && parseInt < i2) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // shift the following accounts down by one slot
                for (int i3 = parseInt; i3 < i2; i3++) {
                    // Reads come from stored values, not pending edits, so each slot receives its
                    // old successor. The last pass copies the nonexistent slot i2, so null and 0
                    // are written into the final slot.
                    edit.putString("ptitle" + i3, sharedPreferences.getString("ptitle" + (i3 + 1), null));
                    edit.putInt("pprot" + i3, sharedPreferences.getInt("pprot" + (i3 + 1), 0));
                    edit.putString("pserver" + i3, sharedPreferences.getString("pserver" + (i3 + 1), null));
                    edit.putString("puser" + i3, sharedPreferences.getString("puser" + (i3 + 1), null));
                    edit.putString("ppwd" + i3, sharedPreferences.getString("ppwd" + (i3 + 1), null));
                }
                edit.putInt("pcount", i2 - 1);
                edit.apply();
            }
        } catch (Exception e) {
        }
        // The list reloads even when nothing was deleted.
        pluginActivity.reloadAccounts();
    }
}
