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

	public Map<String, String> getProperties() {
		return form.getParams();
	}

	public String getType() {
		return form.getKey();
	}

	public String getLabel() {
		return form.getDetails();
	}

	public String getHint() {
		return form.getIconName();
	}

	public String getDefault() {
		return form.getEnvironment();
	}

	public String getMinimum() {
		return form.getDescription();
	}

	public String getMaximum() {
		return form.getAppVersion();
	}

	public String getFormat() {
		return form.getPromoLevel();
	}

	public String getUnit() {
		return form.getVersion();
	}

	public String getDescription() {
        return form.getDescription();
     }

	public boolean isVisible() {
		return form.isEnabled();
	}

	/**
	 * Sets the key, then the value, on the wrapped session.
	 */
	public void setPair(String key, String value) {
		form.setVersion(key);
		form.setFileName(value);
	}
}
