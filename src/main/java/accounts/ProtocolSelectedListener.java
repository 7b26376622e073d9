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

    public ProtocolSelectedListener(PluginActivity pluginActivity, Spinner spinner2, View view2) {
        this.activity = pluginActivity;
        this.spinner = spinner2;
        this.view = view2;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view2, int i, long j) {
        // Uses the spinner's own position rather than the callback's position argument.
        int selectedItemPosition = this.spinner.getSelectedItemPosition();
        PluginActivity pluginActivity = this.activity;
        CloudProvider provider = PluginActivity.getProvider(selectedItemPosition);
        pluginActivity.provider = provider;
        // A null provider leaves the row visibilities as they were.
        if (provider != null) {
            // Feature 1 controls the summary row, 4 the host row and 2 the root row; visibility 0
            // is VISIBLE and 8 is GONE.
            boolean supportsFeature = provider.supportsFeature(1);
            View view3 = this.view;
            if (supportsFeature) {
                // Position 7 gets a file-transfer address hint, every other position a generic
                // http one.
                String str = selectedItemPosition != 7 ? "http://..." : "(ftp|ftps|sftp)://0.0.0.0[:21]";
                ((EditText) view3.findViewById(R.id.summary)).setHint(str);
                view3.findViewById(R.id.row_summary).setVisibility(0);
            } else {
                view3.findViewById(R.id.row_summary).setVisibility(8);
            }
            view3.findViewById(R.id.row_host).setVisibility(pluginActivity.provider.supportsFeature(4) ? 0 : 8);
            view3.findViewById(R.id.row_root).setVisibility(pluginActivity.provider.supportsFeature(2) ? 0 : 8);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
