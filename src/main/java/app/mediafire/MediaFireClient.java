/*
 * Talks to MediaFire's website and API. A static login scrapes a form token, signs in and returns
 * the session cookies as one string. An instance sends that cookie string to get short-lived
 * session tokens, then lists, inspects, moves and copies files and folders with them. Each request
 * method first renews the token when it is missing or past its expiry, then builds a query URL and
 * sends it through execute. It turns the reply into an int status, either with parseErrorCode or
 * by walking the JSON. Entries found in replies are passed one by one to an ExtendedRowWriter
 * through readEntry.
 */
package app.mediafire;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.drive.ExtendedRowWriter;
import okhttp3.Cookie;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import ru.dornezo.zarchivercloud.Utils;

public final class MediaFireClient {
    public final OkHttpClient httpClient;
    /**
     * Set by renewSession and null until a renewal succeeds; it is appended to every API URL.
     */
    public String sessionToken;
    /**
     * Epoch milliseconds after which the next API call renews the token first.
     */
    public long sessionExpiry;
    /**
     * Sent unchanged as the Cookie header by execute, in the name=value; form that login returns.
     */
    public String cookieHeader;

    /**
     * Stores the cookie string and builds a client with a 30-second read timeout; the email and
     * password arguments are not kept.
     */
    public MediaFireClient(final String cookieHeader, final String email, final String password) {
        this.cookieHeader = cookieHeader;
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(30_000L, TimeUnit.MILLISECONDS);
        this.httpClient = builder.build();
    }

