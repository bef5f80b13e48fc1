package app.chart;

import app.flow.BaseControl;

/** State of a web control: the last URL set on it. */
public class WebModel extends ChartItem {

    public String url = "";

    public WebModel(BaseControl owner, int index) {
        super(owner, index);
    }
}
