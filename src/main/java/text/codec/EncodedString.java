/*
 * Holds a string and turns it into bytes with a StringCodec: the value is framed, wrapped in the
 * codec's markers and then encoded.
 */
package text.codec;

import java.io.UnsupportedEncodingException;

import app.core2.EncryptionHelper;
import app.drawing.Preconditions;

public class EncodedString implements BytesProvider
{
    final String tag;
    final String value;
    private final StringCodec codec;

    /**
     * Both arguments are checked for null up front, so toBytes always has a codec and a value; the
     * tag is left null.
     */
    public EncodedString(String decoded, StringCodec codec)
    {
        Preconditions.checkNotNull(codec);
        Preconditions.checkNotNull(decoded);
        this.value = decoded;
        this.tag = null;
        this.codec = codec;
    }

    /**
     * The steps run as frame, wrap, encode; with tag null as set here, frame gets the plain value
     * and a null key.
     */
    public byte[] toBytes() throws UnsupportedEncodingException
    {
        String framed = codec.wrap(codec.frame(tag != null ? EncryptionHelper.encryptAes(this.value, tag) : this.value, this.tag));
        return codec.encode(framed);
    }
}
