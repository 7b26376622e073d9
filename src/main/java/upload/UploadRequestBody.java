package upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body of a known length that streams its content from a StreamSource.
 */
public final class UploadRequestBody extends RequestBody {
    public final MediaType mediaType;
    public final long length;
    public final StreamSource source;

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
