// Stand-in for the sardine-android WebDAV library (not served): sends the credentials with every request:
// Basic with a user, else the token form "OAuth <secret>" (Yandex Disk).
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthenticationInterceptor implements Interceptor {
    public String user;
    public String secret;

    @Override
    public Response intercept(Chain chain) throws IOException {
        String auth = user == null ? "OAuth " + secret : Credentials.basic(user, secret == null ? "" : secret);
        return chain.proceed(chain.request().newBuilder().header("Authorization", auth).build());
    }
}
