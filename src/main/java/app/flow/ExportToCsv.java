/*
 * Flow item that gives only its type name and a localized body text marking it as unsupported.
 */
package app.flow;

import app.language.LanguageManager;

// unsupported item!
public class ExportToCsv extends ConnectedItem {

	public ExportToCsv(String id, String detail) {
		super(id, detail);
	}

	@Override
	public String getName() {
		return "ExportToCSV";
	}

	@Override
	public String getBody() {
		return LanguageManager.getString(0, "Unsupported_ExportToCSV");
	}
}
