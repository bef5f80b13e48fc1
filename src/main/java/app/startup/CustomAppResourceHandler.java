/*
 * Copies bundled assets to device storage at start-up and chooses which device file the session
 * uses. The constructor sets the static FileStore directories and a storage root. initialize()
 * loads the customappconfig.dat properties first, because device selection reads them. It then
 * copies the Publish assets, one device file plus the .wire files from App, the repository info
 * and the Repository assets. selectActiveDevice() later turns the chosen name, kept in a static
 * field, into the controller's current session handle.
 */
package app.startup;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.brinetia.mobileclient.appmain.AppMain;

import session.LogonResult;
import session.ServerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import app.drawing.FileStore;

import app.core2.RememberMe;

import app.definition.AppInfo;
import app.definition.FormBridge;
import app.definition.SessionCache;
import app.definition.SessionHandle;

import util.BooleanHolder;
import util.ServiceRegistry;
import util.StringUtils;

import app.cache.RepositoryList;

/**
 * CustomAppResourceHandler copies the application related resources (device
 * files, published files and repository files) from the assets folder to the
 * storage of the device.
 */
public class CustomAppResourceHandler {
	private AssetManager assets = null;
	private String storageRoot = null;
	/**
	 * Null until loadCommunicationSettings() runs; after that it is non-null even when the asset
	 * could not be read, because the object is created before the open.
	 */
	private Properties communicationSettings = null;
	/**
	 * Screen size in pixels, filled by readScreenSize() just before mapping scores are computed;
	 * zero until then.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Static, so the name chosen during initialize() is still seen by selectActiveDevice() on any
	 * instance; null when no device file was copied.
	 */
	private static String currentDeviceFile;

