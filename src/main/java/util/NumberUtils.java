/*
 * Formats doubles from short format codes or from DecimalFormat patterns, and parses
 * locale-formatted number text back to a Double. formatValue picks a private formatter by the
 * code's letter, and the currency and number formatters fall back to formatPlain on any exception.
 * parseLocalized runs text through stripGrouping, separator replacement, normalizeNegative and
 * parseDoubleStrict, and a ParseException at any step turns the result into null.
 */
package util;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class NumberUtils {

	/**
	 * A code format is one letter in either case followed by nothing or only digits, so "N2"
	 * matches and "N2.5" goes to the pattern path.
	 */
	private static String dPattern = "^[dD][0-9]*$";
	private static String cPattern = "^[cC][0-9]*$";
	private static String nPattern = "^[nN][0-9]*$";
	private static String ePattern = "^[eE][0-9]*$";
	private static int defaultDigits = 6;

	/**
	 * Moves a trailing minus to the front, so "12-" becomes "-12"; a string with a minus at both
	 * ends is rejected.
	 */
	private static String normalizeNegative(String strValue) throws ParseException
	{
		if (strValue.endsWith("-")) {
			if (strValue.charAt(0) == '-')
				throw new ParseException("Invalid input",0);
			else
				strValue = "-"+strValue.substring(0,strValue.length()-1);
		}
		return strValue;
	}

	/**
	 * Negative values print as the absolute value in parentheses: C2 with -5 in Locale.US gives
	 * "($5.00)".
	 */
	private static String formatCurrency(double value, String format, Locale locale)
	{
		try {
			String digits = format.substring(1);
			NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
			if (!StringUtils.isEmpty(digits)) {
				int iDigits = Integer.parseInt(digits);
				currencyFormatter.setMaximumFractionDigits(iDigits);
				currencyFormatter.setMinimumFractionDigits(iDigits);
			}
			if (value < 0)
				return String.format("%s%s%s","(",currencyFormatter.format(-value),")");
			else
				return currencyFormatter.format(value);
		}catch(Exception e) {
			return formatPlain(value,locale);
		}
	}

	/**
	 * The cast truncates toward zero, so D5 with 42.7 gives "00042" and a plain D gives "42".
	 */
	private static String formatZeroPadded(double value, String format, Locale locale)
	{
		String digits = format.substring(1);
		String formatString = "%d";
		if (!StringUtils.isEmpty(digits))
			formatString = "%0"+digits+"d";
		return String.format(locale,formatString, (int) value);
	}

	/**
	 * E3 builds the pattern "0.000E+000", a code with no digits uses six zeros, and a lowercase
	 * 'e' lowercases the whole result.
	 */
	private static String formatScientific(double value, String format, Locale locale)
	{
		String digits = format.substring(1);
		boolean useLowerCaseE = format.charAt(0) == 'e';
		int iDigits = defaultDigits;
		if (!StringUtils.isEmpty(digits))
			iDigits = Integer.parseInt(digits);
		 char[] arr = new char[iDigits];
		 Arrays.fill(arr, '0');
		 String digitsAfterPoint = String.valueOf(arr);
		 String formatString = String.format("%s%s%s","0.",digitsAfterPoint,"E+000");
		 DecimalFormat scientificFormatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		 scientificFormatter.applyPattern(formatString);
		 String fVal = scientificFormatter.format(value);
		 fVal = scientificFormatter.format(value);
		 if (useLowerCaseE)
			 fVal = fVal.toLowerCase();
		 return fVal;
	}

	/**
	 * N2 with 1234.5 in Locale.US gives "1,234.50"; without digits the locale's default fraction
	 * limits apply.
	 */
	private static String formatNumber(double value, String format, Locale locale)
	{
		try {
			String digits = format.substring(1);
			NumberFormat currencyFormatter = NumberFormat.getNumberInstance(locale);
			if (!StringUtils.isEmpty(digits)) {
				int iDigits = Integer.parseInt(digits);
				currencyFormatter.setMaximumFractionDigits(iDigits);
				currencyFormatter.setMinimumFractionDigits(iDigits);
			}
			return currencyFormatter.format(value);
		}catch(Exception e) {
			return formatPlain(value,locale);
		}
	}
	
	private static double parseDoubleStrict(String strValue) throws ParseException
	{
		Double val = null;
		try {
			val = Double.parseDouble(strValue);
		}catch(Exception e){
			throw new ParseException("Invalid input",0);
		}
		return val.doubleValue();
	}
	
	/**
	 * parseInt also throws NumberFormatException for null and for values outside the int range, so
	 * those inputs return defVal too.
	 */
	public static int parseIntOrDefault(String str, int defVal) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

	/**
	 * Only the integral part is cleaned, and a trailing decimal separator is dropped: "1,234."
	 * gives "1234" in Locale.US.
	 */
	private static String stripGrouping(String strValue, Locale locale)
	{
		String decSep = String.valueOf((new DecimalFormatSymbols(locale)).getDecimalSeparator());
		// Pattern.quote is needed because replaceAll takes a regex and some locales group digits
		// with '.'.
		String grpSep = Pattern.quote(String.valueOf((new DecimalFormatSymbols(locale)).getGroupingSeparator()));
		int decPos = strValue.indexOf(decSep);
		if (decPos == 0)
			return strValue;
		else if (decPos == -1)
			return strValue.replaceAll(grpSep, "");
		else {
			String integral = strValue.substring(0,decPos);
			String fractional = strValue.substring(decPos);
			integral = integral.replaceAll(grpSep, "");
			if (strValue.length() > decPos+1)
				return integral+fractional;
			else
				return integral;
		}
	}

	public static Double parseUs(String strValue)
	{
		return parseLocalized(strValue, Locale.US);
	}

	/**
	 * In Locale.GERMANY, "1.234,5-" becomes "1234,5-", then "1234.5-", then "-1234.5", giving
	 * -1234.5. Only ParseException is caught, so other exceptions propagate.
	 */
	public static Double parseLocalized(String strValue, Locale locale)
	{
		Double val = null;
		try {
			strValue = stripGrouping(strValue, locale);
			strValue = strValue.replace((new DecimalFormatSymbols(locale)).getDecimalSeparator(), '.');
			strValue = normalizeNegative(strValue);
			val = parseDoubleStrict(strValue);
		}catch(ParseException e){
			val = null;
		}
		return val;
	}

	/**
	 * A letter whose whole format fails its code pattern falls through to the DecimalFormat path,
	 * which rounds HALF_UP, so pattern "0" with 2.5 gives "3". An empty or null format uses
	 * formatPlain.
	 */
	public static String formatValue(double value, String format, Locale locale)  {
		char firstChar;
		Log.d("NumberUtils","valueOf: This is the Value "+value+"\n This is the Format "+format+"\n This is the Locale "+locale);
		if (StringUtils.isEmpty(format))
			return formatPlain(value, locale);
		firstChar = format.charAt(0);
		if (firstChar == 'D' || firstChar == 'd') {
			if (format.matches(dPattern))
				return formatZeroPadded(value, format, locale);
		}
	
		if (firstChar == 'C' || firstChar == 'c') {
			if (format.matches(cPattern))
				return formatCurrency(value, format, locale);
		}
	
		if (firstChar == 'N' || firstChar == 'n') {
			if (format.matches(nPattern))
				return formatNumber(value, format, locale);
		}
	
		if (firstChar == 'E' || firstChar == 'e') {
			if (format.matches(ePattern))
				return formatScientific(value, format, locale);
		}
	
		NumberFormat fmt = NumberFormat.getNumberInstance(locale);
		DecimalFormat d = (DecimalFormat)fmt;
		d.setRoundingMode(RoundingMode.HALF_UP);
		d.applyPattern(format);
		return d.format(value);
	}
	
	/**
	 * No grouping and the default limit of three fraction digits: 1234.5678 in Locale.US gives
	 * "1234.568".
	 */
	public static String formatPlain(double value, Locale locale) 
	{
		NumberFormat fmt = NumberFormat.getNumberInstance(locale);
		fmt.setGroupingUsed(false);
		return fmt.format(value);
	}
	
	public static String formatIntUs(int value, String format)
	{
		return formatValue(value, format, Locale.US);
	}
}
