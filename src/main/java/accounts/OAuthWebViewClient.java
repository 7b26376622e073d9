package accounts;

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
            String[] split = ru.dornezo.zarchivercloud.Utils.split(CookieManager.getInstance().getCookie(url), ";");
            StringBuilder sb = null;
            int count = 0;
            for (int i = 0; i < split.length; i++) {
                String trim = split[i].trim();
                if (trim.startsWith("sdcs=") || trim.startsWith("Mpop=")) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append(trim);
                    sb.append(';');
                    count++;
                }
            }
            // Fewer or more than two matches give no result, and the page stays open for a later
            // load.
            String sb2 = count == 2 ? sb.toString() : null;
            if (sb2 != null) {
                Intent intent = new Intent();
                intent.putExtra("token", sb2);
                // -1 is RESULT_OK; 0 below is RESULT_CANCELED.
                oAuthActivity.setResult(-1, intent);
                oAuthActivity.finishAndRemoveTask();
            }
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        OAuthActivity oAuthActivity = this.activity;
        if (oAuthActivity.providerType != 4) {
            Uri parse = Uri.parse(str.replaceFirst("#", "?"));
            String queryParameter = parse.getQueryParameter("access_token");
            if (queryParameter != null) {
                Intent intent = new Intent();
                intent.putExtra("token", queryParameter);
                oAuthActivity.setResult(-1, intent);
                oAuthActivity.finishAndRemoveTask();
            } else if (parse.getQueryParameter("error") != null) {
                oAuthActivity.setResult(0);
                oAuthActivity.finishAndRemoveTask();
            }
        }
        // The superclass call runs on every page, including the one that finished the activity.
        super.onPageStarted(webView, str, bitmap);
    }
}
