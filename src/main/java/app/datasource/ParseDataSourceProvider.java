/*
 * Answers datasource property lookups from the current Parse installation.
 */
package app.datasource;

import com.parse.ParseInstallation;

import app.util2.Logger;

public class ParseDataSourceProvider extends JsonDataSource {

	public ParseDataSourceProvider(DataSource context) {
		super(context);
	}
	
	@Override
	public String getProperty(String arg) {
		// Matching ignores case, and both "installationId" and "installtionId" give the
		// installation id; any other name is logged and yields an empty string, not null.
		if(arg.equalsIgnoreCase("installationObjectId")) {
			return ParseInstallation.getCurrentInstallation().getObjectId();
		} else if(arg.equalsIgnoreCase("installationId") || arg.equalsIgnoreCase("installtionId")) {
			return ParseInstallation.getCurrentInstallation().getInstallationId();
		} else {
			Logger.warn(ParseDataSourceProvider.class.getSimpleName(), "Invalid datasource property string provided for datasource " + 
					this.getClass().toString() + ": " + arg);
			return "";
		}
	}
}
