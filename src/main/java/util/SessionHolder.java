/*
 * Mutable box whose session field starts as a new Value instance.
 */
package util;

import formula.Value;

public class SessionHolder {
	public Value session;

	public SessionHolder() {
		session = new Value();
	}
}
