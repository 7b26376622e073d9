/*
 * One class plays several unrelated roles, each carried in a single untyped payload. These include
 * a one-count CountDownLatch released by ExecutionTask kinds 1 and 2, a lower-cased item map, a
 * flat list of header name/value pairs, an XML strategy for class and length attributes, a billing
 * setup listener that starts a product query, an activity-result handler and a one-way binder
 * call. Each method casts payload to the type its role needs, so calling it on a holder built for
 * another role throws ClassCastException. The type field changes behaviour only in the int
 * constructor and toString.
 */
package app.tasks;

import android.content.Intent;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import api.RemoteCall;

import app.cloud.CloudFileProvider;

import auth.AuthClient;
import auth.AuthServiceProxy;

import billing.PurchaseController;

import callbacks.ResultCallback;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.o_2;

import common.RequestData;

import http.Validation;

import inject.Provider;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.stream.XMLStreamException;

import signin.MultiService;

import net.Headers;

import org.apache.http.config.Registry;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.stream.Node;
import org.simpleframework.xml.stream.NodeMap;
import org.xmlpull.v1.XmlPullParserException;

import parcel.ParcelSupport;

import pool.PoolSettings;

import result.BillingConnection;
import result.BillingResponse;
import result.BillingResponses;
import result.Listener;
import result.LogEvents;
import result.QueryCallable;
import result.UserInfo;

import text.Strings;

import util.MessageFormats;

public final class MultiTypeHolder implements Provider, Observer, Strategy, RemoteCall, ActivityResultCallback, Listener {
    public final int type;
    public final Object payload;

