/*
 * Holds the header row style and the list or grid style built by AppListConfigBuilder; neither can
 * change after construction.
 */
package com.brinetia.mobileclient.appmain.applist;

public class AppListConfig {

	private ItemStyleBuilder rowConfig;
	private ListStyle gridConfig;

	public AppListConfig(ItemStyleBuilder rowConfig, ListStyle gridConfig) {
		super();
		this.rowConfig = rowConfig;
		this.gridConfig = gridConfig;
	}

	public ItemStyleBuilder getRowConfig() {
		return rowConfig;
	}

	public ListStyle getGridConfig() {
		return gridConfig;
	}
}
