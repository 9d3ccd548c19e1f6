/*
 * Represents a closeable response body read through a BufferedSource; subclasses supply
 * contentLength and source, and close quietly closes that source. The create factories wrap a
 * given source with a fixed length, or copy a byte array into an okio Buffer.
 */
package unnamed;

import java.io.Closeable;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {

    public abstract long contentLength();

    public static ResponseBody create(final MediaType contentType, final long contentLength, final BufferedSource source) {
        // Rejects a null source at creation rather than on first read.
        if (source == null) {
            throw new NullPointerException("source == null");
        }
        return new ResponseBody() {
            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }

    public static ResponseBody create(MediaType contentType, byte[] content) {
        // The array length becomes the reported content length.
        return create(contentType, content.length, new Buffer().write(content));
    }

    @Override
    public void close() {
        Util.closeQuietly(source());
    }

    public abstract BufferedSource source();
}
