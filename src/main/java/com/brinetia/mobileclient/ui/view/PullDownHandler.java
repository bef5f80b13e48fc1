/*
 * Turns a pull-to-refresh on a DSIListView into a PullDown event for the control named by the
 * list's GridItem tag, logging and flagging any failure on the session.
 */
package com.brinetia.mobileclient.ui.view;

import com.brinetia.mobileclient.appmain.AppMain;

import app.chart.GridItem;
import session.Field2;

public class PullDownHandler implements DSIListView.RefreshListener{
	final ControlContext context;
	 public PullDownHandler(ControlContext context) {
		this.context=context;
	} 

	@Override
	public void onRefresh(DSIListView listView) {
		 	try {
	             this.context.addListener(new Field2(((GridItem) listView.getTag()).controlName, "PullDown"));
	        } catch (Exception ex) {
				ex.printStackTrace();
	            AppMain.controller.logError(ex.toString());
	            AppMain.controller.logError("Problem processing FormControl_PullDown event.");
	            AppMain.controller.hasError = true;
	        }
		 // The refresh begins even when queuing the event failed.
		 listView.beginRefresh();
		
	} 
}
