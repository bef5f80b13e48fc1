package app.mime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Tells the image type of a file ("gif", "png", "jpeg", "bmp", "webp") from its first bytes,
 * falling back to the file name's extension when the file can't be read or isn't known.
 */
public final class MimeUtils {

	private MimeUtils() {
	}

	public static String getType(String path) {
		if (path == null) {
			return "";
		}
		byte[] head = new byte[12];
		int n = 0;
		try (InputStream in = new FileInputStream(path)) {
			int r;
			while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
				n += r;
			}
		} catch (IOException e) {
			n = 0;
		}
		if (n >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
			return "gif";
		}
		if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
			return "png";
		}
		if (n >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
			return "jpeg";
		}
		if (n >= 2 && head[0] == 'B' && head[1] == 'M') {
			return "bmp";
		}
		if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
				&& head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
			return "webp";
		}
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
	}
}
