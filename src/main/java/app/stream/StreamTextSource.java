/*
 * Buffers an InputStream so it can be decoded: read pulls every byte into data through
 * StreamCopier.readAllBytes, and decode then turns those bytes into a string with the given codec,
 * so read must run first.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.drawing.Preconditions;
import app.io.StreamCopier;
import text.codec.StringCodec;

public class StreamTextSource implements TextSource {

    private byte[] data;
    private InputStream stream;

    public StreamTextSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public String decode(StringCodec codec)
            throws UnsupportedEncodingException {

        Preconditions.checkNotNull(codec);
        if (usesDefaultCharset()) {
            // Reached only when usesDefaultCharset is overridden to return true; new String
            // decodes with the platform default charset.
            return new String(data);
        }
        return codec.decode(data);
    }

    public boolean usesDefaultCharset() {
        return false;
    }

    @Override
    public void read() throws IOException {
        data = StreamCopier.readAllBytes(stream);
    }
}
