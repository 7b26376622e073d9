/*
 * Caps how many bytes can be taken from a wrapped stream. Each read or skip is clamped to the
 * allowance still left, and the counter grows only by what the inner stream actually delivered.
 * Once the cap is reached, read returns -1 and skip returns 0, even if the inner stream holds more
 * data. Closing this stream closes the inner one.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper limiting the number of bytes read from an underlying stream.
 */
public class SizeLimitInputStream extends InputStream {

    protected InputStream in;
    protected long maxBytesToRead;
    protected long bytesRead;


    public SizeLimitInputStream(InputStream stream, long maxSize) {
        this.in = stream;
        this.maxBytesToRead = maxSize;
        this.bytesRead = 0;
    }


    @Override
    public int read() throws IOException {
        if( bytesRead < maxBytesToRead) {
            int value = in.read();
            // A -1 from the inner stream is passed through without counting, so the allowance is
            // only used up by real bytes.
            if(value != -1)
                bytesRead++;
            return value;
        } else {
            // End of stream
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    long getBytesLeft() {
        return maxBytesToRead - bytesRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if( bytesRead < maxBytesToRead) {
            long bytesLeft = getBytesLeft();
            // The cast only happens when bytesLeft is smaller than len, so the value fits in an
            // int; for example, len 8192 with 100 bytes left asks the inner stream for at most
            // 100.
            int readLen = len > bytesLeft ? (int) bytesLeft : len;
            int count = in.read(buffer, offset, readLen);
            if(count != -1)
                bytesRead += count;
            return count;
        } else {
            // End of stream
            return -1;
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // At the cap this returns 0, since skip reports a count of bytes and not end of stream.
        if(bytesRead >= maxBytesToRead)  return 0;
        long bytesLeft = getBytesLeft();
        long actualCount = byteCount > bytesLeft ? bytesLeft : byteCount;
        long skipped = in.skip(actualCount);
        if(skipped > 0)
            bytesRead += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Reports no more than the remaining allowance, even when the inner stream has more
        // buffered.
        return (int) Math.min(getBytesLeft(), in.available());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
