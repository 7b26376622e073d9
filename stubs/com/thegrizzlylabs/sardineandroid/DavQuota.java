// Stand-in for the sardine-android WebDAV library (not served): the RFC 4331 quota of a resource, -1 where
// the server gives no value.
package com.thegrizzlylabs.sardineandroid;

import com.thegrizzlylabs.sardineandroid.model.Prop;
import com.thegrizzlylabs.sardineandroid.model.Response;

public class DavQuota {
    private final long quotaAvailableBytes;
    private final long quotaUsedBytes;

    public DavQuota(Response response) {
        Prop prop = response.getFoundProp();
        quotaAvailableBytes = prop.getQuotaAvailableBytes() != null ? toLong(prop.getQuotaAvailableBytes().getContent()) : -1;
        quotaUsedBytes = prop.getQuotaUsedBytes() != null ? toLong(prop.getQuotaUsedBytes().getContent()) : -1;
    }

    static long toLong(String value) {
        return value == null || value.trim().isEmpty() ? -1 : Long.parseLong(value.trim());
    }

    public long getQuotaAvailableBytes() {
        return quotaAvailableBytes;
    }

    public long getQuotaUsedBytes() {
        return quotaUsedBytes;
    }
}
