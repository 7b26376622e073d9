// Stand-in for the sardine-android WebDAV library (not served): one resource of a multistatus answer.
package com.thegrizzlylabs.sardineandroid.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "response", strict = false)
@Namespace(prefix = "D", reference = "DAV:")
public class Response {
    @Element
    private String href;
    @ElementList(inline = true, entry = "propstat", required = false)
    private List<Propstat> propstat;

    public String getHref() {
        return href;
    }

    public List<Propstat> getPropstat() {
        return propstat != null ? propstat : new ArrayList<>();
    }

    /** The properties found (status 200), or an empty Prop. */
    public Prop getFoundProp() {
        for (Propstat p : getPropstat())
            if (p.getProp() != null && (p.getStatus() == null || p.getStatus().contains(" 200")))
                return p.getProp();
        return new Prop();
    }
}
