package app.core2;

import app.client.Exporter;

/**
 * The app-wide path store (ServiceRegistry.exporter): it keeps the app's data folder, which
 * SplashScreen writes at start, and hands out the file opener.
 */
public class ValueStoreImpl implements Exporter {

	private String basePath = "";
	private final FileOpener opener = new FileOpener();

	@Override
	public void setDataFolder(String path) {
		basePath = path == null ? "" : path;
	}

	@Override
	public String getDataFolder() {
		return basePath;
	}

	@Override
	public FileOpener getHandler() {
		return opener;
	}
}
