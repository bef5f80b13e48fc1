/*
 * Carries a formula result as text, number or date, with type naming which one is meaningful; type
 * 0 is the empty value SystemVariable yields for undefined variables.
 */
package formula;

import java.util.Date;

public class Value {
	public String text;
	public double number;
	public Date date;
	public int type;
				
	public static final int STRING = 1;
	public static final int NUMBER = 2;
	public static final int DATE = 3;
	
	public Value() {
		type = 0;
		text = null;
		number = 0;
		date = null;
	}
	
	public Value(String s) {
		type = STRING;
		text = s;
		number = 0;
		date = null;
	}
	
	public Value(double d) {
		type = NUMBER;
		text = null;
		number = d;
		date = null;
	}
	
	/**
	 * Booleans are stored as numbers: true is 1 and false is 0.
	 */
	public Value(boolean b) {
		type = NUMBER;
		text = null;
		number = (b) ? 1 : 0;
		date = null;
	}
	
	public Value(Date d) {
		type = DATE;
		text = null;
		number = 0;
		date = d;
	}
	
	@Override
	public String toString() {
		switch (type) {
		case STRING:
			return text;
		case NUMBER:
			return String.valueOf(number);
		case DATE:
			return String.valueOf(date);
		default:
			return text;
		}
	}
	
	/**
	 * Values of different type never match, and two empty values of type 0 are unequal too.
	 * Numbers compare with ==, so NaN never equals itself.
	 */
	public static boolean valuesEqual(Value v1, Value v2) {		
		if (v1.type != v2.type) {
			return false;
		}
		switch (v1.type) {
		case STRING :				
			return v1.text.equals(v2.text);
		case NUMBER:				
			return v1.number == v2.number;
		case DATE:				
			return (v1.date == null) ? v2.date == null : v1.date.equals(v2.date);
		default:
			return false;
		}
	}
	
}
