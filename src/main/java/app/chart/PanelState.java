package app.chart;

import app.flow.BaseControl;

/** State of a scrolling panel: its background colour text. */
public class PanelState extends ChartItem {

    public String backgroundColorText = "";

    public PanelState(BaseControl owner, int index) {
        super(owner, index);
    }
}
