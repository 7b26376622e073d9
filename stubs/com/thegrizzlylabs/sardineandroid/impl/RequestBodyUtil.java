// Stand-in for the sardine-android WebDAV library (not served): a request body of exactly length bytes of a
// stream; the one implementation is upload.UploadRequestBody.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import upload.StreamSource;
import upload.UploadRequestBody;

public final class RequestBodyUtil {
    public static RequestBody create(MediaType mediaType, InputStream stream, long length) {
        return new UploadRequestBody(mediaType, length, new StreamSource(stream, length));
    }
}
