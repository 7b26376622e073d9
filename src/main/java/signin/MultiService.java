package signin;

import R0.G_2;

import W.q_2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.fragment.app.C_2;
import androidx.fragment.app.n_2;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.auth.p_2;
import com.google.android.gms.internal.play_billing.o_2;
import com.thegrizzlylabs.sardineandroid.model.Allprop;
import com.thegrizzlylabs.sardineandroid.model.Prop;
import com.thegrizzlylabs.sardineandroid.model.Propfind;
import com.thegrizzlylabs.sardineandroid.model.QuotaAvailableBytes;
import com.thegrizzlylabs.sardineandroid.model.QuotaUsedBytes;
import com.thegrizzlylabs.sardineandroid.model.Response;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import z1.t_2;
import z1.u_2;
import z1.w_2;
import z1.y_2;
import z1.z_2;

/**
 * What an instance does depends on type. The constructor picks the delegate's class, and each
 * method casts delegate to the class it needs. A method meant for another type throws
 * ClassCastException.
 */
public final class MultiService implements androidx.activity.result.b, Matcher {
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
                t_2 builder = new t_2();
                // Type 5 builds the HTTP client that the WebDAV methods below cast delegate to.
                // The value 30000 ms (30 s) is passed to builder.a.
                builder.a(30000L, TimeUnit.MILLISECONDS);
                this.delegate = new u_2(builder);
                return;
            case 9:
                this.delegate = new b1.a();
                return;
            case 12:
                this.delegate = new q2.a();
                return;
            case 18:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                p1.d_2.e(timeUnit, "timeUnit");
                this.delegate = new D1.m_2(C1.e_2.h, timeUnit);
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
    public MultiService(A1.b threadFactory) {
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
    public synchronized void removeRoute(z_2 route) {
        p1.d_2.e(route, "route");
        ((LinkedHashSet) this.delegate).remove(route);
    }

    @Override
    public void b(Object obj) {
        Bundle extras;
        switch (this.type) {
            case 8:
                androidx.activity.result.a activityResult = (androidx.activity.result.a) obj;
                C_2 fragmentManager = (C_2) this.delegate;
                final androidx.fragment.app.z_2 pollFirst = (androidx.fragment.app.z_2) fragmentManager.C.pollFirst();
                // The launch record is taken off the queue before the lookup. A result for an
                // unknown fragment is logged and dropped, not retried.
                if (pollFirst == null) {
                    Log.w("FragmentManager", "No Activities were started for result for " + this);
                    return;
                }
                String str = pollFirst.b;
                n_2 fragmentByWho = fragmentManager.c.e(str);
                if (fragmentByWho == null) {
                    Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + str);
                    return;
                }
                fragmentByWho.q(pollFirst.c, activityResult.b, activityResult.c);
                return;
            default:
                androidx.activity.result.a billingResult = (androidx.activity.result.a) obj;
                ProxyBillingActivityV2 proxyBillingActivityV2 = (ProxyBillingActivityV2) this.delegate;
                proxyBillingActivityV2.getClass();
                Intent intent = billingResult.c;
                int i = o_2.b(intent, "ProxyBillingActivityV2").b;
                ResultReceiver resultReceiver = proxyBillingActivityV2.q;
                // The receiver gets the billing response code, not the activity's result code.
                // Extras are null when no intent came back.
                if (resultReceiver != null) {
                    if (intent == null) {
                        extras = null;
                    } else {
                        extras = intent.getExtras();
                    }
                    resultReceiver.send(i, extras);
                }
                int i2 = billingResult.b;
                // Logs unless the activity returned -1 (RESULT_OK) and the billing code is 0. The
                // activity finishes either way.
                if (i2 != -1 || i != 0) {
                    o_2.e("ProxyBillingActivityV2", "Alternative billing only dialog finished with resultCode " + i2 + " and billing's responseCode: " + i);
                }
                proxyBillingActivityV2.finish();
                return;
        }
    }

    /**
     * COPY with Overwrite set to T. The destination goes through toASCIIString, so non-ASCII
     * characters are percent-encoded.
     */
    public void copy(String str, String str2, int i) throws U0.d_2 {
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("COPY", (w_2) null);
        requestBuilder.c("DESTINATION", URI.create(str2).toASCIIString());
        requestBuilder.c("OVERWRITE", "T");
        W.h_2 request = requestBuilder.b();
        // A positive i builds a one-off client with a timeout of i milliseconds, for example 5000
        // gives 5 s. Zero or negative uses the shared client. Any status outside 200–299 throws
        // U0.d_2 with the code.
        if (i > 0) {
            t_2 newBuilder = ((u_2) this.delegate).a();
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            p1.d_2.e(timeUnit, "unit");
            newBuilder.y = A1.c_2.b(i, timeUnit);
            y_2 execute = new D1.i_2(new u_2(newBuilder), request).c();
            int code = execute.h;
            if (200 <= code && code < 300) {
                execute.close();
                return;
            }
            throw new U0.d_2("Error contacting " + (z1.o_2) execute.e.c, execute.g, code);
        }
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute2 = new D1.i_2(client, request).c();
        p_2.G(execute2);
        execute2.close();
    }

