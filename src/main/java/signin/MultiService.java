/*
 * Wraps one of several delegates chosen by an integer type, and each operation casts delegate to
 * the kind it needs. Type 0, built from a Context, holds a PreferenceStore and is kept as the
 * process-wide instance that getInstance returns and clearStorage empties. Type 1 holds a cached
 * thread pool. Type 5 holds an OkHttpClient used by the WebDAV methods (COPY, MOVE, MKCOL, DELETE,
 * GET, PROPFIND, PUT), and other types built from an int hold a LinkedHashSet for removeRoute.
 * Calling a method on an instance whose delegate is of another kind throws ClassCastException.
 */
package signin;

import android.content.Context;

import com.thegrizzlylabs.sardineandroid.DavQuota;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;
import com.thegrizzlylabs.sardineandroid.impl.handler.MultiStatusResponseHandler;
import com.thegrizzlylabs.sardineandroid.impl.handler.ResourcesResponseHandler;
import com.thegrizzlylabs.sardineandroid.impl.handler.ResponseHandler;
import com.thegrizzlylabs.sardineandroid.impl.handler.ValidatingResponseHandler;
import com.thegrizzlylabs.sardineandroid.util.SardineUtil;
import com.thegrizzlylabs.sardineandroid.model.Allprop;
import com.thegrizzlylabs.sardineandroid.model.Prop;
import com.thegrizzlylabs.sardineandroid.model.Propfind;
import com.thegrizzlylabs.sardineandroid.model.QuotaAvailableBytes;
import com.thegrizzlylabs.sardineandroid.model.QuotaUsedBytes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import upload.StreamSource;
import upload.UploadRequestBody;

public final class MultiService {
    /**
     * Lazily set singleton, written only inside getOrCreate while the class lock is held.
     */
    public static MultiService instance;
    /**
     * Not final, and its runtime class decides which methods work. The (int, boolean) constructor
     * leaves it null, so every method that uses it throws NullPointerException on such an
     * instance.
     */
    public Object delegate;
    public final int type;

