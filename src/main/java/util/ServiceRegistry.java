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
 * Every field starts null. StringUtils calls logger for error logging and in isControlChar, so
 * logger must be assigned before those calls run.
 */
public class ServiceRegistry {
	public static SyncServiceClient syncServiceClient;
	public static BaseUrl baseUrl;
	public static DateFormatter dateFormatter;
	public static ApplicationLoader applicationLoader;
	public static Exporter exporter;
	public static SeparatorPair separators;
	public static FileOpener fileOpener;
	public static LocalDbManager localDbManager;
	public static TextSettings logger;
}
