/*
 * Caches one row's three views so getView need not look them up again.
 */
package accounts;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
}
