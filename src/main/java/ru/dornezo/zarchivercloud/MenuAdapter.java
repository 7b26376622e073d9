package ru.dornezo.zarchivercloud;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	/**
	 * TYPE_* values say what a menu row does; the type is stored but not used for display.
	 */
	public static class MItem {
		public static final int TYPE_ADD     = 0;
		public static final int TYPE_ABOUT   = 1;
		public static final int TYPE_PROFILE = 2;
		public String mTitle;
		public String mDesc;
		public String mId;
		public Drawable mIcon;
		public int mType;
		public MItem(int type) {
			mType = type;
		}
		/**
		 * mId is left null; callers set it when they need it.
		 */
		public MItem(int type, String title, String desc, Drawable icon) {
			mType = type;
			mIcon = icon;
			mTitle = title;
			mDesc = desc;
		}
	}

	static class ViewHolder {
		TextView title;
		TextView desc;
		ImageView icon;
	}

	private final LayoutInflater mInflater;

	private List<MItem> mItems;

	public MenuAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mItems = new ArrayList<>();
	}

	/**
	 * Keeps the caller's list itself, not a copy. With null, the current list is cleared in place,
	 * which also empties a list passed in earlier.
	 */
	public void setListItems(List<MItem> items) {
		if (items != null) mItems = items;
		else mItems.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		MItem item = getItem(position);

		// When convertView is not null, we can reuse it directly, there is no need
		// to reinflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			// attachToRoot is false because the ListView attaches the row itself.
			convertView = mInflater.inflate(R.layout.item_menu, parent, false);
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.title);
			holder.desc = convertView.findViewById(R.id.desc);
			holder.icon = convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// The row may be recycled, so every field is set again, including null values.
		holder.title.setText(item.mTitle);
		holder.icon.setImageDrawable(item.mIcon);
		holder.desc.setText(item.mDesc);

		return convertView;
	}

}
