/*
 * Stores a source, media type and length as given and returns them unchanged; the package-private
 * constructor leaves ResponseBody.Factory.fromSource as the way to build one outside the package.
 */
package net.jalvovia;

import okhttp3.MediaType;
import okio.BufferedSource;

public final class StreamResponseBody extends ResponseBody {
    final MediaType mediaType;
    final long length;
    final BufferedSource source;

    StreamResponseBody(BufferedSource source, MediaType mediaType, long length) {
        super();
        this.source = source;
        this.mediaType = mediaType;
        this.length = length;
    }

    @Override
    public MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public long contentLength() {
        return this.length;
    }

    @Override
    public BufferedSource source() {
        return this.source;
    }
}
