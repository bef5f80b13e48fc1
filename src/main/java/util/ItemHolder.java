/*
 * Mutable box whose item field starts as a new TypedValue2 instance.
 */
package util;

import app.flow.TypedValue2;

public class ItemHolder  {
	public TypedValue2 item;

	public ItemHolder() {
		item = new TypedValue2();
	}
}
