/*
 * StringCodec that frames and wraps text with fixed markers and converts it to and from UTF-16
 * little-endian bytes.
 */
package text.codec;

import java.io.UnsupportedEncodingException;

import app.drawing.Preconditions;

public class Utf16Codec implements StringCodec {
    /**
     * Builds "|" + key + "|" + the length of str in upper-case hex + U+001E + str; a null key
     * leaves the bars adjacent. Example: "hello" with no key gives "||5", U+001E, "hello", and a
     * 300-char string gets "12C". The length counts UTF-16 chars, not bytes.
     */
    public String frame(String str, String key) {
        Preconditions.checkArgument(str != null);
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        if (key != null) {
            sb.append(key);
        }
        sb.append('|');
        sb.append(Integer.toHexString(str.length()).toUpperCase());
        sb.append('\u001e');
        sb.append(str);
        return sb.toString();
    }

    public byte[] startBytes(String decodescheme) throws UnsupportedEncodingException {
        return "~S".getBytes(decodescheme);
    }

    public byte[] endBytes(String decodescheme) throws UnsupportedEncodingException {
        return "~E".getBytes(decodescheme);
    }

    /**
     * A byte order mark U+FEFF precedes "~S" and the text, and "~E" follows it; in UTF-16LE that
     * mark encodes as bytes FF FE.
     */
    public String wrap(String str) {
        Preconditions.checkArgument(str != null);
        StringBuffer sb = new StringBuffer();
        sb.append('\ufeff');
        sb.append("~S");
        sb.append(str);
        sb.append("~E");
        return sb.toString();
    }

    public String decode(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-16LE");
    }

    public byte[] encode(String str) throws UnsupportedEncodingException {
        // A null string gives null rather than an exception.
        return str == null ? null : str.getBytes("UTF-16LE");
    }
}
