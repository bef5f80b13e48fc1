/*
 * Names the sub-fields of "@_User". fromLabel matches ignoring case and returns undefined for null
 * or unknown text, and SystemVariable.parse uses the category, 1 for both fields, as resultType.
 */
package formula;

public enum UserField {
	undefined("", 0),
	UserID("UserID", 1),
	LoginID("LoginID", 1);
	
	private String label;
	private int category;
	
	private UserField(String label, int category) {
		this.label = label;
		this.category = category;
	}
	
	public static UserField fromLabel(String label) {
		UserField result = UserField.undefined;
		for (UserField kind : values()) {
			if (kind.getLabel().equalsIgnoreCase(label)) {
				result = kind;
				break;
			}
		}
		return result;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int getCategory() {
		return category;
	}
	
	 
}
