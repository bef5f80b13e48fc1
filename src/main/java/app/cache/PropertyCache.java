package app.cache;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import app.drawing.FileStore;
import app.license.RequestCode;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;
import session.ClientSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;

/**
 * This class manages key/value pairs kept in a cached text file.
 * 
 * Two formats are read. In the older one, the first line is the file date and
 * the second line the number of entries, followed by a key line and a value
 * line for each entry and, optionally, one more line of text.
 * In the newer one, the first line may hold the date as a pair using the key
 * "DT" separated by a ':', and every line holds a key and a value separated by
 * a '~'.
 *
 */
public final class PropertyCache implements FileCache {

	/**
	 * The date key and its ':' apply only to the first line of the newer format. Entries use '~'.
	 */
	private static String dateTimeKey = "DT";
	private static char keySeparator = ':';
	private static char entrySeparator = '~';

	private String fileBaseName;
	private String dateText = "";
	private RequestCode dateTimeCommand;
	private RequestCode dataCommand;
	private ClientSession app;
	private HashMap<String, String> values;

	/**
	 * Constructor
	 *
	 * @param fileBaseName
	 *            name of the cache file without extension
	 * @param dateTimeCommand
	 *            request code for the file's date and time
	 * @param dataCommand
	 *            request code for the file content
	 * @param app
	 *            Application Context object
	 */
	public PropertyCache(String fileBaseName, RequestCode dateTimeCommand, RequestCode dataCommand, ClientSession app) {
		// Passes no StringBox, so the optional trailing text line of the older format is not
		// captured.
		this(fileBaseName, dateTimeCommand, dataCommand, app, null);
	}

	private File cacheFile() {
		String filePath;
		File file;
		filePath = FileStore.getFullPath(app, this.fileBaseName + ".txt", StorageLocation.OTHER);
		file = new File(filePath);
		return file;
	}

	public static File cacheFileFor(String baseName, ClientSession app) {
		String filePath;
		File file;
		filePath = FileStore.getFullPath(app, baseName + ".txt", StorageLocation.OTHER);
		file = new File(filePath);
		return file;
	}

	/**
	 * Use this to receive the trailing text line of the older format.
	 */
	public static PropertyCache create(String fileBaseName, RequestCode dateTimeCommand, RequestCode dataCommand, ClientSession app, StringBox text) {
		return new PropertyCache(fileBaseName, dateTimeCommand, dataCommand, app, text);
	}

	private PropertyCache(String fileBaseName, RequestCode dateTimeCommand, RequestCode dataCommand, ClientSession app, StringBox text) {
		this.fileBaseName = fileBaseName;
		this.dateTimeCommand = dateTimeCommand;
		this.dataCommand = dataCommand;
		this.app = app;
		load(text);
	}

