/*
 * Turns a delimited session string of CODE:value attributes into user fields, roles, capabilities,
 * units, inclusions and named key/value sections. parse picks the delimiter through
 * UserValidator.delimiterFor, splits the string and hands each attribute to parseAttributes, which
 * dispatches on the code; KV attributes go on through parseKeyValueSection and parsePairs. parse
 * never resets earlier state, so repeated calls merge into the same object. parseUserName reads
 * the login name without building a session, and createAnonymous builds a fixed session without
 * parsing.
 */
package session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import flow.UserAction;
import util.DateUtils;
import util.StringUtils;

/**
 * Class to hold user session information.
 *
 */
public class AuthSession {
	private String loginName = "";
	private String userName = "";
	public String product = "";
	private String expiryText = "";
	private Date expiry = new Date();
	private String firstName = "";
	private String lastName = "";
	private String company = "";
	private String email = "";
	private String phone = "";
	private String license = "";
	/**
	 * Highest of all parsed roles as chosen by UserRole.higherRole; roles keeps every parsed role,
	 * duplicates included.
	 */
	public UserRole role = null;
	private String userData1 = "";
	private String userData2 = "";
	private String userData3 = "";
	private String userData4 = "";
	private String userData5 = "";
	private String licenseType = "";
	private String licenseName = "";
	private String licenseFeatures = "";
	private String sessionType = "";
	private String language = "EN";
	private boolean newUser = false;

	/**
	 * Kept free of duplicates by the CR branch of parseAttributes.
	 */
	private ArrayList<String> capabilities = new ArrayList<>();
	private ArrayList<UserRole> roles = new ArrayList<>();
	private String[] units = new String[0];
	private String[] inclusions = new String[0];
	/**
	 * Section names match case-sensitively here, while keys inside each section match
	 * case-insensitively because parsePairs builds its maps that way.
	 */
	private HashMap<String, TreeMap<String, String>> keyValueSections = new HashMap<>();


