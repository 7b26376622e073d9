// Stand-in for the sardine-android WebDAV library (not served): the collection marker inside resourcetype.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "collection", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Collection {
}
