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

/**
 * What an instance does depends on type. The constructor picks the delegate's class, and each
 * method casts delegate to the class it needs. A method meant for another type throws
 * ClassCastException.
 */
public final class MultiService {
    public static MultiService instance;
    public Object delegate;
    public final int type;

    public MultiService(int i, Object obj) {
        this.type = i;
        this.delegate = obj;
    }

    /**
     * The application context is passed on so the singleton never keeps an activity alive. Both
     * methods lock the class monitor, which is reentrant.
     */
    public static synchronized MultiService getInstance(Context context) {
        MultiService multiService;
        synchronized (MultiService.class) {
            multiService = getOrCreate(context.getApplicationContext());
        }
        return multiService;
    }

    /**
     * Lazily creates the single type-0 instance. The first caller's context is used, and later
     * contexts are ignored.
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

    /**
     * Leaves delegate null.
     */
    public MultiService(int i, boolean z) {
        this.type = i;
    }

    /**
     * The type selects the delegate. Types not listed get an empty LinkedHashSet, which
     * removeRoute casts to.
     */
    public MultiService(int i) {
        this.type = i;
        switch (i) {
            case 5:
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Type 5 builds the HTTP client that the WebDAV methods below cast delegate to.
                // The value 30000 ms (30 s) is passed to builder.readTimeout.
                builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
                this.delegate = builder.build();
                return;
            default:
                this.delegate = new LinkedHashSet();
                return;
        }
    }

    /**
     * Type 1 runs a pool with no core threads, no thread limit and 60 s idle expiry. The
     * SynchronousQueue holds no tasks, so a new thread starts whenever none is idle.
     */
    public MultiService(ThreadFactory threadFactory) {
        this.type = 1;
        this.delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    /**
     * Type 0 wraps the preference store, which is loaded and then synced at construction.
     */
    public MultiService(Context context) {
        this.type = 0;
        PreferenceStore store = PreferenceStore.open(context);
        this.delegate = store;
        store.load();
        store.sync();
    }

    /**
     * A null route is rejected. Removing a route that is not present leaves the set unchanged.
     */
    public synchronized void removeRoute(Route route) {
        Intrinsics.checkNotNullParameter(route, "route");
        ((LinkedHashSet) this.delegate).remove(route);
    }

    /**
     * COPY with Overwrite set to T. The destination goes through toASCIIString, so non-ASCII
     * characters are percent-encoded.
     */
    public void copy(String str, String str2, int i) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.method("COPY", null);
        requestBuilder.header("DESTINATION", URI.create(str2).toASCIIString());
        requestBuilder.header("OVERWRITE", "T");
        Request request = requestBuilder.build();
        // A positive i builds a one-off client with a timeout of i milliseconds, for example 5000
        // gives 5 s. Zero or negative uses the shared client. Any status outside 200–299 throws
        // SardineException with the code.
        if (i > 0) {
            OkHttpClient.Builder newBuilder = ((OkHttpClient) this.delegate).newBuilder();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            newBuilder.connectTimeout(i, timeUnit);
            Response execute = newBuilder.build().newCall(request).execute();
            int code = execute.code();
            if (200 <= code && code < 300) {
                execute.close();
                return;
            }
            execute.close();
            throw new SardineException("Error contacting " + execute.request().url(), execute.message(), code);
        }
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute2 = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(execute2);
        execute2.close();
    }

