/*
 * Names the sub-fields of a "@_Location" variable. SystemVariable.parse finds one with fromLabel
 * and uses its category as resultType: 1 for a string and 2 for a number.
 */
package formula;

public enum LocationField {
	// Variable label, variable type
	undefined("", 0),
	Accuracy("Accuracy", 1),
	Elevation("Elevation", 1),
	Latitude("Latitude", 2),
	Longitude("Longitude", 2),
	SystemTime("SystemTime", 1),
	TimeStamp("TimeStamp", 1);
	    
	private String label;
	private int category;
	
	private LocationField(String l, int c) {
		label = l;
		category = c;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int getCategory() {
		return category;
	}
	
	public static LocationField fromLabel(String label) {
		LocationField result = LocationField.undefined;
		// The scan ignores case, and a null or unknown label returns undefined.
		for (LocationField kind : values()) {
			if (kind.getLabel().equalsIgnoreCase(label)) {
				result = kind;
				break;
			}				
		}
		return result;
	}
}
