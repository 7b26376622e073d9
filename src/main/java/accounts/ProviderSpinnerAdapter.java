package accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.dornezo.zarchivercloud.PluginActivity;

public final class ProviderSpinnerAdapter extends ArrayAdapter<String> {

    public final PluginActivity activity;

    public final int iconSize;

    public final int padding;

    public ProviderSpinnerAdapter(PluginActivity a, Context c) {
        super(c, android.R.layout.simple_spinner_item, 0, c.getResources().getStringArray(2130903040));
        activity = a;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        float d = c.getResources().getDisplayMetrics().density;
        if (d <= .1f)
            d = 1.f;
        padding = (int)(8.f * d + .5f);
        iconSize = (int)(24.f * d);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        if (v instanceof TextView) {
            TextView t = (TextView)v;
            t.setCompoundDrawablesWithIntrinsicBounds(
                new SizedIconDrawable(PluginActivity.getProviderIcon(activity, position), iconSize), null, null, null);
            t.setCompoundDrawablePadding(padding);
        }
        return v;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (v instanceof TextView) {
            TextView t = (TextView)v;
            t.setCompoundDrawablesWithIntrinsicBounds(
                new SizedIconDrawable(PluginActivity.getProviderIcon(activity, position), iconSize), null, null, null);
            t.setCompoundDrawablePadding(padding);
        }
        return v;
    }
}
