/*
 * Mutable box for a Formula reference, null until assigned.
 */
package util;

import formula.Formula;

public class RefHolder {
	public Formula ref = null;
}