	private void load(StringBox text) {
		BufferedReader reader = null;
		File file;

		// Date and values are cleared first, so a missing file leaves an empty map and an empty
		// date.
		dateText = "";
		if (values == null)
			values = new HashMap<String, String>();
		else
			values.clear();
		file = cacheFile();

		if (file.exists()) {
			try {
				reader = new BufferedReader(new FileReader(file));
				parseStream(reader, text);
			} catch (IOException e) {
				this.app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading %s cached data.  %s", this.fileBaseName, e.toString());
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void parseStream(BufferedReader reader, StringBox text) {
		String combo;
		String[] parts;
		int firstBreak;

		try {
			parts = new String[2];
			// Reads at most two lines. The second one decides the format.
			for (int i = 0; i < 2; i++) {
				combo = reader.readLine();
				if (combo != null)
					parts[i] = combo;
				else 
					break;
			}
			combo = parts[1];
			firstBreak = -1;
			if (combo != null)
				try {
					// A numeric second line selects the older format with that many entries. For
					// example, "3" means three key and value line pairs. A one-line file, or a
					// second line that is not a number or is "-1", selects the newer format.
					firstBreak = Integer.parseInt(combo);
				} catch (Exception e)
				{}

			if (firstBreak == -1)
				readNewFormat(parts, reader);
			else
				readOldFormat(parts, firstBreak, reader, text);
		} catch (IOException e) {
			this.app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading %s cached data.  %s", this.fileBaseName, e.toString());
		} finally {
			// parseStream closes the reader itself, so callers must not read from it afterwards.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void readNewFormat(String[] parts, BufferedReader reader) 
		throws IOException {
		String text;
		String[] pair;
		
		pair = new String[2];
		if (parts.length > 0) {
			text = parts[0];
			if (text != null) {
				// The first line is only checked for the date. A key and value pair on it is not
				// stored.
				if (StringUtils.splitInto(text, keySeparator, pair) == 2)
					if (dateTimeKey.equals(pair[0]))
						dateText = pair[1];
			}
		}
		
		for (int i = 1; i < parts.length; i++) {
			text = parts[i];
			if (text != null)
				if (StringUtils.splitInto(text, entrySeparator, pair) == 2)
					putValue(pair[0], pair[1]);
		}
		
		while ((text = reader.readLine()) != null) {
			// Lines that do not split into exactly two parts around '~' are ignored.
			if (StringUtils.splitInto(text, entrySeparator, pair) == 2)
				putValue(pair[0], pair[1]);
		}
	}
	
	
	private void readOldFormat(String[] parts, int firstBreak, BufferedReader reader, StringBox text) 
		throws IOException {
		String key;
		String value;
		
		// In the older format, the first line is the date as written.
		dateText = parts[0];
		for (int i = 0; i < firstBreak; i++) {
			key = reader.readLine();
			value = reader.readLine();
			// A truncated file stores nothing further, without an error.
			if ((key != null) && (value != null))
				values.put(key, value);
		}

		// Only the single line after the entries is kept.
		if (text != null)
			text.text = reader.readLine();
	}

	@Override
	public RequestCode getDateTimeSource() {
		return (dateTimeCommand);
	}

	@Override
	public RequestCode getFileSource() {
		return (dataCommand);
	}

	@Override
	public String getData() {
		return (dateText);
	}

	@Override
	public boolean isSecured() {
		return false;
	}

	@Override
	public void setContent(String text) {
		File file;
		File path;
		Writer writer;

		file = cacheFile();
		// The old file is removed and its directory created before the new content is written.
		if (file.exists())
			file.delete();

		path = file.getParentFile();
		if (!path.exists())
			path.mkdirs();
		
		writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(text);
		} catch (IOException e) {
			this.app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing %s cached data.  %s", this.fileBaseName, e.toString());
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Parses the given text rather than re-reading the file. Date and values are cleared
		// first, so only the new content is kept.
		dateText = "";
		values.clear();
		parseStream(new BufferedReader(new StringReader(text)), null);
	}

	@Override
	public boolean isCheckDate() {
		return false;
	}

	@Override
	public boolean exists() {
		File file = cacheFile();
		return file.exists();
	}

	public void putValue(String name, String value) {
		// Key matching ignores case. Only newer-format entries pass through here; older-format
		// values are put directly.
		if (name.equalsIgnoreCase("CommCannotConnectStatus")) {
			// the stored text for this key is always replaced by a fixed offline message
			values
			.put(
					name,
			"You are in offline mode. This app has not been previously installed and is not available at this time");
		} else {
			values.put(name, value);
		}
	}
	
	public void clearValues() {
		values.clear();
	}
	
	public void deleteFile() {
		File file;
		
		values.clear();
		file = cacheFile();
		if (file.exists())
			file.delete();
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public String getValue(String key) {
		// When the flag is set, "ProgramName" returns the app name resource and ignores the cached
		// value.
		if (ServiceRegistry.logger.isCustomApp()) {
			if (key.equals("ProgramName"))
				return AppMain.appContext
						.getString(R.string.app_name);
		}

		return values.get(key);
	}

	public void setFileName(String name) {
		File oldFile;
		File newFile;

		// cacheFile depends on fileBaseName, so the old path must be taken before the field
		// changes.
		oldFile = cacheFile();
		fileBaseName = name;
		newFile = cacheFile();
		if (oldFile.exists()) {
			// An existing file at the new name is replaced. Without an old file, only the name
			// changes.
			if (newFile.exists())
				newFile.delete();
			oldFile.renameTo(newFile);
		}
	}

}
