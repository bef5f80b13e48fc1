/*
 * Holds session details parsed from one string of "~"-separated KEY:value entries, where DT, SEAT,
 * LAN and CID fill the device type, seat, LAN and client id. parseEntries clears everything first,
 * and clears it again if no device type was found, so after parsing there is either a device type
 * or nothing at all.
 */
package app.cache;

import util.StringUtils;
import session.AccessLevel;

public class SessionInfo {
	
	private static String deviceTypeKey = "DT";
	private static String seatKey = "SEAT";
	private static String clientIdKey = "CID";
	private static String lanKey = "LAN";
	
	private String deviceType;
	private AccessLevel seat;
	private String lan;
	private String clientId;
	
	public SessionInfo() {
		reset();
	}

	/**
	 * Any exception from the split is swallowed and null is returned.
	 */
	private static String[] splitEntries(String value) {
		String[] split = null;
		
		// If this ends up being problematic, then I need to review this and
		// have it return if an error occurred, so the caller may know difference
		// between null and no entries
		try {
			split = StringUtils.split(value, '~');
		}
		catch(Exception ex) { }
		
		return split;
	}
	
	protected void reset() {
		deviceType = "";
		seat = null;
		lan = "";
		clientId = "";
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getLan() {
		return lan;
	}

	public AccessLevel getSeat() {
		return seat;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public boolean isDeviceTypeMissing() {
		return StringUtils.isEmpty(deviceType);
	}

	protected void parseEntries(String value) {
		reset();
		
		String[] split = splitEntries(value);
		String[] fields = new String[2];
		
		for(int i=0; i < split.length; i++) {
			// Entries without a colon-separated value are skipped, unknown keys are ignored, and a
			// repeated key keeps its last value; "DT:tablet~LAN:en" sets deviceType to tablet and
			// lan to en.
			if(StringUtils.splitInto(split[i], ':', fields) >= 2) {
				if(fields[0].equals(deviceTypeKey))
					deviceType = fields[1];
				else if(fields[0].equals(seatKey))
					seat = AccessLevel.fromLabel(fields[1]);
				else if(fields[0].equals(lanKey))
					lan = fields[1];
				else if(fields[0].equals(clientIdKey))
					clientId = fields[1];
			}
		}
		
		// A device type is required: "LAN:en~CID:7" alone parses lan and clientId, but this step
		// discards them.
		if(StringUtils.isEmpty(deviceType))
			reset();
	}

}
