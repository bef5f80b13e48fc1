package util;

import app.client.DateFormatter;
import app.client.Exporter;
import app.client.SeparatorPair;
import app.client.TextSettings;
import app.comm.SyncServiceClient;
import app.core2.BaseUrl;
import app.core2.FileOpener;
import app.sync.ApplicationLoader;
import app.sync.LocalDbManager;

/**
 * Every field starts null. StringUtils calls logger for error logging and in isValidChar, so
 * logger must be assigned before those calls run.
 */
public class ServiceRegistry {
	public static SyncServiceClient networkStore;
	public static BaseUrl settingsStore;
	public static DateFormatter fileStore;
	public static ApplicationLoader cryptoStore;
	public static Exporter pathStore;
	public static SeparatorPair timeSource;
	public static FileOpener hashStore;
	public static LocalDbManager dataStore;
	public static TextSettings logger;
}
