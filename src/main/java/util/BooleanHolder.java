/*
 * Mutable boolean box whose public flag starts false unless given.
 */
package util;

public class BooleanHolder {
	public boolean flag = false;

	public BooleanHolder() {}
	public BooleanHolder(boolean flag) { this.flag = flag; }
}
