/*
 * Binder interface whose two callbacks each receive a Status.
 */
package signin;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface SignInCallbacks extends IInterface {
    void onError(Status status);

    void onResult(Status status);
}
