// Stand-in for the sardine-android WebDAV library (not served): the RFC 4331 quota-available-bytes property, empty in a request.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "quota-available-bytes")
@Namespace(prefix = "D", reference = "DAV:")
public class QuotaAvailableBytes {
    @Text(required = false)
    private String content;

    public String getContent() {
        return content;
    }
}
