package upload;

import java.io.IOException;
import java.io.InputStream;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * Reads an upload's content from a stream: exactly length bytes, then end of data.
 */
public final class StreamSource implements Source {
    public final InputStream stream;
    public long remaining;

    public StreamSource(InputStream stream, long length) {
        this.stream = stream;
        this.remaining = length;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        if (remaining <= 0)
            return -1;
        byte[] data = new byte[(int) Math.min(Math.min(byteCount, remaining), 65536)];
        int count = stream.read(data);
        if (count < 0)
            return -1;
        sink.write(data, 0, count);
        remaining -= count;
        return count;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
