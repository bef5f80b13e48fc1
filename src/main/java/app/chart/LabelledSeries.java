/*
 * Series model that adds a label, a color name and a width to the ChartItem state; these are null,
 * null and 0 until set.
 */
package app.chart;

import app.flow.BaseControl;

public final class LabelledSeries extends ChartItem {
    public String label = null;
    public String color = null;
    public int width = 0;

	public LabelledSeries(BaseControl owner, int index) {
		super(owner, index);
	}
}
