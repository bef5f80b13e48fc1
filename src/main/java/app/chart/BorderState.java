package app.chart;

import app.controls.FCPanel;

/**
 * State of a bordered panel, or with a suffix of its title strip: the header text and whether the
 * background shows through.
 */
public class BorderState extends ChartItem {

    public String headerText = "";
    public boolean backgroundTransparent = false;

    public BorderState(FCPanel panel, int index) {
        super(panel, index);
    }

    public BorderState(String suffix, FCPanel panel, int index) {
        super(panel.getId() + suffix, index, panel, 0);
    }
}
