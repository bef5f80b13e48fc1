package app.datasource;

import com.parse.ParseInstallation;

import app.util2.Logger;

public class ParseDataSourceProvider extends JsonDataSource {

	public ParseDataSourceProvider(DataSource context) {
		super(context);
	}
	
	@Override
	public String getProperty(String arg) {
		// Keys match case-insensitively, and each must be spelled exactly as below. Any other key
		// logs a warning and returns "" rather than null.
		if(arg.equalsIgnoreCase("installationObjectId")) {
			String installationId = ParseInstallation.getCurrentInstallation().getObjectId();
			return installationId;
		} else if(arg.equalsIgnoreCase("installationId") || arg.equalsIgnoreCase("installtionId")) {
			String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
			return installationId;
		} else {
			Logger.warn(ParseDataSourceProvider.class.getSimpleName(), "Invalid datasource property string provided for datasource " + 
					this.getClass().toString() + ": " + arg);
			return "";
		}
	}
}
