/*
 * Source that renders itself as bytes and may fail on an unsupported character encoding.
 */
package text.codec;

import java.io.UnsupportedEncodingException;

public interface BytesProvider
{
    byte[] toBytes() throws UnsupportedEncodingException;
}
