/*
 * Shows a list of ListItem objects as rows inflated from list_item, each with a title, subtitle
 * and icon. getView inflates a row only when Android offers no recycled view and stores an
 * ItemViewHolder in that row's tag. On every call it rebinds the three views through that holder,
 * so recycled rows never show stale data.
 */
package accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zarchivercloud.R;

public final class ItemAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public List items;

    public ItemAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return (ListItem) this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so it changes when items are inserted or removed.
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = (ListItem) this.items.get(position);
        if (convertView == null) {
            // With attachToRoot false the parent supplies layout params, but the list attaches the
            // row itself.
            View row = this.inflater.inflate(R.layout.list_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder();
            // The title text goes into the view with id host.
            holder.title = (TextView) row.findViewById(R.id.host);
            holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            row.setTag(holder);
            convertView = row;
        }
        ItemViewHolder itemViewHolder = (ItemViewHolder) convertView.getTag();
        itemViewHolder.title.setText(listItem.title);
        itemViewHolder.icon.setImageDrawable(listItem.icon);
        itemViewHolder.subtitle.setText(listItem.subtitle);
        return convertView;
    }
}
