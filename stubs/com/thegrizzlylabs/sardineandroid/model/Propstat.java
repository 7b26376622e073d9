// Stand-in for the sardine-android WebDAV library (not served): properties with the status they were found with.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "propstat", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Propstat {
    @Element(required = false)
    private Prop prop;
    @Element(required = false)
    private String status;

    public Prop getProp() {
        return prop;
    }

    public String getStatus() {
        return status;
    }
}
