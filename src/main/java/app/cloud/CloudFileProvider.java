/*
 * Holds one of several kinds of state chosen by the mode given to a constructor, and as a
 * CloudProvider sends file operations to Mail.ru Cloud when mode is 6 and to MediaFire otherwise.
 * connect has to run first: it stores the account key in value and a service client in payload,
 * and the file operations check payload and return -2, -1 or null while it is unset. Each
 * operation builds an HTTPS API URL, runs it through the client, and most of them record the
 * outcome in status as 0, an HTTP or service code, or -1 when no response came. getErrorMessage
 * later turns that shared status into text. The mode 8 and mode 1 constructors and put use the
 * same three fields for unrelated data, as described on the field comment.
 */
package app.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.simpleframework.xml.strategy.Value;

import ru.dornezo.zarchivercloud.MailRuActivity;
import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.Utils;
import ru.dornezo.zarchivercloud.lib.MailRuCloud;

import accounts.CloudAccount;
import app.drive.AuthRequiredException;
import app.drive.CloudProvider;
import app.drive.ExtendedRowWriter;
import app.drive.FileRowWriter;
import app.drive.StorageQuota;
import app.mediafire.InvalidTokenException;
import app.mediafire.MediaFireClient;
import upload.StreamSource;
import upload.UploadRequestBody;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// The kind of state held is chosen by mode; as a cloud provider, mode 6 is Mail.ru Cloud and any other mode is MediaFire.
public final class CloudFileProvider implements Value, CloudProvider {
	/**
	 * mode is fixed at construction and decides what the other fields hold. payload holds a service
	 * client, a message, a read-only map or the holder. value holds the account key, a version, a
	 * stream or the pair array. status holds the last result code (0 on success) or the pair
	 * count.
	 */
	public final int mode;
	public Object payload;
	public Object value;
	public int status;

	/**
	 * Leaves payload and value null and status 0 until connect or setValue fills them. put reads
	 * value as an Object[], so for that use setValue must first store an array.
	 */
	public CloudFileProvider(int mode) {
		this.mode = mode;
	}

