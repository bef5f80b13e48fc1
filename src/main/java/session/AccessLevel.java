/*
 * Three access levels, each with an upper-case label; fromLabel matches labels case-insensitively
 * and returns null when none matches, including for null input.
 */
package session;

public enum AccessLevel {
	User("USER"),
	Device("DEVICE"),
	Mixed("MIXED");
	
	private String label;
	
	private AccessLevel(String label) {
		this.label = label;
	}
	
	private String getLabel() {
		return label;
	}
	
	public static AccessLevel fromLabel(String label) {
		for(AccessLevel value: AccessLevel.values()) {
			if(value.getLabel().equalsIgnoreCase(label))
				return value;
		}
		return null;
	}
}
