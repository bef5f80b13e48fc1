/*
 * Callback that receives one key together with its string value.
 */
package app.nodes;

public interface ValueCallback2 {
	void accept(String key, String value);
}
