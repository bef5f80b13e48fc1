/*
 * Click handler for form controls. It reads the ChartItem stored as the clicked view's tag, looks
 * up the Field2 registered under this listener's event type, and hands it to the ControlContext,
 * reporting any exception through the ProgressListener.
 */
package com.brinetia.mobileclient.ui.view;

import android.view.View;

import app.chart.ChartItem;
import app.drawing.Preconditions;
import app.drawing.ScanFlags;
import session.Field2;
import session.ProgressListener;

public class ControlClickListener implements android.view.View.OnClickListener { 
	private ControlContext controlContext;
	private String eventType;
	private ProgressListener errorReporter;

	public ControlClickListener(String formControlEventType,
			ControlContext iControlContext, ProgressListener errorReporter) {
		// Arguments are checked only while this ScanFlags flag is set; when checked, the event
		// type must be Click or Press.
		if(ScanFlags.honeywellSupported){
			Preconditions.checkNotNull(formControlEventType,
					"formControlEventType null");
			Preconditions.checkArgument(
					formControlEventType.equals("Click")
							|| formControlEventType.equals("Press"),
					"FormControl EventType invalid value");
			Preconditions.checkNotNull(iControlContext, "IControlContext null");
			Preconditions.checkNotNull(errorReporter, "SessionError null");
		}
		this.controlContext = iControlContext;
		this.eventType = formControlEventType;
		this.errorReporter = errorReporter;
	}

	@Override
	public void onClick(View v) {
		try {
			Object tag = v.getTag();
			// Views without a ChartItem tag, and items with no entry for this event type, are
			// ignored.
			if (tag instanceof ChartItem) {
				ChartItem item = (ChartItem) tag;
				Field2 userEvent = item.findItem(this.eventType);
				if (userEvent != null)
					this.controlContext.addListener(userEvent);
			}
		} catch (Exception ex) {
			errorReporter.onMessage(ex.toString());
			errorReporter.onMessage(this.eventType
					+ " error for control id: "
					);
			errorReporter.onComplete();
		}
	}
}
