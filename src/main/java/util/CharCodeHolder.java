/*
 * Holds a character's numeric UTF-16 code in a mutable int field.
 */
package util;

public class CharCodeHolder {
	public int code = 0;

	public CharCodeHolder(char ch) { code = (int) ch; }
}
