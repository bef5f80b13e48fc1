/*
 * Checked exception that carries only a reason message.
 */
package app.nodes;

public class LayoutException extends Exception {

	public LayoutException(String reason) {
		super(reason);
	}
	
}
