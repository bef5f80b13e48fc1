package controls;

/** A free text setting. */
public class TextControl extends ControlModel {
	public TextControl(String configId, String label, String category, String text) {
		super(configId, label, category, text);
	}

	public String getText() { return getValue(); }
}