    public MultiService(int type, Object delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    /**
     * Passes the application context on, so the singleton made on the first call is opened with a
     * context that lives as long as the process rather than as long as the caller.
     */
    public static synchronized MultiService getInstance(Context context) {
        MultiService multiService;
        synchronized (MultiService.class) {
            multiService = getOrCreate(context.getApplicationContext());
        }
        return multiService;
    }

    /**
     * The first call creates the type-0 instance, which opens, loads and syncs the store; later
     * calls return that same object and ignore context. The synchronized modifier and the block
     * both lock MultiService.class, so two racing threads cannot build two instances.
     */
    public static synchronized MultiService getOrCreate(Context context) {
        MultiService multiService;
        synchronized (MultiService.class) {
            multiService = instance;
            if (multiService == null) {
                multiService = new MultiService(context);
                instance = multiService;
            }
        }
        return multiService;
    }

    public MultiService(int type, boolean unused) {
        this.type = type;
    }

    public MultiService(int type) {
        this.type = type;
        switch (type) {
            case 5:
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Type 5 builds the HTTP client that the WebDAV methods below cast delegate to.
                // The value 30000 ms (30 s) is passed to builder.readTimeout.
                builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
                this.delegate = builder.build();
                return;
            // Every type other than 5 gets an empty LinkedHashSet, the collection that removeRoute
            // edits.
            default:
                this.delegate = new LinkedHashSet();
                return;
        }
    }

    /**
     * With zero core threads, no upper bound and a SynchronousQueue, each task is handed straight
     * to an idle thread or to a new one made by threadFactory. Threads idle for 60 s exit, so an
     * unused pool holds no threads.
     */
    public MultiService(ThreadFactory threadFactory) {
        this.type = 1;
        this.delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    public MultiService(Context context) {
        this.type = 0;
        PreferenceStore store = PreferenceStore.open(context);
        this.delegate = store;
        store.load();
        store.sync();
    }

    /**
     * Synchronized because LinkedHashSet is not thread-safe. The Kotlin parameter check rejects a
     * null route with NullPointerException before the set is touched, and removing an absent route
     * leaves the set unchanged.
     */
    public synchronized void removeRoute(Route route) {
        Intrinsics.checkNotNullParameter(route, "route");
        ((LinkedHashSet) this.delegate).remove(route);
    }

    public void copy(String sourceUrl, String destinationUrl, int timeoutMillis) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(sourceUrl);
        requestBuilder.method("COPY", null);
        // toASCIIString percent-encodes non-ASCII characters in the destination, and URI.create
        // throws IllegalArgumentException for a malformed one before any request is sent.
        requestBuilder.header("DESTINATION", URI.create(destinationUrl).toASCIIString());
        // T lets the server replace an existing resource at the destination.
        requestBuilder.header("OVERWRITE", "T");
        Request request = requestBuilder.build();
        // A positive timeoutMillis builds a one-off client with that connect timeout in milliseconds, for example 5000
        // gives 5 s. Zero or negative uses the shared client. Any status outside 200–299 throws
        // SardineException with the code.
        if (timeoutMillis > 0) {
            OkHttpClient.Builder newBuilder = ((OkHttpClient) this.delegate).newBuilder();
            newBuilder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
            Response response = newBuilder.build().newCall(request).execute();
            int code = response.code();
            if (200 <= code && code < 300) {
                response.close();
                return;
            }
            response.close();
            // The response is closed first, but its request URL, message and code are still read
            // for the exception; for example a 412 gives a SardineException carrying 412.
            throw new SardineException("Error contacting " + response.request().url(), response.message(), code);
        }
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(response);
        response.close();
    }

    /**
     * Sends MKCOL with no body to create a collection at url, then has validateResponse check the
     * status before closing the response.
     */
    public void makeDirectory(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("MKCOL", null);
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(response);
        response.close();
    }

    public void delete(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.delete();
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(response);
        response.close();
    }

    /**
     * Hands the raw response to parser, which then owns it, and returns whatever parser builds
     * unchanged, as propfind relies on.
     */
    public Object execute(Request request, ResponseHandler parser) throws IOException {
        OkHttpClient client = (OkHttpClient) this.delegate;
        return parser.handleResponse(client.newCall(request).execute());
    }

    /**
     * Returns the body stream without closing the response, so the caller owns the stream and must
     * close it to release the connection.
     */
    public InputStream get(String url) throws IOException {
        Map<String, String> emptyMap = Collections.emptyMap();
        // Headers.of takes alternating names and values, so the array is twice the map's size;
        // with the empty map it has length zero and the request carries no extra headers.
        String[] namesAndValues = new String[(emptyMap.size() * 2)];
        int i = 0;
        for (Map.Entry<String, String> entry : emptyMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String headerName = StringsKt.trim((CharSequence) key).toString();
            String headerValue = StringsKt.trim((CharSequence) value).toString();
            namesAndValues[i] = headerName;
            namesAndValues[i + 1] = headerValue;
            i += 2;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("GET", null);
        // Headers.of checks each name and value.
        requestBuilder.headers(Headers.of(namesAndValues));
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(response);
        return response.body().byteStream();
    }

    /**
     * Sends PROPFIND with Depth 0, so only the resource at url itself is described, and asks for
     * just the two quota properties.
     */
    public DavQuota getQuota(String url) throws IOException {
        Propfind propfind = new Propfind();
        Prop prop = new Prop();
        prop.setQuotaAvailableBytes(new QuotaAvailableBytes());
        prop.setQuotaUsedBytes(new QuotaUsedBytes());
        propfind.setProp(prop);
        MediaType mediaType = MediaType.get("text/xml");
        String xml = SardineUtil.toXml(propfind);
        RequestBody body = RequestBody.create(xml, mediaType);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("Depth", "0");
        requestBuilder.method("PROPFIND", body);
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        List<com.thegrizzlylabs.sardineandroid.model.Response> responses = new MultiStatusResponseHandler().handleResponse(response).getResponse();
        // When the server returns no entry, the result is null instead of a DavQuota; otherwise
        // only the first entry is read.
        if (responses.isEmpty()) {
            return null;
        }
        return new DavQuota(responses.get(0));
    }

    /**
     * Requests every property and returns propfind's list of resources; depth follows propfind's
     * rule, so a negative value lists the whole tree.
     */
    public List list(String url, int depth) throws IOException {
        Propfind propfind = new Propfind();
        Allprop allprop = new Allprop();
        propfind.setAllprop(allprop);
        return propfind(url, depth, propfind);
    }

    /**
     * Same request shape as copy, with MOVE in place of COPY and no timeout option.
     */
    public void move(String sourceUrl, String destinationUrl) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(sourceUrl);
        requestBuilder.method("MOVE", null);
        requestBuilder.header("DESTINATION", URI.create(destinationUrl).toASCIIString());
        requestBuilder.header("OVERWRITE", "T");
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response response = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(response);
        response.close();
    }

    public List propfind(String url, int depth, Propfind propfind) throws IOException {
        MediaType mediaType = MediaType.get("text/xml");
        String xml = SardineUtil.toXml(propfind);
        RequestBody body = RequestBody.create(xml, mediaType);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // Any negative depth becomes infinity; otherwise the number is sent as is, for example 0
        // for the resource only and 1 for it plus its direct children.
        if (depth < 0) {
            requestBuilder.header("Depth", "infinity");
        } else {
            requestBuilder.header("Depth", Integer.toString(depth));
        }
        requestBuilder.method("PROPFIND", body);
        return (List) execute(requestBuilder.build(), new ResourcesResponseHandler());
    }

    /**
     * Content-Length comes from length, so length must equal the stream's byte count. With
     * expectContinue set, the request asks for 100-Continue before the body is sent. The upload
     * uses a copy of the shared client with 1800000 ms (30 min) passed to builder.readTimeout.
     */
    public void put(String url, FileInputStream stream, boolean expectContinue, long length) throws IOException {
        StreamSource source = new StreamSource(stream, length);
        UploadRequestBody body = new UploadRequestBody(null, length, source);
        Headers.Builder headersBuilder = new Headers.Builder();
        // Only when asked, so the server can refuse, for example on authentication, before the
        // file is streamed.
        if (expectContinue) {
            headersBuilder.add("Expect", "100-Continue");
        }
        headersBuilder.add("Content-Length", "" + length);
        Headers headers = headersBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.method("PUT", body);
        requestBuilder.headers(headers);
        Request request = requestBuilder.build();
        // newBuilder copies the shared client's settings, so the 30-minute read timeout applies to
        // this upload alone and the shared client keeps its own.
        OkHttpClient.Builder builder = ((OkHttpClient) this.delegate).newBuilder();
        builder.readTimeout(1800000L, TimeUnit.MILLISECONDS);
        Response response = builder.build().newCall(request).execute();
        int code = response.code();
        // Any status outside 200–299 closes the response and throws SardineException with that
        // code; for example a 507 gives code 507.
        if (200 > code || code >= 300) {
            response.close();
            throw new SardineException("Error contacting " + response.request().url(), response.message(), code);
        }
        response.close();
    }

    /**
     * Works only on the type-0 instance. The clearing edit is applied while the store's lock is
     * held, so it cannot interleave with other code taking that lock; synchronized alone would
     * only cover callers on this object.
     */
    public synchronized void clearStorage() {
        PreferenceStore store = (PreferenceStore) this.delegate;
        ReentrantLock lock = store.lock;
        lock.lock();
        try {
            store.prefs.edit().clear().apply();
        } finally {
            lock.unlock();
        }
    }
}