	/**
	 * The value is split on ';' with quoting respected, and the first piece names the section. At
	 * least one pair must follow, so "Prefs" alone is ignored, while "Prefs;a=1;b=2" stores
	 * section Prefs with keys a and b. A later KV for the same section replaces the whole earlier
	 * map. Exceptions are printed and dropped.
	 */
	private void parseKeyValueSection(String values) {
		if (StringUtils.isEmpty(values)) {
			return;
		}
		try {
			ArrayList<String> pairs = UserAction.splitQuoted(values, ';');
			if (pairs.size() > 1) {
				String section = pairs.remove(0);
				if (!StringUtils.isEmpty(section)) {
					TreeMap<String, String> keyMap = parsePairs(pairs);
					keyValueSections.put(section, keyMap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseAttributes(ArrayList<String> attribs) {

		ArrayList<String> units = new ArrayList<>();

		for (int i = 0; i < attribs.size(); i++) {

			// Empty or null attributes are skipped; each other attribute is split at ':' into a
			// code (index 0) and a value (index 1), and unknown codes fall through untouched.
			if (attribs.get(i) != null && attribs.get(i).length() > 0) {
				ArrayList<String> param = StringUtils.splitPair(attribs.get(i), ':');
				// User name
				if (param.get(0).equals("U")) {
					this.userName = param.get(1);
					// LI wins over U in either order: "U:bob" then "LI:b1" overwrites loginName
					// with b1, and "LI:b1" then "U:bob" leaves it at b1 because loginName is no
					// longer empty.
					if (this.loginName.isEmpty()) {
						this.loginName = this.userName;
					}
				}
				else if (param.get(0).equals("LI")) {
					this.loginName = param.get(1);
				}
				// Product
				else if (param.get(0).equals("P")) {
					this.product = param.get(1) == null ? "" : param.get(1);
				}
				// Expiry date
				else if (param.get(0).equals("EX")) {
					this.expiryText = param.get(1);
					this.expiry = new Date();
					try {
						// expiryText keeps the raw value; if parsing throws, expiry falls back to
						// the current time.
						this.expiry = DateUtils.parseDate(param.get(1), UserValidator.DATE_FORMAT);
					} catch (Exception e) {
						this.expiry = new Date();
					}
				}
				else if (param.get(0).equals("UF")) {
					this.firstName = param.get(1);
				}
				else if (param.get(0).equals("UL")) {
					this.lastName = param.get(1);
				}
				else if (param.get(0).equals("UC")) {
					this.company = param.get(1);
				}
				else if (param.get(0).equals("UE")) {
					this.email = param.get(1);
				}
				else if (param.get(0).equals("UP")) {
					this.phone = param.get(1);
				}
				else if (param.get(0).equals("NU")) {
					this.newUser = ("1".equals(param.get(1)));
				}
				else if (param.get(0).equals("L")) {
					this.license = param.get(1);
				}
				else if (param.get(0).equals("R")) {
					UserRole role = UserRole.fromCode(param.get(1));
					// Codes that UserRole.fromCode does not recognise yield null and are skipped.
					if (role != null) {
						roles.add(role);
						if (this.role == null) {
							this.role = role;
						}
						else {
							this.role = UserRole.higherRole(this.role, role);
						}
					}
				}
				// Granted capability
				else if (param.get(0).equals("CR")) {
					if (param.get(0) != null && param.get(1).length() > 0) {
						if (!this.capabilities.contains(param.get(1))) {
							this.capabilities.add(param.get(1));
						}
					}
				}
				// Organizational unit
				else if (param.get(0).equals("OU")) {
					// "OU:A,,B" adds A and B, dropping the empty entry; several OU attributes all
					// add to the same local list.
					String[] allUnits = param.get(1).split(",");
					for (int j = 0; j < allUnits.length; j++) {
						String unit = allUnits[j];

						if (unit != null && unit.length() > 0) {
							units.add(allUnits[j]);
						}
					}
				}
				// User-defined data 1
				else if (param.get(0).equals("U1")) {
					this.userData1 = param.get(1);
				}
				// User-defined data 2
				else if (param.get(0).equals("U2")) {
					this.userData2 = param.get(1);
				}
				// User-defined data 3
				else if (param.get(0).equals("U3")) {
					this.userData3 = param.get(1);
				}
				// User-defined data 4
				else if (param.get(0).equals("U4")) {
					this.userData4 = param.get(1);
				}
				// User-defined data 5
				else if (param.get(0).equals("U5")) {
					this.userData5 = param.get(1);
				}
				else if (param.get(0).equals("LT")) {
					this.licenseType = param.get(1);
				}
				else if (param.get(0).equals("LF")) {
					this.licenseFeatures = param.get(1);
				}
				else if (param.get(0).equals("LN")) {
					this.licenseName = param.get(1);
				}
				else if (param.get(0).equals("IN")) {
					// Each IN attribute replaces the whole inclusions array rather than adding to
					// it.
					this.inclusions = StringUtils.split(param.get(1), ',');
				}
				else if (param.get(0).equals("KV")) {
					parseKeyValueSection(param.get(1));
				}
				else if (param.get(0).equals("LAN")) {
					this.language = param.get(1);
				}
				else if (param.get(0).equals("SSIT")) {
					this.sessionType = param.get(1);
				}
			}
		}

		// Keeps getInclusions from returning null if StringUtils.split yields null.
		if (this.inclusions == null) {
			this.inclusions = new String[0];
		}

		// units is replaced on every call, so a parse without any OU attribute leaves an empty
		// array even if earlier units existed.
		this.units = new String[units.size()];
		units.toArray(this.units);
	}

	private TreeMap<String, String> parsePairs(ArrayList<String> pairs) {

		// Case-insensitive keys make getKeyValue("S", "Name") find a key stored as "name"; a
		// repeated key keeps the later value.
		TreeMap<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		for (String pair : pairs) {
			try {
				ArrayList<String> param = UserAction.splitQuoted(pair, '=');
				// A pair that throws is printed and skipped while the remaining pairs are still
				// stored.
				result.put(param.get(0), UserAction.unquote(param.get(1)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Every other field keeps its default, so licenseType is "" and hasLicense returns true for
	 * this session.
	 */
	public static AuthSession createAnonymous(String license, String inclusion) {
		AuthSession session = new AuthSession();
		session.userName = "*ANONYMOUS";
		session.license = license;
		session.role = UserRole.MobileClientUser;
		session.roles.add(session.role);
		session.inclusions = new String[] { inclusion };
		return session;
	}

	/**
	 * Two passes give LI priority wherever it appears; only when no LI exists is the first U value
	 * returned, and null comes back if neither code is present. Only parts that split into exactly
	 * two pieces at ':' are considered.
	 */
	public static String parseUserName(String session) {
		char splitChar = UserValidator.delimiterFor(session);
		String[] parts = StringUtils.split(session, splitChar);
		String[] formats = new String[2];
		String loginName = null;

		for (int i = 0; i < parts.length; i++) {
			if (StringUtils.splitInto(parts[i], ':', formats) == 2) {
				if ("LI".equals(formats[0])) {
					loginName = formats[1];
					break;
				}
			}
		}
		if (loginName == null) {
			for (int i = 0; i < parts.length; i++) {
				if (StringUtils.splitInto(parts[i], ':', formats) == 2) {
					if ("U".equals(formats[0])) {
						return formats[1];
					}
				}
			}
		}
		return loginName;
	}

	public boolean hasUserName() {
		return userName != null && userName.length() > 0;
	}

	public boolean hasUnit(String unit) {
		if (this.units != null && unit != null) {
			for (int i = 0; i < this.units.length; i++) {
				if (unit.equals(this.units[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasLicense() {
		// Only the exact string "None" counts as unlicensed; the default "" returns true.
		if (!licenseType.equals("None")) {
			return true;
		}
		return false;
	}

	public boolean isExpired() {
		// True only when DateUtils.compareDates returns exactly 1 for the current time against
		// expiry.
		if (this.expiry != null && DateUtils.compareDates(new Date(), this.expiry) == 1) {
			return true;
		}
		return false;
	}

	public boolean isWebLicense() {
		// Case-insensitive substring test: "WebPro" and "web" both match.
		return this.licenseType.toUpperCase().contains("WEB");
	}

	public void parse(String session) {

		// A null session leaves all fields unchanged, and on an exception any attributes parsed
		// before it stay set.
		if (session != null) {
			try {
				char splitChar = UserValidator.delimiterFor(session);
				String[] parts = StringUtils.split(session, splitChar);
				ArrayList<String> attribs = new ArrayList<String>(Arrays.asList(parts));

				parseAttributes(attribs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists, arrays and maps are assigned by reference, so both sessions share them and a later
	 * parse of either one changes capabilities, roles and keyValueSections as seen by both.
	 */
	public void copyFrom(AuthSession session) {
		this.loginName = session.loginName;
		this.userName = session.userName;
		this.product = session.product;
		this.expiryText = session.expiryText;
		this.expiry = session.expiry;
		this.firstName = session.firstName;
		this.lastName = session.lastName;
		this.company = session.company;
		this.email = session.email;
		this.phone = session.phone;
		this.license = session.license;
		this.newUser = session.newUser;
		this.role = session.role;
		this.capabilities = session.capabilities;
		this.units = session.units;
		this.userData1 = session.userData1;
		this.userData2 = session.userData2;
		this.userData3 = session.userData3;
		this.userData4 = session.userData4;
		this.userData5 = session.userData5;
		this.sessionType = session.sessionType;
		this.language = session.language;
		this.keyValueSections = session.keyValueSections;
		this.licenseType = session.licenseType;
		this.licenseName = session.licenseName;
		this.licenseFeatures = session.licenseFeatures;
		this.roles = session.roles;
		this.inclusions = session.inclusions;
	}

	public void setUserData1(String userData1) {
		this.userData1 = userData1;
	}

	public void setUserData2(String userData2) {
		this.userData2 = userData2;
	}

	public void setUserData3(String userData3) {
		this.userData3 = userData3;
	}

	public void setUserData4(String userData4) {
		this.userData4 = userData4;
	}

	public void setUserData5(String userData5) {
		this.userData5 = userData5;
	}

	protected void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns a fresh array, so callers cannot change the capability list through it.
	 */
	public String[] getCapabilities() {
		String[] result;
		if (this.capabilities != null) {
			result = new String[this.capabilities.size()];
			this.capabilities.toArray(result);
		}
		else {
			result = new String[0];
		}

		return result;
	}

	/**
	 * The first OU entry in parse order, or "" when there are no units.
	 */
	public String getDefaultUnit() {
		if (this.units != null && this.units.length > 0) {
			return this.units[0];
		}

		return "";
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public String[] getInclusions() {
		return inclusions;
	}

	/**
	 * Returns null when the section is unknown or the key is missing.
	 */
	public String getKeyValue(String section, String key) {
		if (!keyValueSections.isEmpty()) {
			TreeMap<String, String> kvs = keyValueSections.get(section);
			if (kvs != null) {
				return kvs.get(key);
			}
		}

		return null;
	}

	public String getLicense() {
		return license;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getLicenseFeatures() {
		return licenseFeatures;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public String getLanguage() {
		return language;
	}

	public String getSessionType() {
		return sessionType;
	}

	public ArrayList<String> getUnitList() {
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < this.units.length; i++) {
			result.add(this.units[i]);
		}

		return result;
	}

	public String getCompany() {
		return company;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getUserData1() {
		return userData1;
	}

	public String getUserData2() {
		return userData2;
	}

	public String getUserData3() {
		return userData3;
	}

	public String getUserData4() {
		return userData4;
	}

	public String getUserData5() {
		return userData5;
	}

	public String getUserName() {
		return userName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public boolean hasCapability(String name) {
		return (this.capabilities != null && capabilities.contains(name));
	}

	public boolean hasLicenseFeatures() {
		return this.licenseFeatures != null && this.licenseFeatures.length() > 0;
	}

	public boolean hasRole(UserRole role) {
		return this.roles != null && this.roles.contains(role);
	}
}
