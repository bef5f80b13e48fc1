package controls;

/** A colour setting; its value is the colour text. */
public class ColorControl extends ControlModel {
	public ColorControl(String configId, String label, String category, String color) {
		super(configId, label, category, color);
	}

	public String getColor() { return getValue(); }
}
