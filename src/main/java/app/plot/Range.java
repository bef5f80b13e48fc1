/*
 * Holds a closed numeric interval whose bounds are put in order at construction, with membership
 * and overlap tests done on double values.
 */
package app.plot;

public class Range {
	private Number max;
	private Number min;

	public Range(final Number bound1, final Number bound2) {
		if (bound1.doubleValue() < bound2.doubleValue()) {
			setMin(bound1);
			setMax(bound2);
		} else {
			setMin(bound2);
			setMax(bound1);
		}
	}

	public boolean contains(final Number position) {
		return position.doubleValue() >= min.doubleValue()
				&& position.doubleValue() <= max.doubleValue();
	}

	public Number getMax() {
		return max;
	}

	public Number getMin() {
		return min;
	}

	/**
	 * True when the span covers the whole range or either end lies inside it. For range 2..5, span
	 * 3..9 overlaps through 3 and span 0..10 overlaps by covering it.
	 */
	public boolean overlaps(final Number lowerBound, final Number upperBound) {
		if (lowerBound.doubleValue() <= min.doubleValue()
				&& upperBound.doubleValue() >= max.doubleValue()) {
			return true;
		}
		return contains(lowerBound) || contains(upperBound);

	}

	public void setMax(final Number max) {
		if (max == null) {
			throw new NullPointerException("Region values can never be null.");
		}
		this.max = max;
	}

	public void setMin(final Number min) {
		if (min == null) {
			throw new NullPointerException("Region values can never be null.");
		}
		this.min = min;
	}
}
