/*
 * Maps role codes and display names to roles with numeric access levels; lookups return null when
 * nothing matches, and higherRole compares levels.
 */
package session;

/**
 * Represents the allowable type settings for user roles, each with a code, a display name and
 * an access level.
 */
public enum UserRole {
	SystemAdministrator("SA", "SystemAdministrator", 3),
	InstanceAdministrator("IA", "InstanceAdministrator", 3),
	MCAdministrator("TCA", "MobileClientAdministrator", 3),
	MCApplicationAdministrator("SCA", "ApplicationAdministrator", 3),
	MCApplicationDeveloper("SCD", "ApplicationDeveloper", 2),
	MobileClientUser("TCU", "MobileClientUser", 1),
	PasswordChangeOnly("PCO", "PasswordChangeOnly", 0);

	private String code;
	private String displayName;
	private int level;

	UserRole(String code, String displayName, int level) {
		this.code = code;
		this.displayName = displayName;
		this.level = level;
	}

	private String getCode() {
		return code;
	}

	/**
	 * Ties go to u2: for SystemAdministrator and InstanceAdministrator, both level 3, u2 is
	 * returned. A null argument throws NullPointerException.
	 */
	public static UserRole higherRole(UserRole u1, UserRole u2) {

		return (u1.getLevel() > u2.getLevel()) ? u1 : u2;
	}

	private int getLevel() {
		return level;
	}

	/**
	 * The code match is exact and case-sensitive, so "tcu" is not a known code.
	 */
	public static boolean isKnownCode(String code) {
		return fromCode(code) != null;
	}

	/**
	 * The comparison is case-sensitive; a null displayName matches nothing and returns null.
	 */
	public static UserRole fromDisplayName(String displayName) {

		for (UserRole ur : UserRole.values()) {
			if (ur.getDisplayName().equals(displayName)) {
				return ur;
			}
		}

		return null;
	}

	public static UserRole fromCode(String code) {

		for (UserRole  ur : UserRole.values()) {
			if (ur.getCode().equals(code)) {
				return ur;
			}
		}

		return null;
	}

	public String getDisplayName() {
		return displayName;
	}
}
