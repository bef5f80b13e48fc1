/*
 * Contract for a framing scheme: frame adds a header, wrap adds start and end markers, and encode
 * and decode convert between strings and bytes.
 */
package text.codec;

import java.io.UnsupportedEncodingException;

public interface StringCodec
{
    String frame(String str, String key);
    byte[] startBytes(String decodescheme) throws UnsupportedEncodingException;
    byte[] endBytes(String decodescheme) throws UnsupportedEncodingException;
    String wrap(String str);
    String decode(byte[] bytes) throws UnsupportedEncodingException;
    byte[] encode(String str) throws UnsupportedEncodingException;
}
