package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.drawing.Preconditions;

/**
 * Copies a stream up to a "~E" end marker, dropping a two-byte leading mark from each chunk.
 */
public class StreamCopier {
	// Looks for a "~E" end marker in the last (at most four) bytes that were read.
	private static boolean containsEndMarker(byte[] theData, int theLength, Character state) {
		// A null buffer, or a length past the buffer's end, never counts as a match.
		if(theData != null && theData.length >= theLength) {
			// Only the last four bytes of the latest read are scanned. With theLength 10 that is
			// indexes 6 to 9; with fewer than four bytes the scan starts at 0.
			for(int index = theLength - Math.min(4, theLength); index < theLength; ++index) {
				if(theData[index] ==  '~') {
					// After a '~', a later 'E' in the window matches unless an 'S' comes first and
					// resets.
					state = '~';
				}
				else if(state == '~') {
					if(theData[index] == 'E') {
						return true;
					}
					else if(theData[index] == 'S') {
						state = '0';
					}
				}
			}
		}
		return false;
	}
	
	// Returns the scan state after the same window that containsEndMarker looks at.
	private static Character stateAfterWindow(byte[] theData, int theLength, Character state) {
		for(int index = theLength - Math.min(4, theLength); index < theLength; ++index) {
			if(theData[index] == '~') {
				state = '~';
			}
			else if(state == '~' && theData[index] == 'S') {
				state = '0';
			}
		}
		return state;
	}

	public static void copyStripped(InputStream theInput, OutputStream theOutput) throws IOException {
		Preconditions.checkNotNull(theInput, "Inputstream is null");
		Preconditions.checkNotNull(theOutput, "Outputsream is null");
		byte[] data = new byte[8192];
		int count = 0;
		Character state = '0';
		// count starts at 0, so the first check scans nothing and reading begins. After that, each
		// check sees only the bytes of the most recent chunk.
		while(!containsEndMarker(data, count, state)) {
			state = stateAfterWindow(data, count, state);
			count = theInput.read(data, 0, data.length);
			if(count < 0) {
				break;
			}
			// A chunk starting with a two-byte byte-order mark (or two zero bytes) is written without them.
			if(count >= 2 && ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFE) == 0xFE || (data[0] & 0xFE) == 0xFE 
					&& (data[1] & 0xFF) == 0xFF || (data[0] == 0 && data[1] == 0))) {
				theOutput.write(data, 2, count - 2);
			}
			else {
				theOutput.write(data, 0, count);
			}
		}
		
	}

	/**
	 * Returns everything read up to the end marker, with the leading marks already removed.
	 */
	public static byte[] readAllBytes(InputStream theInput) throws IOException {
		Preconditions.checkNotNull(theInput, "Inputstream is null");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		copyStripped(theInput, stream);
		return stream.toByteArray();
	}
}
