// Stand-in for the sardine-android WebDAV library (not served): a 207 Multi-Status answer.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "multistatus", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Multistatus {
    @ElementList(inline = true, entry = "response", required = false)
    private List<Response> response;

    /**
     * An unstored new list when none parsed; sardine-android stores it.
     */
    public List<Response> getResponse() {
        return response != null ? response : new ArrayList<>();
    }
}
