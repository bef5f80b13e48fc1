package controls;

import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;

import java.util.List;

/**
 * A setting chosen from a list. Each option's label is the stored code and its value the text the
 * list shows.
 */
public class DropdownControl extends ControlModel {
	private final List<DropdownOption> options;

	public DropdownControl(String configId, String label, String category, List<DropdownOption> options, String selected) {
		super(configId, label, category, selected);
		this.options = options;
	}

	public List<DropdownOption> getOptions() { return options; }

	/** The shown text of the stored value. */
	public String getSelectedValue() { return getDisplayValue(getValue()); }

	/** The shown text of the option stored as the given code; the code itself when none matches. */
	public String getDisplayValue(String stored) {
		for (DropdownOption option : options) {
			if (option.label != null && option.label.equals(stored)) {
				return option.value;
			}
		}
		return stored;
	}
}
