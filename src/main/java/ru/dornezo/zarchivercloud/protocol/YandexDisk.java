/*
 * Signs in to a WebDAV server with an OAuth token instead of a password. startAuth opens
 * OAuthActivity on an authorize URL that asks for a token, and onAuthResult reports whether the
 * returned intent carries one. setAuth then sets the inherited protocol and server fields and
 * passes the profile's mPwd to the Sardine client as a token.
 */
package ru.dornezo.zarchivercloud.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import ru.dornezo.zarchivercloud.OAuthActivity;
import ru.dornezo.zarchivercloud.Profiles;
import ru.dornezo.zarchivercloud.Utils;

public class YandexDisk extends WebDAV {

    private static final String APP_KEY = "YOUR_YANDEX_CLIENT_ID";

    private static final String AUTH_URL =
            "https://oauth.yandex.ru/authorize?response_type=%s&client_id=%s&redirect_uri=%s&display=popup&force_confirm=yes";

    @Override
    public void setAuth(Context context, Profiles.Profile profile) {
        mProtocol = 1;
        mServer = "https://webdav.yandex.ru";
        mSardine.setCredentialsToken(profile.mPwd, true); //Identifies that the login information is oauth token
    }

    @Override
    public InputStream thumbnail(String path, String name) {
        // The preview query with size XS is appended to the normalized path, and the inherited
        // open call fetches it.
        return open(Utils.getNormalPath(path, true) + "?preview&size=XS", null);
    }

    @Override
    public int getLoginType() {
        return 1;
    }

    @Override
    public int getProtocol() {
        return 1;
    }

    @Override
    public void startAuth(Activity activity) {
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra("title", "Yandex Disk");
        // The arguments fill the response_type, client_id and redirect_uri placeholders in that
        // order.
        intent.putExtra("url", String.format(AUTH_URL, "token", APP_KEY, Uri.encode("http://localhost")));
        // The activity's result comes back under request code 100.
        activity.startActivityForResult(intent, 100);
    }

    @Override
    public boolean onAuthResult(Context context, Intent intent) {
        String token = intent.getStringExtra("token");
        // If the result intent has no token extra, sign-in is reported as failed.
        if (token == null)
            return false;

        intent.putExtra("token", token);
        return true;
    }
}
