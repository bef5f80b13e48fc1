/*
 * Keeps the client's cached connection, display, storage and device settings in memory and
 * persists them to a text file under the service base location. Each value lives in a typed
 * Setting object listed in allSettings, and that list drives both reading and writing. load picks
 * either the record format (name, separator, value on each line) or an older fixed-order line
 * format. Setters go through each setting's parse or setValue, which report whether the value
 * changed, and OR that into the dirty flag so save writes only after a change. The constructor
 * loads before it fills in a missing device name.
 */
package app.cache;

import app.drawing.FileStore;
import app.license.ConnectionMode;
import app.net.ConnectionSettings;
import com.brinetia.mobileclient.appmain.applist.TextSize;
import com.brinetia.mobileclient.appmain.applist.ViewMode;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Configuration info that needs to be cached.
 */
public final class ConfigStore {
	/**
	 * The session used for logging and, when the older file format is read, to receive the
	 * repository list and the secure handler cache.
	 */
	private ClientSession app;
	
	/**
	 * The first argument is the record name in the file and must stay unique, since a record is
	 * applied to the first setting with that name; the second is the default used when a value is
	 * absent or cannot be parsed.
	 */
	private StringSetting hostIp = new StringSetting("HOST_IP", "0.0.0.0");
	/**
	 * The third argument is a minimum: parse replaces a smaller number with the default, while
	 * setValue raises it to the minimum, so parse("0") gives 4003 but setValue(0) gives 1.
	 */
	private IntSetting hostPort = new IntSetting("HOST_PORT", 4003, 1);
	private IntSetting hostHttpPort = new IntSetting("HOST_HTTP_PORT", 9003, 1);
	/**
	 * Seconds; getConnectionSettings multiplies it by 1000, and load hands it to the sync service
	 * client.
	 */
	private IntSetting commTimeOut = new IntSetting("COMM_TIME_OUT", 30, 1);
	private IntSetting commTimeOutShort = new IntSetting("COMM_TIME_OUT_SHORT", 5, 1); 
	private StringSetting commType = new StringSetting("COMM_TYPE", "TCPIP");
	private StringSetting httpCommType = new StringSetting("HTTP_COMM_TYPE", "HTTP");
	/**
	 * Changing this away from a non-empty value resets file storage; see setLastInstance.
	 */
	private StringSetting lastInstance = new StringSetting("LAST_INSTANCE", "");
	
	// Field: Device Name
	private StringSetting deviceName = new StringSetting("DEVICE_NAME", "");
	
	// default app font name
	private StringSetting appFontName = new StringSetting("APP_FONT_NAME", "Default");
	private IntSetting appFontHeight = new IntSetting("APP_FONT_HEIGHT", 16, 1);
	private IntSetting screenRows = new IntSetting("SCREEN_ROWS", 16, 1);
	private IntSetting screenCols = new IntSetting("SCREEN_COLS", 30, 1);
	private StringSetting fkeyShow = new StringSetting("FKEY_SHOW", "ND");
	
	// memory/file storage option
	private StringSetting memFileOpt = new StringSetting("MEM_FILE_OPT", "");
	
	// local device paths for storing repository/audio objects
	private StringSetting repositoryPath = new StringSetting("REPOSITORY_PATH", "");
	private StringSetting audioPath = new StringSetting("AUDIO_PATH", "");
    
	// path for accessing absolute disk paths
    private StringSetting localFilePath = new StringSetting("LOCALFILE_PATH", "");
    
    // Platform settings
    private StringSetting platformId = new StringSetting("PLATFORM_ID", "");
	
	// download to memory or file
    private BoolSetting inMemStorage = new BoolSetting("IN_MEM_STORAGE", true);
    private StringSetting localDbPath = new StringSetting("LOCALDB_PATH", "");
    
    // App-menu layouts
    private EnumSetting<ViewMode> appMenuDefaultLayout = new EnumSetting<ViewMode>("APPMENU_DEFAULTLAYOUT", ViewMode.List);
    private EnumSetting<TextSize> appMenuDefaultTextSize = new EnumSetting<TextSize>("APPMENU_DEFAULTTEXTSIZE", TextSize.Medium);
	/**
	 * Default is kept here as stored; getAppMenuLayout returns it unmapped, unlike
	 * getAppMenuDefaultLayout, which maps Default to List.
	 */
	private EnumSetting<ViewMode> appMenuLayout = new EnumSetting<ViewMode>("APPMENU_LAYOUT", ViewMode.Default);
    private EnumSetting<TextSize> appMenuTextSize = new EnumSetting<TextSize>("APPMENU_TEXTSIZE", TextSize.Default);
    
