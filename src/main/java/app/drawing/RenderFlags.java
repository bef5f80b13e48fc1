/*
 * Holds one mutable flag, enabled, which defaults to false.
 */
package app.drawing;

public class RenderFlags {
	public boolean enabled;
}
