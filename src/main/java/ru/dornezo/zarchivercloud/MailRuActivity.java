/*
 * Collects an e-mail and password, signs in on a background task and returns the token to the
 * caller. A Mail.ru account that needs a second sign-in step is handed to OAuthActivity, and that
 * screen's token result finishes this one the same way.
 */
package ru.dornezo.zarchivercloud;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.mediafire.MediaFireClient;
import ru.dornezo.zarchivercloud.lib.MailRuCloud;

/**
 * E-mail and password sign-in of Mail.ru (extra "protocol" 4, the default) and MediaFire (8).
 * Extras "title", "user"; returns "token", "user" and "pwd".
 */
public class MailRuActivity extends Activity implements View.OnClickListener {
	/**
	 * 4 unless the caller passes 8, and only 8 selects MediaFire.
	 */
	public int protocol;
	/**
	 * Kept from the last click so that finishWithToken returns them, also after the web sign-in.
	 */
	public String user;
	public String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		protocol = intent.getIntExtra("protocol", 4);
		setContentView(R.layout.activity_mailru);
		((EditText) findViewById(R.id.user)).setText(intent.getStringExtra("user"));
		findViewById(R.id.login).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		user = ((EditText) findViewById(R.id.user)).getText().toString();
		pwd = ((EditText) findViewById(R.id.pswd)).getText().toString();
		if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
			Toast.makeText(this, R.string.plugin_account_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled so a second click cannot start a parallel sign-in; it is re-enabled when the
		// task ends.
		view.setEnabled(false);
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					String token = protocol == 8 ? MediaFireClient.login(user, pwd) : MailRuCloud.login(user, pwd);
					// The result is a token string, a message id or the two-step exception, and a
					// null token shows test_failed.
					return token != null ? token : (Object) R.string.test_failed;
				} catch (MailRuCloud.NeedTwoLevelException e) {
					return e;
				} catch (Exception e) {
					// Any other exception, unchecked ones included, becomes the authentication
					// message.
					return R.string.error_authentication;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				view.setEnabled(true);
				if (result instanceof MailRuCloud.NeedTwoLevelException) {
					// the second sign-in step runs on the web page, which hands over the session cookies
					Intent web = new Intent(MailRuActivity.this, OAuthActivity.class);
					web.putExtra("title", getTitle().toString());
					web.putExtra("url", "https://cloud.mail.ru/");
					web.putExtra("protocol", 4);
					// onActivityResult does not check request code 1, since this is the only
					// activity started here.
					startActivityForResult(web, 1);
				} else if (result instanceof Integer)
					Toast.makeText(MailRuActivity.this, (Integer) result, Toast.LENGTH_LONG).show();
				else
					finishWithToken((String) result);
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or tokenless web sign-in leaves the form open for another try.
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("token") != null)
			finishWithToken(data.getStringExtra("token"));
	}

	public void finishWithToken(String token) {
		Intent result = new Intent();
		result.putExtra("token", token);
		result.putExtra("user", user);
		result.putExtra("pwd", pwd);
		setResult(RESULT_OK, result);
		finish();
	}
}
