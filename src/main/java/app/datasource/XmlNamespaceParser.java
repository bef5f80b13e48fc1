package app.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlNamespaceParser {
	private final String xml;
	
	public XmlNamespaceParser(String xml) {
		this.xml = xml;
	}
	
	public Map<String, String> getNamespaces() {
		//This won't handle unicode or any other weird characters in the prefix.
		//The regular expression used here is basically: 
		// xmlns:([A-Za-z0-9]*)="([^"]*)"
		// ...which matches the prefix, followed by = operator, and an attribute needs to be surrounded by double-
		// quotations.  The two parentheticals at the end are capturing groups--the information they capture is what's stored
		// in the map.
		Map<String, String> retVal = new HashMap<String, String>();
		// Only prefixed declarations match; a default xmlns="..." has no colon and is skipped.
		Pattern p = Pattern.compile("xmlns:([A-Za-z0-9]*)=\"([^\"]*)\"");
		Matcher m = p.matcher(xml);
		while(m.find()) {
			// If the same prefix is declared twice, the URI found last is kept.
			retVal.put(m.group(1), m.group(2));
		}
		return retVal;
	}
}
