/*
 * Mutable string box whose text starts empty or holds the given string.
 */
package util;

public class StringBox {
	public String text = "";
	
	public StringBox() {
		this.text = "";
	}
	
	public StringBox(String text) {
		this.text = text;
	}
}
