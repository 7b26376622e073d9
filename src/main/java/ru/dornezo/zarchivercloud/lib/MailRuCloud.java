/*
 * Wraps a cloud storage HTTP API on top of one OkHttp client that sends a fixed User-Agent and a
 * caller-supplied Cookie string with its requests. Most calls go through execute(String, int,
 * Object), which fetches a CSRF token once while none is held and adds "api=2" plus that token to
 * GET query strings or POST forms. Replies are JSON read with android.util.JsonReader: jsonGoTo
 * descends into the "body" object, and parserFile turns each entry into an ItemListener callback.
 * Download, thumbnail and upload first need server addresses that dispatcher() fills lazily. Most
 * int-returning calls give 0 on success, the HTTP status on a non-200 reply and -1 when no
 * response arrived; the static login builds the Cookie string from an email and password.
 */
package ru.dornezo.zarchivercloud.lib;

import android.util.JsonReader;

import com.thegrizzlylabs.sardineandroid.impl.RequestBodyUtil;
import com.thegrizzlylabs.sardineandroid.impl.SizeLimitInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.mediafire.ItemListener;
import ru.dornezo.zarchivercloud.DebugLog;
import ru.dornezo.zarchivercloud.Utils;

public class MailRuCloud {

	private static final String TAG = "MailRuCloud";

	/**
	 * Sent in place of OkHttp's own User-Agent by execute(Request.Builder) and by login.
	 */
	private static final String USER_AGENT = "ZArchiverCloud/0.x";

	private static final String API_GET_CSRF   = "https://cloud.mail.ru/api/v2/tokens/csrf";
	private static final String API_LOGIN      = "https://auth.mail.ru/cgi-bin/auth?lang=ru_RU&from=authpopup";
	private static final String API_DISPATCHER = "https://cloud.mail.ru/api/v2/dispatcher";
	private static final String API_LIST       = "https://cloud.mail.ru/api/v2/folder?limit=65535&home=%s";
	/**
	 * Shared by getFileInfo and getFileHash; %s receives the URL-encoded path.
	 */
	private static final String API_FILE_INFO  = "https://cloud.mail.ru/api/v2/file?home=%s";
	private static final String API_FILE_ADD   = "https://cloud.mail.ru/api/v2/file/add";
	private static final String API_FILE_REMOVE = "https://cloud.mail.ru/api/v2/file/remove";
	private static final String API_FILE_MOVE   = "https://cloud.mail.ru/api/v2/file/move";
	private static final String API_FILE_COPY   = "https://cloud.mail.ru/api/v2/file/copy";
	private static final String API_FILE_RENAME = "https://cloud.mail.ru/api/v2/file/rename";
	private static final String API_FILE_MKDIR  = "https://cloud.mail.ru/api/v2/folder/add";
	private static final String API_FILE_FIND   = "https://cloud.mail.ru/api/v2/folder/find";
	private static final String API_USER_SPACE    = "https://cloud.mail.ru/api/v2/user/space";

	// Request types for execute(String, int, Object)
	private static final int POST = 0;
	private static final int GET = 1;
	private static final int PUT = 2;
	/**
	 * NONE adds no api/token parameters and no body, so the request stays OkHttp's default GET.
	 */
	private static final int NONE = 3;


    /**
     * Thrown by login when the collected cookies contain neither "sdcs" nor "Mpop".
     */
    public static class IncorrectPasswordException extends Exception {

    }

    /**
     * Carries the cookies gathered during the first login step, so a caller can keep them for the
     * second step.
     */
    public static class NeedTwoLevelException extends Exception {
        private List<Cookie> mCookies;
        NeedTwoLevelException(List<Cookie> cookies) {
            mCookies = cookies;
        }

        public List<Cookie> getState() {
            return mCookies;
        }
    }

    /**
     * Built once per instance with a 30000 ms read timeout and shared by every call of this
     * instance.
     */
    private OkHttpClient mClient;

