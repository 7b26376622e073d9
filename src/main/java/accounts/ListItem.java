package accounts;

import android.graphics.drawable.Drawable;

public final class ListItem {
    public Drawable icon;
    public String key;
    public int position;
    public String subtitle;
    public String title;

    public ListItem() {
    }

    /**
     * Parameter order is position, title, subtitle, icon; key stays null.
     */
    public ListItem(int i, String str, String str2, Drawable drawable) {
        this.position = i;
        this.icon = drawable;
        this.title = str;
        this.subtitle = str2;
    }
}
