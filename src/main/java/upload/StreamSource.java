/*
 * Wraps a stream so that reads stop after length bytes, letting UploadRequestBody send exactly its
 * declared Content-Length. Each Source call is passed to the okio source built over the limited
 * stream.
 */
package upload;

import com.thegrizzlylabs.sardineandroid.impl.SizeLimitInputStream;

import java.io.IOException;
import java.io.InputStream;

import okio.Buffer;
import okio.Okio;
import okio.Source;
import okio.Timeout;

/**
 * The first length bytes of a stream, as an upload body reads them.
 */
public final class StreamSource implements Source {
    private final Source source;

    public StreamSource(InputStream stream, long length) {
        source = Okio.source(new SizeLimitInputStream(stream, length));
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        return source.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
