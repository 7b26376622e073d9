/*
 * Signs out by emptying the singleton MultiService's store. It throws
 * UnsupportedOperationException if m0.i_2.a() yields any element; otherwise, when n0.d_2.r exists,
 * it increments a counter and posts a message at the front of its handler's queue, all under
 * n0.d_2.q.
 */
package signin;

import android.content.Context;
import android.os.Handler;

import java.util.Iterator;

public abstract class SignInCommon {
    public static final r0.a logger = new r0.a("GoogleSignInCommon");

    public static void signOut(Context context) {
        MultiService.getInstance(context).clearStorage();
        Iterator it = m0.i_2.a().iterator();
        if (it.hasNext()) {
            ((m0.i_2) it.next()).getClass();
            throw new UnsupportedOperationException();
        }
        synchronized (n0.d_2.q) {
            n0.d_2 manager = n0.d_2.r;
            if (manager != null) {
                manager.i.incrementAndGet();
                Handler handler = manager.m;
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(10));
            }
        }
    }
}