    // Promo level
    private StringSetting promoLevel = new StringSetting("PROMO_LEVEL", "");

    // Passive/persistant Environment
    private StringSetting environment = new StringSetting("ENVIRONMENT", "");

    // License type
    private EnumSetting<ConnectionMode> deviceLicenseMode = new EnumSetting<ConnectionMode>("DEVICE_LICENSE_MODE", ConnectionMode.None);
    
	private StringSetting lastNotifTime = new StringSetting("LAST_NOTIF_TIME", "");
	
	// dirty flag is used to avoid writing out config if not modified	
	private boolean dirty = false;

	/**
	 * ready and enabled are held only in memory; they are not in allSettings, so they are never
	 * written to or read from the file.
	 */
	private boolean ready = false;
	
	private boolean enabled=true;

	/**
	 * The order of this array is the order save writes records and the order searched when a
	 * record is applied; a setting left out of it is neither saved nor restored from the record
	 * format.
	 */
	private Setting[] allSettings = new Setting[] {
			hostIp,
			hostPort,
			hostHttpPort,
			commTimeOut,
			commType,
			httpCommType,
			lastInstance,             
			deviceName,
            appFontName,
            appFontHeight,
            screenRows,
            screenCols,
            fkeyShow,
            memFileOpt,
            repositoryPath,
            audioPath,
            localFilePath,
            platformId,
            inMemStorage,
            localDbPath, 			
            appMenuDefaultLayout,
            appMenuDefaultTextSize,
            appMenuLayout,
            appMenuTextSize,
            promoLevel,
            environment,
            deviceLicenseMode,
			lastNotifTime,
			commTimeOutShort
	};
	
	/**
	 * Cache settings for the application.
	 */
	public ConfigStore(ClientSession session)
	{
		// restore settings on creation
		app = session;
		// load clears dirty, so the device name check must come after it for that change to stay
		// marked.
		load();

		// inject device id when not set
		if (deviceName.value.trim().length() == 0) {
			// Uses the logger's time code as a generated name; it reaches the file only on a later
			// save call.
			deviceName.parse(ServiceRegistry.logger.getTimeCode());
			dirty = true;
		}
	}
	
	public void load()
	{
		// Set when the older format was read, so the finally block rewrites the file in the record
		// format.
		boolean withSave = false;

		File file = getConfigFile();
		// With no file, every setting keeps its constructor default and nothing is written.
		if (file.exists())
		{
			BufferedReader in = null;
			try
			{
				in = new BufferedReader(new FileReader(file));
				String line = in.readLine();					
				if (line != null) {
					// A first line whose separator is missing or sits at position 0 is taken as
					// the older format, since a record line has a name before the separator.
					if (line.indexOf(US) <= 0) {
						// old file format
						loadSequential(line, in);
						withSave = true;
					}
					else {
						applyRecords(line, in);
						withSave = false;;
					}
				}
				
				// Values read from the file do not count as changes, whatever parse reported.
				dirty = false;

				// Pushes the loaded timeout to the sync service client; if reading throws, control
				// jumps to the catch and this is skipped.
				ServiceRegistry.syncServiceClient.setTimeout(commTimeOut.value);
			}
			catch (Exception ex)
			{
				// ignore exception for now
				app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading Config cached data.  %s", ex.toString());
			}
			finally
			{
				// close out file
				if (in != null) {
					try { in.close(); } catch (Exception ignoreEx) { ignoreEx.printStackTrace(); }
				}
				
				// ensure some kind of platform id value
				if (platformId.value.length() == 0)
					platformId.parse(platformId.defaultValue);

				// withSave is set only after loadSequential returns, so a failed read of the older
				// format does not trigger a save.
				if (withSave) {
					// ensure all values are saved
					dirty = true;
					save();
				}
			}			
		}
	}
	
