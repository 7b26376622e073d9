/*
 * Binder callback stub that forwards one kind of Status to its SignInPendingResult and leaves the
 * other kind to EmptyValues: variant 1 forwards onError, and variant 0 forwards onResult.
 */
package signin;

import com.google.android.gms.common.api.Status;

public final class SignInCallbackStub extends EmptyValues {
    public final int variant;
    public final SignInPendingResult result;

    /**
     * The descriptor names the binder interface that the service expects.
     */
    public SignInCallbackStub(SignInPendingResult pendingResult, int variant) {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks", 1);
        this.variant = variant;
        this.result = pendingResult;
    }

    @Override
    public void onError(Status status) {
        if (variant != 1) {
            super.onError(status);
        } else {
            this.result.y(status);
        }
    }

    @Override
    public void onResult(Status status) {
        if (variant != 0) {
            super.onResult(status);
        } else {
            this.result.y(status);
        }
    }
}
