/*
 * Mutable box whose handle field starts as a fresh Formula2 instance.
 */
package util;

import formula.Formula2;

public class HandleHolder {
	public Formula2 handle;
	
	public HandleHolder() {
		handle = new Formula2();
	}
}
