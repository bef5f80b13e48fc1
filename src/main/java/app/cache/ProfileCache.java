package app.cache;

import app.license.RequestCode;
import session.ClientSession;

/**
 * This class manages a list of client profiles. Each profile line starts with
 * a server name followed by a comma.
 *
 */
public final class ProfileCache extends AbstractFileCache {

	private String[] profiles;

	/**
	 * Constructor.
	 *
	 * @param app
	 *            Application Context object
	 */
	public ProfileCache(ClientSession app) {
		super("Profiles.txt", RequestCode.GetDeviceFileDateTime, false, RequestCode.GetProfiles, false, app);

	}

	/**
	 * Clears the state of the names array.
	 */
	@Override
	protected void resetState() {
		// Stays null until parseLines runs, and getServerNames needs it set.
		profiles = null;
	}

	/**
	 * Keep the profile lines as received.
	 */
	@Override
	protected void parseLines(String[] lines) {
		profiles = lines;
	}

	/**
	 * Return an array of known profile names.
	 *
	 */
	public String[] getProfiles() {
		return profiles;
	}

	/**
	 * Return an array of known server names. The first one is a label asking
	 * for the selection of the server.
	 *
	 */
	public String[] getServerNames() {
		String[] names;
		String value;
		int index;
		int iEnd;

		// One extra slot for the label. For example, 3 profiles give 4 names.
		iEnd = profiles.length + 1;
		names = new String[iEnd];

		for (index = 0; index < iEnd; index++) {
			if (index == 0) {
				names[index] = "Select the Server";
			} else {
				value = profiles[index - 1];
				// Every line needs a comma. For example, "srv1,x" gives "srv1". Without a comma,
				// substring throws StringIndexOutOfBoundsException.
				names[index] = value.substring(0, value.indexOf(','));
			}
		}

		return names;
	}

}
