package app.core2;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import app.cache.StorageLocation;
import app.drawing.FileStore;

/**
 * Encryption of the client's cached files and of the protected parts of server messages, and the
 * check of files the server sends.
 *
 * Text is encrypted with AES (ECB, PKCS5 padding) under a 128-bit key made from the SHA-256 of the
 * key text, and written as Base64 without line breaks. The text calls use plain Java only, so
 * that the server stand-in can share them. Files and message bodies are the same
 * cipher as a byte stream.
 *
 * A file the server sends may end with a check line "#CRC32:" followed by the hexadecimal CRC-32
 * of the lines before it joined by '\n'. A file whose check line does not match is rejected; the
 * check line itself is not handed on.
 */
public final class EncryptionHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String CHECK_PREFIX = "#CRC32:";

	private EncryptionHelper() {
	}

	/** The key of what the client encrypts for itself alone (cached credentials, user files). */
	public static String buildStaticKey() {
		return "com.brinetia.mobileclient.local";
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				(key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}

	/** Returns the Base64 cipher text of text, or "" when text is null or cannot be encrypted. */
	public static String encryptAes(String text, String key) {
		if (text == null) {
			return "";
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			return "";
		}
	}

	/** Returns the plain text of Base64 cipher text, or "" when it is empty or does not decrypt. */
	public static String decryptAes(String text, String key) {
		if (text == null || text.length() == 0) {
			return "";
		}
		try {
			byte[] in = Base64.getMimeDecoder().decode(text.trim());
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return "";
		}
	}

	/** Decrypts the stream source into target. Neither stream is closed. */
	public static void decryptStream(InputStream source, OutputStream target, String key) throws IOException {
		try {
			CipherInputStream in = new CipherInputStream(source, cipher(Cipher.DECRYPT_MODE, key));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				target.write(buffer, 0, n);
			}
			target.flush();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Decrypts a table update file; it is encrypted as a whole like any other file. */
	public static void decryptTableStream(InputStream source, OutputStream target, String key, String fileName)
			throws IOException {
		decryptStream(source, target, key);
	}

	/** Decrypts a file in place. Returns false when it is missing or does not decrypt. */
	public static boolean decryptFile(String fileName, String key, StorageLocation location) {
		File file = new File(FileStore.getFullPath(AppMain.controller, fileName, location));
		if (!file.exists()) {
			return false;
		}
		File plain = new File(file.getPath() + ".tmp");
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(plain)) {
			decryptStream(in, out, key);
		} catch (IOException e) {
			plain.delete();
			return false;
		}
		return file.delete() && plain.renameTo(file);
	}

	/** Splits content into lines and checks them; the lines go to lines. */
	public static boolean verifyText(String content, ArrayList<String> lines) {
		lines.clear();
		if (content == null) {
			return false;
		}
		lines.addAll(Arrays.asList(content.split("\r?\n", -1)));
		return verifyList(lines);
	}

	/** Checks a list of lines and takes off its check line. */
	public static boolean verifyList(List<String> lines) {
		while (!lines.isEmpty() && lines.get(lines.size() - 1).length() == 0) {
			lines.remove(lines.size() - 1);
		}
		if (lines.isEmpty()) {
			return false;
		}
		String last = lines.get(lines.size() - 1);
		if (!last.startsWith(CHECK_PREFIX)) {
			return true;
		}
		lines.remove(lines.size() - 1);
		return last.substring(CHECK_PREFIX.length()).trim().equalsIgnoreCase(checkOf(lines));
	}

	/** Copies the lines without their check line to out, when they pass the check. */
	public static boolean verifyLines(String[] lines, ArrayList<String> out) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(lines));
		boolean ok = verifyList(list);
		out.clear();
		if (ok) {
			out.addAll(list);
		}
		return ok;
	}

	/** The check value of lines: hexadecimal CRC-32 of the lines joined by '\n'. */
	public static String checkOf(List<String> lines) {
		CRC32 crc = new CRC32();
		crc.update(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}
}
