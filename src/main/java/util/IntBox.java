/*
 * Mutable int box whose count starts at zero or the given value.
 */
package util;

public class IntBox {
	public int count = 0;
	
	public IntBox() {
		this.count = 0;
	}
	
	public IntBox(int count) {
		this.count = count;
	}
}
