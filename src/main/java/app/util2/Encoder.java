package app.util2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes a value for the assign action's "encoding" attribute: "url" gives form URL encoding and
 * "base64" the Base64 of the UTF-8 bytes. Any other encoding leaves the value as it is.
 */
public final class Encoder {

	private Encoder() {
	}

	public static String encode(String encoding, String value) {
		if (value == null || encoding == null) {
			return value;
		}
		String kind = encoding.trim();
		if (kind.equalsIgnoreCase("url")) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return value;
			}
		}
		if (kind.equalsIgnoreCase("base64")) {
			return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		}
		Logger.warn("Encoder", "Unknown encoding '" + encoding + "'; the value is left as it is.");
		return value;
	}
}
