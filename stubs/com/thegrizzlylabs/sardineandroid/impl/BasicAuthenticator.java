// Stand-in for the sardine-android WebDAV library (not served): answers a 401 challenge once with Basic
// credentials.
package com.thegrizzlylabs.sardineandroid.impl;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class BasicAuthenticator implements Authenticator {
    public String user;
    public String password;

    @Override
    public Request authenticate(Route route, Response response) {
        if (response.request().header("Authorization") != null)
            return null;
        return response.request().newBuilder()
                .header("Authorization", Credentials.basic(user == null ? "" : user, password == null ? "" : password)).build();
    }
}
