package ru.dornezo.zarchivercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import accounts.AccountListLoadTask;
import accounts.CloudAccount;
import accounts.CloudAccounts;
import accounts.DeleteAccountListener;
import accounts.ListItem;
import accounts.LoginClickListener;
import accounts.ProfileTransferTask;
import accounts.ProtocolSelectedListener;
import accounts.ProviderSpinnerAdapter;
import accounts.SaveOrTestListener;
import app.cloud.CloudFileProvider;
import app.drive.CloudProvider;
import app.drive.DriveCloudProvider;
import app.drive.DropboxDocumentProvider;
import app.drive.RemoteFileProvider;
import app.drive.YandexDiskStorage;

/**
 * The launcher: the account list (add, accounts, export/import, about) and the account dialog.
 */
public class PluginActivity extends Activity implements AdapterView.OnItemClickListener {
	/** Request codes: 100 is the sign-in of every provider, the others pick a profile file. */
	public static final int REQUEST_LOGIN = 100;
	public static final int REQUEST_EXPORT = 101;
	public static final int REQUEST_IMPORT = 102;

	/** The provider of the spinner's current position in the account dialog. */
	public CloudProvider provider;
	/** The sign-in result that save stores; null until a sign-in returns one. */
	public String token;
	/** Set while a provider's own sign-in screen is open. */
	public boolean loginStarted;
	/** The account dialog while it is open. */
	public Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugin);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
		reloadAccounts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dropbox's sign-in screen returns no activity result: its outcome is read on return.
		if (loginStarted)
			onActivityResult(REQUEST_LOGIN, RESULT_CANCELED, null);
	}

	@Override
	protected void onDestroy() {
		dismissDialog(dialog);
		super.onDestroy();
	}

	public void reloadAccounts() {
		new AccountListLoadTask(this).execute();
	}

	/** Icons follow the order of the provider spinner (the stored provider type). */
	public static Drawable getProviderIcon(Context context, int providerType) {
		TypedArray icons = context.getResources().obtainTypedArray(R.array.provider_icons);
		Drawable icon = icons.getDrawable(providerType);
		icons.recycle();
		return icon;
	}

	/** The provider for a spinner position, as RemoteFSProvider.acquireFileSystem maps the types. */
	public static CloudProvider getProvider(int providerType) {
		switch (providerType) {
			case 0:
			case 2:
			case 5:
				RemoteFileProvider webDav = new RemoteFileProvider(1);
				// Box and 4shared have fixed servers, so only WebDAV shows the server row.
				webDav.protocolType = providerType;
				return webDav;
			case 1:
				return new YandexDiskStorage(1);
			case 3:
				return new DropboxDocumentProvider();
			case 4:
				return new CloudFileProvider(6);
			case 6:
				return new DriveCloudProvider();
			case 7:
				return new RemoteFileProvider(0);
			case 8:
				return new CloudFileProvider(7);
			default:
				return null;
		}
	}

	public static void dismissDialog(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// the window is already gone
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItem item = (ListItem) parent.getItemAtPosition(position);
		switch (item.type) {
			case 0:
				showAccount(null);
				break;
			case 1:
				String version;
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					version = "";
				}
				new AlertDialog.Builder(this).setTitle(R.string.about_title)
						.setMessage(getString(R.string.about_text, version))
						.setPositiveButton(android.R.string.ok, null).show();
				break;
			case 2:
				showAccount(item.key);
				break;
			default:
				new AlertDialog.Builder(this).setTitle(R.string.profiles_title)
						.setItems(new CharSequence[]{getString(R.string.export_accounts), getString(R.string.import_accounts)},
								(d, which) -> {
									Intent pick = new Intent(which == 0 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
									pick.addCategory(Intent.CATEGORY_OPENABLE);
									pick.setType(which == 0 ? "text/plain" : "*/*");
									pick.putExtra(Intent.EXTRA_TITLE, "accounts.profile");
									startActivityForResult(pick, which == 0 ? REQUEST_EXPORT : REQUEST_IMPORT);
								}).show();
				break;
		}
	}

	/** The add (key null) or edit dialog of an account. */
	public void showAccount(String key) {
		View view = getLayoutInflater().inflate(R.layout.dialog_account, null);
		Spinner spinner = view.findViewById(R.id.protocol);
		spinner.setAdapter(new ProviderSpinnerAdapter(this, this));
		CloudAccount account = key == null ? null : CloudAccounts.loadAccount(this, key);
		provider = getProvider(account == null ? 0 : account.providerType);
		token = null;
		loginStarted = false;
		if (account != null) {
			spinner.setSelection(account.providerType);
			((EditText) view.findViewById(R.id.title)).setText(account.title);
			((EditText) view.findViewById(R.id.summary)).setText(account.server);
			((EditText) view.findViewById(R.id.user)).setText(account.user);
			((EditText) view.findViewById(R.id.pswd)).setText(account.password);
			// The stored sign-in stays valid, so saving an edit needs no new sign-in.
			if (provider != null && provider.supportsFeature(2))
				token = provider.supportsFeature(16) ? account.server : account.password;
		}
		spinner.setOnItemSelectedListener(new ProtocolSelectedListener(this, spinner, view));
		view.findViewById(R.id.login).setOnClickListener(new LoginClickListener(this, view));
		view.findViewById(R.id.save).setOnClickListener(new SaveOrTestListener(this, key, spinner, view, 0));
		view.findViewById(R.id.test).setOnClickListener(new SaveOrTestListener(this, key, spinner, view, 1));
		View delete = view.findViewById(R.id.delete);
		delete.setVisibility(key == null ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(v -> {
			dismissDialog(dialog);
			dialog = null;
			new AlertDialog.Builder(this).setTitle(account != null ? account.title : null)
					.setMessage(R.string.delete_confirm)
					.setPositiveButton(R.string.delete, new DeleteAccountListener(this, key))
					.setNegativeButton(android.R.string.cancel, null).show();
		});
		dialog = new AlertDialog.Builder(this)
				.setTitle(key == null ? R.string.add_account_title : R.string.edit_account_title)
				.setView(view).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			loginStarted = false;
			Intent result = provider == null ? null : provider.handleAuthResult(resultCode, this, data);
			if (result == null)
				return;
			token = result.getStringExtra("token");
			// Mail.ru and MediaFire also return the user and password that signed in.
			if (dialog != null && result.getStringExtra("user") != null) {
				((EditText) dialog.findViewById(R.id.user)).setText(result.getStringExtra("user"));
				((EditText) dialog.findViewById(R.id.pswd)).setText(result.getStringExtra("pwd"));
			}
		} else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			new ProfileTransferTask(this, requestCode == REQUEST_EXPORT ? 0 : 1).execute(data.getData());
		}
	}
}
