/*
 * Chart element that adds a text and a url, both null until set, to the ChartItem state.
 */
package app.chart;

import app.flow.BaseControl;

public class TextItem extends ChartItem {
    public String text;
    public String url;

	public TextItem(BaseControl owner, int index) {
		super(owner, index);
	}
}
