package app.stream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import text.codec.StringCodec;

/**
 * Abstraction for reading serialized content from a data source into
 * memory so that it can be decoded. The content is
 * populated into memory by the <code>read</code> method.
 */
public interface TextSource {

    /**
     * Causes the TextSource to read the data it references
     * into memory so it can be decoded.
     * 
     * @throws IOException
     */
    void read() throws IOException;

    /**
     * Decodes the data from the source into a string using
     * the provided codec.
     */
    String decode(StringCodec codec) throws UnsupportedEncodingException;

    /**
     * Free any resources associated with the data referenced by this source.
     */
    void close();
}
