/*
 * Pending result for one sign-in binder call. If operationType is 0, it sends transaction 102 with
 * a variant-0 callback stub, which forwards onResult here; any other value sends 103 with a
 * variant-1 stub, which forwards onError. setFailedResult passes a non-success status straight to
 * y through v.
 */
package signin;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import n0.s;

import o0.u_2;

public final class SignInPendingResult extends BasePendingResult {
    public final int operationType;

    public SignInPendingResult(s accountData, int operationType) {
        super(accountData);
        this.operationType = operationType;
        u_2.f(accountData, "GoogleApiClient must not be null");
        u_2.f(i0.a.a, "Api must not be null");
    }

    /**
     * apiClient must be the SignInClient whose options are sent. The parcel holds, in order, the
     * interface token, the callback binder, then 0 when options are absent or 1 followed by the
     * options' own parcel form, and this order must match what the service reads.
     */
    public final void sendRequest(m0.c_2 apiClient) throws RemoteException {
        switch (this.operationType) {
            case 0:
                SignInClient signInClient = (SignInClient) apiClient;
                com.google.android.gms.internal.auth.a service = (SignInServiceProxy) signInClient.q();
                SignInCallbackStub callbacks = new SignInCallbackStub(this, 0);
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken(service.c);
                int i = x0.b.a;
                parcel.writeStrongBinder(callbacks);
                GoogleSignInOptions options = signInClient.signInOptions;
                if (options == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    options.writeToParcel(parcel, 0);
                }
                service.b(parcel, 102);
                return;
            default:
                SignInClient signInClient2 = (SignInClient) apiClient;
                com.google.android.gms.internal.auth.a service2 = (SignInServiceProxy) signInClient2.q();
                SignInCallbackStub callbacks2 = new SignInCallbackStub(this, 1);
                Parcel parcel2 = Parcel.obtain();
                parcel2.writeInterfaceToken(service2.c);
                int i2 = x0.b.a;
                parcel2.writeStrongBinder(callbacks2);
                GoogleSignInOptions options2 = signInClient2.signInOptions;
                if (options2 == null) {
                    parcel2.writeInt(0);
                } else {
                    parcel2.writeInt(1);
                    options2.writeToParcel(parcel2, 0);
                }
                service2.b(parcel2, 103);
                return;
        }
    }

    /**
     * Throws IllegalArgumentException when status.b is zero or negative; otherwise v returns the
     * same status, which goes to y.
     */
    public final void setFailedResult(Status status) {
        boolean z = true;
        if (status.b <= 0) {
            z = false;
        }
        if (z) {
            y(v(status));
        } else {
            throw new IllegalArgumentException("Failed result must not be success");
        }
    }

    /**
     * Returns the given status unchanged, whatever operationType is.
     */
    @Override
    public final m0.l_2 v(Status status) {
        int i = this.operationType;
        return status;
    }
}
