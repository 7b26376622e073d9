// Stand-in for the sardine-android WebDAV library (not served): reads a 207 Multi-Status answer.
package com.thegrizzlylabs.sardineandroid.impl.handler;

import com.thegrizzlylabs.sardineandroid.model.Multistatus;
import com.thegrizzlylabs.sardineandroid.util.SardineUtil;

import java.io.IOException;

import okhttp3.Response;

public class MultiStatusResponseHandler extends ValidatingResponseHandler<Multistatus> {
    @Override
    public Multistatus handleResponse(Response response) throws IOException {
        validateResponse(response);
        try (Response r = response) {
            return SardineUtil.unmarshal(Multistatus.class, r.body().byteStream());
        }
    }
}
