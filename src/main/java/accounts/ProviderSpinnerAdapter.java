/*
 * Spinner adapter that lists provider names from a string array resource and puts each provider's
 * icon to the left of its text, in both the closed view and the drop-down view. The row position
 * is passed as the provider type to getProviderIcon, so the array order must match the provider
 * type numbering.
 */
package accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;

public final class ProviderSpinnerAdapter extends ArrayAdapter<String> {

    public final PluginActivity activity;

    public final int iconSize;

    public final int padding;

    public ProviderSpinnerAdapter(PluginActivity pluginActivity, Context context) {
        super(context, android.R.layout.simple_spinner_item, 0, context.getResources().getStringArray(R.array.providers));
        activity = pluginActivity;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A density at or below 0.1 is treated as 1. Padding is 8 dp rounded and the icon is 24 dp
        // truncated, so a density of 1.5 gives padding 12 and an icon of 36 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= .1f)
            density = 1.f;
        padding = (int)(8.f * density + .5f);
        iconSize = (int)(24.f * density);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        if (v instanceof TextView) {
            TextView textView = (TextView)v;
            // Only TextView rows get the icon; any other view is returned unchanged.
            textView.setCompoundDrawablesWithIntrinsicBounds(
                new SizedIconDrawable(PluginActivity.getProviderIcon(activity, position), iconSize), null, null, null);
            textView.setCompoundDrawablePadding(padding);
        }
        return v;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (v instanceof TextView) {
            TextView textView = (TextView)v;
            textView.setCompoundDrawablesWithIntrinsicBounds(
                new SizedIconDrawable(PluginActivity.getProviderIcon(activity, position), iconSize), null, null, null);
            textView.setCompoundDrawablePadding(padding);
        }
        return v;
    }
}
