/*
 * Renders PluginActivity with one stored account into a 480x800 PNG under target. A first activity
 * only serves as a Context for saving the account. A second, fully set up activity then loads that
 * account into its list. The main looper is pumped until the list has an adapter, and the decor
 * view is drawn into a bitmap.
 */
package ru.dornezo.zarchivercloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import accounts.CloudAccount;
import accounts.CloudAccounts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (1): opens PluginActivity with one stored account and writes its window to
 * target/plugin-activity.png. Not a test: surefire runs it only when named (-Dtest=AppScreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreenshot {
    @Test
    public void writeScreenshot() throws Exception {
        // Built without setup, so no lifecycle runs. It is only the Context that the account is
        // saved under before the real activity starts.
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).get();
        CloudAccount account = new CloudAccount();
        account.title = "My WebDAV";
        account.server = "https://127.0.0.1/dav";
        CloudAccounts.addAccount(activity, account);
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Polls at most 200 times at 20 ms, about four seconds in all. If no adapter arrives, the
        // capture still goes ahead.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at a fixed size makes the drawn window match the bitmap
        // exactly.
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/plugin-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/plugin-activity.png");
    }
}
