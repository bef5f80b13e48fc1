/*
 * Holds one typed value (a string, number or date, chosen by type) plus a position and a width;
 * the type codes match those in Value.
 */
package formula;

import java.util.Date;

class TypedValue2 {
	public String text;
	public double number;
	public Date date;
	public int position = 0;
	public int width;
		
	public static final int STRING = 1;
	public static final int NUMBER = 2;
	public static final int DATE = 3;
	
	public int type = 0;
					
	public TypedValue2() {		
	}
			
	/**
	 * In each constructor the second argument is stored in position and the third in width, and
	 * the string and number forms set date to the current time.
	 */
	public TypedValue2(String s,int widthSize, int positionSize) {
		type = STRING;
		text = s;
		number = 0;		
		date = new Date();
		position = widthSize;
		width = positionSize;
	}
	public TypedValue2(double d,int widthSize, int positionSize) {
		type = NUMBER;
		text = "";
		number = d;		
		date = new Date();
		position = widthSize;
		width = positionSize;
	}
	public TypedValue2(Date da,int widthSize, int positionSize) {
		type = DATE;
		text = "";
		number = 0;		
		date =(da);
		position = widthSize;
		width = positionSize;
	}		
 
}
