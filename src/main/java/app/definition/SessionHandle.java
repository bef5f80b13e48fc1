package app.definition;

import java.util.ArrayList;
import java.util.Map;

/**
 * Wraps a Session; every getter reads straight through to it. The dirty flag starts false and the
 * pending list starts empty.
 */
public class SessionHandle {

	private Session form;
	public boolean dirty;
	public ArrayList<String> pending;

	public SessionHandle(Session value) {
		form = value;
		dirty = false;
		pending = new ArrayList<String>();
	}

	public String getName() {
		return form.getName();
	}

	public Session getForm() {
		return form;
	}

	public Map<String, String> getProperties() {
		return form.getProperties();
	}

	public String getType() {
		return form.getType();
	}

	public String getLabel() {
		return form.getLabel();
	}

	public String getHint() {
		return form.getHint();
	}

	public String getDefault() {
		return form.getDefault();
	}

	public String getMinimum() {
		return form.getMinimum();
	}

	public String getMaximum() {
		return form.getMaximum();
	}

	public String getFormat() {
		return form.getFormat();
	}

	public String getUnit() {
		return form.getUnit();
	}

	public String getDescription() {
        return form.getDescription();
     }

	public boolean isVisible() {
		return form.isVisible();
	}

	/**
	 * Sets the key, then the value, on the wrapped session.
	 */
	public void setPair(String key, String value) {
		form.setKey(key);
		form.setValue(value);
	}
}
