package controls;

/** An on/off setting whose stored value is the switch's on text or off text. */
public class SwitchControl extends ControlModel {
	private final String onValue;
	private final String offValue;
	private boolean on;

	public SwitchControl(String configId, String label, String category, String onValue, String offValue, boolean on) {
		super(configId, label, category, on ? onValue : offValue);
		this.onValue = onValue;
		this.offValue = offValue;
		this.on = on;
	}

	public String getOnValue() { return onValue; }
	public String getOffValue() { return offValue; }
	public boolean isChecked() { return on; }
	public void setOn(boolean on) { this.on = on; }
}
