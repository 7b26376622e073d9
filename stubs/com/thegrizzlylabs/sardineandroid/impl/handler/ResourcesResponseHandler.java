// Stand-in for the sardine-android WebDAV library (not served): the resources of a PROPFIND answer.
package com.thegrizzlylabs.sardineandroid.impl.handler;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.model.Multistatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class ResourcesResponseHandler extends ValidatingResponseHandler<List<DavResource>> {
    @Override
    public List<DavResource> handleResponse(Response response) throws IOException {
        Multistatus multistatus = new MultiStatusResponseHandler().handleResponse(response);
        List<DavResource> resources = new ArrayList<>();
        // A bad href fails the whole listing here; sardine-android skips that resource.
        for (com.thegrizzlylabs.sardineandroid.model.Response r : multistatus.getResponse())
            resources.add(new DavResource(r));
        return resources;
    }
}
