package app.flow;

/**
 * One key field of a record seek: where the field starts in the fixed-width record, how long it
 * is, and the condition it is compared with.
 */
public class FieldSpec {
	public int start;
	public int length;
	public int condition;

	public FieldSpec(int start, int length, int condition) {
		this.start = start;
		this.length = length;
		this.condition = condition;
	}
}
