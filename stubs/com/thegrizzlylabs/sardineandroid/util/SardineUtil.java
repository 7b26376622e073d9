// Stand-in for the sardine-android WebDAV library (not served): XML to and from the model with Simple XML.
package com.thegrizzlylabs.sardineandroid.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

public final class SardineUtil {
    public static String toXml(Object object) {
        StringWriter writer = new StringWriter();
        try {
            new Persister().write(object, writer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    public static <T> T unmarshal(Class<T> type, InputStream in) throws IOException {
        try {
            return new Persister().read(type, in, false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad WebDAV answer: " + e.getMessage(), e);
        }
    }
}
