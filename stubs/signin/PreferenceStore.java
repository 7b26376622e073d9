// Plain stand-in for the sign-in services' preference storage (Play services are not rebuilt):
// only what MultiService's type-0 instance touches.
package signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

public final class PreferenceStore {
    public final ReentrantLock lock = new ReentrantLock();
    public final SharedPreferences prefs;

    PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore open(Context context) {
        return new PreferenceStore(context.getSharedPreferences("signin", Context.MODE_PRIVATE));
    }

    public void load() {
    }

    public void sync() {
    }
}
