/*
 * Implements TextSource with no working operation: close, read and decode each end in throw null,
 * and usesDefaultCharset answers true.
 */
package app.stream;

import app.drawing.Preconditions;
import text.codec.StringCodec;

public class NoopTextSource implements TextSource {

    /**
     * Unsupported; always throws.
     */
    @Override
    public void close() {
        throw null;
    }

    /**
     * Unsupported; always throws.
     */
    @Override
    public String decode(StringCodec codec) {
        Preconditions.checkNotNull(codec);
        if (usesDefaultCharset()) {
            // Throwing null yields a NullPointerException; both branches throw, so the value of
            // usesDefaultCharset makes no difference.
            throw null;
        }
        throw null;
    }

    public boolean usesDefaultCharset() {
        return true;
    }

    /**
     * Unsupported; always throws.
     */
    @Override
    public void read() {
        throw null;
    }
}
