/*
 * Binder proxy type that SignInClient.n builds, passing its arguments unchanged to the superclass.
 */
package signin;

import android.os.IBinder;

public final class SignInServiceProxy extends com.google.android.gms.internal.auth.a {
    public SignInServiceProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
