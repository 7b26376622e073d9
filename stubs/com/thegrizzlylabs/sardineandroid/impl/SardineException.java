// Stand-in for the sardine-android WebDAV library (not served): an HTTP status outside 200-299.
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;

public class SardineException extends IOException {
    private final int statusCode;
    private final String responsePhrase;

    public SardineException(String message, String responsePhrase, int statusCode) {
        super(message);
        this.statusCode = statusCode;
        this.responsePhrase = responsePhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The status line's reason, for example "Not Found". */
    public String getResponsePhrase() {
        return responsePhrase;
    }
}
