/*
 * Mutable holder for one byte array reference, null until assigned.
 */
package util;

public class ByteArrayHolder {
	public byte[] bytes = null;
}
