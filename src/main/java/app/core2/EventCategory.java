/*
 * Lists the four event categories, each printing as a short label through toString, for example
 * ELEMENT as "El".
 */
package app.core2;

public enum EventCategory {

	CUSTOM ("C"),
	SYSTEM ("S"),
	ELEMENT ("El"),
	ERROR ("Er");
	
	EventCategory(String label) {
		this.label = label;
	}
	
	private final String label;
	
	public String toString() {
		return this.label;
	}
}