	/**
	 * Builds the mode 8 state: status gets the code, value gets the stream, and payload gets a
	 * read-only copy of the map whose values are wrapped as unmodifiable lists. Keys are compared
	 * without regard to case, so "Content-Type" and "content-type" land on one entry, and the one
	 * met later in the source map's iteration wins. Keys must be Strings and values Lists, or the
	 * casts throw.
	 */
	public CloudFileProvider(int code, InputStream stream, Map map) {
		this.mode = 8;
		status = code;
		value = stream;
		TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			// Null keys and keys that are empty after trimming, such as "  ", are dropped rather
			// than stored.
			if (entry.getKey() != null && ((String) entry.getKey()).trim().length() != 0) {
				treeMap.put((String) entry.getKey(), Collections.unmodifiableList((List) entry.getValue()));
			}
		}
		payload = Collections.unmodifiableMap(treeMap);
	}

	/**
	 * Builds the mode 1 state that toString formats: value is the protocol, status the numeric
	 * code and payload the message text.
	 */
	public CloudFileProvider(Protocol protocol, int code, String message) {
		this.mode = 1;
		value = protocol;
		status = code;
		payload = message;
	}

	@Override
	public int getCapabilities() {
		// Both branches give the same value, 18, so the capability set does not depend on the
		// service.
		switch (mode) {
			case 6:
				return 18;
			default:
				return 18;
		}
	}

	@Override
	public int getOptions() {
		// Unlike getCapabilities, this differs by service: 4 for Mail.ru Cloud and 8 for
		// MediaFire.
		switch (mode) {
			case 6:
				return 4;
			default:
				return 8;
		}
	}

	@Override
	public void setValue(Object value) {
		// Replaces value whatever role it plays in the current mode, including the account key
		// that getRootId returns.
		this.value = value;
	}

	@Override
	public void connect(Context context, CloudAccount account) throws AuthRequiredException {
		switch (mode) {
			case 6: {
				// value is written before any network call, so getRootId gives the account key
				// even when this method ends by throwing AuthRequiredException.
				value = account.key;
				// An account with only password filled is moved over: password becomes server, and user
				// and password are cleared. With both now empty, no re-login is tried below.
				if (!TextUtils.isEmpty(account.password) && TextUtils.isEmpty(account.server) && TextUtils.isEmpty(account.user)) {
					account.server = account.password;
					account.user = "";
					account.password = "";
				}
				String user = account.user;
				String password = account.password;
				// The client is built from account.server, which after the move above holds what
				// was stored as password.
				MailRuCloud client = new MailRuCloud(account.server);
				payload = client;
				boolean loggedIn = false;
				// The sign-in retry runs only when user and password are both present and the token
				// refresh answers 403.
				if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password) && client.getCsrf() == 403) {
					try {
						// NeedTwoLevelException and IncorrectPasswordException are both swallowed.
						// In either case loggedIn stays false and connect returns without
						// reporting the failure.
						String authToken = MailRuCloud.login(user, password);
						client.mToken = authToken;
						loggedIn = !TextUtils.isEmpty(authToken);
					} catch (MailRuCloud.NeedTwoLevelException | MailRuCloud.IncorrectPasswordException ignored) {
					}
				}
				// A successful re-login is reported by throwing, after the new value has been
				// written to account.server so the caller can store it. A failed login or a
				// swallowed exception lets connect return normally with the client as built.
				if (loggedIn) {
					account.server = ((MailRuCloud) payload).mToken;
					throw new AuthRequiredException();
				}
				return;
			}
			default:
				break;
		}
		// The MediaFire path follows the Mail.ru one: value gets the account key, and the client
		// is built from server, user and password together.
		this.value = account.key;
		String user = account.user;
		String password = account.password;
		MediaFireClient client = new MediaFireClient(account.server, user, password);
		this.payload = client;
		boolean loggedIn = false;
		// A fresh sign-in is tried only when both credentials are present and renewSession answers
		// 401. Any other answer, including success, skips it.
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password) && client.renewSession() == 401) {
			try {
				String cookieHeader = MediaFireClient.login(user, password);
				client.cookieHeader = cookieHeader;
				loggedIn = !TextUtils.isEmpty(cookieHeader);
			} catch (InvalidTokenException ignored) {
			}
		}
		if (loggedIn) {
			// As with Mail.ru, the new cookie header is written to account.server before
			// AuthRequiredException is thrown, so the caller can store it.
			account.server = ((MediaFireClient) this.payload).cookieHeader;
			throw new AuthRequiredException();
		}
	}

	@Override
	public void chooseAccount(Activity activity, String accountKey) {
		switch (mode) {
			case 6:
				// Both services use MailRuActivity for sign-in and differ only in the title and
				// the protocol extra, 4 here and 8 below. The result comes back through
				// handleAuthResult under PluginActivity.REQUEST_LOGIN.
				Intent intent = new Intent(activity, MailRuActivity.class);
				intent.putExtra("title", "Mail.ru Cloud");
				intent.putExtra("protocol", 4);
				intent.putExtra("user", accountKey);
				activity.startActivityForResult(intent, PluginActivity.REQUEST_LOGIN);
				return;
			default:
				break;
		}
		Intent intent = new Intent(activity, MailRuActivity.class);
		intent.putExtra("title", "MediaFire");
		intent.putExtra("protocol", 8);
		intent.putExtra("user", accountKey);
		activity.startActivityForResult(intent, PluginActivity.REQUEST_LOGIN);
	}

	@Override
	public Intent handleAuthResult(int resultCode, Activity activity, Intent data) {
		switch (mode) {
			case 6:
				// Only Activity.RESULT_OK counts. The intent is returned only when it carries a token;
				// null means the sign-in produced nothing usable.
				if (resultCode == Activity.RESULT_OK) {
					String token = data.getStringExtra("token");
					String user = data.getStringExtra("user");
					String pwd = data.getStringExtra("pwd");
					if (token != null) {
						// The extras are written back with the values just read, so the returned
						// intent is the incoming data with token, user and pwd unchanged.
						data.putExtra("token", token);
						data.putExtra("user", user);
						data.putExtra("pwd", pwd);
						return data;
					}
				}
				return null;
			default:
				break;
		}
		// The MediaFire result is handled exactly like the Mail.ru one: RESULT_OK with a non-null
		// token returns data, and anything else returns null.
		if (resultCode == Activity.RESULT_OK) {
			String token = data.getStringExtra("token");
			String user = data.getStringExtra("user");
			String pwd = data.getStringExtra("pwd");
			if (token != null) {
				data.putExtra("token", token);
				data.putExtra("user", user);
				data.putExtra("pwd", pwd);
				return data;
			}
		}
		return null;
	}

	@Override
	public int getLength() {
		// Gives status directly. For the pair array that put grows, this is the number of stored
		// pairs, not the array length.
		return status;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public Class<?> getType() {
		// payload must hold a Class here; in modes where it holds something else, this cast throws
		// ClassCastException.
		return (Class) payload;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getErrorMessage(Context context, boolean shortForm) {
		switch (mode) {
			case 6: {
				// The Mail.ru mapping is short. -1 is unknown, 0 gives null for no error, 401 and
				// 403 share the authentication text, 404 is not found and 507 is storage. Any
				// other code, such as 500, becomes "Error 500".
				int code = status;
				if (code == -1) {
					return "Unknown error";
				}
				if (code == 0) {
					return null;
				}
				if (code != 401 && code != 403) {
					if (code != 404) {
						if (code == 507) {
							return context.getString(R.string.error_insufficient_storage);
						}
						return "Error " + status;
					}
					return context.getString(R.string.error_not_found);
				}
				return context.getString(R.string.error_authentication);
			}
			default:
				break;
		}
		// The MediaFire codes are checked in order, with fixed English text for service codes and
		// localized strings for the HTTP codes 401, 403, 404 and 507. For example, 105 (set when
		// no session token could be had) gives the expired-token text, 111 reaches the switch
		// below, and 999 falls through to "Error 999".
		int code = status;
		if (code == -1) {
			return "Unknown error";
		}
		if (code == 0) {
			return null;
		}
		if (code == 100) {
			return "Internal server error";
		}
		if (code == 130) {
			return "Non premium account limitation reached";
		}
		if (code == 176) {
			return "The storage amount for this product is less than the total size of your files";
		}
		if (code == 185) {
			return "The specified Folder Name is invalid";
		}
		if (code == 401 || code == 403) {
			return context.getString(R.string.error_authentication);
		}
		if (code == 507) {
			return context.getString(R.string.error_insufficient_storage);
		}
		if (code == 104 || code == 105) {
			return "Session Token is expired or invalid";
		}
		if (code == 143 || code == 158) {
			return "This file already exists";
		}
		if (code == 144 || code == 159) {
			return "This folder already exists";
		}
		if (code == 162) {
			return "The file(s)/folder(s) you upload/copy exceed your total storage limit";
		}
		if (code == 163) {
			return "You have reached the limit accessing the API. Please try again later";
		}
		if (code == 209) {
			return "This folder has already been deleted";
		}
		if (code == 210) {
			return "This file has already been deleted";
		}
		if (code == 404) {
			return context.getString(R.string.error_not_found);
		}
		switch (code) {
			case 110:
			case 111:
				return "Unknown or Invalid QuickKey";
			case 112:
			case 113:
				return "Unknown or Invalid FolderKey";
			case 114:
				return "Access denied";
			case 115:
				return "Cannot move/copy a Folder to itself or to one of its Sub-Folders";
			case 259:
				return "Folder path not found";
			case 260:
				return "File path not found";
			case 261:
				return "Maximum number of allowed calls for this resource is reached in a specified time";
			default:
				return "Error " + status;
		}
	}

	@Override
	public int createFolder(String parentPath, String parentKey, String name) {
		switch (this.mode) {
			case 6: {
				// A null payload means connect has not run. The method then returns -2 and leaves
				// status as it was.
				if (payload == null) {
					return -2;
				}
				// The target path is the parent path, a slash and the name. For example, "/docs"
				// and "new" give "/docs/new", and that string is path-encoded into home.
				String path = parentPath + "/" + name;
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/folder/add?conflict=strict&home=");
				url.append(Utils.encodePath(path));
				// conflict=strict is sent on this and the other Mail.ru write calls. status
				// becomes 0 for HTTP 200, the HTTP code for any other reply, and -1 when execute
				// gives no response.
				Response response = client.execute(url.toString(), 1, null);
				if (response != null) {
					// Only the status code is needed, and it is still readable after close, so the
					// body is released before the code is checked.
					response.close();
					status = response.code() == 200 ? 0 : response.code();
				} else {
					status = -1;
				}
				return status;
			}
			default:
				break;
		}
		// The MediaFire client is null until connect has run, and this returns -2 without touching
		// status.
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return -2;
		}
		// The session is renewed when no token is held or its expiry time has passed. If there is
		// still no token, status becomes 105, which getErrorMessage shows as an expired or invalid
		// session token.
		if (mediaFire.sessionToken == null || mediaFire.sessionExpiry < System.currentTimeMillis()) {
			mediaFire.renewSession();
		}
		String token = mediaFire.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/1.5/folder/create.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			url.append("&foldername=");
			url.append(Uri.encode(name));
			// A folder key takes precedence over a path. With no key and a parent path of null or
			// "/", no parent parameter is sent at all.
			if (parentKey != null) {
				url.append("&parent_key=");
				url.append(parentKey);
			} else if (parentPath != null && !"/".equals(parentPath)) {
				url.append("&parent_path=");
				url.append(Utils.encodePath(parentPath));
			}
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			// The code that parseErrorCode takes from the reply becomes both status and the return
			// value, so getErrorMessage can describe it later.
			status = MediaFireClient.parseErrorCode(mediaFire.execute(request));
		}
		return status;
	}

	@Override
	public int renameFile(String path, String key, String newName) {
		switch (this.mode) {
			case 6: {
				if (payload == null) {
					return -2;
				}
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/file/rename?conflict=strict&home=");
				url.append(Utils.encodePath(path));
				url.append("&name=");
				url.append(Utils.encodePath(newName));
				Response response = client.execute(url.toString(), 1, null);
				if (response != null) {
					response.close();
					status = response.code() == 200 ? 0 : response.code();
				} else {
					status = -1;
				}
				return status;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			// Not being connected returns -1 here, while createFolder and uploadFile return -2 in
			// the same case.
			return -1;
		}
		if (mediaFire.sessionToken == null || mediaFire.sessionExpiry < System.currentTimeMillis()) {
			mediaFire.renewSession();
		}
		String token = mediaFire.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/file/update.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			url.append("&filename=");
			url.append(Uri.encode(newName));
			// The quick key is preferred; the file path is used only when no key was given. If
			// both are null, neither is sent.
			if (key != null) {
				url.append("&quick_key=");
				url.append(key);
			} else if (path != null) {
				url.append("&file_path=");
				url.append(Utils.encodePath(path));
			}
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			status = MediaFireClient.parseErrorCode(mediaFire.execute(request));
		}
		// Not found as a file: retry as a folder
		if (status == 260) {
			// The folder attempt repeats the session check and builds its own request. A 105 or
			// any other code from this second call replaces the 260.
			MediaFireClient folderClient = (MediaFireClient) payload;
			if (folderClient.sessionToken == null || folderClient.sessionExpiry < System.currentTimeMillis()) {
				folderClient.renewSession();
			}
			String folderToken = folderClient.sessionToken;
			if (folderToken == null) {
				status = 105;
			} else {
				StringBuilder folderUrl = new StringBuilder();
				folderUrl.append("https://www.mediafire.com/api/folder/update.php?session_token=");
				folderUrl.append(folderToken);
				folderUrl.append("&response_format=json");
				folderUrl.append("&foldername=");
				folderUrl.append(Utils.encodePath(newName));
				if (key != null) {
					folderUrl.append("&folder_key=");
					folderUrl.append(key);
				} else if (path != null) {
					folderUrl.append("&folder_path=");
					folderUrl.append(Utils.encodePath(path));
				}
				Request.Builder folderRequest = new Request.Builder();
				folderRequest.url(folderUrl.toString());
				status = MediaFireClient.parseErrorCode(folderClient.execute(folderRequest));
			}
		}
		return status;
	}

	@Override
	public int moveFile(String srcPath, String srcKey, String dstPath, String dstKey) {
		switch (mode) {
			case 6: {
				if (payload == null) {
					return -2;
				}
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/file/move?conflict=strict&home=");
				url.append(Utils.encodePath(srcPath));
				url.append("&folder=");
				url.append(Utils.encodePath(dstPath));
				Response response = client.execute(url.toString(), 1, null);
				if (response != null) {
					response.close();
					status = response.code() == 200 ? 0 : response.code();
				} else {
					status = -1;
				}
				return status;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return -1;
		}
		// moveFile passes true and copyFile passes false as the last argument; the two methods are
		// otherwise the same. A 260 from the file call leads to a second call that treats the
		// source as a folder.
		status = mediaFire.moveOrCopyFile(srcKey, srcPath, dstKey, dstPath, true);
		if (status == 260) {
			status = ((MediaFireClient) payload).moveOrCopyFolder(srcKey, srcPath, dstKey, dstPath, true);
		}
		return status;
	}

	@Override
	public int copyFile(String srcPath, String srcKey, String dstPath, String dstKey) {
		switch (mode) {
			case 6: {
				if (payload == null) {
					return -2;
				}
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/file/copy?conflict=strict&home=");
				url.append(Utils.encodePath(srcPath));
				url.append("&folder=");
				url.append(Utils.encodePath(dstPath));
				Response response = client.execute(url.toString(), 1, null);
				if (response != null) {
					response.close();
					status = response.code() == 200 ? 0 : response.code();
				} else {
					status = -1;
				}
				return status;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return -1;
		}
		// Same flow as moveFile with false as the last argument: try as a file first, then as a
		// folder when the answer is 260.
		status = mediaFire.moveOrCopyFile(srcKey, srcPath, dstKey, dstPath, false);
		if (status == 260) {
			status = ((MediaFireClient) payload).moveOrCopyFolder(srcKey, srcPath, dstKey, dstPath, false);
		}
		return status;
	}

	@Override
	public int deleteFile(String path, String key) {
		switch (this.mode) {
			case 6: {
				if (payload == null) {
					return -2;
				}
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				// Mail.ru removes through file/remove for files and folders alike, so the
				// MediaFire retry below has no counterpart here.
				url.append("https://cloud.mail.ru/api/v2/file/remove?conflict=strict&home=");
				url.append(Utils.encodePath(path));
				Response response = client.execute(url.toString(), 1, null);
				if (response != null) {
					response.close();
					status = response.code() == 200 ? 0 : response.code();
				} else {
					status = -1;
				}
				return status;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return -1;
		}
		if (mediaFire.sessionToken == null || mediaFire.sessionExpiry < System.currentTimeMillis()) {
			mediaFire.renewSession();
		}
		String token = mediaFire.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/1.5/file/delete.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			// As in renameFile, the quick key wins over the path, and the first request treats the
			// item as a file.
			if (key != null) {
				url.append("&quick_key=");
				url.append(key);
			} else if (path != null) {
				url.append("&file_path=");
				url.append(Utils.encodePath(path));
			}
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			status = MediaFireClient.parseErrorCode(mediaFire.execute(request));
		}
		// Not found as a file: retry as a folder
		if (status == 260) {
			MediaFireClient folderClient = (MediaFireClient) payload;
			if (folderClient.sessionToken == null || folderClient.sessionExpiry < System.currentTimeMillis()) {
				folderClient.renewSession();
			}
			String folderToken = folderClient.sessionToken;
			if (folderToken == null) {
				status = 105;
			} else {
				StringBuilder folderUrl = new StringBuilder();
				folderUrl.append("https://www.mediafire.com/api/1.5/folder/delete.php?session_token=");
				folderUrl.append(folderToken);
				folderUrl.append("&response_format=json");
				if (key != null) {
					folderUrl.append("&folder_key=");
					folderUrl.append(key);
				} else if (path != null && !"/".equals(path)) {
					folderUrl.append("&folder_path=");
					folderUrl.append(Utils.encodePath(path));
				}
				Request.Builder folderRequest = new Request.Builder();
				folderRequest.url(folderUrl.toString());
				status = MediaFireClient.parseErrorCode(folderClient.execute(folderRequest));
			}
		}
		return status;
	}

	@Override
	public String getRootId() {
		switch (mode) {
			// Before connect, value is null and so is the result. If value holds something other
			// than a String, such as the array used by put, the cast throws.
			case 6:
				// After connect, value holds account.key, which is returned as the root id.
				return (String) value;
			default:
				break;
		}
		return (String) value;
	}

	@Override
	public MatrixCursor listFiles(String folderPath, String folderId, String[] projection) {
		switch (this.mode) {
			case 6: {
				if (payload == null) {
					return null;
				}
				// Each column index is looked up in the caller's projection, and the cursor has
				// exactly the projection's columns in that order.
				int nameColumn = Utils.foundIndex(projection, "_name");
				int sizeColumn = Utils.foundIndex(projection, "_size");
				int dirColumn = Utils.foundIndex(projection, "_dir");
				int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
				MatrixCursor cursor = new MatrixCursor(projection);
				FileRowWriter writer = new FileRowWriter(projection, nameColumn, sizeColumn, modifiedColumn, dirColumn, cursor, 0);
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				// The listing is read from this single request with limit=65535. No further pages
				// are requested.
				url.append("https://cloud.mail.ru/api/v2/folder?limit=65535&home=");
				url.append(Utils.encodePath(folderPath));
				Response response = client.execute(url.toString(), 1, null);
				if (response == null) {
					status = -1;
				} else {
					// status keeps the raw HTTP code. Anything but 200 ends in null with that code
					// left for getErrorMessage, for example 404 giving the not-found text.
					status = response.code();
					if (status == 200) {
						try {
							JsonReader reader = MailRuCloud.jsonGetReader(response);
							try {
								if (MailRuCloud.jsonGoTo(reader, "body") && MailRuCloud.jsonGoTo(reader, "list")) {
									reader.beginArray();
									while (reader.hasNext()) {
										// Each array element is parsed by parserFile and handed to
										// the writer, which adds rows to cursor.
										MailRuCloud.parserFile(reader, writer);
									}
									reader.endArray();
								}
							} finally {
								reader.close();
							}
						} catch (IOException ignored) {
							status = -1;
							return null;
						}
						// A read error gives null. As with an empty list, a reply without
						// "body" and "list" keys also yields an empty cursor.
						status = 0;
					}
					// This close runs only after a non-200 reply or a successful parse, because
					// the IOException path returns earlier.
					response.close();
				}
				if (status != 0) {
					return null;
				}
				return cursor;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return null;
		}
		int idColumn = Utils.foundIndex(projection, "_id");
		int nameColumn = Utils.foundIndex(projection, "_name");
		int sizeColumn = Utils.foundIndex(projection, "_size");
		int dirColumn = Utils.foundIndex(projection, "_dir");
		int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
		MatrixCursor cursor = new MatrixCursor(projection);
		ExtendedRowWriter handler = new ExtendedRowWriter(projection, idColumn, nameColumn, sizeColumn, modifiedColumn, dirColumn, cursor, 1);
		// The folder is listed in two passes with 0 and then 1 as the third argument, both into
		// the same handler and so into one cursor. The second pass runs only if the first returned
		// 0, and a failure in either pass returns null.
		status = mediaFire.listContent(folderId, folderPath, 0, handler);
		if (status == 0) {
			status = ((MediaFireClient) payload).listContent(folderId, folderPath, 1, handler);
		}
		if (status != 0) {
			return null;
		}
		return cursor;
	}

	@Override
	public Cursor searchFiles(String folderPath, String folderKey, String[] projection, String query) {
		switch (this.mode) {
			case 6: {
				if (payload == null) {
					return null;
				}
				int nameColumn = Utils.foundIndex(projection, "_name");
				int sizeColumn = Utils.foundIndex(projection, "_size");
				int dirColumn = Utils.foundIndex(projection, "_dir");
				int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
				int pathColumn = Utils.foundIndex(projection, "_path");
				MatrixCursor cursor = new MatrixCursor(projection);
				// Unlike the listing writer, this one also receives the _path column, since search
				// results can come from below the starting folder.
				ExtendedRowWriter writer = new ExtendedRowWriter(projection, nameColumn, sizeColumn, modifiedColumn, dirColumn, pathColumn, cursor, 0);
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/folder/find?home=");
				url.append(Utils.encodePath(folderPath));
				url.append("&q=");
				url.append(Utils.encodePath(query));
				Response response = client.execute(url.toString(), 1, null);
				if (response == null) {
					status = -1;
				} else {
					status = response.code();
					if (status == 200) {
						try {
							JsonReader reader = MailRuCloud.jsonGetReader(response);
							try {
								if (MailRuCloud.jsonGoTo(reader, "body") && MailRuCloud.jsonGoTo(reader, "list")) {
									reader.beginArray();
									while (reader.hasNext()) {
										MailRuCloud.parserFile(reader, writer);
									}
									reader.endArray();
								}
							} finally {
								reader.close();
							}
						} catch (IOException ignored) {
						}
						// A read error is ignored here, so status still becomes 0 and any rows
						// parsed before the error are returned.
						status = 0;
					}
				}
				if (status != 0) {
					return null;
				}
				return cursor;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return null;
		}
		int idColumn = Utils.foundIndex(projection, "_id");
		int nameColumn = Utils.foundIndex(projection, "_name");
		int sizeColumn = Utils.foundIndex(projection, "_size");
		int dirColumn = Utils.foundIndex(projection, "_dir");
		int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
		MatrixCursor cursor = new MatrixCursor(projection);
		// The handler gets 3 as its last argument, where listFiles used 1 and queryFile uses 2 for
		// their MediaFire writers.
		ExtendedRowWriter handler = new ExtendedRowWriter(projection, idColumn, nameColumn, sizeColumn, modifiedColumn, dirColumn, cursor, 3);
		MediaFireClient searchClient = (MediaFireClient) payload;
		if (searchClient.sessionToken == null || searchClient.sessionExpiry < System.currentTimeMillis()) {
			searchClient.renewSession();
		}
		String token = searchClient.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/folder/search.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			url.append("&search_text=");
			// The search text goes through Uri.encode, while the Mail.ru search above encodes its
			// query with Utils.encodePath.
			url.append(Uri.encode(query));
			if (folderKey != null) {
				url.append("&folder_key=");
				url.append(folderKey);
			} else if (folderPath != null) {
				url.append("&path=");
				url.append(Utils.encodePath(folderPath));
			}
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			Response response = searchClient.execute(request);
			if (response == null) {
				status = -1;
			} else if (response.code() != 200) {
				// A non-200 reply still goes through parseErrorCode, so the service code rather
				// than the bare HTTP code ends up in status.
				status = MediaFireClient.parseErrorCode(response);
			} else {
				JsonReader reader = null;
				try {
					reader = MediaFireClient.openJsonReader(response);
					if (MediaFireClient.seekKey(reader, "response") && MediaFireClient.seekKey(reader, "results")) {
						reader.beginArray();
						while (reader.hasNext()) {
							// Each element of the "results" array is read with -1 as the second
							// argument and added through the handler.
							MediaFireClient.readEntry(reader, -1, handler);
						}
						reader.endArray();
					}
				} catch (IOException ignored) {
				} finally {
					Utils.closeSilently(reader);
				}
				// As in the Mail.ru search, parse errors are ignored and status becomes 0, so a
				// reply without "response" and "results" keys gives an empty cursor.
				status = 0;
			}
		}
		if (status != 0) {
			return null;
		}
		return cursor;
	}

	@Override
	public MatrixCursor queryFile(String filePath, String fileKey, String[] projection) {
		switch (this.mode) {
			case 6: {
				if (payload == null) {
					return null;
				}
				int nameColumn = Utils.foundIndex(projection, "_name");
				int sizeColumn = Utils.foundIndex(projection, "_size");
				int dirColumn = Utils.foundIndex(projection, "_dir");
				int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
				// The cursor is sized for one row because the reply describes a single item.
				MatrixCursor cursor = new MatrixCursor(projection, 1);
				FileRowWriter writer = new FileRowWriter(projection, nameColumn, sizeColumn, modifiedColumn, dirColumn, cursor, 1);
				MailRuCloud client = (MailRuCloud) payload;
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/file?home=");
				url.append(Utils.encodePath(filePath));
				Response response = client.execute(url.toString(), 1, null);
				if (response == null) {
					status = -1;
				} else {
					status = response.code();
					if (status == 200) {
						try {
							JsonReader reader = MailRuCloud.jsonGetReader(response);
							try {
								// The "body" object is passed to parserFile as one entry. If the
								// key is missing, the cursor stays empty but is still returned.
								if (MailRuCloud.jsonGoTo(reader, "body")) {
									MailRuCloud.parserFile(reader, writer);
								}
							} finally {
								reader.close();
							}
						} catch (IOException ignored) {
						}
						status = 0;
					}
				}
				if (status != 0) {
					return null;
				}
				return cursor;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return null;
		}
		int idColumn = Utils.foundIndex(projection, "_id");
		int nameColumn = Utils.foundIndex(projection, "_name");
		int sizeColumn = Utils.foundIndex(projection, "_size");
		int dirColumn = Utils.foundIndex(projection, "_dir");
		int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
		MatrixCursor cursor = new MatrixCursor(projection);
		ExtendedRowWriter handler = new ExtendedRowWriter(projection, idColumn, nameColumn, sizeColumn, modifiedColumn, dirColumn, cursor, 2);
		// The item is looked up with 1 as the third argument first. Only a 260 answer leads to a
		// second lookup with 0, into the same handler.
		status = mediaFire.fetchInfo(fileKey, filePath, 1, handler);
		if (status == 260) {
			status = ((MediaFireClient) payload).fetchInfo(fileKey, filePath, 0, handler);
		}
		if (status != 0) {
			return null;
		}
		return cursor;
	}

	@Override
	public int uploadFile(String folderPath, String folderKey, String name, FileInputStream stream, long length) {
		switch (this.mode) {
			case 6: {
				// The Mail.ru upload takes two requests: the raw bytes go to mUploadURL, and the
				// returned hash is then registered under the target path with file/add.
				MailRuCloud client = (MailRuCloud) payload;
				if (client == null) {
					return -2;
				}
				String filePath = folderPath + "/" + name;
				int result = -1;
				// mUploadURL is filled on demand by dispatcher. If it is still null afterwards,
				// nothing is sent and the result stays -1.
				if (client.mUploadURL == null) {
					client.dispatcher();
				}
				if (client.mUploadURL != null) {
					MediaType mediaType = MediaType.get("application/octet-stream");
					StreamSource source = new StreamSource(stream, length);
					UploadRequestBody uploadRequestBody = new UploadRequestBody(mediaType, length, source);
					Response uploadResponse = client.execute(client.mUploadURL, 2, uploadRequestBody);
					if (uploadResponse != null) {
						// The upload step must answer 201. Any other code becomes the result, and
						// the response is closed without reading its body.
						if (uploadResponse.code() != 201) {
							result = uploadResponse.code();
							uploadResponse.close();
						} else {
							ResponseBody body = uploadResponse.body();
							if (body != null) {
								// The upload answers with the 40-character hash of the stored content
								String hash = null;
								try {
									hash = body.string();
								} catch (Exception ignored) {
								}
								// Any reply body that is not exactly 40 characters long, or that
								// cannot be read, leaves the result at -1 and skips the file/add
								// call.
								if (hash != null && hash.length() == 40) {
									// size is the length given by the caller, and conflict=strict
									// sends the same flag as the other Mail.ru writes. The
									// file/add reply maps 200 to 0 and any other code to itself.
									Response addResponse = client.execute("https://cloud.mail.ru/api/v2/file/add?conflict=strict&home=" + Utils.encodePath(filePath) + "&hash=" + Utils.encodePath(hash) + "&size=" + length, 1, null);
									if (addResponse != null) {
										addResponse.close();
										result = addResponse.code() == 200 ? 0 : addResponse.code();
									}
								}
							}
						}
					}
				}
				// status mirrors the return value so that getErrorMessage can describe a failed
				// upload.
				status = result;
				return result;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return -2;
		}
		if (mediaFire.sessionToken == null || mediaFire.sessionExpiry < System.currentTimeMillis()) {
			mediaFire.renewSession();
		}
		String token = mediaFire.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			MediaType mediaType = MediaType.get("application/octet-stream");
			StreamSource source = new StreamSource(stream, length);
			// The body streams length bytes from the given stream as application/octet-stream in a
			// single POST.
			UploadRequestBody uploadRequestBody = new UploadRequestBody(mediaType, length, source);
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/upload/simple.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			// action_on_duplicate=replace is sent with the upload, while the Mail.ru registration
			// above sends conflict=strict.
			url.append("&action_on_duplicate=replace");
			url.append("&filename=");
			url.append(Uri.encode(name));
			if (folderKey != null) {
				url.append("&folder_key=");
				url.append(folderKey);
			} else if (folderPath != null && !"/".equals(folderPath)) {
				url.append("&path=");
				url.append(Utils.encodePath(folderPath));
			}
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			// The name and size are sent in the x-filename and x-filesize headers as well as in
			// the URL and body.
			request.addHeader("x-filename", name);
			request.addHeader("x-filesize", String.valueOf(length));
			request.method("POST", uploadRequestBody);
			status = MediaFireClient.parseErrorCode(mediaFire.execute(request));
		}
		return status;
	}

	@Override
	public InputStream downloadFile(String filePath, String fileKey) {
		switch (this.mode) {
			case 6: {
				MailRuCloud client = (MailRuCloud) payload;
				if (client == null) {
					return null;
				}
				// The download URL is the base held in mGetURL, loaded on demand by dispatcher,
				// followed by the encoded file path. If the base is still missing, null is
				// returned.
				InputStream inputStream = null;
				if (client.mGetURL == null) {
					client.dispatcher();
					if (client.mGetURL == null) {
						return null;
					}
				}
				StringBuilder url = new StringBuilder();
				url.append(client.mGetURL);
				url.append(Utils.encodePath(filePath));
				Response response = client.execute(url.toString(), 3, null);
				if (response != null && response.code() == 200) {
					ResponseBody body = response.body();
					if (body != null) {
						// The open body stream is handed to the caller, who must close it to
						// release the response. Only HTTP 200 produces a stream.
						inputStream = body.byteStream();
					}
				}
				// The response is closed only when no stream is handed out, so a returned stream
				// keeps its response alive.
				if (inputStream == null && response != null) response.close();
				return inputStream;
			}
			default:
				break;
		}
		MediaFireClient mediaFire = (MediaFireClient) payload;
		if (mediaFire == null) {
			return null;
		}
		if (mediaFire.sessionToken == null || mediaFire.sessionExpiry < System.currentTimeMillis()) {
			mediaFire.renewSession();
		}
		String token = mediaFire.sessionToken;
		if (token == null) {
			return null;
		}
		// MediaFire downloads take two requests: get_links returns JSON holding a direct link, and
		// that link is then fetched for the bytes.
		StringBuilder url = new StringBuilder();
		url.append("https://www.mediafire.com/api/1.5/file/get_links.php?session_token=");
		url.append(token);
		url.append("&response_format=json");
		url.append("&link_type=direct_download");
		if (fileKey != null) {
			url.append("&quick_key=");
			url.append(fileKey);
		} else if (filePath != null) {
			url.append("&file_path=");
			url.append(Utils.encodePath(filePath));
		}
		Request.Builder request = new Request.Builder();
		request.url(url.toString());
		Response response = mediaFire.execute(request);
		InputStream inputStream = null;
		if (response != null && response.code() == 200) {
			String link = null;
			JsonReader reader = null;
			try {
				reader = MediaFireClient.openJsonReader(response);
				if (MediaFireClient.seekKey(reader, "response") && MediaFireClient.seekKey(reader, "links")) {
					// Only the first object of the "links" array is read, and its first
					// "direct_download" value is taken. Other keys are skipped.
					reader.beginArray();
					reader.beginObject();
					while (reader.hasNext()) {
						if ("direct_download".equals(reader.nextName())) {
							link = reader.nextString();
							break;
						}
						reader.skipValue();
					}
					// Errors while closing the object and array are ignored because the link has
					// already been captured by then.
					try {
						reader.endObject();
						reader.endArray();
					} catch (IOException ignored) {
					}
				}
			} catch (IOException ignored) {
			} finally {
				Utils.closeSilently(reader);
			}
			if (link != null) {
				Request.Builder linkRequest = new Request.Builder();
				linkRequest.url(link);
				Response linkResponse = mediaFire.execute(linkRequest);
				if (linkResponse != null && linkResponse.code() == 200) {
					ResponseBody body = linkResponse.body();
					if (body != null) {
						inputStream = body.byteStream();
					}
				}
				// As in the Mail.ru branch, the link response stays open whenever its stream is
				// returned.
				if (inputStream == null && linkResponse != null) linkResponse.close();
			}
		}
		// The get_links response is closed here only when it was not 200. With 200, its body was
		// read through the reader closed above.
		if (response != null && response.code() != 200) response.close();
		return inputStream;
	}

	@Override
	public InputStream openThumbnail(String path, String fileKey) {
		switch (this.mode) {
			case 6: {
				MailRuCloud client = (MailRuCloud) payload;
				InputStream inputStream = null;
				if (client == null) {
					return null;
				}
				// Thumbnails need the base held in client.mThumbnailsURL, which is loaded on demand.
				// Without it, no request is made.
				if (client.mThumbnailsURL == null) {
					client.dispatcher();
					if (client.mThumbnailsURL == null) {
						return null;
					}
				}
				StringBuilder url = new StringBuilder();
				url.append("https://cloud.mail.ru/api/v2/file?home=");
				url.append(Utils.encodePath(path));
				// The file's metadata is fetched first to get its "hash", which names the
				// thumbnail. With no 200 reply or no hash, null is returned.
				Response response = client.execute(url.toString(), 1, null);
				String hash = null;
				if (response != null && response.code() == 200) {
					try {
						JsonReader reader = MailRuCloud.jsonGetReader(response);
						try {
							if (MailRuCloud.jsonGoTo(reader, "body")) {
								hash = MailRuCloud.jsonGetStr(reader, "hash");
							}
						} finally {
							reader.close();
						}
					} catch (IOException ignored) {
					}
				}
				if (hash != null) {
					StringBuilder thumbnailUrl = new StringBuilder();
					thumbnailUrl.append(client.mThumbnailsURL);
					thumbnailUrl.append("w4/");
					thumbnailUrl.append(hash);
					thumbnailUrl.append(".jpg");
					// The thumbnail address is the base, then "w4/", the hash and ".jpg", passed
					// through Utils.getUrl. Only HTTP 200 with a body gives a stream.
					Response thumbnailResponse = client.execute(Utils.getUrl(thumbnailUrl.toString()), 3, null);
					if (thumbnailResponse != null && thumbnailResponse.code() == 200) {
						ResponseBody body = thumbnailResponse.body();
						if (body != null) {
							inputStream = body.byteStream();
						}
					}
				}
				return inputStream;
			}
			default:
				// Only Mail.ru Cloud serves thumbnails; MediaFire returns null without any
				// request.
				return null;
		}
	}

	@Override
	public StorageQuota getStorageQuota(String path) {
		switch (mode) {
			case 6: {
				if (payload == null) {
					return null;
				}
				// The quota starts at zero for both figures, so a 200 reply without "body" still
				// returns 0 free and 0 used.
				StorageQuota storageQuota = new StorageQuota(0L, 0L);
				MailRuCloud client = (MailRuCloud) payload;
				Response response = client.execute("https://cloud.mail.ru/api/v2/user/space", 1, null);
				if (response == null) {
					status = -1;
				} else {
					status = response.code();
					if (status == 200) {
						long total = 0;
						try {
							JsonReader reader = MailRuCloud.jsonGetReader(response);
							try {
								if (MailRuCloud.jsonGoTo(reader, "body")) {
									reader.beginObject();
									long used = 0;
									while (reader.hasNext()) {
										String nextName = reader.nextName();
										if ("bytes_total".equals(nextName)) {
											total = reader.nextLong();
										} else if ("bytes_used".equals(nextName)) {
											used = reader.nextLong();
										} else {
											reader.skipValue();
										}
									}
									reader.endObject();
									// Free space is total minus used. For example, bytes_total
									// 8000 and bytes_used 3000 give freeBytes 5000 and usedBytes
									// 3000.
									storageQuota.freeBytes = total - used;
									storageQuota.usedBytes = used;
								}
							} finally {
								reader.close();
							}
						} catch (IOException ignored) {
						}
						status = 0;
					}
				}
				if (status != 0) {
					return null;
				}
				return storageQuota;
			}
			default:
				break;
		}
		MediaFireClient mediaFireClient = (MediaFireClient) payload;
		if (mediaFireClient == null) {
			return null;
		}
		// limit stays 0 when "storage_limit" is missing, so free space would come out as minus the
		// used amount.
		long limit = 0;
		StorageQuota storageQuota = new StorageQuota(0L, 0L);
		if (mediaFireClient.sessionToken == null || mediaFireClient.sessionExpiry < System.currentTimeMillis()) {
			mediaFireClient.renewSession();
		}
		String token = mediaFireClient.sessionToken;
		if (token == null) {
			status = 105;
		} else {
			StringBuilder url = new StringBuilder();
			url.append("https://www.mediafire.com/api/1.5/user/get_limits.php?session_token=");
			url.append(token);
			url.append("&response_format=json");
			Request.Builder request = new Request.Builder();
			request.url(url.toString());
			Response response = mediaFireClient.execute(request);
			if (response == null) {
				status = -1;
			} else if (response.code() != 200) {
				status = MediaFireClient.parseErrorCode(response);
			} else {
				JsonReader reader = null;
				try {
					reader = MediaFireClient.openJsonReader(response);
					if (MediaFireClient.seekKey(reader, "response")) {
						reader.beginObject();
						long used = 0;
						while (reader.hasNext()) {
							String nextName = reader.nextName();
							if ("storage_limit".equals(nextName)) {
								limit = reader.nextLong();
							} else if ("storage_used".equals(nextName)) {
								used = reader.nextLong();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						// As for Mail.ru, free space is the limit minus use. For example, a limit
						// of 10000 and use of 2500 give freeBytes 7500.
						storageQuota.freeBytes = limit - used;
						storageQuota.usedBytes = used;
					}
				} catch (IOException ignored) {
				} finally {
					Utils.closeSilently(reader);
				}
				// Read errors are ignored and status still becomes 0, so a partly read reply
				// returns whatever figures were set.
				status = 0;
			}
		}
		if (status != 0) {
			return null;
		}
		return storageQuota;
	}

	@Override
	public boolean supportsFeature(int feature) {
		// No service-specific answer is given; the interface's default decides.
		return CloudProvider.super.supportsFeature(feature);
	}

	// Appends a key/value pair, growing the backing array held in this.value; status counts the stored pairs.
	public void put(Object key, PublicKey value) {
		// Pairs are stored flat, so holding status + 1 pairs needs twice that many slots. For
		// example, with 2 pairs stored, 6 slots are needed.
		int required = (this.status + 1) * 2;
		Object[] entries = (Object[]) this.value;
		if (required > entries.length) {
			int length = entries.length;
			// required turns negative only when doubling the pair count overflows int.
			if (required < 0) {
				throw new AssertionError("cannot store more than MAX_VALUE elements");
			}
			// The array grows by half its length plus one. For example, length 4 with 6 needed
			// gives 7. When that is still too small, the next power of two at or above required is
			// used: length 0 with 2 needed gives 1, then highestOneBit(1) << 1 = 2.
			int capacity = length + (length >> 1) + 1;
			if (capacity < required) {
				required--;
				capacity = Integer.highestOneBit(required) << 1;
			}
			// A capacity that overflowed to a negative value is clamped to Integer.MAX_VALUE.
			// Arrays.copyOf keeps the existing pairs and fills the new slots with null.
			this.value = Arrays.copyOf(entries, capacity < 0 ? Integer.MAX_VALUE : capacity);
		}
		// The array is grown before the null checks, so a rejected pair can still leave this.value
		// enlarged. In that case status is left unchanged.
		if (key == null) {
			throw new NullPointerException("null key in entry: null=" + value);
		}
		if (value == null) {
			throw new NullPointerException("null value in entry: " + key + "=null");
		}
		Object[] array = (Object[]) this.value;
		int count = this.status;
		int index = count * 2;
		// Keys sit at even indexes and values at the odd index right after. The third pair, for
		// example, goes to slots 4 and 5.
		array[index] = key;
		array[index + 1] = value;
		this.status = count + 1;
	}

	@Override
	public String toString() {
		switch (this.mode) {
			case 1: {
				// Mode 1 formats a status line. For example, Protocol.HTTP_2 with code 404 and
				// message "Not Found" prints "HTTP/1.1 404 Not Found".
				StringBuilder sb = new StringBuilder();
				// Only Protocol.HTTP_1_0 prints as HTTP/1.0; every other value prints as HTTP/1.1.
				if ((Protocol) value == Protocol.HTTP_1_0) {
					sb.append("HTTP/1.0");
				} else {
					sb.append("HTTP/1.1");
				}
				sb.append(' ');
				sb.append(status);
				sb.append(' ');
				sb.append((String) payload);
				return sb.toString();
			}
			default:
				// Every mode other than 1 uses Object's default text.
				return super.toString();
		}
	}

}
