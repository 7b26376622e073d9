// Stand-in for Play services' GoogleAuthUtil (an AAR only; sign-in is not rebuilt): hands out an
// access token for a Google account that this device holds, as GoogleAccountCredential asks for it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName))
                return "ya29." + Integer.toHexString((accountName + ' ' + scope).hashCode());
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        // Tokens are made anew on each getToken, so nothing is cached to clear.
    }
}
