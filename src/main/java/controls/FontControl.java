package controls;

import android.util.Pair;

/** A font setting; its value is the font name. */
public class FontControl extends ControlModel {
	public FontControl(String configId, String label, String category, String font) {
		super(configId, label, category, font);
	}

	/** The setting's id paired with the chosen font name. */
	public Pair<String, String> getFont() { return new Pair<String, String>(getConfigId(), getValue()); }
}
