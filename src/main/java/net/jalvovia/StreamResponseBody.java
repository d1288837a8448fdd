package net.jalvovia;

import u3.g_2;

/**
 * Returns exactly what it was built with, so every source() call hands out the same object.
 */
public final class StreamResponseBody extends ResponseBody {
    final MediaType mediaType;
    final long length;
    final g_2 source;

    /**
     * ResponseBody.Factory.fromSource builds instances through this constructor.
     */
    StreamResponseBody(g_2 source, MediaType mediaType, long length) {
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
    public g_2 source() {
        return this.source;
    }
}
