/*
 * Sign-in API client that builds the GoogleSignInOptions sent with each request and tells the base
 * client how to bind to the sign-in service. The constructor copies the caller's options, or
 * starts empty, then sets a fresh random nonce and adds each scope from the client settings.
 * SignInPendingResult later writes signInOptions into its binder calls, and n, r and s supply the
 * proxy, the interface descriptor and the start action used for binding.
 */
package signin;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SignInClient extends com.google.android.gms.common.internal.a {
    public final GoogleSignInOptions signInOptions;

    /**
     * A null gSignInOptions starts from an empty scope set and an empty map instead of a copy.
     */
    public SignInClient(Context context, Looper looper, V.k_2 clientSettings, GoogleSignInOptions gSignInOptions, m0.g_2 connectionCallbacks, m0.h_2 connectionFailedListener) {
        super(context, looper, 91, clientSettings, connectionCallbacks, connectionFailedListener);
        j0.b optionsBuilder;
        if (gSignInOptions != null) {
            optionsBuilder = new j0.b();
            optionsBuilder.a = new HashSet();
            optionsBuilder.h = new HashMap();
            HashSet hashSet = new HashSet(gSignInOptions.c);
            optionsBuilder.a = hashSet;
            optionsBuilder.b = gSignInOptions.f;
            optionsBuilder.c = gSignInOptions.g;
            optionsBuilder.d = gSignInOptions.e;
            optionsBuilder.e = gSignInOptions.h;
            optionsBuilder.f = gSignInOptions.d;
            optionsBuilder.g = gSignInOptions.i;
            optionsBuilder.h = GoogleSignInOptions.c(gSignInOptions.j);
            optionsBuilder.i = gSignInOptions.k;
        } else {
            optionsBuilder = new j0.b();
            optionsBuilder.a = new HashSet();
            optionsBuilder.h = new HashMap();
        }
        // Fresh random nonce, URL-safe Base64 without padding or line wraps
        byte[] bArr = new byte[16];
        // Sixteen random bytes encode to a 22-character string without padding. The nonce is set
        // after the copy, so each client gets its own value.
        x0.a.a.nextBytes(bArr);
        optionsBuilder.i = Base64.encodeToString(bArr, 11);
        // clientSettings.e must be a Set of Scope. The HashSet drops scopes already present, and
        // an empty set leaves the copied scopes as they are.
        Set set = (Set) clientSettings.e;
        if (!set.isEmpty()) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Scope scope = (Scope) it.next();
                Scope[] scopeArr = new Scope[0];
                HashSet hashSet2 = optionsBuilder.a;
                hashSet2.add(scope);
                hashSet2.addAll(Arrays.asList(scopeArr));
            }
        }
        this.signInOptions = optionsBuilder.a();
    }

    @Override
    public final int m() {
        return 12451000;
    }

    @Override
    public final IInterface n(IBinder iBinder) {
        int i;
        SignInServiceProxy proxy;
        // A null binder yields null. A same-process object that is already a SignInServiceProxy is
        // reused, and any other binder is wrapped in a new proxy with the descriptor that r
        // returns.
        if (iBinder == null) {
            proxy = null;
        } else {
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
            if (queryLocalInterface instanceof SignInServiceProxy) {
                proxy = (SignInServiceProxy) queryLocalInterface;
            } else {
                i = 1;
                proxy = new SignInServiceProxy(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService", i);
            }
        }
        return proxy;
    }

    @Override
    public final String r() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }
}
