/*
 * Mutable box for an AppElement reference, starting as null.
 */
package util;

import app.flow.AppElement;

public class StringBoxHolder {
	public AppElement box = null;
}