	/**
	 * Reads every remaining line first, then gives each line for which StringUtils.splitInto
	 * reports two parts to the settings in allSettings order until one claims its name. Lines with
	 * an unknown name or another part count are ignored, settings with no line keep their current
	 * values, and a repeated name ends with the last value read. For example, a HOST_PORT record
	 * with value "abc" sets hostPort back to 4003.
	 */
	private void applyRecords(String firstLine, BufferedReader in) throws IOException {

		// remember first line read, plus read rest of content
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(firstLine);
		String line;
		while ((line = in.readLine()) != null)
			lines.add(line);

		String[] parts = new String[2];
		for (String recStr : lines) {
			if (StringUtils.splitInto(recStr, US, parts) == 2) {
				for (int idx = 0; idx < allSettings.length; idx++) {
					if (allSettings[idx].applyRecord(parts))
						break;
				}				
			}
		}
	}

	/**
	 * The older format has one value per line in a fixed order with no names; the bare readLine
	 * calls skip lines whose values are no longer kept. Past the end of the file readLine returns
	 * null, and each parse then restores that setting's default. Settings absent from this format,
	 * such as commTimeOutShort and lastNotifTime, keep their defaults.
	 */
	private void loadSequential(String firstLine, BufferedReader in) throws IOException {
		hostIp.parse(firstLine);
		hostPort.parse(in.readLine());
		hostHttpPort.parse(in.readLine());
		commTimeOut.parse(in.readLine());
		commType.parse(in.readLine());
		
		deviceName.parse(in.readLine());
		in.readLine();
		in.readLine();
		fkeyShow.parse(in.readLine());
		in.readLine();
		appFontName.parse(in.readLine());
		appFontHeight.parse(in.readLine());
		screenRows.parse(in.readLine());
		screenCols.parse(in.readLine());
		memFileOpt.parse(in.readLine());
		
		repositoryPath.parse(in.readLine());
		// Held until the end, where it is given to a RepositoryList for the session.
		String repositoryListStr = in.readLine();
		audioPath.parse(in.readLine());
		in.readLine();
		in.readLine();
		
		// read count-prefixed list of secure handler strings
		String secureTypesStr = in.readLine();
		// A count that is missing or not a number gives zero entries, so no lines are consumed for
		// the list.
		int secureCount = 0;
		try { secureCount = Integer.parseInt(secureTypesStr); } catch (Exception ignored) { }
		String[] secureTypes = new String[secureCount];
		for (int idx = 0; idx < secureTypes.length; idx++)
			secureTypes[idx] = in.readLine();
		
		localFilePath.parse(in.readLine());
		platformId.parse(in.readLine());
		inMemStorage.parse(in.readLine());
		localDbPath.parse(in.readLine());
		in.readLine();
		httpCommType.parse(in.readLine());
		
		appMenuDefaultLayout.parse(in.readLine());
		appMenuDefaultTextSize.parse(in.readLine());
		appMenuLayout.parse(in.readLine());
		appMenuTextSize.parse(in.readLine());

		// promo level value
		promoLevel.parse(in.readLine());

		// Passive/persistantly set environment
		environment.parse(in.readLine());
		
		// license type
		deviceLicenseMode.parse(in.readLine());

		lastInstance.parse(in.readLine());
		
		// hand repository list to the session
		RepositoryList repositoryList = new RepositoryList(app);
		repositoryList.addFileInfo(repositoryListStr, false);
		app.setSignatureHandler(repositoryList);
		
		// hand secure handlers to the session
		app.secureHandler = new DbMetaCache(secureTypes, app);
	}

	private File getConfigFile()
	{
		// The file name is appended directly to the base string, so that string must already end
		// with any needed path separator.
		return new File(ServiceRegistry.baseUrl.getUrl() + "TCconfig.txt");
	}
	
	public boolean isReady() { return ready; }
	public boolean isEnabled() { return enabled; }
	public boolean isInMemStorage() { return inMemStorage.value; }
	/**
	 * The comparison is case-sensitive, so a stored "https" reads as false; setHttpsComm always
	 * stores the upper-case form.
	 */
	public boolean isHttps() { return httpCommType.value.equals("HTTPS"); }
	
