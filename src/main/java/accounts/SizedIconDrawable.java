/*
 * Wraps another drawable at a fixed square pixel size. Its bounds are set once at construction,
 * draw passes straight to the wrapped icon, and both intrinsic dimensions report that size, so
 * compound-drawable layout reserves exactly that space.
 */
package accounts;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public final class SizedIconDrawable extends ColorDrawable {

    public final Drawable icon;

    public final int size;

    public SizedIconDrawable(Drawable drawable, int pixels) {
        icon = drawable;
        icon.setBounds(0, 0, pixels, pixels);
        size = pixels;
    }

    @Override
    public final void draw(Canvas canvas) {
        icon.draw(canvas);
    }

    @Override
    public final int getIntrinsicHeight() {
        return size;
    }

    @Override
    public final int getIntrinsicWidth() {
        return size;
    }
}
