// Stand-in for the sardine-android WebDAV library (not served): the PROPFIND request body.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "propfind")
@Namespace(prefix = "D", reference = "DAV:")
public class Propfind {
    @Element(required = false)
    private Allprop allprop;
    @Element(required = false)
    private Prop prop;

    public void setAllprop(Allprop allprop) {
        this.allprop = allprop;
    }

    public void setProp(Prop prop) {
        this.prop = prop;
    }
}
