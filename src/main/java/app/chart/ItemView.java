/*
 * Chart element for a form component, with no state beyond what ChartItem builds from the owner.
 */
package app.chart;

import app.controls.FormComponent;

public class ItemView extends ChartItem {
	public ItemView(FormComponent owner, int index) {
		super(owner, index);
	}
}