    public void makeDirectory(String str) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.method("MKCOL", null);
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(execute);
        execute.close();
    }

    public void delete(String str) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.delete();
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(execute);
        execute.close();
    }

    public Object execute(Request request, ResponseHandler parser) throws IOException {
        OkHttpClient client = (OkHttpClient) this.delegate;
        return parser.handleResponse(client.newCall(request).execute());
    }

    /**
     * The header map is empty, so the loop adds nothing and the request carries no extra headers.
     */
    public InputStream get(String str) throws IOException {
        Map<String, String> emptyMap = Collections.emptyMap();
        String[] strArr = new String[(emptyMap.size() * 2)];
        int i = 0;
        for (Map.Entry<String, String> next : emptyMap.entrySet()) {
            String key = next.getKey();
            String value = next.getValue();
            String headerName = StringsKt.trim((CharSequence) key).toString();
            String headerValue = StringsKt.trim((CharSequence) value).toString();
            strArr[i] = headerName;
            strArr[i + 1] = headerValue;
            i += 2;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.method("GET", null);
        // Headers.of checks each name and value.
        requestBuilder.headers(Headers.of(strArr));
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute = client.newCall(request).execute();
        // The response is not closed here, so the caller must close the returned stream.
        ValidatingResponseHandler.validateResponse(execute);
        return execute.body().byteStream();
    }

    /**
     * PROPFIND with Depth 0 asks for only the two quota properties. Returns null when the server
     * lists no response, otherwise wraps the first one.
     */
    public DavQuota getQuota(String str) throws IOException {
        Propfind propfind = new Propfind();
        Prop prop = new Prop();
        prop.setQuotaAvailableBytes(new QuotaAvailableBytes());
        prop.setQuotaUsedBytes(new QuotaUsedBytes());
        propfind.setProp(prop);
        MediaType mediaType = MediaType.get("text/xml");
        String serialize = SardineUtil.toXml(propfind);
        RequestBody body = RequestBody.create(serialize, mediaType);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.header("Depth", "0");
        requestBuilder.method("PROPFIND", body);
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute = client.newCall(request).execute();
        List<com.thegrizzlylabs.sardineandroid.model.Response> response = new MultiStatusResponseHandler().handleResponse(execute).getResponse();
        if (response.isEmpty()) {
            return null;
        }
        return new DavQuota(response.get(0));
    }

    public List list(String str, int i) throws IOException {
        Propfind propfind = new Propfind();
        Allprop allprop = new Allprop();
        propfind.setAllprop(allprop);
        return propfind(str, i, propfind);
    }

    public void move(String str, String str2) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.method("MOVE", null);
        requestBuilder.header("DESTINATION", URI.create(str2).toASCIIString());
        requestBuilder.header("OVERWRITE", "T");
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient) this.delegate;
        Response execute = client.newCall(request).execute();
        ValidatingResponseHandler.validateResponse(execute);
        execute.close();
    }

    public List propfind(String str, int i, Propfind propfind) throws IOException {
        MediaType mediaType = MediaType.get("text/xml");
        String serialize = SardineUtil.toXml(propfind);
        RequestBody body = RequestBody.create(serialize, mediaType);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        // A negative depth is sent as "infinity". Zero and positive values are sent as written,
        // for example 1 gives "1".
        if (i < 0) {
            requestBuilder.header("Depth", "infinity");
        } else {
            requestBuilder.header("Depth", Integer.toString(i));
        }
        requestBuilder.method("PROPFIND", body);
        return (List) execute(requestBuilder.build(), new ResourcesResponseHandler());
    }

    /**
     * Content-Length comes from j, so j must equal the stream's byte count. With z set, the
     * request asks for 100-Continue before the body is sent. The upload uses a copy of the shared
     * client with 1800000 ms (30 min) passed to builder.readTimeout.
     */
    public void put(String str, FileInputStream fileInputStream, boolean z, long j) throws IOException {
        StreamSource source = new StreamSource(fileInputStream, j);
        UploadRequestBody body = new UploadRequestBody(null, j, source);
        Headers.Builder headersBuilder = new Headers.Builder();
        if (z) {
            headersBuilder.add("Expect", "100-Continue");
        }
        headersBuilder.add("Content-Length", "" + j);
        Headers headers = headersBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(str);
        requestBuilder.method("PUT", body);
        requestBuilder.headers(headers);
        Request request = requestBuilder.build();
        OkHttpClient.Builder builder = ((OkHttpClient) this.delegate).newBuilder();
        builder.readTimeout(1800000L, TimeUnit.MILLISECONDS);
        Response execute = builder.build().newCall(request).execute();
        int code = execute.code();
        if (200 > code || code >= 300) {
            execute.close();
            throw new SardineException("Error contacting " + execute.request().url(), execute.message(), code);
        }
        execute.close();
    }

    /**
     * Holds both this monitor and the store's lock while the preferences are cleared.
     */
    public synchronized void clearStorage() {
        PreferenceStore store = (PreferenceStore) this.delegate;
        ReentrantLock reentrantLock = store.lock;
        reentrantLock.lock();
        try {
            store.prefs.edit().clear().apply();
        } finally {
            reentrantLock.unlock();
        }
    }
}
