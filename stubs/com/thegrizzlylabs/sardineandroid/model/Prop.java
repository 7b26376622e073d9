// Stand-in for the sardine-android WebDAV library (not served): the properties asked for in a PROPFIND and
// those a multistatus answers with.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Only six properties are mapped; others that sardine-android's Prop reads, such as getetag or
 * displayname, are dropped here.
 */
@Root(name = "prop", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Prop {
    @Element(required = false)
    private String getcontentlength;
    @Element(required = false)
    private String getcontenttype;
    @Element(required = false)
    private String getlastmodified;
    @Element(required = false)
    private Resourcetype resourcetype;
    @Element(name = "quota-available-bytes", required = false)
    private QuotaAvailableBytes quotaAvailableBytes;
    @Element(name = "quota-used-bytes", required = false)
    private QuotaUsedBytes quotaUsedBytes;

    public String getGetcontentlength() {
        return getcontentlength;
    }

    public String getGetcontenttype() {
        return getcontenttype;
    }

    public String getGetlastmodified() {
        return getlastmodified;
    }

    public Resourcetype getResourcetype() {
        return resourcetype;
    }

    public QuotaAvailableBytes getQuotaAvailableBytes() {
        return quotaAvailableBytes;
    }

    public void setQuotaAvailableBytes(QuotaAvailableBytes quotaAvailableBytes) {
        this.quotaAvailableBytes = quotaAvailableBytes;
    }

    public QuotaUsedBytes getQuotaUsedBytes() {
        return quotaUsedBytes;
    }

    public void setQuotaUsedBytes(QuotaUsedBytes quotaUsedBytes) {
        this.quotaUsedBytes = quotaUsedBytes;
    }
}
