package app.controls;

import java.util.ArrayList;

import app.flow.BaseControl;
import flow.UserAction;

/**
 * Dashboard control: a web view that shows the analytics report named by its configuration path.
 */
public final class AvatarViewControl extends BaseControl {
	private String dashboardConfig = "";

	public AvatarViewControl() {
		super();
		properties.add(new PropertyDef("ReportPath", 6, 0));
	}

	@Override
	public String getItemType() {
		return "FCDashboard";
	}

	/** The path of the report the dashboard shows. */
	public String getDashboardConfig() {
		return dashboardConfig;
	}

	public void parseProperties(ArrayList<String> properties) {
		for (String statement : properties) {
			int pos = statement.indexOf(':');
			if (pos < 1) {
				continue;
			}
			String key = statement.substring(0, pos);
			String value = statement.substring(pos + 1);
			if (key.equals("rp")) {
				dashboardConfig = UserAction.unquote(value);
			} else {
				setProperty(key, value);
			}
		}
	}
}
