/*
 * Static helpers for padding, trimming, splitting, placeholder filling, path joining, file-name
 * checks and UTF-16LE conversion. The split methods scan with indexOf on a plain char and keep
 * empty pieces, so "a,,b" yields three parts. The UTF-16LE helpers log failures through
 * ServiceRegistry.logger and return null, and isControlChar, and so cleanValue, also goes through
 * that object.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public class StringUtils {

	/**
	 * Appends symbol up to width and never truncates: ("ab",4,'*') gives "ab**", and a longer
	 * string comes back unchanged.
	 */
	public static String padRight(String val, int width,char symbol)
	{
		String fVal = val;
		
		if (val.length() < width) {
			int difference = width - val.length();
			StringBuilder sb = new StringBuilder(width);
			sb.append(val);
			for (int i = 0; i < difference; i++)
				sb.append(symbol);
			fVal = sb.toString();
		}
		return fVal;
	}

	/**
	 * Backslashes become forward slashes in both parts: "a\\b" and "c" give "a/b/c". A leading
	 * slash on child is kept, so "a/" and "/b" give "a//b".
	 */
	public static String joinPaths(String base, String child)
	{
		base = replaceAll2(base,"\\","/");
		child = replaceAll2(child,"\\","/");

		StringBuilder str = new StringBuilder();
		
		if (isEmpty(base))
			str.append(child);
		else {
			str.append(base);
			if (!base.endsWith("/"))
				str.append("/");
			str.append(child);
		}
		return str.toString();
	}
	
	/**
	 * Replaces literally, not as a regex, scanning left to right without overlap, so "aaa" with
	 * "aa" replaced by "b" gives "ba". When pattern is absent, the same source object is returned.
	 */
	public static String replaceAll2( String source, String pattern, String replacement ) 
	{
		int index = source.indexOf(pattern);
		if( index == -1 ) return source;

		int patternLength = pattern.length();
		char[] sourceArray = source.toCharArray();
		StringBuilder ret = new StringBuilder();
		int start = 0;
		index = source.indexOf(pattern, start);

		while( index != -1 ) {
			ret.append(sourceArray,start,index - start ).append(replacement);
			start = index + patternLength;
			index = source.indexOf(pattern, start);
		}
		return ret.append(sourceArray,start,sourceArray.length-start).toString();
	}
	
	/**
	 * Stores pieces in the caller's array and returns how many it stored, dropping the rest once
	 * the array is full. "a,b,c" into two slots stores "a" and "b" and returns 2, while four slots
	 * get "a", "b", "c" and null and it returns 3.
	 */
	public static int splitInto(String str, char sep, String[] strArr)
	{
		int i,j;
		i = j = 0;
		int k = 0;
		int start = 0;
		int end = str.indexOf(sep);
		while (end > -1 && i < strArr.length) {
			strArr[i] = str.substring(start, end);
			k++;
			start = end+1;
			end = str.indexOf(sep,start);
			i++;
		}
		if (i < strArr.length) {
			strArr[i] = str.substring(start);
			k++;
			for (j = i+1; j < strArr.length; j++)
				strArr[j] = null;
		}
		return k;
	}
	
	/**
	 * A null list is replaced by a new one, entries already in the list stay, and at least one
	 * piece is always added, so "" adds one empty string.
	 */
	public static ArrayList<String> splitToList(String str, char sep, ArrayList<String> strArr)
	{
		if (strArr == null)
			strArr = new ArrayList<String>();
		
		int start = 0;
		int end = str.indexOf(sep);
		while (end > -1) {
			strArr.add(str.substring(start, end));
			start = end+1;
			end = str.indexOf(sep,start);
		}
		strArr.add(str.substring(start));
		return strArr;
	}
	
	/**
	 * Unlike String.split, sep is not a regex and trailing empty pieces are kept: "a,b," gives
	 * ["a","b",""].
	 */
	public static String[] split(String str, char sep)
	{
		ArrayList<String> lst = new ArrayList<String>();
		int start = 0;
		int end = str.indexOf(sep);
		while (end > -1) {
			lst.add(str.substring(start, end));
			start = end+1;
			end = str.indexOf(sep,start);
		}
		lst.add(str.substring(start));
		String[] strArr = new String[lst.size()];
		lst.toArray(strArr);
		return strArr;	
	}
	
	/**
	 * Cuts at whichever separator comes first from start: "a;b,c" with ',' and ';' gives
	 * ["a","b","c"].
	 */
	public static String[] splitOnEither(String str, char sep, char sep2)
	{
		ArrayList<String> lst = new ArrayList<String>();
		int start = 0;
		int end = 0;
		while (end > -1) {
			end = str.indexOf(sep,start);
			int end2 = str.indexOf(sep2,start);
			// If only sep2 is found, its position is used, and if both are found, the smaller one
			// is used. If neither is found, end stays -1 and the loop ends.
			if (end2 >= 0)
				if (end < 0)
					end = end2;
				else
					end = Math.min(end, end2);
			if (end >= 0) {
				lst.add(str.substring(start, end));
				start = end+1;
			}
		}
		lst.add(str.substring(start));
		String[] strArr = new String[lst.size()];
		lst.toArray(strArr);
		return strArr;	
	}

	/**
	 * Splits at the first sep only, so "k=v=w" gives ["k","v=w"]. Empty, null or separator-free
	 * input gives an empty list, so check its size before calling get(1).
	 */
	public static ArrayList<String> splitPair(String str, char sep) 
	{
		ArrayList<String> arr = new ArrayList<String>();
		if (!isEmpty(str) && str.indexOf(sep) != -1) {
			arr.add(0,str.substring(0,str.indexOf(sep)));
			arr.add(1,str.substring(str.indexOf(sep)+1));
		}
		return arr;
	}

	public static String repeat(char ch, int n)
	{
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++)
			sb.append(ch);
		return sb.toString();
	}
	
	public static String formatWithInt(String format, int val)
	{
		return formatPlaceholders(format,String.valueOf(val));
	}

	public static String formatWithString(String format, String value)
	{
		return formatPlaceholders(format,value);
	}

	/**
	 * Each {i} is searched from the start of format, but copying resumes at lastPos, so
	 * placeholders must appear in ascending order: "{0}-{1}" with "a" and "b" gives "a-b". Only
	 * the first occurrence of each placeholder is replaced and absent ones are skipped. With
	 * "{1}-{0}", substring throws and the catch returns format unchanged.
	 */
	public static String formatPlaceholders(String format, String... args)
	{
		int n = args.length;
		int place = 0; 
		int pos = 0; 
		int lastPos = 0;
		int posPlace = 0; 
		StringBuilder sb = new StringBuilder();
		StringBuilder ph = new StringBuilder();
		
		try {
			for (int i = 0; i < n; i++) {
				ph.setLength(0);
				ph.append('{');
				ph.append(place++);
				ph.append('}');
				posPlace = ph.length();
				pos = format.indexOf(ph.toString());
				if (pos >= 0) {
					sb.append(format.substring(lastPos, pos) + args[i]);
					lastPos = pos + posPlace;
				}
			}
			sb.append(format.substring(lastPos));
		} catch(Exception e) {
			sb.setLength(0);
			sb.append(format);
		}
		return sb.toString();
	}

	/**
	 * The end is clamped to the string's length, so ("hello",3,10) gives "lo".
	 */
	public static String substringLength(String original, int offset, int len)
    {
    	int bound = (offset + len);
    	if (bound >= original.length())
    		return original.substring(offset);
    	else
    		return original.substring(offset,bound);
    }

	public static String trimSpaces(String val) 
	{
		return trimTrailingChar(trimLeadingChar(val,' '),' ');
    }

	public static String trimChar(String val, char trimSym) 
	{
		return trimTrailingChar(trimLeadingChar(val,trimSym),trimSym);
    }

	public static String trimLeadingSpaces(String val) 
	{
		return trimLeadingChar(val,' ');
    }

	/**
	 * val must be non-empty because charAt(0) throws on "", and trimSpaces, trimChar and
	 * trimLeadingSpaces share this rule. A string made only of the symbol, such as "   ", gives
	 * "".
	 */
	public static String trimLeadingChar(String val, char trimSym) 
	{
		if (val.charAt(0) != trimSym)
			return val;
		int n = val.length();
		int k = 0;
		char[] arr = val.toCharArray();
		for (int i = 0; i < n && arr[i] == trimSym; i++)
			k++;
		if (k > 0) 
			return new String(arr,k,n-k);
		else
			return val;
    }

	public static String trimTrailingSpaces(String val) 
	{
		return trimTrailingChar(val,' ');
	}

	/**
	 * An empty string returns at once; otherwise the run of trimSym at the end is cut, so
	 * ("x--",'-') gives "x".
	 */
	public static String trimTrailingChar(String val, char trimSym) 
	{
		if (val.length() == 0 || val.charAt(val.length() - 1) != trimSym)
			return val;
		int n = val.length();
		int k = 0;
		char[] arr = val.toCharArray();
		for (int i = n - 1; i > -1 && arr[i] == trimSym; i--)
			k++;
		if (k > 0)
			return new String(arr,0,n-k);
		else
			return val;
	}
	
	/**
	 * Whole values lose only their ".0" and other zeros stay, so 120.0 gives "120". Non-integers,
	 * and values that Double.toString writes with an exponent such as 1.0E7, come back as toString
	 * gives them.
	 */
	public static String stripTrailingZeros(Double val)
	{
		if (val.doubleValue() == Math.floor(val) && val.toString().indexOf('E') < 0)
			return val.toString().replaceAll("0*$", "").replaceAll("\\.$","");
		else
			return val.toString();
	}

	// Returns 0 for reserved device names, the position of the first character
	// not allowed in a file name, or -1 if the name is valid.
	public static int findInvalidFileChar(String val)
	{
		int index;

		// Device names match only in upper-cased form followed by a dot, so "con.txt" returns 0
		// while "CON" and "console.txt" pass. A bad character at position 0 also returns 0.
		if (val.toUpperCase(Locale.US).startsWith("CON."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("PRN."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("AUX."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("NUL."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM1."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM2."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM3."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM4."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM5."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM6."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM7."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM8."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("COM9."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT1."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT2."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT3."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT4."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT5."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT6."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT7."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT8."))
			return 0;
		if (val.toUpperCase(Locale.US).startsWith("LPT9."))
			return 0;

		// Each kind of character is tested in turn, so the result is the position of the
		// earliest-listed bad character found, not the leftmost one: "a*b<" returns 3.
		index = val.indexOf('<');
		if (index > -1)
			return index;

		index = val.indexOf('>');
		if (index > -1)
			return index;

		index = val.indexOf(':');
		if (index > -1)
			return index;

		index = val.indexOf('"');
		if (index > -1)
			return index;

		index = val.indexOf('/');
		if (index > -1)
			return index;

		index = val.indexOf('\\');
		if (index > -1)
			return index;

		index = val.indexOf('|');
		if (index > -1)
			return index;

		index = val.indexOf('?');
		if (index > -1)
			return index;

		index = val.indexOf('*');
		if (index > -1)
			return index;

		index = val.indexOf(8);
		if (index > -1)
			return index;

		index = val.indexOf(9);
		if (index > -1)
			return index;

		index = val.indexOf(0);
		if (index > -1)
			return index;

		for (index = 0; index < val.length(); index++) {
			char ch = val.charAt(index);
			if (ch >= 0 && ch <= 31)
				return index;
		}

		return -1;	
	}

	/**
	 * A null arr gives false. Each element's equals is called with str, so a null element throws,
	 * while a null str never matches.
	 */
	public static boolean containsString(ArrayList<String> arr, String str) 
	{
		if (arr == null)
			return false;
		Iterator<String> it = arr.iterator();
		while (it.hasNext()) 
			if (it.next().equals(str))
				return true;
		return false;
    }

	/**
	 * Malformed UTF-16LE does not reach the catch, because the String constructor substitutes
	 * U+FFFD; a 3-byte input decodes to one char plus U+FFFD.
	 */
	public static byte[] utf16leToUtf8(byte[] bbuf) 
	{
		byte[] bbuf2;
		try {
			String str = new String(bbuf,"UTF-16LE");
			bbuf2 = str.getBytes("UTF-8");
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Error in convertUTF16LEToUTF8 ", e);
			bbuf2 = null;
		}
		return bbuf2;
    }
	
	public static void copyBytes(byte[] fromBuf, byte[] toBuf)
    {
    	copyBytesAt(fromBuf,toBuf,0);
    }

    /**
     * An exception from a toBuf that is too short is swallowed, and the bytes copied before it
     * stay: 4 bytes at index 3 of a 5-byte buffer fill only slots 3 and 4.
     */
    public static void copyBytesAt(byte[] fromBuf, byte[] toBuf, int index)
    {
    	try {
    		for (int i = 0; i < fromBuf.length; i++)
    			toBuf[i+index] = fromBuf[i];
    	}catch (Exception e) {} 
    }

    public static void copyStrings(String[] fromBuf, String[] toBuf)
    {
    	try {
    		for (int i = 0; i < fromBuf.length; i++)
    			toBuf[i] = fromBuf[i];
    	}catch (Exception e) {} 
    }

	/**
	 * Works one character at a time, so existing entities are escaped again and "&amp;" becomes
	 * "&amp;amp;".
	 */
	public static String escapeXml(String strIn) 
    {
    	int pos;
    	char ch;	

    	StringBuilder sb = new StringBuilder();
    	for (pos = 0; pos < strIn.length(); pos++) {
    		ch = strIn.charAt(pos);
    		switch (ch) {
    		case '>' : sb.append("&gt;"); 		break;
    		case '<' : sb.append("&lt;"); 		break;
    		case '&' : sb.append("&amp;"); 		break;
    		case '"' : sb.append("&quot;");		break;
    		case '\'': sb.append("&apos;");		break;
    		default : sb.append(ch);
    		}
    	}
    	return sb.toString();
    }

	public static String fillChars(char ch, int lnth) 
	{
		if (lnth == 0)
			return "";
		char[] arr = new char[lnth];
		Arrays.fill(arr, ch);
		return new String(arr);
	}

	/**
	 * An empty or null encName uses the platform default charset. An unknown charset or a null str
	 * gives 0, because the exception is swallowed and i keeps its starting value.
	 */
	public static int byteLength(String encName, String str)
	{
		int i = 0;
		byte[] aBuf;
		try {
			if (isEmpty(encName))
				aBuf = str.getBytes();
			else
				aBuf = str.getBytes(encName);
			i = aBuf.length;
		} catch (Exception e) {
		}
		return i;
	}

	public static char[] utf16leChars(byte[] b)
	{
		return utf16leCharsRange(b,0,b.length);
	}

	/**
	 * e goes to the String constructor as a byte count from s, not as an end index, so (b,2,4)
	 * decodes bytes 2 to 5 into two chars. On failure the error is logged and null is returned.
	 */
	public static char[] utf16leCharsRange(byte[] b, int s, int e)
	{
		char[] chars;
		try {
			chars = new String(b,s,e,"UTF-16LE").toCharArray();
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "Error in getCharactersFromUTF16LEBytes ", ex);
			chars = null;
		}
		return chars;	
	}
    
	public static String utf16leString(byte[] b)
	{
		return utf16leStringRange(b,0,b.length);
	}

	public static String utf16leStringRange(byte[] b, int s, int e)
	{
		String str;
		try {
			str = new String(b,s,e,"UTF-16LE");
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "Error in getStringFromUTF16LEBytes ", ex);
			str = null;
		}
		return str;	
	}

    /**
     * Produces two bytes per char, low byte first, with no byte-order mark: "A" gives {0x41,
     * 0x00}.
     */
    public static byte[] toUtf16leBytes(String str)
    {
    	byte[] bbuf;
    	try {
    		bbuf = str.getBytes("UTF-16LE");
    	} catch (Exception e) {
    		ServiceRegistry.logger.logError(1, "Error in getUTF16LEBytes ", e);
    		bbuf = null;
    	}
    	return bbuf;	
    }

    public static byte[] builderToUtf16leBytes(StringBuilder sb)
    {
    	byte[] bbuf;
    	try {
    		bbuf = sb.toString().getBytes("UTF-16LE");
    	} catch (Exception e) {
    		ServiceRegistry.logger.logError(1, "Error in getUTF16LEBytes ", e);
    		bbuf = null;
    	}
    	return bbuf;	
    }
    
    public static byte[] toDefaultBytes(String str)
    {
    	return str.getBytes();
    }
    
    /**
     * The result depends only on arr, so an empty array gives -1.
     */
    public static int lastIndex(String[] arr, int n) {
    	return arr.length-1;
    }

	/**
	 * Searches the whole string once per candidate and keeps the smallest hit: "a.b,c" with
	 * {',','.'} gives 1. No hit, or an empty arr, gives -1.
	 */
	public static int indexOfAny(String str, char[] arr) 
	{
		int firstPos = -1;
		for (int i = 0; i < arr.length; i++) {
			int k = str.indexOf(arr[i]);
			if (k >= 0)
				if (firstPos == -1 || k < firstPos)
					firstPos = k;
		}
		return firstPos;
	}

	/**
	 * Returns the first position at or after pos that holds any candidate. A pos outside 0 to
	 * length-1, which covers every pos on an empty string, gives -1.
	 */
	public static int indexOfAnyFrom(String str, char[] arr, int pos) 
	{
 		if (pos < 0 || pos > str.length()-1)
			return -1;

		for (int k = pos; k < str.length(); k++) 
			for (int i = 0; i < arr.length; i++)
				if (str.charAt(k) == arr[i])
					return k;
		
		return -1;
	}

	/**
	 * Character.isDigit accepts any Unicode decimal digit, not only 0-9, and an empty string
	 * returns true.
	 */
	public static boolean isDigits(String str) 
	{
		boolean result = true;
		
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (!Character.isDigit(ch))
				return false;
		}
		
		return result;
	}

	/**
	 * The logger object, not this class, decides which characters count as control characters.
	 */
	public static boolean isControlChar(char c) 
	{
		return ServiceRegistry.logger.isControlChar(c);
	}

	/**
	 * A value fit to store in a record: the text without the characters isControlChar marks (the
	 * control characters). Null gives "".
	 */
	public static String cleanValue(String val)
	{
		if (val == null)
			return "";
		StringBuilder sb = new StringBuilder(val.length());
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			if (!isControlChar(c))
				sb.append(c);
		}
		return sb.toString();
	}
	
	public static boolean isEmpty(String str)
	{
		return (str == null || str.length() == 0);
	}

    /**
     * The delimiter goes only between elements, so {"a","b"} with "," gives "a,b". An empty array
     * gives "", and a null element appends "null".
     */
    public static String join(String delimit, String[] arr) 
    {
    	StringBuilder sb = new StringBuilder();
    	if (arr.length > 0) {
    		sb.append(arr[0]);
    		for (int i = 1; i < arr.length; i++) {
    			sb.append(delimit);
    			sb.append(arr[i]);
    		}
    	}
    	return sb.toString();
    }

	// Returns the position of the last occurrence of part in text, or -1.
	public static int lastIndexOfSafe(String text, String part) 
	{
		// Each search restarts one char past the previous hit, so overlapping matches count: "aaa"
		// and "aa" give 1.
		if (!isEmpty(text) && !isEmpty(part)) {
			int pos = text.indexOf(part);
			int prevPos = -1;
			while (pos != -1) {
				try {
					prevPos = pos;
					pos = text.indexOf(part,pos+1);
				} catch (Exception e) {
					break;
				}
			}
			return prevPos;
		} else
			return -1;
	}

	public static String padLeftSpaces(String val, int digits)
	{
		return padLeft(val,digits, ' ');
	}

	/**
	 * Prepends symbol up to width and never truncates: ("7",3,'0') gives "007".
	 */
	public static String padLeft(String val, int width,char symbol)
	{
		String fVal = val;
		
		if (val.length() < width) {
			int difference = width - val.length();
			StringBuilder sb = new StringBuilder(width);
			for (int i = 0; i < difference; i++)
				sb.append(symbol);
			sb.append(val);
			fVal = sb.toString();
		}
		return fVal;
	}

	public static String padRightSpaces(String val, int digits)
	{
		return padRight(val,digits, ' ');
	}

}
