package session;

import flow.UserAction;
import app.drawing.PairIterator;
import app.language.LanguageManager;
import app.license.Protocol;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * User record with the checks used to validate user data and user strings at login.
 */

public final class UserValidator extends AuthSession {

	public static String DATE_TOKEN = "DT";

	protected static String DATE_FORMAT = "yyyyMMdd";


	public UserValidator() {

		super();
	}

	/**
	 * Returns the protocol delimiter if the string starts with it, '~' otherwise.
	 */
	public static char delimiterFor(String src) {
		if (src.startsWith(String.valueOf(Protocol.delimiterChar())))
			return Protocol.delimiterChar();

		return '~';
	}

	/**
	 * Looks up a user on the session's screen input and checks its password against the
	 * licensed user.
	 * @param	session						application session object
	 * @param	user						user
	 * @param	product						name of the user to look up
	 * @param	LicensedUser				value the user's password must match
	 * @param	anyManufacturingOrgUnit
	 * @param	messageBuffer				message buffer
	 * @return true - the user matches
	 */
	public static boolean isUserOfType(
		Session session,
		String user,
		String product,
		String LicensedUser,
		boolean anyManufacturingOrgUnit,
		StringBuffer messageBuffer
	)
	{
		StringBuffer errorMsg = messageBuffer != null ? messageBuffer : new StringBuffer();

		AuthSession cu = 
				session.screenInput.findUser(product);
				
		if (cu != null) {

			if (cu.product.equals("P:")) {			// Password only user: matches only an empty licensed user.
				if (LicensedUser.isEmpty()){
					return true;
				}

			} else if (cu.product.equals(LicensedUser)) {
				return true;
			}
		}
		
		errorMsg.append(LanguageManager.getString(0, "LoginInvalid"));
				
		return false;
		
	}


	
	/**
	 * Checks whether this user may perform the given menu action.
	 * @param	action						action to check
	 * 
	 */
	public boolean canPerformAction(MenuAction action) {
		
		boolean canPerformAction = true;
		
		/*
		 * Case 1.  No role or the password only user.  Can only change the password.
		 */
		if (role == null || role == UserRole.PasswordChangeOnly) {
			canPerformAction = (action == MenuAction.ChangePassword);
			
		} else if (role == UserRole.MobileClientUser) {
			// Case 2. The MC client user.  Can't change device name or IP address, initialize or exit.
			if (action == MenuAction.ChangeDeviceName
				||
				action == MenuAction.Exit
				||
				action == MenuAction.InitializeOutput
				||
				action == MenuAction.ChangeIPAddress) {
				canPerformAction = false;
			}
		} 
		
		return canPerformAction;
	}

	/**
		Checks that a user string holds exactly one user and one new user entry,
		at most one password and at least one known role.
		@param s - string input
		@return true - string is acceptable
	*/
	public static boolean isValidLicenseString(String s) {
	
		try {
			char delimiterChar = delimiterFor(s);
			
			ArrayList<String> ta = UserAction.splitQuoted(s, delimiterChar);
			
			int nUsers = 0;
			int nPasswords = 0;
			int nNewUsers = 0;
			int nRoles = 0;
			
			for (int i = 0; i < ta.size(); ++i) {
				String token = ta.get(i);
				if (StringUtils.isEmpty(token))
					continue;
					
				if (token.equals("P:")) {
					++nPasswords;
					continue;
				}
				
				ArrayList<String> sa = UserAction.splitQuoted(token, ':');
					
				if (sa.size() > 1) {
					String tok = sa.get(0);
					
					if (tok.equals("U"))
						++nUsers;
					else if (tok.equals("P"))
						++nPasswords;
					else if (tok.equals("R")) {
						 if (UserRole.isKnownCode(sa.get(1))) {
							 ++nRoles;
						 }
					}
					else if (tok.equals("NU"))
						++nNewUsers;
				}
			}
			
			return nUsers == 1 && nPasswords <= 1 && nNewUsers == 1 && nRoles != 0;

		} catch (Exception ignored) {
		}
	
		return false;
	}

	public static void validateUserString(String s) throws LoginException {

		try {
			char delimiterChar = delimiterFor(s);

			String[] parts = StringUtils.split(s, delimiterChar);

			ArrayList<String> listArray = new ArrayList(Arrays.asList(parts));

			PairIterator pairIter = new PairIterator(listArray, ':');

			boolean user = false;
			boolean role = false;
			boolean password = false;
			boolean inclusion = false;

			while (pairIter.next()) {
				if (pairIter.getKey().equals("U")) {
					user = true;
				}
				else if (pairIter.getKey().equals("P")) {
					password = true;
				}
				else if (pairIter.getKey().equals("R")) {
					if (UserRole.isKnownCode(pairIter.getValue())) {
						role = true;
					}
				}
				else if (pairIter.getKey().equals("LI")) {
					inclusion = true;
				}
			}

			if (!(!user && !inclusion) && password)	{
				if (!role) {
					throw new LoginException(LanguageManager.getMainString("UserNotAuthorized"));
				}
			}
			else {
				throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
			}
		}
		catch (LoginException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
		}
	}

	public static void validateUserRecord(String userName, String password, AuthSession userSession)
		throws LoginException
	{
		if (!userName.equals(userSession.getUserName()) && !userName.equals(userSession.getLoginName()) ) {
			throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
		}

		if (!password.equals(userSession.product)) {
			throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
		}

		if (userSession.role == null) {
			throw new LoginException(LanguageManager.getMainString("UserNotAuthorized"));
		}
	}

	/** Keys (id+promotion+environment, see AppKeyMatcher) of the app the user starts in and of the one a log-off runs; "" for none. */
	public String startupAppKey = "";
	public String logoffAppKey = "";
	public String getStartupAppKey() {
		return startupAppKey;
	}

	public String getLogoffAppKey() {
		return logoffAppKey;
	}

	/** A user with a log-off app leaves only through it. */
	public boolean isAppBlocked() {
		return !StringUtils.isEmpty(logoffAppKey);
	}

	public UserValidator(String userName, String product) {
		this.setUserName(userName);
		this.product = product;
		this.role = UserRole.PasswordChangeOnly;
	}
}
