/*
 * Builds a multipart/form-data request body entirely in memory and hands it to Apache HttpClient
 * as an HttpEntity. addFilePart writes one part into the byte buffer, followed by the closing
 * delimiter, and closes the caller's stream. The read methods (getContent, writeTo,
 * getContentLength) then serve copies of that buffer. An IOException raised while building is not
 * passed to addFilePart's caller; it is stored and rethrown by getContent and writeTo.
 * setContentDisposition only affects parts added after it is called.
 */
package app.datasource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util2.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultiPartEntity implements HttpEntity {
	/**
	 * Holds the whole encoded body; every read method takes a fresh toByteArray copy, so the
	 * content can be read more than once.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * When set, this replaces the generated form-data disposition line word for word, and
	 * paramName and fileName are then ignored.
	 */
	private String contentDisposition = null;
	/**
	 * Stays null unless building the body fails.
	 */
	private IOException readError = null;

	public void addFilePart(String paramName, String fileName, InputStream fin, String contentType) {
		try {
			// These delimiter lines must stay in step with the boundary announced by
			// getContentType, or the receiver cannot split the body.
			buffer.write("-----------------------------14737809831466499882746641449\r\n".getBytes());
			Logger.info("MultiPartEntity", "-----------------------------14737809831466499882746641449\r\n");
			if(this.contentDisposition != null) {
				buffer.write(("Content-Disposition: " + this.contentDisposition + "\r\n").getBytes());
				Logger.info("MultiPartEntity", "Content-Disposition: " + this.contentDisposition + "\r\n");
			} else {
				buffer.write(("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
				Logger.info("MultiPartEntity", "Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n");
			}
			buffer.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());
			Logger.info("MultiPartEntity", "Content-Type: " + contentType + "\r\n\r\n");

			// Copies the input in 4096-byte chunks until read returns -1; an empty stream still
			// yields a part with headers and no data.
			final byte[] tmp = new byte[4096];
			int len;
			while ((len = fin.read(tmp)) != -1) {
				buffer.write(tmp, 0, len);
			}
			// The CRLF ends the file data before the closing delimiter line, which is marked by
			// its two trailing hyphens.
			buffer.write("\r\n".getBytes());
			Logger.info("MultiPartEntity", "\r\n");
			buffer.write("-----------------------------14737809831466499882746641449--\r\n".getBytes());
			Logger.info("MultiPartEntity", "-----------------------------14737809831466499882746641449--\r\n");
			buffer.flush();
		} catch (IOException e) {
			// The buffer may be left holding a partial part, so the error is kept and rethrown on read.
			Logger.error("MultiPartEntity", e.getMessage());
			readError = e;
		} finally {
			try {
				// The stream is closed whether or not copying succeeded, so callers must not reuse
				// it afterwards.
				fin.close();
			} catch (IOException e) {
				Logger.error("MultiPartEntity", e.getMessage());
			}
		}
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public void consumeContent() throws IOException, UnsupportedOperationException {
		if (isStreaming()) {
			throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
		}
	}

	public InputStream getContent() throws IOException, UnsupportedOperationException {
		if (readError != null) {
			throw readError;
		}
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	public Header getContentEncoding() {
		return null;
	}

	public long getContentLength() {
		// Counts the bytes written so far by taking a full copy of the buffer.
		return buffer.toByteArray().length;
	}

	public Header getContentType() {
		return new BasicHeader("Content-Type",
				"multipart/form-data; boundary=---------------------------14737809831466499882746641449");
	}

	public boolean isChunked() {
		return false;
	}

	public boolean isRepeatable() {
		return false;
	}

	public boolean isStreaming() {
		return false;
	}

	public void writeTo(OutputStream outstream) throws IOException {
		if (readError != null) {
			throw readError;
		}
		outstream.write(buffer.toByteArray());
	}
}