	/**
	 * Writes global FileStore paths, so every other user of FileStore sees them; each subfolder is
	 * joined onto rootDir.
	 */
	public CustomAppResourceHandler(String rootDir) {
		FileStore.ROOT_FOLDER = rootDir;
		FileStore.DATABASE_DIR = StringUtils.joinPaths(rootDir, "DataBase/");
		FileStore.LOCAL_DIR = StringUtils.joinPaths(rootDir, "LocalFiles/");
		FileStore.REPOSITORY_DIR = StringUtils.joinPaths(rootDir,
				"RepositoryFiles/");
		assets = AppMain.appContext.getAssets();

		if (!FileStore.isExternalStorageMounted()) {
			storageRoot = AppMain.appContext.getFilesDir().getAbsolutePath();
		} else {
			// if sdcard available then use it.
			storageRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
	}

	/**
	 * Copies the chosen device file, then every .wire file in App. When selection yields null, for
	 * example because a newer local copy of the same app exists, neither is copied. Any exception,
	 * including one from selection, is logged and ends the step.
	 */
	private void copyAppFiles() {
		try {
			String[] appFiles = assets.list("App");
			if (appFiles.length > 0) {
				currentDeviceFile = selectDeviceFile(appFiles);
				if (StringUtils.isEmpty(currentDeviceFile))
					return;
				copyFile(currentDeviceFile, "App", null);
				copyWireFiles(appFiles);
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :copyPublishedFiles Failed", ex);
		}
	}

	/**
	 * Copies one asset into dest, which is the app data folder when dest is null or empty, in
	 * 1024-byte chunks. Repository names are shortened first, and an existing target is left
	 * untouched. IOExceptions are logged per file, so one failure does not stop the rest of a
	 * copyFiles loop.
	 */
	private void copyFile(String fileName, String folder, String dest) {
		InputStream in = null;
		try {
			StringBuffer fileAssetPath = new StringBuffer(folder).append("/")
					.append(fileName);
			in = assets.open(fileAssetPath.toString());
			if (StringUtils.isEmpty(dest)) {
				dest = ServiceRegistry.exporter.getDataFolder(); // data folder of
																// the app.
			}
			OutputStream out;
			if (folder.equals("Repository")) {
				fileName = toRepositoryFileName(fileName);
			}
			File fileOnDevice = new File(dest, fileName);
			// Don't overwrite the files.
			if (fileOnDevice.exists())
				return;
			out = new FileOutputStream(fileOnDevice);
			try {
				// Read and write the resources.
				byte[] bytes = new byte[1024];
				int readBytes = -1;
				while ((readBytes = in.read(bytes)) != -1) {
					out.write(bytes, 0, readBytes);
				}
				in.close();
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :copyFile Failed " + fileName, ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException closeEx) {
					// nothing more to do
				}
			}
		}
	}

	private void copyFiles(String[] files, String folder, String dest) {
		for (String file : files) {
			copyFile(file, folder, dest);
		}
	}

	private void copyPublishedFiles() {
		try {
			String[] files = assets.list("Publish");
			if (files.length > 0) {
				copyFiles(files, "Publish", null);
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :copyPublishedFiles Failed", ex);
		}
	}

	private void copyRepositoryFiles() {
		try {
			String[] files = assets.list("Repository");
			if (files.length > 0) {
				File fileOnDevice = new File(storageRoot + "/"
						+ FileStore.REPOSITORY_DIR);
				fileOnDevice.mkdirs();
				copyFiles(files, "Repository", fileOnDevice.getAbsolutePath());
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :copyRepositoryFiles Failed", ex);
		}
	}

	private void copyWireFiles(String[] appFiles) {

		for (String fileName : appFiles) {
			if (isWireFile(fileName))
				copyFile(fileName, "App", null);
		}
	}

	/**
	 * For a+b+c+2.5.device the text before .device splits into four '+' fields and 2.5 is
	 * returned; a name with only three fields returns 0.
	 */
	private float getDeviceVersion(String deviceVersionFile) {
		deviceVersionFile = deviceVersionFile.substring(0, deviceVersionFile
				.indexOf(".device"));
		String[] versionColumn = StringUtils.split(deviceVersionFile, '+');
		if (versionColumn.length > 3) {
			return Float.parseFloat(versionColumn[3]);
		}
		return 0;
	}

	/**
	 * Returns the first non-.wire name, in listing order, that splits into exactly four '+'
	 * fields, or null when none does.
	 */
	private String findFallbackDeviceFile(String[] deviceVersionFiles) {
		// in case no devices match the platform version then match the app name
		// and version to find out device
		for (int i = 0; i < deviceVersionFiles.length; i++) {
			if (!isWireFile(deviceVersionFiles[i])) {
				String[] versionColumn = StringUtils.split(
						deviceVersionFiles[i], '+');
				if (versionColumn.length == 4) {
					return deviceVersionFiles[i];
				}
			}
		}
		return null;
	}

	/**
	 * Compares the platform choice with a .device file already in the data folder, using the app
	 * id before the first '+'. For the same app, a higher local version returns null, so nothing
	 * is copied: required x+1+t+2.0 against local x+1+t+3.0 gives null. In every other case the
	 * platform choice is returned.
	 */
	private String selectDeviceFile(String[] deviceVersionFiles) {
		String requiredDeviceVersionFile = selectDeviceFileForPlatform(deviceVersionFiles);
		String deviceVersionFile = findLocalDeviceFile();
		if (!StringUtils.isEmpty(deviceVersionFile)) {
			String deviceVersionAppId = deviceVersionFile.substring(0, deviceVersionFile
					.indexOf('+'));
			String requiredDeviceVersionAppId = requiredDeviceVersionFile
					.substring(0, requiredDeviceVersionFile.indexOf('+'));
			if (deviceVersionAppId.equals(requiredDeviceVersionAppId) == true) {
				float requiredVersion = getDeviceVersion(requiredDeviceVersionFile);
				float licensedVersion = getDeviceVersion(deviceVersionFile);
				// a newer device file of the same app is already on the device.
				if (requiredVersion < licensedVersion) {
					deviceVersionFile = null;
				} else
					deviceVersionFile = requiredDeviceVersionFile;
			} else
				deviceVersionFile = requiredDeviceVersionFile;
		} else {
			deviceVersionFile = requiredDeviceVersionFile;
		}
		return deviceVersionFile;
	}

	private String getFirstColumn(String string) {
		return StringUtils.split(string, '\t')[0].trim();
	}

	/**
	 * Matches names ending in .device case-insensitively; File.listFiles gives no ordering
	 * guarantee, so with several matches the pick is not fixed.
	 */
	private String findLocalDeviceFile() {
		File rootDir = new File(ServiceRegistry.exporter.getDataFolder());
		File[] localFiles = rootDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".device");
			}
		});
		if (localFiles.length > 0)
			return localFiles[0].getName();
		else
			return null;
	}

	/**
	 * Only when the loader reports success through the holder is the first refreshed entry equal
	 * to appInfo returned in its place; otherwise appInfo comes back unchanged.
	 */
	private AppInfo resolveServerMatch(AppInfo appInfo) {
		// Prefer the matching app info from the returned list, if any.
		BooleanHolder result = new BooleanHolder(true);
		List<AppInfo> apps = ServiceRegistry.applicationLoader.refreshApplications(
				AppMain.controller, result, true);
		if (result.flag) {
			for (AppInfo app : apps) {
				if (app.equals(appInfo)) {
					appInfo = app;
					break;
				}
			}
		}
		return appInfo;
	}

	/**
	 * Scores a 'name<TAB>WxH' line by how far the screen exceeds it: with a 480x800 screen,
	 * 320x480 gives (800-480)+(480-320)=480. A negative score means the mapping's combined size is
	 * larger than the screen's.
	 */
	private int computeMappingScore(String mappingLine) {
		// This mapping score strategy work only when the device platform
		// dimension used to split apps and device file does not have point.
		String deviceDimension = StringUtils
				.split(mappingLine, '\t')[1].trim();
		int firstIndex = deviceDimension.indexOf("x");
		String width = deviceDimension.substring(0, firstIndex);
		String height = deviceDimension.substring(firstIndex + 1);
		return screenHeight - Integer.parseInt(height) + screenWidth
				- Integer.parseInt(width);
	}

	/**
	 * Case-insensitive match against the id attemptLogon() uses by default; null gives false.
	 */
	public static boolean isAnonymousUser(String userId) {
		return userId != null && userId.equalsIgnoreCase("*ANONYMOUS");
	}
	
	private boolean isWireFile(String fileName) {
		return !StringUtils.isEmpty(fileName) && fileName.endsWith(".wire");
	}
	
	private void loadCommunicationSettings() {
		try {
			communicationSettings = new Properties();
			AssetManager assets = AppMain.appContext.getAssets();
			InputStream inStream = assets.open("customappconfig.dat");
			try {
				communicationSettings.load(inStream);
			} finally {
				inStream.close();
			}
		} catch (FileNotFoundException fileEx) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :loadCommunicationSettings Failed", fileEx);
		} catch (IOException ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :loadCommunicationSettings Failed", ex);
		}
	}

	@SuppressWarnings("deprecation")
	private void readScreenSize() {
		// use the virtual width and height provided by android
		WindowManager wm = (WindowManager) AppMain.appContext
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	/**
	 * Nothing is written when repository.info is missing or empty; runs before
	 * copyRepositoryFiles() in initialize().
	 */
	private void applyRepositoryInfo() {
		String repositoryInfo = communicationSettings.getProperty(
				"repository.info", null);
		if (StringUtils.isEmpty(repositoryInfo))
			return;
		RepositoryList.writeCustomAppList(repositoryInfo);
	}

	/**
	 * Keeps the text before the first '+' and the text from the first '.' on, so A+1+t.dat becomes
	 * A.dat.
	 */
	private String toRepositoryFileName(String file) {
		return new StringBuffer(file.substring(0, file.indexOf('+'))).append(
				file.substring(file.indexOf('.'))).toString();
	}

	/**
	 * A single asset is used as is. Otherwise comma-separated mapping lines are scored, negative
	 * scores are dropped, and the first column of the lowest score is returned. Equal scores
	 * overwrite each other, so the later line wins. With no mapping or no usable score the
	 * fallback scan decides. On an exception the value chosen so far, usually null, is returned.
	 */
	private String selectDeviceFileForPlatform(String[] deviceVersionFiles) {
		String selected = null;
		try {
			if (deviceVersionFiles.length == 1) {
				selected = deviceVersionFiles[0];
				return selected;
			}
			String deviceMap = communicationSettings.getProperty(
					"platform.dimension.mapping", null);

			if (deviceMap == null) {
				selected = findFallbackDeviceFile(deviceVersionFiles);
				return selected;
			}
			String[] platformDimensionMapping = StringUtils.split(deviceMap,
					',');
			Map<Integer, String> scoreToMapMap = new HashMap<Integer, String>();
			readScreenSize();
			for (int i = 0; i < platformDimensionMapping.length; i++) {
				int score = computeMappingScore(platformDimensionMapping[i]);
				if (score >= 0)
					scoreToMapMap.put(score, platformDimensionMapping[i]);
			}
			if (scoreToMapMap.size() > 0) {
				// take the mapping with the lowest score
				selected = getFirstColumn(scoreToMapMap.get(new TreeSet<Integer>(
						scoreToMapMap.keySet()).first()));
			} else
				selected = findFallbackDeviceFile(deviceVersionFiles);
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1,
					"CustomAppResourceHandler :selectDeviceFileForPlatform Failed ", ex);
		}
		return selected;
	}

	/**
	 * Stops the timer, then runs a task through FormBridge that drops the connection, waits for
	 * the timer thread to end, saves state and resets the user; initNeeded is set once start()
	 * returns.
	 */
	public void startApp() {
		AppMain.inactivityTimer.stopTimer();

		new FormBridge(new Runnable() {
			public void run() {

				// Stop reconnecting, then close the client connection.
				AppMain.controller.reconnecting = false;
				AppMain.controller.commClient.release();

				if (AppMain.inactivityTimer != null) {
					AppMain.inactivityTimer.stopTimer();
				}
				// Wait until the background thread has terminated.
				while ((AppMain.inactivityTimer != null)
						&& (AppMain.inactivityTimer.isAlive() == true)) {
					;
				}
				AppMain.controller.deviceHandler.save();
				AppMain.controller.logger.flush();
				AppMain.controller.resetCurrentUser();
			}
		}).start();
		AppMain.initNeeded = true;
	}

	public String getPrivacyPolicy() {
		String privacyPolicy = null;

		if (communicationSettings != null) {
			privacyPolicy = communicationSettings
					.getProperty("privacy.policy");
		}

		return privacyPolicy;
	}

	/**
	 * Returns the live object rather than a copy; null before initialize().
	 */
	public Properties getCommunicationSettings() {
		return communicationSettings;
	}

	/**
	 * Logs on as *ANONYMOUS with an empty password unless RememberMe returns a connection; its
	 * name becomes the user id and its URL field is passed as the password. Returns true only for
	 * LOGON_SUCCEEDED.
	 */
	public boolean attemptLogon() {
		String userId = "*ANONYMOUS";
		String password = "";
		AppMain.controller.reconnecting = false;
		boolean result = false;
		StringBuilder message = new StringBuilder();
		
		// get any saved user.
		ServerConnection con = RememberMe.loadUser();
		if (con != null) {
			userId = con.getName();
			password = con.getUrl();
		}
		
		// Log on as the saved user, or anonymously.
		LogonResult logonResult = AppMain.controller.performLogon(userId, password,
				null, message);
		if (logonResult == LogonResult.LOGON_SUCCEEDED) {
			result = true;
		}

		return result;
	}

	public void initialize() {
		loadCommunicationSettings();
		copyPublishedFiles();
		copyAppFiles(); // device files.
		applyRepositoryInfo();
		copyRepositoryFiles();

	}
	
	/**
	 * Parses currentDeviceFile, or a local .device file when none was copied, into app id, version
	 * id, title and an optional fourth version; a+b+c+2.5.device gives version 2.5. A new handle
	 * is set only when that fourth field exists, preferring the server entry when its key differs.
	 * Otherwise the previous handle stays. The handle's cached session is then removed.
	 */
	public void selectActiveDevice() {
		// fall back to the device file already on the device.
		if (StringUtils.isEmpty(currentDeviceFile)) {
			currentDeviceFile = findLocalDeviceFile(); 
		}		
		String deviceVersionFile = currentDeviceFile;
		deviceVersionFile = deviceVersionFile.substring(0, deviceVersionFile
				.indexOf(".device"));
		String[] versionColumn = StringUtils.split(deviceVersionFile, '+');
		String appId = versionColumn[0];
		String versionId = versionColumn[1];
		String title = versionColumn[2];
		AppInfo appInfo = new AppInfo(appId, versionId, title, null);
		appInfo.setFileName(currentDeviceFile);
		if (versionColumn.length > 3) {
			appInfo.setVersion(versionColumn[3]);
			AppInfo serverAppInfo = resolveServerMatch(appInfo);
			if (!appInfo.getKey().equals(serverAppInfo.getKey())) {
				AppMain.controller.currentHandle = new SessionHandle(serverAppInfo);
			} else {
				AppMain.controller.currentHandle = new SessionHandle(appInfo);
			}
		}
		AppMain.controller.resumed = null;
		SessionCache.getInstance().remove(AppMain.controller.currentHandle.getKey());
	}
	
}
