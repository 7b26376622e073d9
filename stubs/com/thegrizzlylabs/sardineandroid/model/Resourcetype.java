// Stand-in for the sardine-android WebDAV library (not served): a resource's type; a folder holds a collection element.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "resourcetype", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Resourcetype {
    @Element(required = false)
    private Collection collection;

    public Collection getCollection() {
        return collection;
    }
}
