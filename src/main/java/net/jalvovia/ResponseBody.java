/*
 * Represents a response body read from an okio source. Subclasses supply the media type, length
 * and source, and this base class builds a byte stream, a decoded string and closing on top of
 * that one source. string() reads the whole source and then closes it, decoding with the media
 * type's charset or UTF-8. The nested Factory, shared as Companion, wraps a byte array or an
 * existing source into a StreamResponseBody.
 */
package net.jalvovia;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class ResponseBody implements Closeable {

    /**
     * The factory holds no state, so this one shared instance serves every caller.
     */
    public static final Factory Companion = new Factory(null);

    public abstract MediaType contentType();

    public abstract long contentLength();

    public final InputStream byteStream() {
        // The stream reads from the same source that string() reads, so bytes consumed by one are
        // gone for the other.
        return source().inputStream();
    }

    public abstract BufferedSource source();

    // Charset of the content type, or the default one when there is none
    private Charset charset() {
        Charset charset;
        MediaType mediaType = this.contentType();

        if (mediaType != null) {
            // Passing UTF-8 as the default covers a media type with no charset parameter; the null
            // check below is a further fallback.
            charset = mediaType.charset(Charsets.UTF_8);
            if (charset == null) {
                charset = Charsets.UTF_8;
            }
        } else {
            charset = Charsets.UTF_8;
        }
        return charset;
    }

    /**
     * Reads the source with charset(). The source goes to CloseableKt.closeFinally on both paths: with the caught
     * throwable before it is rethrown, or with null on success.
     */
    public final String string() throws IOException {
        BufferedSource source = this.source();
        String result;
        try {
            // A byte-order mark at the start of the source, if present, picks the charset and is
            // skipped; otherwise charset() decides.
            result = source.readString(Util.readBomAsCharset(source, charset()));
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(source, e);
            }
        }
        CloseableKt.closeFinally(source, null);

        return result;
    }

    @Override public void close() {
        // Any exception from closing is swallowed, which is why close() declares no IOException.
        Util.closeQuietly(source());
    }

    public static final class Factory {
        private Factory() {}

        // Bit 0 of the mask means no media type was passed
        public static ResponseBody fromBytesWithDefaults(Factory factory, byte[] toResponseBody, MediaType mediaType, int defaultsMask, Object unused) {
            // For example, a mask of 1 drops the passed media type and builds a body with none,
            // while a mask of 0 keeps it.
            return factory.fromBytes(toResponseBody, (defaultsMask & 1) != 0 ? null : mediaType);
        }

        public final ResponseBody fromSource(BufferedSource asResponseBody, MediaType mediaType, long contentLength) {
            // Only the source is checked; a null media type is allowed and makes charset() fall
            // back to UTF-8.
            Intrinsics.checkNotNullParameter(asResponseBody, "$this$asResponseBody");
            return new StreamResponseBody(asResponseBody, mediaType, contentLength);
        }

        public final ResponseBody fromBytes(byte[] toResponseBody, MediaType mediaType) {
            Intrinsics.checkNotNullParameter(toResponseBody, "$this$toResponseBody");
            // contentLength is the array length, so a 5-byte array yields a body reporting length
            // 5.
            return this.fromSource(new Buffer().write(toResponseBody), mediaType, (long)toResponseBody.length);
        }

        public Factory(DefaultConstructorMarker worker) {
            this();
        }
    }
}
