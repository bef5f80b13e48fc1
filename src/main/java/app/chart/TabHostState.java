package app.chart;

import app.controls.TabContainer;

/** State of a tab host: how many tabs it holds. */
public class TabHostState extends ChartItem {

    private final int tabCount;

    public TabHostState(TabContainer host, int index, int tabCount) {
        super(host, index);
        this.tabCount = tabCount;
    }

    public int getTabCount() {
        return tabCount;
    }
}
