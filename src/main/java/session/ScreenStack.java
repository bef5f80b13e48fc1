/*
 * Keeps one current Screen plus a stack of earlier ones. pushScreen saves the current screen and
 * builds a fresh one, and the cursor, line and overwrite methods act on the current screen.
 * getRows and getColumns return 0 while no screen exists, but the other accessors dereference
 * current directly, so pushScreen must run first.
 */
package session;

import util.StringUtils;
import java.util.Stack;

public class ScreenStack {
	public Screen current;
	private Stack<Screen> screens;
	
	public ScreenStack() {
		this.screens = new Stack<>();
	}

	public int getCursorRow() {
		return this.current.cursorRow;
	}

	public int getColumns() {
		if (this.current == null) {
			return 0;
		}
		return this.current.columns;
	}

	public int getRows() {
		if (this.current == null) {
			return 0;
		}
		return this.current.rows;
	}

	public void pushScreen(int rows, int columns) {
		if (this.current != null) {
			this.screens.push(this.current);
		}
		try {
			// Screen throws for sizes outside its limits; the exception is dropped, leaving
			// current as it was.
			this.current = new Screen(rows, columns);
		} catch (Exception exception) {
		}
	}

	/**
	 * On log-off the device's earlier screens are dropped; the current one stays for the next user.
	 */
	public void unregister(String deviceId, String deviceKey) {
		this.screens.clear();
	}

	public void setCursorRow(int row) {
		this.current.cursorRow = row;
	}

	public void setLine(int index, String line, String attribute) {
		this.current.lines.setElementAt(line, index);
		this.current.attributes.setElementAt(attribute, index);
	}

	/**
	 * Replaces text.length() characters from column onward in both the line and its attribute row,
	 * filling the attributes with attr. For example, column 2 and text "ab" on "xxxxxx" give
	 * "xxabxx".
	 */
	public void overwriteText(int row, int column, String text, char attr) {
		String line = this.current.lines.elementAt(row);
		String attribute = this.current.attributes.elementAt(row);

		String before = StringUtils.substringLength(line, 0, column);
		String after = line.substring(column + text.length());
		line = before + text + after;
		this.current.lines.setElementAt(line, row);

		before = StringUtils.substringLength(attribute, 0, column);
		after = attribute.substring(column + text.length());
		before += StringUtils.fillChars(attr, text.length());
		attribute = before + after;
		this.current.attributes.setElementAt(attribute, row);

	}
}
