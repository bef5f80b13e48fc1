/*
 * Names three authentication modes, each tied to an upper-case label that fromValue resolves.
 */
package session;

public enum AuthMode
{
	Advanced("ADVANCED"),
	Standard("STANDARD"),
	LDAP("LDAP");

	private String value;

	AuthMode(String value)
	{
		this.value = value;
	}

	private String getValue()
	{
		return value;
	}

	/**
	 * Matching ignores case, so "ldap" gives LDAP; null or unknown text returns null.
	 */
	public static AuthMode fromValue(String value)
	{
		for (AuthMode authMode : AuthMode.values())
		{
			if (authMode.getValue().equalsIgnoreCase(value))
			{
				return authMode;
			}
		}

		return null;
	}
}
