package app.datasource;

import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The `text` data source: plain text, given inline, from a file or from an address, read as one
 * record per line with the fields "text" and "line" (1-based).
 */
public class TextDataSourceProvider extends JsonDataSource {

	public TextDataSourceProvider(DataSource context) {
		super(context);
	}

	@Override
	void loadString(String data) {
		if (data == null)
			return;
		JSONArray rows = new JSONArray();
		try {
			String[] lines = data.split("\r?\n", -1);
			int count = lines.length;
			if (count > 0 && lines[count - 1].isEmpty())
				count--;
			for (int i = 0; i < count; i++)
				rows.put(new JSONObject().put("text", lines[i]).put("line", String.valueOf(i + 1)));
		} catch (JSONException e) {
			Logger.errorWithThrowable("TextDataSourceProvider", e, "Error reading text: " + e.getMessage());
			return;
		}
		super.loadString(rows.toString());
	}

	@Override
	void loadStream(InputStream stream) {
		if (stream == null)
			return;
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			try {
				char[] buffer = new char[1024];
				int n;
				while ((n = reader.read(buffer)) != -1)
					text.append(buffer, 0, n);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Logger.error("TextDataSourceProvider", "Error reading text: " + e.getMessage());
			setErrorMessage("Error reading text: " + e.getMessage());
			return;
		}
		loadString(text.toString());
	}
}
