/*
 * Writes a custom metrics record built from the `eventtype`, `eventid`, `data1`, `data2` and
 * `duration` attributes, each resolved against the container. Nothing is written without an
 * `eventid` attribute or when MetricsLoggerHelper says custom metrics should not be logged, and
 * the action completes in either case.
 */
package app.action;

import app.core2.EventCategory;
import app.util2.Logger;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

public class LogMetricAction extends Action {

	public LogMetricAction(ActionManager actionManager, Action parent,
			Map<String, String> attributes) {
		super(actionManager, parent, attributes);
	}

	@Override
	public void execute(WireContainer container) {
		Logger.info("LogMetric", "LogMetric action running.");

		try {
			this.mergeAttributes();
			if (this.properties.contains("eventid")) {
				String eventName = this.getProperties().getString("eventtype", container);
				String eventId = this.getProperties().getString("eventid", container);
				String data1 = this.getProperties().getString("data1", container);
				String data2 = this.getProperties().getString("data2", container);
				String strIsStartEvent = this.getProperties().getString("duration", container);

				if (MetricsLoggerHelper.shouldLogCustomMetric()) {
					MetricsLoggerHelper.writeMetricsRecordToFile(EventCategory.CUSTOM, eventName, eventId, data1, data2, strIsStartEvent);
				}
			}
		} finally {
			// Completing in finally means an exception from the metrics writer still finishes the
			// action before it propagates.
			this.complete(container);
		}
	}

}