    public MultiTypeHolder(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public static MultiTypeHolder create() {
        return new MultiTypeHolder(6);
    }

    @Override
    public void onDisconnected() {}

    @Override
    public Object get() {
        return this.payload;
    }

    @Override
    public void onChanged(Object value) {
        androidx.lifecycle.l_2 owner = (androidx.lifecycle.l_2) value;
        if (owner != null) {
            androidx.fragment.app.j_2 fragment = (androidx.fragment.app.j_2) this.payload;
            if (fragment.W) {
                fragment.E();
                throw null;
            }
        }

    }

    public Registry toRegistry() {
        return new Registry((HashMap) this.payload);
    }

    public Headers toStringArray() {
        return new Headers((String[]) ((ArrayList) this.payload).toArray(new String[0]));
    }

    /**
     * Keys are lower-cased with Locale.ROOT, so ids "Foo" and "FOO" share the key "foo" and the
     * second put replaces the first. An empty id is rejected before the item's null check.
     */
    public void putItem(Object item, String id) {
        if (id.length() == 0) {
            throw new IllegalArgumentException("ID may not be empty");
        }
        Validation.checkNotNull(item, "Item");
        ((HashMap) this.payload).put(id.toLowerCase(Locale.ROOT), item);
    }

    /**
     * Names sit at even indexes and each value at the next odd one, so adding (A, 1) then (B, 2)
     * gives [A, 1, B, 2]. The value passes through Strings.trim first.
     */
    public void putNamedValue(String name, String value) {
        MessageFormats.requireNonNull(name, "name");
        MessageFormats.requireNonNull(value, "value");
        ArrayList values = (ArrayList) this.payload;
        values.add(name);
        values.add(Strings.trim(value).toString());
    }

    /**
     * Validation checks both name and value before anything is stored, so invalid header text adds
     * nothing.
     */
    public void addHeader(String name, String value) {
        MessageFormats.requireNonNull(value, "value");
        Validation.checkName(name);
        Validation.checkValue(value, name);
        this.putNamedValue(name, value);
    }

    /**
     * Walks the name slots two at a time, comparing without regard to case. A match removes the
     * name, then the value that shifted into the same index. The -2 cancels the +2, so the entry
     * now at that index is checked too. Example: removing "a" from [A, 1, B, 2, a, 3] gives [B, 2,
     * a, 3] at index 0, then [B, 2] at index 2, and the loop ends.
     */
    public void removeHeader(String name) {
        int index = 0;

        while (true) {
            ArrayList values = (ArrayList) this.payload;
            if (index < values.size()) {
                if (name.equalsIgnoreCase((String) values.get(index))) {
                    values.remove(index);
                    values.remove(index);
                    index -= 2;
                }

                index += 2;
                continue;
            }

            return;
        }
    }

    public String getFirstFullName() {
        return ((UserInfo) ((com.google.android.gms.internal.play_billing.e_2) this.payload).get(0)).getFullName();
    }

    @Override
    public Value read(Type type, NodeMap attributes, Map map) throws IOException, ClassNotFoundException, XMLStreamException, XmlPullParserException {
        // Both class and length attributes are removed from the node map, so they are not read as
        // data. A class name is loaded with the thread's context class loader, or with the loader
        // of org.simpleframework.xml.strategy.a when there is none.
        Node classNode = attributes.remove("class");
        Class actual = type.getType();
        if (actual.isArray()) {
            actual = actual.getComponentType();
        }

        if (classNode != null) {
            String className = classNode.getValue();
            ((org.simpleframework.xml.strategy.a) this.payload).getClass();
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            actual = (contextLoader == null ? org.simpleframework.xml.strategy.a.class.getClassLoader()
                    : contextLoader).loadClass(className);
        }

        // For an array the result carries the element class and the length attribute, or 0 if that
        // attribute is absent. For example, a declared String[] with length="3" gives client
        // String.class and lastResult 3. A non-numeric length throws NumberFormatException.
        Class expected = type.getType();
        if (expected.isArray()) {
            Node lengthNode = attributes.remove("length");
            int length;
            if (lengthNode != null) {
                length = Integer.parseInt(lengthNode.getValue());
            } else {
                length = 0;
            }

            CloudFileProvider arrayValue = new CloudFileProvider(5);
            arrayValue.client = actual;
            arrayValue.lastResult = length;
            return arrayValue;
        } else if (expected != actual) {
            com.google.android.gms.internal.auth.o_2 classValue = new com.google.android.gms.internal.auth.o_2(23, false);
            classValue.g = actual;
            return classValue;
        } else {
            return null;
        }
    }

    @Override
    public boolean write(Type type, Object value, NodeMap attributes, Map map) {
        Class actual = value.getClass();
        Class expected = type.getType();
        Class written = actual;
        if (actual.isArray()) {
            attributes.put("length", String.valueOf(Array.getLength(value)));
            written = expected.getComponentType();
        }

        if (actual != expected) {
            attributes.put("class", written.getName());
        }

        return false;
    }

    @Override
    public void onActivityResult(Object value) {
        ActivityResult activityResult = (ActivityResult) value;
        ProxyBillingActivityV2 activity = (ProxyBillingActivityV2) this.payload;
        activity.getClass();
        Intent data = activityResult.getData();
        int responseCode = o_2.b(data, "ProxyBillingActivityV2").code;
        ResultReceiver receiver = activity.r;
        if (receiver != null) {
            receiver.send(responseCode, data == null ? null : data.getExtras());
        }

        int resultCode = activityResult.getResultCode();
        if (resultCode != -1 || responseCode != 0) {
            o_2.e("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCode);
        }

        activity.finish();
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 6:
                return ((HashMap) this.payload).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public void onResult(BillingResponse response) {
        int code = response.code;
        PurchaseController controller = (PurchaseController) this.payload;
        if (code == 0) {
            BillingConnection connection = controller.client;
            ResultCallback callback = new ResultCallback(5, this);
            connection.getClass();
            if (!connection.isReady()) {
                BillingResponse notReady = BillingResponses.NOT_READY;
                connection.log(LogEvents.create(2, 9, notReady));
                com.google.android.gms.internal.play_billing.c_2 ignored = com.google.android.gms.internal.play_billing.e_2.f;
                callback.deliver(notReady, com.google.android.gms.internal.play_billing.h_2.i);
                return;
            }

            if (TextUtils.isEmpty("inapp")) {
                o_2.e("BillingClient", "Please provide a valid product type.");
                BillingResponse invalidType = BillingResponses.INVALID_PRODUCT_TYPE;
                connection.log(LogEvents.create(50, 9, invalidType));
                com.google.android.gms.internal.play_billing.c_2 ignored = com.google.android.gms.internal.play_billing.e_2.f;
                callback.deliver(invalidType, com.google.android.gms.internal.play_billing.h_2.i);
                return;
            }

            if (connection.submit(new QueryCallable(connection, callback), 30000L, new ExecutionTask(6, connection, callback, false), connection.getCallbackHandler()) == null) {
                BillingResponse state = connection.connectionStateResult();
                connection.log(LogEvents.create(25, 9, state));
                com.google.android.gms.internal.play_billing.c_2 ignored = com.google.android.gms.internal.play_billing.e_2.f;
                callback.deliver(state, com.google.android.gms.internal.play_billing.h_2.i);
            }
        } else {
            controller.client.endConnection();
        }

    }

    @Override
    public void accept(Object clientObject, Object sourceObject) {
        try {
            com.google.android.gms.common.internal.a client = (AuthClient) clientObject;
            TaskCompletionSource source = (TaskCompletionSource) sourceObject;
            com.google.android.gms.internal.auth.a service = (AuthServiceProxy) client.q();
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(service.c);
            int flags = ParcelSupport.FLAGS;
            RequestData request = (RequestData) this.payload;
            if (request == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                request.writeToParcel(data, 0);
            }

            try {
                service.b.transact(1, data, null, 1);
            } finally {
                data.recycle();
            }
            source.setResult(null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public MultiTypeHolder(PoolSettings settings) {
        this.type = 2;
        this.payload = new org.simpleframework.xml.strategy.a[16];

        for (int i = 0; i < ((org.simpleframework.xml.strategy.a[]) this.payload).length; ++i) {
            org.simpleframework.xml.strategy.a[] entries = (org.simpleframework.xml.strategy.a[]) this.payload;
            entries[i] = new org.simpleframework.xml.strategy.a(4, (byte) 0);
        }

    }

    /**
     * NoSuchMethodException propagates when owner has no constructor taking a single long.
     */
    public MultiTypeHolder(Class owner) throws NoSuchMethodException {
        this.type = 9;
        this.payload = owner.getDeclaredConstructor(new Class[]{Long.TYPE});
    }

    /**
     * Types 6, 8 and 14 get a HashMap, an a(0, 0) and an ArrayList with capacity 20. Every other
     * type gets a CountDownLatch(1), which a single countDown releases.
     */
    public MultiTypeHolder(int type) {
        this.type = type;
        switch (type) {
            case 6:
                this.payload = new HashMap();
                break;
            case 8:
                this.payload = new org.simpleframework.xml.strategy.a(0, (byte) 0);
                break;
            case 14:
                this.payload = new ArrayList(20);
                break;
            default:
                this.payload = new CountDownLatch(1);
        }
    }

    public MultiTypeHolder(MultiService multiService) {
        this.type = 11;
        this.payload = (com.google.android.gms.internal.play_billing.e_2) multiService.delegate;
    }

    // Rethrows checked exceptions from the binder call without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so any Throwable is thrown
        // unchanged. The return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
