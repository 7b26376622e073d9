package accounts;

import android.graphics.drawable.Drawable;

public final class ListItem {
    public Drawable icon;
    public String key;
    public int type;
    public String subtitle;
    public String title;

    public ListItem() {
    }

    /**
     * Parameter order is type, title, subtitle, icon; key stays null.
     */
    public ListItem(int type, String title, String subtitle, Drawable icon) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }
}
