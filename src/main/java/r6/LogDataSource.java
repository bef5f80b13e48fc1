package r6;

import app.datasource.DataSource;
import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The latest lines of this app's log (as many as the first argument says, else 100), one row
 * (line) each.
 */
public class LogDataSource extends DebugViewSource {

	public LogDataSource(DataSource context) {
		super(context);
	}

	@Override
	protected JSONArray collect(String[] args) throws JSONException {
		int count = 100;
		if (args.length > 0 && args[0] != null) {
			try {
				count = Integer.parseInt(args[0].trim());
			} catch (NumberFormatException e) {
				// not a count: the default stays
			}
		}
		JSONArray rows = new JSONArray();
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(count)});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					rows.put(new JSONObject().put("line", line));
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Logger.warn("DebugDataSource", "The log could not be read: " + e.getMessage());
		}
		return rows;
	}
}
