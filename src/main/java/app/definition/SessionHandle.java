package app.definition;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps an AppInfo; every getter reads straight through to it. The dirty flag starts false and the
 * pending list starts empty.
 */
public class SessionHandle {

	private AppInfo form;
	public boolean dirty;
	public ArrayList<String> pending;

	public SessionHandle(AppInfo value) {
		form = value;
		dirty = false;
		pending = new ArrayList<String>();
	}

	public String getName() {
		return form.getName();
	}

	public AppInfo getForm() {
		return form;
	}

	public Map<String, String> getParams() {
		return form.getParams();
	}

	public String getKey() {
		return form.getKey();
	}

	public String getDetails() {
		return form.getDetails();
	}

	public String getIconName() {
		return form.getIconName();
	}

	public String getEnvironment() {
		return form.getEnvironment();
	}

	public String getMinimum() {
		return form.getDescription();
	}

	public String getAppVersion() {
		return form.getAppVersion();
	}

	public String getPromoLevel() {
		return form.getPromoLevel();
	}

	public String getVersion() {
		return form.getVersion();
	}

	public String getDescription() {
        return form.getDescription();
     }

	public boolean isEnabled() {
		return form.isEnabled();
	}

	/**
	 * Sets the version, then the file name, on the wrapped app.
	 */
	public void setVersionAndFileName(String version, String fileName) {
		form.setVersion(version);
		form.setFileName(fileName);
	}
}
