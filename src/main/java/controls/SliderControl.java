package controls;

/** A numeric setting chosen on a slider between a minimum and a maximum in steps. */
public class SliderControl extends ControlModel {
	private final int minValue;
	private final int maxValue;
	private final int stepSize;

	public SliderControl(String configId, String label, String category, int minValue, int maxValue, int value, int stepSize) {
		super(configId, label, category, String.valueOf(value));
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.stepSize = stepSize;
	}

	public int getMinValue() { return minValue; }
	public int getMaxValue() { return maxValue; }
	public int getStepSize() { return stepSize; }
}