    public void makeDirectory(String str) throws U0.d_2 {
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("MKCOL", (w_2) null);
        W.h_2 request = requestBuilder.b();
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute = new D1.i_2(client, request).c();
        p_2.G(execute);
        execute.close();
    }

    public void delete(String str) throws U0.d_2 {
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("DELETE", A1.c_2.d);
        W.h_2 request = requestBuilder.b();
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute = new D1.i_2(client, request).c();
        p_2.G(execute);
        execute.close();
    }

    public Object execute(W.h_2 request, V0.a parser) throws IOException {
        u_2 client = (u_2) this.delegate;
        client.getClass();
        return parser.b(new D1.i_2(client, request).c());
    }

    public String lookupValue(String str) {
        String upperCase;
        if (((Hashtable) G_2.c).get(str) != null) {
            upperCase = (String) ((Hashtable) G_2.c).get(str);
        } else {
            upperCase = str;
        }
        String upperCase2 = upperCase.toUpperCase();
        String str2 = null;
        // Groups are searched in order, and the first match in the first group that has one is
        // returned. Keys are mapped through G_2.c aliases, then compared case-insensitively.
        // Returns null when nothing matches.
        for (int i = 0; ((Vector) this.delegate).size() > i; i++) {
            Vector vector = (Vector) ((Vector) this.delegate).elementAt(i);
            int i2 = 0;
            while (true) {
                if (vector.size() > i2) {
                    String[] strArr = (String[]) vector.elementAt(i2);
                    if (strArr[0].toUpperCase().equals(upperCase2)) {
                        str2 = strArr[1];
                        break;
                    }
                    i2++;
                } else {
                    break;
                }
            }
            if (str2 != null) {
                return str2;
            }
        }
        return str2;
    }

    /**
     * The header map is empty, so the loop adds nothing and the request carries no extra headers.
     */
    public InputStream get(String str) throws U0.d_2 {
        Map<String, String> emptyMap = Collections.emptyMap();
        p1.d_2.e(emptyMap, "<this>");
        String[] strArr = new String[(emptyMap.size() * 2)];
        int i = 0;
        for (Map.Entry<String, String> next : emptyMap.entrySet()) {
            String key = next.getKey();
            String value = next.getValue();
            String headerName = v1.d_2.c0(key).toString();
            String headerValue = v1.d_2.c0(value).toString();
            H1.f_2.f(headerName);
            H1.f_2.h(headerValue, headerName);
            strArr[i] = headerName;
            strArr[i + 1] = headerValue;
            i += 2;
        }
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("GET", (w_2) null);
        D0.f_2 headersBuilder = new D0.f_2(14);
        ArrayList namesAndValues = (ArrayList) headersBuilder.f;
        p1.d_2.e(namesAndValues, "<this>");
        List list = Arrays.asList(strArr);
        p1.d_2.d(list, "asList(this)");
        namesAndValues.addAll(list);
        requestBuilder.c = headersBuilder;
        W.h_2 request = requestBuilder.b();
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute = new D1.i_2(client, request).c();
        // The response is not closed here, so the caller must close the returned stream.
        p_2.G(execute);
        return execute.k.a();
    }

    /**
     * PROPFIND with Depth 0 asks for only the two quota properties. Returns null when the server
     * lists no response, otherwise wraps the first one.
     */
    public T0.a getQuota(String str) throws IOException {
        Propfind propfind = new Propfind();
        Prop prop = new Prop();
        prop.setQuotaAvailableBytes(new QuotaAvailableBytes());
        prop.setQuotaUsedBytes(new QuotaUsedBytes());
        propfind.setProp(prop);
        Pattern pattern = z1.q_2.d;
        z1.q_2 mediaType = H1.o_2.g("text/xml");
        String serialize = W0.b.e(propfind);
        p1.d_2.e(serialize, "content");
        w_2 body = p_2.f(serialize, mediaType);
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.c("Depth", "0");
        requestBuilder.d("PROPFIND", body);
        W.h_2 request = requestBuilder.b();
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute = new D1.i_2(client, request).c();
        List<Response> response = p_2.x(execute).getResponse();
        if (response.isEmpty()) {
            return null;
        }
        return new T0.a(response.get(0));
    }