    /**
     * Null until getCsrf succeeds; while null, each execute(String, int, Object) call retries
     * getCsrf before sending.
     */
    private String mCSRF;
	/**
	 * Sent verbatim as the Cookie header; login produces it in the form "Mpop=...;sdcs=...;".
	 */
	public String mToken;
	/**
	 * mUploadURL, mGetURL and mThumbnailsURL stay null until dispatcher() parses them; upload,
	 * download and thumbnails check them first.
	 */
	public String mUploadURL;
	public String mGetURL;
	public String mThumbnailsURL;




    /**
     * Does no network work: the CSRF token and the server URLs are fetched on first use.
     */
    public MailRuCloud(String token) {
        super();
        mToken = token;
		mCSRF = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// A read that waits longer than 30000 ms fails; a long transfer that keeps moving does not.
		builder.readTimeout(30000, TimeUnit.MILLISECONDS);
	    mClient = builder.build();
    }

	public interface QuotaHandler {
		void quota(long total, long used);
	}

    /**
     * For each of "upload", "get" and "thumbnails" under "body", reads the "url" of the first
     * array element, e.g. {"body":{"get":[{"url":"U"}]}} sets mGetURL to "U". Failures are only
     * logged, leaving the fields null.
     */
    public void dispatcher() {
        String type = null;
	    Response response = execute(API_DISPATCHER, GET, null);
	    if ((response != null) && (response.code() == 200)) {
		    try {
			    JsonReader reader = jsonGetReader(response);
			    try {
				    if (jsonGoTo(reader, "body")) {
				        reader.beginObject();
					    while (reader.hasNext()) {
						    String name = reader.nextName();
						    // type remembers which key the array belongs to, so the "url" found
						    // inside it is stored in the matching field.
						    if ("upload".equals(name) || "get".equals(name) || ("thumbnails".equals(name))) {
							    type = name;
							    reader.beginArray();
							    if (reader.hasNext()) {
								    reader.beginObject();
								    while (reader.hasNext()) {
								        String key = reader.nextName();
									    if ("url".equals(key)) {
										    String url = reader.nextString();
										    if ("upload".equals(type))
									            mUploadURL = url;
										    else if ("get".equals(type))
											    mGetURL = url;
										    else
											    mThumbnailsURL = url;
									        } else {
									            reader.skipValue();
									        }
									    }
								    reader.endObject();
								    }
							    reader.endArray();
						        } else {
						        reader.skipValue();
						        }
					    }
					    reader.endObject();
					    }
			    } finally {
				    reader.close();
			    }
		    } catch (IOException e) {
				DebugLog.e(e);
		    }
	    }
	    else if (response != null)
		    response.close();

    }

