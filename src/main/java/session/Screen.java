package session;

import util.StringUtils;
import java.util.Vector;

public class Screen {
	public Vector<String> lines;
	public Vector<String> attributes;
	public int cursorRow;
	public int rows;
	public int columns;

	public Screen(int rows, int cols) throws Exception {
		this.lines = new Vector<String>();
		this.attributes = new Vector<String>();
		this.cursorRow = -1;
		this.rows = 1;
		this.columns = 1;

		if (rows < 4 || rows > 80 || cols < 10 || cols > 580) {
			throw new Exception("Screen dimensions are invalid");
		}

		this.rows = rows;
		this.columns = cols;
		this.cursorRow = -1;

		this.lines = new Vector<String>(this.rows);
		this.attributes = new Vector<String>(this.rows);

		for (int i = 0; i < this.rows; i++) {
			this.lines.addElement(StringUtils.fillChars(' ', this.columns));
			this.attributes.addElement(StringUtils.fillChars('\0',  this.columns));
		}
	}

	public void scrollLines(int firstLine, int lastLine, int numLines) {
		if (numLines == 0) {
			return;
		}
		if (firstLine > lastLine) {
			return;
		}

		// Lines scrolled in are blank and carry attribute '\u0001'
		if (numLines > 0) {
			int numAvailable = lastLine - firstLine + 1;
			if (numLines > numAvailable) {
				numLines = numAvailable;
			}
			for (; numLines > 0; numLines--) {
				this.lines.removeElementAt(firstLine);
				this.lines.insertElementAt(StringUtils.fillChars(' ', this.columns), lastLine);
				this.attributes.removeElementAt(firstLine);
				this.attributes.insertElementAt(StringUtils.fillChars('\u0001', this.columns), lastLine);
			}
		} else {
			numLines = -numLines;
			int numAvailable = lastLine - firstLine + 1;
			if (numLines > numAvailable) {
				numLines = numAvailable;
			}
			for (; numLines > 0; numLines--) {
				this.lines.removeElementAt(lastLine);
				this.lines.insertElementAt(StringUtils.fillChars(' ', this.columns), firstLine);
				this.attributes.removeElementAt(lastLine);
				this.attributes.insertElementAt(StringUtils.fillChars('\u0001', this.columns), firstLine);
			}
		}
	}
}
