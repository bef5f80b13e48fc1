/*
 * Formats dates into strings with US-locale SimpleDateFormat patterns, and any exception, such as
 * a bad pattern, yields "" instead of propagating. formatShort and formatIso share the mask
 * yyyyMMddHHmmss but differ in time zone: formatShort goes through formatRelative in GMT,
 * formatIso through formatSimple in the device's default zone.
 */
package app.core2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter implements app.client.DateFormatter {
	
	@Override
	public String formatWithPattern(Date value, String pattern) {
		
		String ret = "";
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			ret = sdf.format(value);

		} catch (Exception exc) {
			
		}
		
		return ret;
	}
	
	@Override
	public String formatShort(Date value) {
		return formatRelative(value, "yyyyMMddHHmmss");
	}

	@Override
	public String formatLong(Date value, String pattern) {
		
		try {
			
			// Single-letter codes expand to full patterns: "d" gives MM/dd/yyyy, "M" gives MMMM
			// dd, "y" gives MMMM, yyyy; "D" returns a full-style date from the default locale
			// instead.
			if (pattern.length() == 1) {
				
				if (pattern.equals("d"))
					pattern = "MM/dd/yyyy";
				else if (pattern.equals("D"))
					return DateFormat.getDateInstance(DateFormat.FULL).format(value);
				else if (pattern.equals("M") || pattern.equals("m"))
					pattern = "MMMM dd";
				else if (pattern.equals("y") || pattern.equals("Y"))
					pattern = "MMMM, yyyy";
				
			} else if (pattern.length() == 2) {
				
				// A two-character pattern such as "%d" drops the percent, leaving "d" as an
				// ordinary SimpleDateFormat letter.
				if (pattern.startsWith("%"))
					pattern = pattern.substring(1);
			} 
		
			pattern = pattern.replace("g", "G");
			pattern = pattern.replace("z", "Z");
			// Runs after the expansions, so any remaining D means day of month: "yyyy-DD" formats
			// like "yyyy-dd".
			pattern = pattern.replace('D', 'd');

			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			return sdf.format(value);
			
		} catch (Exception exc) {
			
		}
		
		return "";
	}	

	@Override
	public String formatRelative(Date value, String mask) {

		String ret = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			ret = sdf.format(value);
		} catch (Exception exc) {
			
		}

		return ret;
	}

	@Override
	public String formatIso(Date date) {
		return formatSimple(date, "yyyyMMddHHmmss");
	}
	
	public String formatSimple(Date value, String mask) {
		String ret = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.US);
			ret = sdf.format(value);
		} catch (Exception exc) {
			
		}
		return ret;
		
	}

}
