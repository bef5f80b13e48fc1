/*
 * Mutable int counter whose public field starts at zero.
 */
package util;

public class IntCounter  {
	public int counter = 0;
}
