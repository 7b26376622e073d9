// Stand-in for the sardine-android WebDAV library (not served): the status check of every WebDAV answer.
package com.thegrizzlylabs.sardineandroid.impl.handler;

import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import okhttp3.Response;

public abstract class ValidatingResponseHandler<T> implements ResponseHandler<T> {
    /** Closes the response and throws SardineException unless its status is 200-299. */
    public static void validateResponse(Response response) throws SardineException {
        if (response.isSuccessful())
            return;
        response.close();
        throw new SardineException("Error contacting " + response.request().url(), response.message(), response.code());
    }
}
