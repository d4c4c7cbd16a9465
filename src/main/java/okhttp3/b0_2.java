package okhttp3;

import java.io.Closeable;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import internal.Util;
import okio.Buffer;
import okio.BufferedSource;

abstract public class b0_2 implements Closeable {

    /**
     * A null array throws here. The declared length is taken from the array.
     */
    public static b0_2 A(@Nullable MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer()
                .write(content);
        return y(contentType, content.length, buffer);
    }

    /**
     * Returns a new body that transmits {@code content}. If {@code contentType} is non-null
     * and lacks a charset, this will use UTF-8.
     */
    public static b0_2 z(@Nullable MediaType contentType, String content) {
        Charset charset = Util.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                // Adds the charset to the content type so the declared type matches the UTF-8
                // bytes written below. For example, text/plain becomes text/plain; charset=utf-8.
                contentType = MediaType.d(contentType + "; charset=utf-8");
            }
        }
        Buffer buffer = new Buffer()
                .writeString(content, charset);
        // The length is the encoded byte count, not the string length: "é" in UTF-8 counts as 2.
        return y(contentType, buffer.size(), buffer);
    }

    /**
     * Returns a new body that reads from {@code source}.
     */
    public static b0_2 y(
            @Nullable final MediaType contentType, final long contentLength, final BufferedSource source) {
        // Checked here, so a null source fails when the body is created rather than on its first
        // read.
        if (source == null) throw new NullPointerException("source == null");
        return new b0_2() {
            @Override
            @Nullable
            public MediaType o() {
                return contentType;
            }

            @Override
            public long e() {
                return contentLength;
            }

            @Override
            public BufferedSource B() {
                return source;
            }
        };
    }


    /**
     * Returns the body as a string decoded with the charset of its content type, or UTF-8 when
     * there is none or it lacks a charset. The source is closed afterwards.
     */
    public final String C() {

        BufferedSource source = B();
        try {
            Charset charset = c();
            // A leading byte-order mark takes precedence over the declared charset.
            return source.readString(Util.bomAwareCharset(source, charset));
        } finally {
            Util.closeQuietly(source);
        }
    }

    /**
     * Closes the source of this body quietly.
     */
    @Override
    public void close() {
        // This calls B() again. Bodies made by y return the same source every time, so this closes
        // the one C() reads.
        Util.closeQuietly(B());
    }

    @Nullable
    abstract public MediaType o();

    private Charset c() {
        MediaType contentType = o();
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }

    abstract public long e();

    abstract public BufferedSource B();
}
