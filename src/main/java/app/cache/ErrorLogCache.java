package app.cache;

import util.ServiceRegistry;
import util.StringUtils;
import session.ClientSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Stack;

/*
This is a set of text files that contain logs dumped from the buffers on the device.  The log names are
	ErrLogXX.txt.  The XX represents an index integer, ranged 1-20, referring to the next log file
	to be written.  Log data buffers are filled and written in a round-robin list.
*/

public class ErrorLogCache {

	private int logIndex;
	private ArrayList<String> logNames;
	private ClientSession app;

	public ErrorLogCache(ClientSession app) {
		// Index of the next slot to write, kept in the range 1 to 20.
		this.logIndex = 1;
		this.logNames = new ArrayList<String>();
		this.app = app;
		loadState();
	}

	private static String logFileName(int index) {
		String fileName;
		// Zero-padded to two digits. For example, 3 gives "ErrLog03.txt" and 20 gives
		// "ErrLog20.txt".
		fileName = "ErrLog" + StringUtils.padLeft(String.valueOf(index), 2, '0') + ".txt";
		return fileName;
	}

	private static File cacheFile(String fileName) {
		String filePath;
		// Joined without a separator, so basePath must end with one.
		filePath = ServiceRegistry.baseUrl.url;
		return new File(filePath + fileName);
	}

	private static File namesFile() {
		return ErrorLogCache.cacheFile("ErrorLogNames.txt");
	}

	/**
	 * Load the Log Name Array from the local store. After this call, the state
	 * of the index integer matches the next log buffer to be written.
	 */
	private void loadState() {
		BufferedReader reader = null;
		File file;
		String name;

		this.logIndex = 1;
		this.logNames.clear();

		file = ErrorLogCache.namesFile();
		if (file.exists()) {
			try {
				reader = new BufferedReader(new FileReader(file));
				name = reader.readLine();
				if ((name != null) && (name.length() > 0)) {
					try {
						// The first line holds the next slot. Text that cannot be parsed falls
						// back to 1, and a parsed value is not range-checked.
						this.logIndex = Integer.parseInt(name);
					} catch (Exception exc) {
						this.logIndex = 1;
					}
				}

				while (true) {
					name = reader.readLine();
					if (name == null)
						break;
					// Lines made only of digits are skipped, so a number is never taken as a log
					// name.
					if ((name.length() > 0) && (!StringUtils.isDigits(name)))
						logNames.add(name);
				}
			} catch (Exception exc) {
				this.app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ErrorLogs cached data.  %s", exc.toString());
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/** Write the state of the Log Name Array to the local store */
	private void saveNames() {
		BufferedWriter writer = null;
		File file;
		try {
			file = ErrorLogCache.namesFile();
			writer = new BufferedWriter(new FileWriter(file, false));
			// The index goes first because loadState reads it back from line one.
			writer.write(Long.toString(this.logIndex));
			writer.newLine();
			for (String name : logNames) {
				writer.write(name);
				writer.newLine();
			}
		} catch (Exception exc) {
			this.app.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing ErrorLogs cached data.  %s", exc.toString());
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/** Return the list of Logs stored in the local store */
	public String[] getLogNames() {
		String[] names = new String[this.logNames.size()];
		logNames.toArray(names);
		return names;
	}

	/**
	 * Return the non-empty lines stored in the local store in the log file
	 * named 'name', skipping lines made of digits only.
	 *
	 * @param name
	 *            is the name of a log previously stored in our file store
	 */
	public ArrayList<String> readLog(String name) {
		ArrayList<String> data;
		BufferedReader reader = null;
		File file;
		String nextLine;

		data = new ArrayList<String>();
		file = ErrorLogCache.cacheFile(name);
		if (file != null) {
			try {
				// A missing or unreadable file is swallowed and yields an empty or partial list.
				reader = new BufferedReader(new FileReader(file));
				while (true) {
					nextLine = reader.readLine();
					if (nextLine == null)
						break;
					if ((nextLine.length() > 0) && (!StringUtils.isDigits(nextLine)))
						data.add(nextLine);
				}
			} catch (Exception exc) {
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Request that the data from the current log be written to the local store.
	 * The File name is controlled by the instance var Log Index.
	 *
	 * @param data
	 *            is the list of lines to write
	 */
	public void writeLog(Stack<String> data) {
		BufferedWriter writer;
		File file;
		String name;

		name = ErrorLogCache.logFileName(this.logIndex);
		file = ErrorLogCache.cacheFile(name);
		writer = null;
		try {
			// Overwrites whatever the slot held before.
			writer = new BufferedWriter(new FileWriter(file, false));

			for (String item : data) {
				writer.write(item);
				writer.newLine();
			}
		} catch (Exception exc) {
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// This runs in finally, so the name is recorded and the index advanced even when
			// writing failed. Once all slots are used, the list holds at most 20 names.
			if (!logNames.contains(name))
				logNames.add(name);
			// After ErrLog20.txt, the next write goes to ErrLog01.txt.
			if (++logIndex > 20) {
				logIndex = 1;
			}
			// Saved after every write so a restart resumes at the right slot.
			saveNames();
		}
	}

}
