package upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body of exactly length bytes, streamed from its source. A shorter stream fails the
 * request, as the declared Content-Length is not reached.
 */
public final class UploadRequestBody extends RequestBody {
    private final MediaType mediaType;
    private final long length;
    private final StreamSource source;

    public UploadRequestBody(MediaType mediaType, long length, StreamSource source) {
        this.mediaType = mediaType;
        this.length = length;
        this.source = source;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.writeAll(source);
    }
}
