// Stand-in for the sardine-android WebDAV library (not served): one listed resource, read from a
// multistatus response.
package com.thegrizzlylabs.sardineandroid;

import com.thegrizzlylabs.sardineandroid.model.Prop;
import com.thegrizzlylabs.sardineandroid.model.Response;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DavResource {
    /** The content type of a collection (a folder). */
    public static final String HTTPD_UNIX_DIRECTORY_CONTENT_TYPE = "httpd/unix-directory";

    private final URI href;
    private final String contentType;
    private final Long contentLength;
    private final Date modified;

    public DavResource(Response response) {
        href = URI.create(response.getHref());
        Prop prop = response.getFoundProp();
        boolean folder = prop.getResourcetype() != null && prop.getResourcetype().getCollection() != null;
        contentType = folder ? HTTPD_UNIX_DIRECTORY_CONTENT_TYPE
                : prop.getGetcontenttype() != null ? prop.getGetcontenttype() : "application/octet-stream";
        contentLength = prop.getGetcontentlength() != null ? Long.parseLong(prop.getGetcontentlength().trim()) : 0L;
        modified = parseDate(prop.getGetlastmodified());
    }

    // RFC 1123, as getlastmodified is sent; null when absent or unreadable
    static Date parseDate(String value) {
        if (value == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public URI getHref() {
        return href;
    }

    /** The last path segment, decoded, without a folder's trailing slash. */
    public String getName() {
        String path = href.getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getContentType() {
        return contentType;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public Date getModified() {
        return modified;
    }
}