	/**
	 * Calls the low-level execute directly: going through execute(String, int, Object) would call
	 * getCsrf again while mCSRF is null and recurse without end. mCSRF is cleared first, so a
	 * failed refresh leaves no stale token.
	 */
	public int getCsrf() {
		mCSRF = null;
		Response response = execute(new Request.Builder().url(API_GET_CSRF).addHeader("api", "2"));
		if ((response != null) && (response.code() == 200)) {
			try {
				JsonReader reader = jsonGetReader(response);
				try {
					if (jsonGoTo(reader, "body")) {
						mCSRF = jsonGetStr(reader, "token");
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				DebugLog.e(e);
			}
		}
		// Returns the HTTP status even when the body held no "token", or -1 when the request
		// itself failed.
		return response == null ? -1 : response.code();
	}

	/**
	 * Throws IOException when the response has no body; if UTF-8 is refused it falls back to the
	 * platform charset.
	 */
	public static JsonReader jsonGetReader(Response response) throws IOException {
		ResponseBody responseBody = response.body();
		if (responseBody != null) {
			InputStreamReader stream;
			try {
				stream = new InputStreamReader(responseBody.byteStream(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				stream = new InputStreamReader(responseBody.byteStream());
				DebugLog.e(e);
			}
			return new JsonReader(stream);
		}
		throw new IOException("Response body is NULL");
	}

	/**
	 * Consumes the opening brace and stops right before the value of tag, which the caller must
	 * then read. If the tag is absent the object is closed and false returned. Chained as
	 * jsonGoTo(r,"body") && jsonGoTo(r,"list"), it walks {"body":{"list":[...]}} down to the
	 * array.
	 */
	public static boolean jsonGoTo(JsonReader reader, String tag) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (tag.equals(name)) {
				return true;
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return false;
	}

	/**
	 * Like jsonGoTo but reads the tag's value as a string; the enclosing object is left open on
	 * success, which is harmless because callers close the reader next.
	 */
	public static String jsonGetStr(JsonReader reader, String tag) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (tag.equals(name)) {
				return reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return null;
	}

	/**
	 * Reads the whole body as text, which also closes the response; the status code stays readable
	 * afterwards.
	 */
	private String getBody(Response response) {
		if ((response != null) && (response.body() != null)) {
			try {
				return response.body().string();
			} catch (Exception e) {
				DebugLog.e(e);
			}
		}
		return null;
	}

	/**
	 * Replaces any User-Agent so exactly one is sent, then adds the session Cookie. Any exception,
	 * including network failure, yields null instead of being thrown.
	 */
	private Response execute(Request.Builder builder) {
		Response response;
		try {
			builder.removeHeader("User-Agent");
			builder.addHeader("User-Agent", USER_AGENT);
			builder.addHeader("Cookie", mToken);
			Request request = builder.build();
			response = mClient.newCall(request).execute();
			// the CSRF token is kept out of the log
			DebugLog.e(TAG, "url: "+response.request().url().newBuilder().removeAllQueryParameters("token").build());
			DebugLog.e(TAG, "code: "+response.code());
		} catch (Exception e) {
			DebugLog.e(e);
			response = null;
		}
		return response;
	}

	/**
	 * data must be a FormBody.Builder for POST and a RequestBody for PUT, otherwise the cast
	 * throws. For GET "api=2" and the token are appended: "…/dispatcher" becomes
	 * "…/dispatcher?api=2&token=T", while a URL already holding '?' gets "&api=2&token=T".
	 */
	public Response execute(String url, int type, Object data) {
		if (mCSRF == null)
			getCsrf();
		if (type == GET) {
			url += ((url.indexOf('?') >= 0) ? '&' : '?') + "api=2";
			if (mCSRF != null)
				url += "&token=" + mCSRF;
		}
		Request.Builder builder = new Request.Builder().url(url);
		// A POST with null data gets no body, so it is sent as a GET without api or token.
		if ((type == POST) && (data != null)) {
			FormBody.Builder postData = (FormBody.Builder)data;
			postData.add("api", "2");
			if (mCSRF != null)
				postData.add("token", mCSRF);
			builder.post(postData.build());
		}
		// PUT bodies get no api or token parameters.
		if (type == PUT) {
			RequestBody requestBody = (RequestBody)data;
			builder.put(requestBody);
		}
		return execute(builder);
	}

	/**
	 * Form-style encoding: "/My Docs" becomes "%2FMy+Docs". If UTF-8 is unsupported the raw string
	 * is used.
	 */
	private String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

    /**
     * Consumes one JSON object; size and mtime default to 0 and isFolder to false when absent,
     * e.g. {"name":"a.txt","size":5,"kind":"file","home":"/a.txt"} gives onEntry("a.txt", 5, 0,
     * false, "/a.txt").
     */
    public static void parserFile(JsonReader reader, ItemListener handler) throws IOException {
	    String fileName = null;
	    String filePath = null;
	    long fileSize = 0;
	    boolean isFolder = false;
	    long fileDate = 0;
	    reader.beginObject();
	    while (reader.hasNext()) {
		    String name = reader.nextName();
		    if ("name".equals(name))
			    fileName = reader.nextString();
		    else if ("size".equals(name))
			    fileSize = reader.nextLong();
		    else if ("mtime".equals(name))
			    fileDate = reader.nextLong();
		    else if ("kind".equals(name))
			    isFolder = "folder".equals(reader.nextString());
		    else if ("home".equals(name))
			    filePath = reader.nextString();
		    else {
		        reader.skipValue();
		        }
		    }
	    // Entries without a "name" are consumed but not reported.
	    if (fileName != null)
		    handler.onEntry(fileName, fileSize, fileDate, isFolder, filePath);
	        reader.endObject();
        }

    /**
     * Lets callers implement only file(); onEntry forwards every parsed entry to it.
     */
    public interface FileHandler extends ItemListener {
        void file(String name, long size, long modified, boolean isFolder, String home);

        default void onEntry(String name, long size, long modified, boolean isFolder, String home) {
            file(name, size, modified, isFolder, home);
        }
    }

    /**
     * Expects {"body":{"list":[...]}}; parse errors are only logged and the call still returns 0.
     */
    public int list(String path, FileHandler handler) {
	    Response response = execute(String.format(API_LIST, encode(path)), GET, null);
	    if (response == null)
		    return -1;
	    if (response.code() != 200) {
		    response.close();
		    // The status code remains readable after close().
		    return response.code();
	    }
		try {
			JsonReader reader = jsonGetReader(response);
			try {
				if (jsonGoTo(reader, "body") && jsonGoTo(reader, "list")) {
					reader.beginArray();
					while (reader.hasNext())
						parserFile(reader, handler);
					reader.endArray();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DebugLog.e(e);
		}
	    return 0;
    }

    /**
     * Here "body" is the single entry object itself, so parserFile is called once.
     */
    public int getFileInfo(String path, FileHandler handler) {
	    Response response = execute(String.format(API_FILE_INFO, encode(path)), GET, null);
	    if (response == null)
		    return -1;
	    if (response.code() != 200)
		    return response.code();
	    try {
		    JsonReader reader = jsonGetReader(response);
		    try {
			    if (jsonGoTo(reader, "body")) {
				    parserFile(reader, handler);
			    }
		    } finally {
			    reader.close();
		    }
	    } catch (IOException e) {
		    DebugLog.e(e);
	    }
	    return 0;
    }

	/**
	 * Sends the path as "home" and newName as "name" with strict conflict handling; the logged
	 * body is consumed, closing the response before its code is checked.
	 */
	public int rename(String path, String newName) {
		Response response = execute(API_FILE_RENAME, POST, new FormBody.Builder().add("home", path).add("name", newName).add("conflict", "strict"));
		if (response == null)
			return -1;
		DebugLog.w(TAG, "rename: "+getBody(response));
	    if (response.code() == 200)
		    return 0;
	    return response.code();
	}

	/**
	 * Same form pattern as rename, with only "home" and "conflict".
	 */
	public int remove(String path) {
		Response response = execute(API_FILE_REMOVE, POST, new FormBody.Builder().add("home", path).add("conflict", "strict"));
		if (response == null)
			return -1;
		DebugLog.w(TAG, "remove: "+getBody(response));
		if (response.code() == 200)
			return 0;
		return response.code();
	}

	/**
	 * "folder" is the destination folder that path is moved into.
	 */
	public int move(String path, String folder) {
		Response response = execute(API_FILE_MOVE, POST, new FormBody.Builder().add("home", path).add("folder", folder).add("conflict", "strict"));
		if (response == null)
			return -1;
		DebugLog.w(TAG, "move: "+getBody(response));
		if (response.code() == 200)
			return 0;
		return response.code();
	}

	/**
	 * Same form as move, sent to the copy endpoint.
	 */
	public int copy(String path, String folder) {
		Response response = execute(API_FILE_COPY, POST, new FormBody.Builder().add("home", path).add("folder", folder).add("conflict", "strict"));
		if (response == null)
			return -1;
		DebugLog.w(TAG, "copy: "+getBody(response));
		if (response.code() == 200)
			return 0;
		return response.code();
	}

	/**
	 * Creates the folder given by path, with strict conflict handling.
	 */
	public int mkdir(String path) {
		Response response = execute(API_FILE_MKDIR, POST, new FormBody.Builder().add("home", path).add("conflict", "strict"));
		if (response == null)
			return -1;
		DebugLog.w(TAG, "mkdir: "+getBody(response));
		if (response.code() == 200)
			return 0;
		return response.code();
	}

	/**
	 * The address is mGetURL with the path appended, sent as NONE so no api/token are added. The
	 * returned stream keeps the response open, so the caller must close it.
	 */
	public InputStream download(String path) {
		if (mGetURL == null) {
			dispatcher();
			if (mGetURL == null)
				return null;
		}
		Response response = execute(Utils.getUrl(mGetURL+path), NONE, null);
		if ((response != null) && (response.code() == 200)) {
			ResponseBody result = response.body();
			if (result != null) {
				return result.byteStream();
			}
		}
		if (response != null)
			response.close();
		return null;
	}

	/**
	 * Reads the "hash" field from the file-info reply; null on any failure.
	 */
	private String getFileHash(String path) {
		Response response = execute(String.format(API_FILE_INFO, encode(path)), GET, null);
		if ((response != null) && (response.code() == 200)) {
			try {
				JsonReader reader = jsonGetReader(response);
				try {
					if (jsonGoTo(reader, "body")) {
						return jsonGetStr(reader, "hash");
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				DebugLog.e(e);
			}
		}
		return null;
	}

	/**
	 * Fetches mThumbnailsURL + "w4/" + hash + ".jpg", for hash "H" giving mThumbnailsURL +
	 * "w4/H.jpg". A missing address or hash returns null before the download.
	 */
	public InputStream thumbnails(String path) {
		if (mThumbnailsURL == null) {
			dispatcher();
			if (mThumbnailsURL == null)
				return null;
		}
		String hash = getFileHash(path);
		if (hash == null)
			return null;
		Response response = execute(Utils.getUrl(mThumbnailsURL+"w4/"+hash + ".jpg"), NONE, null);
		if ((response != null) && (response.code() == 200)) {
			ResponseBody result = response.body();
			if (result != null) {
				return result.byteStream();
			}
		}
		if (response != null)
			response.close();
		return null;
	}

	/**
	 * Two phases: the raw bytes are PUT to mUploadURL and the reply text is taken as the content
	 * hash; then file/add registers that hash under path. SizeLimitInputStream caps the read at
	 * len bytes to match the declared length.
	 */
	public int upload(String path, InputStream stream, long len) {
		String hash;
		if (mUploadURL == null) {
			dispatcher();
			if (mUploadURL == null)
				return -1;
		}
		RequestBody fileBody = RequestBodyUtil.create(MediaType.parse("application/octet-stream"), new SizeLimitInputStream(stream, len), len);
		Response response = execute(mUploadURL, PUT, fileBody);
		if (response == null)
			return -1;
		if (response.code() != 200) {
			response.close();
			return response.code();
		}
		ResponseBody result = response.body();
		if (result == null)
			return -1;
		try {
			hash = result.string();
			DebugLog.e(TAG, "Upload hash: "+hash);
			// A reply that is not exactly 40 characters long is treated as a failed upload.
			if (hash.length() != 40)
				return -1;
		} catch (Exception e) {
			DebugLog.e(e);
			return -1;
		}
		// For path "/a b", hash H and len 10 the query is
		// "?conflict=strict&home=%2Fa+b&hash=H&size=10", and GET adds api and token.
		response = execute(API_FILE_ADD+"?conflict=strict&home="+encode(path)+"&hash="+hash+"&size="+len, GET, null);
		if (response == null)
			return -1;
		DebugLog.w(TAG, "upload: "+getBody(response));
		if (response.code() != 200)
			return response.code();
		return 0;
	}

	/**
	 * Missing "bytes_total" or "bytes_used" fields are reported as 0; the handler is called once,
	 * and only if "body" exists.
	 */
	public int quota(QuotaHandler handler) {
		Response response = execute(API_USER_SPACE, GET, null);
		if (response == null)
			return -1;
		if (response.code() != 200)
			return response.code();
		try {
			JsonReader reader = jsonGetReader(response);
			try {
				if (jsonGoTo(reader, "body")) {
					reader.beginObject();
					long bytesTotal = 0;
					long bytesUsed = 0;
					while (reader.hasNext()) {
						String name = reader.nextName();
						if ("bytes_total".equals(name))
							bytesTotal = reader.nextLong();
						else if ("bytes_used".equals(name))
							bytesUsed = reader.nextLong();
						else
							reader.skipValue();
					}
					reader.endObject();
					handler.quota(bytesTotal, bytesUsed);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DebugLog.e(e);
		}
		return 0;
	}

	/**
	 * The reply has the same {"body":{"list":[...]}} shape as list(), so it is parsed the same
	 * way.
	 */
	public int find(String path, String name, FileHandler handler) {
		Response response = execute(API_FILE_FIND+"?home="+encode(path)+"&q="+encode(name), GET, null);
		if (response == null)
			return -1;
		if (response.code() != 200)
			return response.code();
		try {
			JsonReader reader = jsonGetReader(response);
			try {
				if (jsonGoTo(reader, "body") && jsonGoTo(reader, "list")) {
					reader.beginArray();
					while (reader.hasNext())
						parserFile(reader, handler);
					reader.endArray();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DebugLog.e(e);
		}
		return 0;
	}

	/**
	 * Uses its own client whose cookie jar sends the whole store to every host; OkHttp follows
	 * redirects by default, so the final URL and cookies reflect the last hop.
	 */
	public static String login(String email, String password) throws NeedTwoLevelException, IncorrectPasswordException {
        final List<Cookie> cookieStore = new ArrayList<>();
	    OkHttpClient client = new OkHttpClient.Builder()
			    .cookieJar(new CookieJar() {
				    @Override
				    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
					    // Keeps the first cookie seen for each name; later cookies with the same
					    // name are dropped.
					    for (Cookie item : cookies) {
						    String name = item.name();
						    boolean add = true;
						    for (Cookie current : cookieStore) {
							    if (name.equals(current.name())) {
								    add = false;
								    break;
								    }
							    }
						    if (add)
							    cookieStore.add(item);
						    }
				    }

				    @Override
				    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
					    return cookieStore;
				    }
			    })
			    .build();

	    String user = email;
	    String domain = "mail.ru";
	    int pos = email.indexOf('@');
	    if (pos > 0) {
		    user = email.substring(0, pos);
		    domain = email.substring(pos+1);
	    }

        MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
		        .addFormDataPart("page", "https://cloud.mail.ru/?from=promo")
		        .addFormDataPart("FailPage", "")
		        .addFormDataPart("Login", user)
                .addFormDataPart("Domain", domain)
		        .addFormDataPart("Password", password)
                .addFormDataPart("new_auth_form", "1")
                .addFormDataPart("saveauth", "1")
				.build();
	    Request request = new Request.Builder()
			    .url(API_LOGIN).post(formBody)
			    .removeHeader("User-Agent")
			    .addHeader("User-Agent", USER_AGENT).build();
	    Response response;
	    int code;
	    String url;
        try {
            response = client.newCall(request).execute();
	        // The URL of the last request after redirects, checked below for "secstep".
	        url = response.request().url().toString();
            DebugLog.e(TAG, "url: "+url);
	        DebugLog.e(TAG, "code: "+response.code());
	        // Reading the body closes the response; the code is read afterwards from the same
	        // object.
	        DebugLog.e(TAG, "body: "+response.body().string());
	        code = response.code();
        } catch (IOException e) {
            DebugLog.e(e);
            return null;
        }
        // A non-200 status or a failed request returns null rather than throwing.
        if (code != 200)
            return null;
        // A final URL containing "secstep" means a second login step is needed, so the cookies
        // collected so far are handed to the caller.
        if (url.contains("secstep"))
            throw new NeedTwoLevelException(cookieStore);
        StringBuilder result = new StringBuilder();
        // Builds "Mpop=v1;sdcs=v2;" in store order from just these two cookies.
        for(Cookie cookie : cookieStore) {
	        DebugLog.e(TAG, cookie.name());
            if ( "Mpop".equals(cookie.name()) || "sdcs".equals(cookie.name())) {
                result.append(cookie.name()).append('=').append(cookie.value()).append(';');
            }
        }
        String token = result.toString();
        // With "sdcs" present the string is returned; with "Mpop" but no "sdcs" null is returned;
        // with neither the password is treated as wrong.
        if (!token.contains("sdcs="))
            if (!token.contains("Mpop="))
                throw new IncorrectPasswordException();
            else
                return null;
	    return token;
    }
}
