/*
 * Web container that shows an analytics dashboard. It adds a read-write "dashboardname" property.
 * After the parent has built its web view, it passes that view and the dashboard name to an
 * AnalyticsView and loads it.
 */
package com.obsavio.android.container;

import android.content.Context;

import app.comm.AnalyticsView;
import app.property.Property;
import app.property.StringProperty;

public class DashboardWireContainer extends WebWireContainer {

	private String dashboardName;

	public DashboardWireContainer(Context context) {
		super(context);
	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();
		PropertyMap.add(new StringProperty("dashboardname", Property.Access.ReadWrite, ""));
	}

	@Override
	
	public void buildLayout() {
		super.buildLayout();

		dashboardName = getAttributeManager().getAttribute("dashboardname", this);

		AnalyticsView view = new AnalyticsView(webView, dashboardName);
		view.load();
	}

}
