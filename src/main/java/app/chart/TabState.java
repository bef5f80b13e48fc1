package app.chart;

import app.controls.Tab;

/** State of one tab page: its title and its position among the host's tabs. */
public class TabState extends ChartItem {

    public String title = "";
    private final int tabIndex;

    public TabState(Tab tab, int index, int tabIndex) {
        super(tab, index);
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
