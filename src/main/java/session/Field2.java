/*
 * Describes one field: a name, a length, descriptive text, numeric range and scaling values, and
 * the modifier keys, key, pointer position and size of the event that raised it. The no-argument
 * constructor sets length to -1. The two-argument constructor parses a length out of the name and
 * leaves it at the int default 0 when none is given. The three-argument one takes the length
 * directly. Both named constructors copy the field name into displayName. fieldId is never set by
 * any constructor, so it starts at 0.
 */
package session;

import util.StringUtils;

public class Field2 {
	private int fieldId;
	public boolean secret;
	public boolean readOnly;
	private String text;
	private String label;
	private int length;
	public double minValue;
	public double maxValue;
	private String description;
	public String displayName;
	public double scale;
	public String unit;
	public double stepValue;
	public double initialValue;
	public double currentValue;
	private String fieldName;
	public double lowLimit;
	public double highLimit;
	// What the raising event carried: modifier keys, key, pointer position and new size
	public boolean alt, ctrl, shift;
	public String key = "";
	public double keyCode, mouseX, mouseY, width, height;

	public Field2() {
		this.text = "";
		this.label = "";
		this.length = -1;
		this.minValue = 0;
		this.maxValue = 0;
		this.description = "";
		this.displayName = "";
		this.scale = 0;
		this.unit = "";
		this.stepValue = 0;
		this.initialValue = 0;
		this.currentValue = 0;
		this.fieldName = "";
		this.lowLimit = 0;
		this.highLimit = 0;
	}

	public int getFieldId() {
		return fieldId;
	}

	public String getDescription() {
		return description;
	}

	public int getLength() {
		return length;
	}

	/**
	 * A displayName of exactly "Wire" yields only the description; any other name, for example
	 * displayName "Temp" with description "Inlet", gives "Temp_Inlet".
	 */
	public String getQualifiedName() {
		if ("Wire".equals(this.displayName)) {
			return this.description;
		}
		return this.displayName + "_" + this.description;
	}

	public String getLabel() {
		return label;
	}

	public String getText() {
		return text;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Field2(String fieldName, String description) {
		this.text = "";
		this.label = "";
		// For example, "Pressure 12" gives the name "Pressure" and length 12, while a single token
		// or more than two keep only the first token as the name. A non-numeric second token makes
		// Integer.valueOf throw NumberFormatException.
		String[] tokens = StringUtils.split(fieldName, ' ');
		if (tokens.length == 2) {
			this.fieldName = tokens[0];
			this.length = Integer.valueOf(tokens[1]);
		} else {
			this.fieldName = tokens[0];
		}

		this.minValue = 0;
		this.maxValue = 0;
		this.description = description;
		this.displayName = this.fieldName;
		this.scale = 0;
		this.unit = "";
		this.stepValue = 0;
		this.initialValue = 0;
		this.currentValue = 0;
		this.lowLimit = 0;
		this.highLimit = 0;
	}

	public Field2(String fieldName, int length, String description) {
		this.text = "";
		this.label = "";
		this.fieldName = fieldName;
		this.length = length;
		this.minValue = 0;
		this.maxValue = 0;
		this.description = description;
		this.displayName = this.fieldName;
		this.scale = 0;
		this.unit = "";
		this.stepValue = 0;
		this.initialValue = 0;
		this.currentValue = 0;
		this.lowLimit = 0;
		this.highLimit = 0;
	}
}
