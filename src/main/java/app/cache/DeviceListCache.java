package app.cache;

import util.StringUtils;
import session.UserValidator;
import app.license.RequestCode;
import session.ClientSession;

import java.util.ArrayList;

/**
 * This class handles caching of the list of devices that are registered for use
 * with the system.
 *
 */
public final class DeviceListCache extends AbstractFileCache {

	private ArrayList<String> devices;

	/**
	 * Constructor
	 *
	 * @param app
	 *            Application context Object
	 */
	public DeviceListCache(ClientSession app) {
		super("Devices.dat", RequestCode.GetDeviceFileDateTime, false, RequestCode.GetDeviceFile, false, app);

	}

	@Override
	protected void resetState() {
		// The list is created on the first reset and reused afterwards. isKnownDevice needs
		// resetState to have run.
		if (devices == null) {
			devices = new ArrayList<String>();
		} else {
			devices.clear();
		}
	}

	/**
	 * Reads the date from the first line and the Devices separated by '~' from
	 * the second line.
	 */
	@Override
	protected void parseLines(String[] lines) {
		String[] parts;

		decodeLines(lines);

		if (lines.length > 0) {
			parts = new String[2];
			// The first line must split into exactly two parts around ':', and the first part must
			// equal DATE_TOKEN. Otherwise the date is left unchanged.
			if ((StringUtils.splitInto(lines[0], ':', parts) == 2)
					&& (parts[0].equals(UserValidator.DATE_TOKEN))) {
				setData(parts[1]);
			}
		}

		if (lines.length > 1)
			StringUtils.splitToList(lines[1], '~', devices);
	}

	/**
	 * Given the device name string, determine if that name is known.
	 *
	 * @param deviceName
	 *            device identifying string for this device
	 * @return true if the machine name is known else false.
	 */
	public boolean isKnownDevice(String deviceName) {
		// Null or empty names never match.
		if (StringUtils.isEmpty(deviceName))
			return false;
		if (devices.contains(deviceName))
			return true;
		return false;
	}

}
