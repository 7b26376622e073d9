/*
 * Watches an OAuth page in a WebView and ends OAuthActivity with a result once sign-in yields
 * credentials. For provider type 4 it waits for finished pages and builds a token from two session
 * cookies. For other types it checks each starting URL for an access_token or error parameter. On
 * success the token goes back in the result intent's "token" extra with RESULT_OK, and an error
 * parameter gives RESULT_CANCELED.
 */
package accounts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.dornezo.zarchivercloud.OAuthActivity;

public final class OAuthWebViewClient extends WebViewClient {
    public final OAuthActivity activity;

    public OAuthWebViewClient(OAuthActivity oAuthActivity) {
        this.activity = oAuthActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        OAuthActivity oAuthActivity = this.activity;
        if (oAuthActivity.providerType == 4) {
            // this provider authorizes by session cookies instead of an access token
            String[] cookies = ru.dornezo.zarchivercloud.Utils.split(CookieManager.getInstance().getCookie(url), ";");
            StringBuilder sb = null;
            int count = 0;
            for (int i = 0; i < cookies.length; i++) {
                String cookie = cookies[i].trim();
                if (cookie.startsWith("sdcs=") || cookie.startsWith("Mpop=")) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append(cookie);
                    sb.append(';');
                    count++;
                }
            }
            // Exactly two matching cookies are needed: "a=1; sdcs=x; Mpop=y" gives
            // "sdcs=x;Mpop=y;", and any other count keeps the page open.
            String token = count == 2 ? sb.toString() : null;
            if (token != null) {
                Intent intent = new Intent();
                intent.putExtra("token", token);
                oAuthActivity.setResult(Activity.RESULT_OK, intent);
                oAuthActivity.finishAndRemoveTask();
            }
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        OAuthActivity oAuthActivity = this.activity;
        if (oAuthActivity.providerType != 4) {
            // Turns the fragment into a query so its parameters can be read:
            // ".../cb#access_token=abc&x=1" yields access_token "abc".
            Uri uri = Uri.parse(url.replaceFirst("#", "?"));
            String accessToken = uri.getQueryParameter("access_token");
            if (accessToken != null) {
                Intent intent = new Intent();
                intent.putExtra("token", accessToken);
                oAuthActivity.setResult(Activity.RESULT_OK, intent);
                oAuthActivity.finishAndRemoveTask();
            } else if (uri.getQueryParameter("error") != null) {
                oAuthActivity.setResult(Activity.RESULT_CANCELED);
                oAuthActivity.finishAndRemoveTask();
            }
        }
        super.onPageStarted(webView, url, bitmap);
    }
}
