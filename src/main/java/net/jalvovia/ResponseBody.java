package net.jalvovia;

import D2.k_2;
import u3.e_2;
import u3.g_2;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Subclasses supply the type, length and source. string and close both work on source().
 */
public abstract class ResponseBody implements Closeable {

    /**
     * Built with null, which the Factory constructor ignores.
     */
    public static final Factory Companion = new Factory(null);

    public abstract MediaType contentType();

    public abstract long contentLength();

    public final InputStream byteStream() {
        return source().j0();
    }

    public abstract g_2 source();

    // Charset of the content type, or the default one when there is none
    private Charset charset() {
        Charset charset;
        MediaType mediaType = this.contentType();

        if (mediaType != null) {
            charset = mediaType.charset(K2.d_2.b);
            if (charset == null) {
                charset = K2.d_2.b;
            }
        } else {
            charset = K2.d_2.b;
        }
        return charset;
    }

    /**
     * Reads the source with charset(). The source goes to A2.b_2.a on both paths: with the caught
     * throwable before it is rethrown, or with null on success.
     */
    public final String string() {
        g_2 source = this.source();
        String result;
        try {
            result = source.h0(h3.b_2.E(source, charset()));
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                A2.b_2.a(source, e);
            }
        }
        A2.b_2.a(source, null);

        return result;
    }

    @Override public void close() {
        h3.b_2.j(source());
    }

    public static final class Factory {
        private Factory() {}

        // Bit 0 of the mask means no media type was passed
        public static ResponseBody fromBytesWithDefaults(Factory factory, byte[] toResponseBody, MediaType mediaType, int defaultsMask, Object unused) {
            return factory.fromBytes(toResponseBody, (defaultsMask & 1) != 0 ? null : mediaType);
        }

        /**
         * The length is stored as given and never checked against the source.
         */
        public final ResponseBody fromSource(g_2 asResponseBody, MediaType mediaType, long contentLength) {
            k_2.f(asResponseBody, "$this$asResponseBody");
            return new StreamResponseBody(asResponseBody, mediaType, contentLength);
        }

        public final ResponseBody fromBytes(byte[] toResponseBody, MediaType mediaType) {
            k_2.f(toResponseBody, "$this$toResponseBody");
            // The length is the array size, so a 5-byte array reports 5.
            return this.fromSource(new e_2().J(toResponseBody), mediaType, (long)toResponseBody.length);
        }

        /**
         * The argument is ignored.
         */
        public Factory(D2.g_2 worker) {
            this();
        }
    }
}
