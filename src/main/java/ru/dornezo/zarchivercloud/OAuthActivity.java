package ru.dornezo.zarchivercloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import accounts.OAuthWebViewClient;

/**
 * Opens a provider's sign-in page (extras "title", "url"); OAuthWebViewClient returns the token
 * (extra "token") when the page hands it over. Extra "protocol" 4 takes Mail.ru's session cookies.
 */
public class OAuthActivity extends Activity {
	public int providerType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		providerType = intent.getIntExtra("protocol", 0);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.setWebViewClient(new OAuthWebViewClient(this));
		setContentView(web);
		web.loadUrl(intent.getStringExtra("url"));
	}
}