    /**
     * Returns -1 for no response and 0 for HTTP 200, closing the response in that case. Otherwise
     * it returns the nonzero error field of the body's response object. It falls back to the HTTP
     * code when that field is zero, absent or unparsable. For example, HTTP 400 with
     * {"response":{"error":110}} gives 110, and HTTP 500 with a non-JSON body gives 500.
     */
    public static int parseErrorCode(final Response response) {
        if (response == null) {
            return -1;
        }
        final int code = response.code();
        if (code == 200) {
            response.close();
            return 0;
        }
        JsonReader reader = null;
        try {
            reader = openJsonReader(response);
            if (!seekKey(reader, "response")) return code;
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if ("error".equals(name)) {
                    final int error = reader.nextInt();
                    if (error != 0) {
                        return error;
                    }
                    break;
                }
                reader.skipValue();
            }
            reader.endObject();
        } catch (Exception ignored) {
        } finally {
            // Closing the reader also closes the response stream, including after the early
            // returns inside the try.
            Utils.closeSilently(reader);
        }
        return code;
    }

    /**
     * Decodes the body as UTF-8; a missing body raises IOException instead of giving a reader.
     */
    public static JsonReader openJsonReader(final Response response) throws IOException {
        final ResponseBody body = response.body();
        if (body == null) throw new IOException("Response body is NULL");
        final InputStreamReader in;
        try {
            in = new InputStreamReader(body.byteStream(), "UTF-8");
        } catch (final UnsupportedEncodingException ignored) {
            // Fallback to the platform default charset, reached only if the runtime lacks UTF-8.
            return new JsonReader(new InputStreamReader(body.byteStream()));
        }
        return new JsonReader(in);
    }

    /**
     * Enters the next object and consumes names until it finds key. On true, the reader sits on
     * that key's value, so calls can be chained to go down levels, as in seekKey(r, "response") &&
     * seekKey(r, "folder_info"). On false, the object has already been closed.
     */
    public static boolean seekKey(final JsonReader reader, final String key) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (key.equals(reader.nextName())) {
                return true;
            }
            reader.skipValue();
        }
        reader.endObject();
        return false;
    }

    /**
     * Signs in with a separate client whose cookie jar collects every Set-Cookie, and returns
     * those cookies as one header string. It returns null when the token cannot be found, a
     * request fails, or the status is anything other than 200 or 401. A 401 surfaces as
     * InvalidTokenException even though nothing is declared.
     */
    public static String login(final String email, final String password) {
        final var cookies = new ArrayList<Cookie>();
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Mode 0 replaces a stored cookie with the same name, so the returned string has one value
        // per name.
        clientBuilder.cookieJar(new InMemoryCookieJar(cookies, 0));
        final OkHttpClient httpClient = clientBuilder.build();
        final String security;
        {
            final Request.Builder request = new Request.Builder();
            request.url("https://www.mediafire.com/login");
            request.removeHeader("User-Agent");
            request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:105.0) Gecko/20100101 Firefox/105.0");

            String token = null;
            try {
                // Scrape the value of the hidden "security" form field from the login page.
                final byte[] body = httpClient.newCall(request.build()).execute().body().bytes();
                final byte[] match = "name=\"security\"".getBytes();
                int firstDoubleQuoteIndex = 0;
                int secondDoubleQuoteIndex = 0;
                for (int i = 0; i < body.length - match.length; i++) {
                    int j = 0;
                    for (; j < match.length; j++) {
                        if (match[j] != body[i + j]) break;
                    }
                    if (j == match.length) {
                        // This skips the match plus one byte, then takes the bytes between the
                        // next two double quotes. For ` value="abc"`, a quote at index k sets the
                        // start to k+1 and the quote at k+4 sets the end to k+3, giving length 3
                        // and "abc". Zero marks "not yet found"; pos is always past the match, so
                        // a real index is never zero.
                        int pos = i + match.length + 1;
                        while (pos < body.length) {
                            final byte b = body[pos++];
                            if (b == '"') {
                                if (firstDoubleQuoteIndex == 0)
                                    firstDoubleQuoteIndex = pos;
                                else
                                    secondDoubleQuoteIndex = pos - 2;
                            }
                            if (firstDoubleQuoteIndex != 0 && secondDoubleQuoteIndex != 0)
                                break;
                        }
                        if (firstDoubleQuoteIndex != 0 && secondDoubleQuoteIndex != 0)
                            token = new String(body, firstDoubleQuoteIndex, secondDoubleQuoteIndex - firstDoubleQuoteIndex + 1);
                        // Only the first occurrence of the field is examined, whether or not a
                        // value was taken from it.
                        break;
                    }
                }
            } catch (final IOException ignored) {
            }
            security = token;
        }
        if (security == null) return null;

        final MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("security", security);
        formBuilder.addFormDataPart("login_email", email);
        formBuilder.addFormDataPart("login_pass", password);
        formBuilder.addFormDataPart("login_remember", "on");
        final var body = formBuilder.build();

        final Request.Builder request = new Request.Builder();
        request.url("https://www.mediafire.com/dynamic/client_login/mediafire.php");
        request.method("POST", body);
        request.removeHeader("User-Agent");
        request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:105.0) Gecko/20100101 Firefox/105.0");
        request.addHeader("Referer", "https://www.mediafire.com/login/");

        try {
            final Response response = httpClient.newCall(request.build()).execute();
            // Reading the body releases the connection; by this point the jar has already received
            // the response's Set-Cookie headers during the call.
            response.body().string();
            final int code = response.code();
            if (code != 200) {
                if (code == 401) {
                    // sneakyThrow lets the checked InvalidTokenException leave a method that
                    // declares no exceptions.
                    throw sneakyThrow(new InvalidTokenException());
                }
                return null;
            }
        } catch (final IOException ignored) {
            return null;
        }
        // Joins the jar's cookies as name=value; pairs, so cookies a=1 and b=2 give "a=1;b=2;".
        final StringBuilder cookieHeaderBuilder = new StringBuilder();
        for (var cookie : cookies) {
            cookieHeaderBuilder.append(cookie.name());
            cookieHeaderBuilder.append('=');
            cookieHeaderBuilder.append(cookie.value());
            cookieHeaderBuilder.append(';');
        }
        return cookieHeaderBuilder.toString();
    }

    /**
     * Reads one entry object and passes it to writer.onRowExtended as key, name, size, created and
     * folder flag. Mode 0 marks the entry a folder, mode -1 takes the flag from its type field,
     * and any other mode marks it a file. Both key spellings and both name spellings are accepted,
     * so folder and file objects share this parser.
     */
    public static void readEntry(final JsonReader reader, final int mode, final ExtendedRowWriter writer) throws IOException {
        boolean isFolder = mode == 0;
        // Created times are parsed in the default time zone; an unparsable value leaves created at
        // 0.
        final var simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        reader.beginObject();
        String entryName = null, quickKey = null;
        long size = 0L, created = 0L;
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("folderkey".equals(name) || "quickkey".equals(name)) {
                quickKey = reader.nextString();
            } else if ("name".equals(name) || "filename".equals(name)) {
                entryName = reader.nextString();
            } else if ("size".equals(name)) {
                size = reader.nextLong();
            } else if ("created".equals(name)) {
                try {
                    created = simpleDateFormat.parse(reader.nextString()).getTime();
                } catch (final Exception ignored) {
                }
            } else if (mode == -1 && "type".equals(name)) {
                isFolder = "folder".equals(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        // Entries without a name are not passed on, but the object is still closed, so a caller
        // walking an array stays aligned.
        if (entryName != null) writer.onRowExtended(quickKey, entryName, size, created, isFolder);
        reader.endObject();
    }

    /**
     * move true moves and false copies. Keys take precedence over paths. A null or "/"
     * destination path adds no folder parameter.
     */
    public int moveOrCopyFile(final String srcKey, final String srcPath, final String dstKey, final String dstPath, final boolean move) {
        // This renews first when there is no token or it has expired; if renewal fails, 105 is
        // returned without sending anything.
        if (sessionToken == null || sessionExpiry < System.currentTimeMillis()) {
            renewSession();
        }
        if (sessionToken == null) {
            return 105;
        }

        final var builder = new StringBuilder();
        builder.append(move ? "https://www.mediafire.com/api/1.5/file/move.php" : "https://www.mediafire.com/api/1.5/file/copy.php")
                .append("?session_token=").append(sessionToken)
                .append("&response_format=json");
        // With both source arguments null, no source parameter is added.
        if (srcKey != null) {
            builder.append("&quick_key=").append(srcKey);
        } else if (srcPath != null) {
            builder.append("&file_path=").append(Utils.encodePath(srcPath));
        }
        if (dstKey != null) {
            builder.append("&folder_key=").append(dstKey);
        } else if (dstPath == null || "/".equals(dstPath)) {
        } else {
            builder.append("&folder_path=").append(Utils.encodePath(dstPath));
        }

        final Request.Builder request = new Request.Builder();
        request.url(builder.toString());
        // The result is 0 for HTTP 200, -1 when the call failed, and otherwise the API or HTTP
        // error code.
        return parseErrorCode(execute(request));
    }

    /**
     * Folder counterpart of moveOrCopyFile, using the _src and _dst parameter names; a source path
     * of null or "/" adds no source parameter, just like the destination.
     */
    public int moveOrCopyFolder(final String srcKey, final String srcPath, final String dstKey, final String dstPath, final boolean move) {
        if (sessionToken == null || sessionExpiry < System.currentTimeMillis()) {
            renewSession();
        }
        if (sessionToken == null) {
            return 105;
        }

        final var builder = new StringBuilder();
        builder.append(move ? "https://www.mediafire.com/api/1.5/folder/move.php" : "https://www.mediafire.com/api/1.5/folder/copy.php")
                .append("?session_token=").append(sessionToken)
                .append("&response_format=json");
        if (srcKey != null) {
            builder.append("&folder_key_src=").append(srcKey);
        } else if (srcPath == null || "/".equals(srcPath)) {
        } else {
            builder.append("&folder_path_src=").append(Utils.encodePath(srcPath));
        }
        if (dstKey != null) {
            builder.append("&folder_key_dst=").append(dstKey);
        } else if (dstPath == null || "/".equals(dstPath)) {
        } else {
            builder.append("&folder_path_dst=").append(Utils.encodePath(dstPath));
        }

        final Request.Builder request = new Request.Builder();
        request.url(builder.toString());
        return parseErrorCode(execute(request));
    }

    /**
     * Sends the request with a fixed browser User-Agent and the stored cookie string; any
     * exception gives null. The caller owns the returned response and must close it, which
     * parseErrorCode and the JSON readers do.
     */
    public Response execute(final Request.Builder request) {
        Response response = null;
        try {
            // Removing first leaves exactly one User-Agent header even if the builder already had
            // one.
            request.removeHeader("User-Agent");
            request.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:105.0) Gecko/20100101 Firefox/105.0");
            request.addHeader("Cookie", cookieHeader);
            response = httpClient.newCall(request.build()).execute();
        } catch (final Exception ignored) {
        }
        return response;
    }

    /**
     * Fetches a new session token with the cookie string and gives it a ten-minute lifetime. It
     * returns 0 on success and 401 for HTTP 401. It returns -1 when there is no response or no
     * token in the body, and parseErrorCode's result for other statuses.
     */
    public int renewSession() {
        // Cleared first, so any failure below leaves the token null and callers' null checks stop
        // them.
        sessionToken = null;
        final Request.Builder request = new Request.Builder();
        request.url("https://www.mediafire.com/application/get_session_token.php");
        final var response = execute(request);
        if (response == null) return -1;
        final int httpCode = response.code();
        if (httpCode == 401) response.close();
        if (httpCode == 401) return 401;
        if (httpCode != 200) return parseErrorCode(response);
        {
            JsonReader reader = null;
            String result = null;
            try {
                reader = openJsonReader(response);
                if (seekKey(reader, "response")) {
                    reader.beginObject();
                    while (true) {
                        if (!reader.hasNext()) {
                            reader.endObject();
                            break;
                        }
                        // The rest of the object is left unread once the token is found.
                        if ("session_token".equals(reader.nextName())) {
                            result = reader.nextString();
                            break;
                        }
                        reader.skipValue();
                    }
                }
            } catch (final IOException ignored) {
            } finally {
                Utils.closeSilently(reader);
            }
            sessionToken = result;
        }
        if (sessionToken != null) {
            // 10 * 60 * 1000 is 600000 ms, ten minutes from now.
            sessionExpiry = System.currentTimeMillis() + 10 * 60 * 1000;
        }
        return sessionToken != null ? 0 : -1;
    }

    /**
     * Looks up one folder (mode 0) or file (any other mode) by key or path, and hands its info
     * object to readEntry with the same mode. Once the reply is HTTP 200 it returns 0, even if the
     * info object is missing or unparsable; in that case the writer simply gets no call.
     */
    public int fetchInfo(final String quickKey, final String filePath, final int mode, final ExtendedRowWriter writer) {
        if (sessionToken == null || sessionExpiry < System.currentTimeMillis()) {
            renewSession();
        }
        if (sessionToken == null) {
            return 105;
        }

        final var stringBuilder = new StringBuilder();
        stringBuilder.append(mode == 0 ? "https://www.mediafire.com/api/1.5/folder/get_info.php" : "https://www.mediafire.com/api/1.5/file/get_info.php")
                .append("?session_token=").append(sessionToken)
                .append("&response_format=json");
        if (quickKey != null) {
            stringBuilder.append(mode == 0 ? "&folder_key=" : "&quick_key=").append(quickKey);
        } else if (filePath != null) {
            stringBuilder.append(mode == 0 ? "&folder_path=" : "&file_path=").append(Utils.encodePath(filePath));
        }

        final Request.Builder request = new Request.Builder();
        request.url(stringBuilder.toString());

        final var response = execute(request);
        if (response == null) return -1;
        if (response.code() != 200) return parseErrorCode(response);

        JsonReader reader = null;
        try {
            reader = openJsonReader(response);
            if (seekKey(reader, "response") && seekKey(reader, mode == 0 ? "folder_info" : "file_info")) {
                readEntry(reader, mode, writer);
            }
        } catch (final IOException ignored) {
        } finally {
            Utils.closeSilently(reader);
        }
        return 0;
    }

    /**
     * Lists the subfolders (mode 0) or files (other modes) of a folder given by key or path; a
     * path of null or "/" adds no folder parameter. One request is sent with chunk_size=1000, so
     * only that first chunk's entries reach the writer. Return codes match fetchInfo.
     */
    public int listContent(final String key, final String path, final int mode, final ExtendedRowWriter writer) {
        if (sessionToken == null || sessionExpiry < System.currentTimeMillis()) {
            renewSession();
        }
        if (sessionToken == null) {
            return 105;
        }

        final var builder = new StringBuilder();
        builder.append("https://www.mediafire.com/api/folder/get_content.php")
                .append("?session_token=").append(sessionToken)
                .append("&response_format=json")
                .append("&chunk_size=1000")
                .append("&content_type=").append(mode == 0 ? "folders" : "files");
        if (key != null) {
            builder.append("&folder_key=").append(key);
        } else if (path == null || "/".equals(path)) {
        } else {
            builder.append("&folder_path=").append(Utils.encodePath(path));
        }

        final Request.Builder request = new Request.Builder();
        request.url(builder.toString());

        final var response = execute(request);
        if (response == null) return -1;
        if (response.code() != 200) return parseErrorCode(response);
        JsonReader reader = null;
        try {
            reader = openJsonReader(response);
            // Goes down response, folder_content, then folders or files; each seekKey skips the
            // keys that come before its target.
            if (seekKey(reader, "response") && seekKey(reader, "folder_content") && seekKey(reader, mode == 0 ? "folders" : "files")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    readEntry(reader, mode, writer);
                }
                reader.endArray();
            }
        } catch (final IOException ignored) {
        } finally {
            Utils.closeSilently(reader);
        }
        return 0;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so no throws clause is required. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