	/**
	 * Nothing is written unless a setter, the constructor or load marked a change. The file is
	 * overwritten with one record per setting, in allSettings order, joined by line breaks with
	 * none after the last. A write error is logged, and the partly written file is left as it is.
	 */
	public void save()
	{
		// write out them all cached values if modified
		if (!dirty)
			return;

		File file = getConfigFile();

		// make sure we have a directory
		File parentDir = file.getParentFile();
		// Creates any missing parent folders before the writer opens the file.
		if (!parentDir.exists())
			parentDir.mkdirs();

		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter(new FileWriter(file, false));
			for (int idx = 0; idx < allSettings.length; idx++) {
				if (idx > 0)
					out.newLine();

				allSettings[idx].writeTo(out);
			}			
		}
		catch (Exception ex)
		{
			// ignore exception for now
			app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing Config cached data.  %s", ex.toString());
		}
		finally
		{
			if (out != null) {
				try { out.close(); } catch (IOException ioEx) { ioEx.printStackTrace(); }
			}
		}
	}
		
	// Methods to update/set various config values
	
	public void setAppMenuLayout(String value) {
		// The |= keeps dirty true once any change is made; a setter given the current value leaves
		// dirty as it was.
		dirty |= appMenuLayout.parse(value);
	}
	
	public void setAppMenuTextSize(String value) {
		dirty |= appMenuTextSize.parse(value);
	}	
	
	public void setAppFontHeight(int value) {
		dirty |= appFontHeight.setValue(value);
	}
	
	public void setAppFontName(String value) {
		dirty |= appFontName.parse(value);
	}
	
	public void setTcpIpCommType(boolean value) {
		// A false argument stores NONE, which isTcpIp and getConnectionType read as no connection.
		dirty |= commType.parse(value ? "TCPIP" : "NONE");
	}
	
	public void setCommTimeOut(int value) {
		dirty |= commTimeOut.setValue(value);
	}
	public void setCommTimeOut(String value) {
		dirty |= commTimeOut.parse(value);
	}

	public void setCommTimeOutShort(int value) {
		dirty |= commTimeOutShort.setValue(value);
	}
	public void setCommTimeOutShort(String value) {
		dirty |= commTimeOutShort.parse(value);
	}

	public void setAppMenuDefaultLayout(String value) {
		dirty |= appMenuDefaultLayout.parse(value);
	}
	
	public void setAppMenuDefaultTextSize(String value) {
		dirty |= appMenuDefaultTextSize.parse(value);
	}	

	public void setDeviceLicenseMode(ConnectionMode value) {
		dirty |= deviceLicenseMode.setValue(value);
	}
	public void setDeviceName(String value) {
		dirty |= deviceName.parse(value);
	}
	public void setEnvironment(String value) {
		dirty |= environment.parse(value);
	}
	public void setHostIp(String value) {
		dirty |= hostIp.parse(value);
	}
	public void setHostHttpPort(int value) {
		dirty |= hostHttpPort.setValue(value);
	}
	
	public void setHostHttpPort(String value) {
		dirty |= hostHttpPort.parse(value);
	}
	public void setHostPort(int value) {
		dirty |= hostPort.setValue(value);
	}
	
	public ViewMode getAppMenuLayout() {
		return appMenuLayout.value;
	}
	
	public void setHostPort(String value) {
		dirty |= hostPort.parse(value);
	}
	
	public TextSize getAppMenuTextSize() {
		return appMenuTextSize.value;
	}

	public TextSize getAppMenuDefaultTextSize() {
		return appMenuDefaultTextSize.value;
	}

	/**
	 * The server address as a socket connection uses it; the timeout is in milliseconds.
	 */
	public ConnectionSettings getConnectionSettings() {
		// Converts the stored seconds to milliseconds, so the default 30 gives 30000.
		return new ConnectionSettings(getHostIp(), getHostPort(), getCommTimeOut() * 1000);
	}

	public void setEnabled(boolean cEnabled){
		enabled=cEnabled;
	}

	/**
	 * Records the instance and, when it changes from a non-empty previous value, clears stored
	 * files through FileStore; a first assignment over the empty default does not reset storage.
	 * Passing null restores the empty default, which counts as a change when a value was set and
	 * so also triggers the reset.
	 */
	public void setLastInstance(String value) {

		String oldInstance = lastInstance.value;

        if (lastInstance.parse(value)) {
        	dirty = true;
    		if (oldInstance != null && oldInstance.length() > 0) {
    			// changing from one instance to another, delete stored files
    			// and storage
    			FileStore.resetStorage(false);			
    		}
        }
	}

	public int getAppFontHeight() {
		return appFontHeight.value;
	}
	
	public void setLastNotifTime(String value) {
		dirty |= lastNotifTime.parse(value);
	}
	
	public String getAppFontName() {
		return appFontName.value;
	}
	
	public void setLocalDbPath(String value) {
		dirty |= localDbPath.parse(value);
	}
	
	public int getCommTimeOut() {
		return commTimeOut.value;
	}
	
	public void setLocalFilePath(String value) {
		dirty |= localFilePath.parse(value);
	}
	
	public int getCommTimeOutShort() {
		return commTimeOutShort.value;
	}

	public ViewMode getAppMenuDefaultLayout() {
		// Default is mapped to List here, so callers never get Default from this getter.
		return appMenuDefaultLayout.value == ViewMode.Default ? ViewMode.List : appMenuDefaultLayout.value;
	}
	
	public void setPlatformId(String value) {
		// Null or empty input is replaced with the setting's default before parsing.
		if (value == null || value.length() == 0)
			value = platformId.defaultValue;
		
		dirty |= platformId.parse(value);
	}
	
	public ConnectionMode getDeviceLicenseMode() {
		return deviceLicenseMode.value;
	}
	
	public void setPromoLevel(String value) {
		dirty |= promoLevel.parse(value);
	}
	
	public void setRepositoryPath(String value) {
		dirty |= repositoryPath.parse(value);
	}
	
	public void setReady(boolean value) {
		ready = value;
	}
	
	public void setScreenCols(int value) {
		dirty |= screenCols.setValue(value);
	}
	
	public String getDeviceName() {
		return deviceName.value;
	}

	/** The id and key the device is registered under: its name, within its platform. */
	public String getDeviceId() {
		return deviceName.value;
	}

	/**
	 * The key is the stored platform id; no separate key setting is kept.
	 */
	public String getDeviceKey() {
		return platformId.value;
	}
	
	public void setScreenRows(int value) {
		dirty |= screenRows.setValue(value);
	}
	
	public void setInMemStorage(boolean value) {
		dirty |= inMemStorage.setValue(value);
	}
	
	public void setHttpsComm(boolean value) {
		dirty |= httpCommType.parse(value ? "HTTPS" : "HTTP");
	}
	
	public boolean isTcpIp() {
		return commType.value.equals("TCPIP");
	}

	/**
	 * The comm type as a number: 1 for TCP/IP, 0 for none.
	 */
	public int getConnectionType() {
		// Any comm type other than TCPIP, including NONE or an unknown stored value, gives 0.
		return isTcpIp() ? 1 : 0;
	}

	public void setConnectionType(int value) {
		// Any non-zero value selects TCPIP, so 2 and -1 behave like 1.
		setTcpIpCommType(value != 0);
	}
	
	// Methods to retrieve various config values
	
	public String getEnvironment() {
		return environment.value;
	}
	
	public String getFkeyShow() {
		return fkeyShow.value;
	}
	
	public String getHostIp() {
		return hostIp.value;
	}
	
	public int getHostHttpPort() {
		return hostHttpPort.value;
	}
	
	public int getHostPort() {
		return hostPort.value;
	}
	
	public String getLastInstance() {			
		return lastInstance.value;
	}
	
	public String getLastNotifTime() {
		return lastNotifTime.value;
	}
	
	public String getLocalDbPath() {
		return localDbPath.value;
	}
	
	public String getLocalFilePath() {
		return localFilePath.value;
	}
	
	public String getMemFileOpt() {
		return memFileOpt.value;
	}
	
	public String getPlatformId() {
		return platformId.value;
	}
	
	public String getPromoLevel() {
		return promoLevel.value;
	}
	
	public String getRepositoryPath() {
		return repositoryPath.value;
	}
	
	public int getScreenCols() {
		return screenCols.value;
	}
	
	public int getScreenRows() {
		return screenRows.value;
	}
	
	/**
	 * Base for the typed settings: it holds the record name, matches and applies records, and
	 * writes itself as name, separator and value, while subclasses supply parsing and the text
	 * form.
	 */
	private abstract class Setting {
		private String name;
		
		Setting(String name) {
			this.name = name;
		}
		
		boolean applyRecord(String[] parts) {
			// Claims the record on a name match even when the value is invalid or unchanged, which
			// stops the caller's search; the change flag from parse is dropped here.
			if (name.equals(parts[0])) {
				parse(parts[1]);
				return true;
			}
			else {
				return false;
			}
		}
				
		/**
		 * Must accept null, meaning no value, and return true only when the stored value changed.
		 */
		abstract boolean parse(String value);
		
		abstract String valueAsString(); 
			
		/**
		 * No line break is written here; save adds one between records.
		 */
		void writeTo(BufferedWriter out) throws IOException {
			out.write(name);
			out.write(US);
			out.write(valueAsString());
		}
	}
	
	private class StringSetting extends Setting {
		private String defaultValue;
		private String value;
		
		StringSetting(String name, String value) {
			super(name);
			defaultValue = value;
			this.value = value;
		}


		/**
		 * Null restores the default; any other string, including an empty one, is stored as given.
		 * The change test compares text, so an equal string returns false.
		 */
		boolean parse(String value) {
			String oldValue = this.value;
			
			if (value == null)
				value = defaultValue;
			
			this.value = value;
			
			return !oldValue.equals(value);
		}

		String valueAsString() {
			return value;
		}
	}
	
	private class IntSetting extends Setting {
		private int defaultValue;
		private int value;
		private int minValue;
		
		IntSetting(String name, int value, int min) {
			super(name);
			defaultValue = value;
			this.value = value;
			minValue = min;
		}

		boolean parse(String value) {
			int oldValue = this.value;
			
			// The value is reset to the default first, so null, a non-number or a number below the
			// minimum all leave the default; with minimum 1, "0" and "x" both give the default,
			// while "45" gives 45.
			this.value = defaultValue;
			if (value != null) {
				try {
					this.value = Integer.parseInt(value);
					if (this.value < minValue)
						this.value = defaultValue;
				}
				catch (Exception ex) {
					this.value = defaultValue;
				}
			}
			
			return oldValue != this.value;
		}
		
		/**
		 * Unlike parse, an out-of-range value is raised to the minimum instead of being replaced
		 * by the default.
		 */
		boolean setValue(int value) {
			int oldValue = this.value;
			if (value < minValue)
				value = minValue;
			this.value = value;
			return oldValue != value;
		}
		
		String valueAsString() {
			return Integer.toString(value);
		} 
	}
	
	private class BoolSetting extends Setting {
		private boolean defaultValue;
		private boolean value;
		
		BoolSetting(String name, boolean value) {
			super(name);
			defaultValue = value;
			this.value = value;
		}

		/**
		 * Accepts Y or N in any case, or an integer where non-zero means true; anything else, and
		 * null, gives the default. For example, "y" and "2" give true, "0" gives false and "maybe"
		 * gives the default.
		 */
		boolean parse(String value) {
			boolean oldValue = this.value; 
			
			this.value = defaultValue;
			
			if (value != null) {
				if ("Y".equalsIgnoreCase(value)) {
					this.value = true;					
				}
				else if ("N".equalsIgnoreCase(value)) {
					this.value = false;					
				}
				else {
					try {
						this.value = (Integer.parseInt(value) != 0);
					}
					catch (Exception ex) {
						this.value = defaultValue;
					}
				}
			}			

			return oldValue != this.value;
		}
		
		boolean setValue(boolean value) {
			if (value != this.value) {
				this.value = value;
				return true;
			}
			else {
				return false;
			}
		} 
		
		String valueAsString() {
			// Written as Y or N, which parse reads back.
			return value ? "Y" : "N";
		} 
	}	
	
	private class EnumSetting<T extends Enum<T>> extends Setting {
		private T defaultValue;
		private T value;
		private Class<T> enumType;
		
		public EnumSetting(String name, T defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
			// The default constant's runtime class supplies the list of constants that parse
			// matches against.
			this.enumType = (Class<T>)defaultValue.getClass();
		}
		
	    @Override
	    String valueAsString() {
	        // parse matches this text case-insensitively, so a written value reads back as the
	        // same constant.
	        return value.toString();
	    }

		@Override
		boolean parse(String value) {
			T oldValue = this.value;	
			
			// Unknown names and null fall back to the default instead of keeping the previous
			// value.
			this.value = defaultValue;
			
			if (value != null) {
				// assign value by matching name
				for (T type : enumType.getEnumConstants()) {
					if (type.toString().equalsIgnoreCase(value)) {
						this.value = type;
						break;
					}
				}
			}

			// A reference comparison suffices because each enum constant is a single instance.
			return oldValue != this.value;
		}
		
		boolean setValue(T value) {
			if (this.value != value) {
				this.value = value;
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	// separator between setting name and value in a record
	static final char US = 31;
}