    public String getCompressionAlgorithm(String str) {
        boolean z;
        // The two compression keys return an ordered algorithm list. Zlib comes first unless the
        // value is missing or "no".
        if (str.equals("compression.s2c") || str.equals("compression.c2s")) {
            String lookupValue = lookupValue(str);
            if (lookupValue == null || lookupValue.equals("no")) {
                z = false;
            } else {
                z = true;
            }
            if (z) {
                return "zlib@openssh.com,zlib,none";
            }
            return "none,zlib@openssh.com,zlib";
        }
        return lookupValue(str);
    }

    /**
     * Collects every value for the key across all groups, skipping nulls. Removing a value before
     * adding it keeps one copy, placed at its last occurrence.
     */
    public String[] getAllValues(String str) {
        String upperCase = str.toUpperCase();
        Vector vector = new Vector();
        for (int i = 0; ((Vector) this.delegate).size() > i; i++) {
            Vector vector2 = (Vector) ((Vector) this.delegate).elementAt(i);
            for (int i2 = 0; vector2.size() > i2; i2++) {
                String[] strArr = (String[]) vector2.elementAt(i2);
                if (strArr[0].toUpperCase().equals(upperCase)) {
                    String str2 = strArr[1];
                    if (str2 != null) {
                        vector.remove(str2);
                        vector.addElement(str2);
                    }
                }
            }
        }
        String[] strArr2 = new String[vector.size()];
        vector.toArray(strArr2);
        return strArr2;
    }

    public List list(String str, int i) throws IOException {
        Propfind propfind = new Propfind();
        Allprop allprop = new Allprop();
        propfind.setAllprop(allprop);
        return propfind(str, i, propfind);
    }

    public void move(String str, String str2) throws U0.d_2 {
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("MOVE", (w_2) null);
        requestBuilder.c("DESTINATION", URI.create(str2).toASCIIString());
        requestBuilder.c("OVERWRITE", "T");
        W.h_2 request = requestBuilder.b();
        u_2 client = (u_2) this.delegate;
        client.getClass();
        y_2 execute = new D1.i_2(client, request).c();
        p_2.G(execute);
        execute.close();
    }

    @Override
    public Transform match(Class cls) throws NoSuchMethodException {
        // For a char, Character or String component type, returns a matching transform directly.
        // Other component types go to the wrapped matcher, and a null from it gives null.
        Class componentType = cls.getComponentType();
        if (componentType == Character.TYPE) {
            return new p2.b(componentType, 0);
        }
        if (componentType == Character.class) {
            return new p2.b(componentType, 0);
        }
        if (componentType == String.class) {
            return new p2.g_2();
        }
        Transform match = ((Matcher) this.delegate).match(componentType);
        if (match == null) {
            return null;
        }
        return new p2.a(match, componentType);
    }

    public void flushPending() {
        ((androidx.fragment.app.p_2) this.delegate).f.K();
    }

    public List propfind(String str, int i, Propfind propfind) throws IOException {
        Pattern pattern = z1.q_2.d;
        z1.q_2 mediaType = H1.o_2.g("text/xml");
        String serialize = W0.b.e(propfind);
        p1.d_2.e(serialize, "content");
        w_2 body = p_2.f(serialize, mediaType);
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        // A negative depth is sent as "infinity". Zero and positive values are sent as written,
        // for example 1 gives "1".
        if (i < 0) {
            requestBuilder.c("Depth", "infinity");
        } else {
            requestBuilder.c("Depth", Integer.toString(i));
        }
        requestBuilder.d("PROPFIND", body);
        return (List) execute(requestBuilder.b(), new org.simpleframework.xml.strategy.a(7, (byte) 0));
    }

    /**
     * Content-Length comes from j, so j must equal the stream's byte count. With z set, the
     * request asks for 100-Continue before the body is sent. The upload uses a copy of the shared
     * client with 1800000 ms (30 min) passed to builder.a.
     */
    public void put(String str, FileInputStream fileInputStream, boolean z, long j) throws U0.d_2 {
        U0.e_2 source = new U0.e_2(fileInputStream, j);
        U0.c_2 body = new U0.c_2(null, j, source);
        D0.f_2 headersBuilder = new D0.f_2(14);
        if (z) {
            headersBuilder.f("Expect", "100-Continue");
        }
        headersBuilder.f("Content-Length", "" + j);
        z1.n_2 headers = headersBuilder.i();
        q_2 requestBuilder = new q_2();
        requestBuilder.f(str);
        requestBuilder.d("PUT", (w_2) body);
        requestBuilder.c = headers.e();
        W.h_2 request = requestBuilder.b();
        t_2 builder = ((u_2) this.delegate).a();
        builder.a(1800000L, TimeUnit.MILLISECONDS);
        y_2 execute = new D1.i_2(new u_2(builder), request).c();
        int code = execute.h;
        if (200 > code || code >= 300) {
            throw new U0.d_2("Error contacting " + (z1.o_2) execute.e.c, execute.g, code);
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
