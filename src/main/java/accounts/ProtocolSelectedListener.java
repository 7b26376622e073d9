/*
 * Reacts to a provider choice in the account dialog's spinner. It stores the matching
 * CloudProvider on the activity and shows or hides the summary, host and root rows according to
 * what that provider supports.
 */
package accounts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import app.drive.CloudProvider;

import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class ProtocolSelectedListener implements AdapterView.OnItemSelectedListener {
    public final PluginActivity activity;
    public final Spinner spinner;
    public final View view;

    public ProtocolSelectedListener(PluginActivity pluginActivity, Spinner spinner, View view) {
        this.activity = pluginActivity;
        this.spinner = spinner;
        this.view = view;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Uses the spinner's current selection, not the callback's position;
        // PluginActivity.getProvider maps that index to a provider.
        int selectedItemPosition = this.spinner.getSelectedItemPosition();
        PluginActivity pluginActivity = this.activity;
        CloudProvider provider = PluginActivity.getProvider(selectedItemPosition);
        pluginActivity.provider = provider;
        // An index with no provider leaves provider null and the rows as they were.
        if (provider != null) {
            // Feature 1 controls the summary row, 4 the host row and 2 the root row.
            boolean hasServerRow = provider.supportsFeature(1);
            View dialogView = this.view;
            if (hasServerRow) {
                // Index 7 gets an FTP-style hint; every other provider with this row gets an http
                // one.
                String hint = selectedItemPosition != 7 ? "http://..." : "(ftp|ftps|sftp)://0.0.0.0[:21]";
                ((EditText) dialogView.findViewById(R.id.summary)).setHint(hint);
                dialogView.findViewById(R.id.row_summary).setVisibility(View.VISIBLE);
            } else {
                dialogView.findViewById(R.id.row_summary).setVisibility(View.GONE);
            }
            dialogView.findViewById(R.id.row_host).setVisibility(pluginActivity.provider.supportsFeature(4) ? View.VISIBLE : View.GONE);
            dialogView.findViewById(R.id.row_root).setVisibility(pluginActivity.provider.supportsFeature(2) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
