// Stand-in for Play services' GoogleAuthException (an AAR only; sign-in is not rebuilt): the failure
// that GoogleAuthUtil reports and google-api-client-android wraps in GoogleAuthIOException.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
