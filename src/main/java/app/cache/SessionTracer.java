/*
 * Records timestamped trace lines for a session, filtered by a master switch and per-category
 * flags, into files MCTrace001.txt to MCTrace010.txt through TraceCache. Settings come from a
 * legacy TraceConfig.txt if it exists, else from SharedPreferences; saveState writes them to
 * preferences and deletes the legacy file. The constructor loads settings and, when enabled, opens
 * a file chosen by the file option and writes a header. With a positive line limit, lines wait in
 * a bounded buffer until flush or writeBuffer appends them; otherwise they go straight to the open
 * file.
 */
package app.cache;

import android.content.SharedPreferences;

import app.drawing.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import session.ClientSession;

import util.DateUtils;
import util.IntBox;
import util.ServiceRegistry;

/**
 * Buffers trace lines and writes them to numbered text files.
 */
public class SessionTracer {
	private ClientSession host;
	private boolean enabled = true;
	/**
	 * Indexed by TraceCategory ordinal and rebuilt from the stored symbol string in loadState.
	 */
	private boolean[] enabledCategories = new boolean[TraceCategory.values().length];
	/**
	 * Above zero, the most lines the buffer holds before the oldest is dropped; zero or below
	 * writes each line straight to the file.
	 */
	private int lineLimit = 1;
	private TraceFileOption fileOption = TraceFileOption.OVERWRITE;
	private TraceCache traceCache;
	private Vector<String> buffer = new Vector<>();

	/**
	 * Each symbol is saved in the TraceTypes string to record which categories are on, and each
	 * label is printed in the file header.
	 */
	public enum TraceCategory {
		Application('S', "Application"),
		Comm('C', "Communications"),
		File('F', "FileIO"),
		Operations('O', "Operations"),
		SQL('Q', "SQL");

		private char symbol;
		private String label;

		TraceCategory(char symbolIn, String summary){
			symbol = symbolIn;
			label = summary;
		}

		/**
		 * Returns null for a symbol with no category, such as 'X'; 'Q' gives SQL.
		 */
		static TraceCategory fromSymbol(char symbolTest) {
			TraceCategory result = null;
			for(TraceCategory tck : TraceCategory.values()){
				if(tck.symbol == symbolTest){
					result = tck;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Stored by ordinal in preferences and in the legacy file, so reordering these constants
	 * changes what saved values mean.
	 */
	public enum TraceFileOption {
		OVERWRITE,
		APPEND,
		NEXT_NUMBER,
		RENAME_OLD;
	}

	public SessionTracer(ClientSession hostIn) {
		host = hostIn;
		loadState();
		restart();
	}

	/**
	 * On failure the buffer is not cleared, so its lines remain for the next attempt; the file and
	 * its header are created on the first write if none is open.
	 */
	private boolean writeBuffer() {
		boolean success = true;
		try {
			if(buffer.size() > 0) {
				String[] toWrite = new String[buffer.size()];
				buffer.toArray(toWrite);
				if(traceCache == null) {
					openTraceFile();
					writeHeader();
				}
				traceCache.appendArray(toWrite);
				buffer.clear();
			}
		} catch (Exception ex) {
			success = false;
			if(ServiceRegistry.logger.isActive())
				ServiceRegistry.logger.logError(1, "DumpTrace Exception: ", ex);
		}
		return success;
	}
	
	private void openTraceFile() {
		traceCache = new TraceCache(nextFileName());
		saveState();
	}
	
	private File getConfigFile() {
		String sd = ServiceRegistry.baseUrl.getUrl();
		return new File(sd + "TraceConfig.txt");
	}

	private String nextFileName() {
		String fileName;
		switch (fileOption) {
			// The newest trace is always 001: older files move up one number and 010 is deleted to
			// make room.
			case RENAME_OLD:
				rotateBackward();
				fileName = fileNameFor(1);
				break;
			// Takes the lowest free number; if 001 through 010 all exist, fileNum reaches 11, the
			// files shift down one, and 010 is reused.
			case NEXT_NUMBER:
				int fileNum = 0;
				do {
					fileNum++;
					fileName = fileNameFor(fileNum);
				} while(TraceCache.fileExists(fileName));
				if(fileNum > 10) {
					rotateForward();
					fileName = fileNameFor(10);
				}
				break;
			// Deletes 001 first so the new trace starts empty; APPEND falls to the default branch,
			// which keeps 001 and adds to it.
			case OVERWRITE:
				fileName = fileNameFor(1);
				TraceCache.deleteFile(fileName);
				break;
			default:
				fileName = fileNameFor(1);
		}
		return fileName;
	}

	/**
	 * Pads to three digits: 7 gives MCTrace007.txt.
	 */
	private static String fileNameFor(int num) {
		return "MCTrace" + String.format("%03d", num) + ".txt";
	}
	
	/**
	 * An exception while building the text still reaches the finally block, so whatever lines were
	 * built are written and false is returned.
	 */
	private boolean writeHeader() {
		boolean useCache = true;
		if(traceCache == null)
			openTraceFile();
		ArrayList<String> lines = new ArrayList<>();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(DateUtils.formatNow());
			sb.append("  Trace begins.  Options:  ");
			for(TraceCategory tck : TraceCategory.values()){
				if(enabledCategories[tck.ordinal()]) {
					sb.append(tck.label);
					sb.append(" ");
				}
			}
			lines.add(sb.toString());
			lines.add("Version: " + ServiceRegistry.logger.getSuffix());
		} catch (Exception ex) {
			useCache = false;
			if(ServiceRegistry.logger.isActive())
				ServiceRegistry.logger.logError(1, "HeadTraceFile Exception: ", ex);
		} finally {
			// In APPEND mode a file that already holds data gets a blank line and then the header
			// appended after its old content.
			if((fileOption == TraceFileOption.APPEND) && !isTraceFileStale()) {
				lines.add(0, "\n");
				traceCache.appendLines(lines);
			} else {
				traceCache.writeLines(host, lines);
			}
		}
		return useCache;
	}

	private boolean isTraceFileStale() {
		return ((traceCache == null) || !traceCache.hasCachedData(host));
	}

	private void loadState() {
		int optI = TraceFileOption.OVERWRITE.ordinal();
		String types = null;
		File config = getConfigFile();
		if(config.exists()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(config));
				String result = in.readLine();
				if(result != null)
					enabled = result.equals("1");
				// Skip entries that are not used any more
				for(int i = 0; i < 10; ++i) {
					in.readLine();
					in.readLine();
				}
				types = in.readLine();
				in.readLine();
				result = in.readLine();
				if(result != null) {
					try {
						optI = Integer.parseInt(result);
					} catch (Exception ex) {
						optI = TraceFileOption.OVERWRITE.ordinal();
					}
				}
			} catch (Exception ex) {
				// loadState runs only in the constructor, before restart, so traceCache is null
				// here and a read error clears host.traceReady.
				if(traceCache != null)
					host.logger.traceFormatted(TraceCategory.File, "Error reading SessionTracer cached data.  %s", ex.toString());
				else
					host.traceReady = false;
			} finally {
				if(in != null)
					try { in.close(); } catch (Exception ex) { ex.printStackTrace(); }
			}
		} else {
			SharedPreferences prefs = FileStore.getPreferences();
			enabled = prefs.getBoolean("TraceEnabled", false);
			types = prefs.getString("TraceTypes", "");
			lineLimit = prefs.getInt("TraceLines", 1);
			optI = prefs.getInt("TraceFileOpt", optI);
		}
		// Categories are cleared first, so only symbols in the stored string are on; unknown
		// symbols are skipped.
		for(int i = 0; i < enabledCategories.length; ++i) {
			enabledCategories[i] = false;
		}
		if(types != null) {
			for(int k = types.length() - 1; k >= 0; --k) {
				TraceCategory tck = TraceCategory.fromSymbol(types.charAt(k));
				if(tck != null)
					enabledCategories[tck.ordinal()] = true;
			}
		}
		// An out-of-range ordinal keeps the current option, OVERWRITE by default.
		if(optI >= 0 && optI < TraceFileOption.values().length)
			fileOption = TraceFileOption.values()[optI];
	}
	
	private void saveState() {
		StringBuilder sb = new StringBuilder();
		for(TraceCategory tck : TraceCategory.values()){
			if(enabledCategories[tck.ordinal()])
				sb.append(tck.symbol);
		}
		SharedPreferences.Editor ed = FileStore.getPreferences().edit();
		ed.putBoolean("TraceEnabled", enabled);
		ed.putString("TraceTypes", sb.toString());
		ed.putInt("TraceLines", lineLimit);
		ed.putInt("TraceFileOpt", fileOption.ordinal());
		ed.commit();
		// Migrate data, delete the legacy preferences file
		getConfigFile().delete();
	}

	private void restart() {
		traceCache =  null;
		if(enabled) {
			openTraceFile();
			writeHeader();
		}
	}

	// Deletes MCTrace001.txt and renames MCTrace002.txt -> MCTrace001.txt and so on up to MCTrace010.txt
	private void rotateForward() {
		TraceCache.deleteFile(fileNameFor(1));
		for(int num = 2; num <= 10; ++num)
			TraceCache.renameFile(fileNameFor(num), fileNameFor(num - 1));
	}

	// Deletes MCTrace010.txt and renames MCTrace001.txt -> MCTrace002.txt and so on up to MCTrace009.txt
	private void rotateBackward() {
		TraceCache.deleteFile(fileNameFor(10));
		for(int num = 9; num > 0; --num)
			TraceCache.renameFile(fileNameFor(num), fileNameFor(num + 1));
	}

	/**
	 * Copies each non-empty trace file with FileStore.saveLines and returns how many were saved,
	 * while totalResult.count gets how many files hold data. After the first failed save, later
	 * files are only counted, using hasCachedData instead of reading them.
	 */
	public int countTraceFiles(IntBox totalResult) {
		int countSaved = 0;
		int i;
		totalResult.count = 0;
		boolean enableSaving = true;
		for(i = 1; i <= 10; ++i) {
			String fileName = fileNameFor(i);
			TraceCache cache = new TraceCache(fileName);
			if(!enableSaving) {
				if(cache.hasCachedData(host))
					++totalResult.count;
			} else {
				ArrayList<String> lines = cache.readAll(host);
				if((lines != null) && (lines.size() > 0)) {
					++totalResult.count;
					if(FileStore.saveLines(lines, fileName)) {
						++countSaved;
					} else {
						enableSaving = false;
					}
				}
			}
		}
		return countSaved;
	}

	public TraceFileOption getFileOption() {
		return fileOption;
	}

	public int getLineLimit() {
		return lineLimit;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isCategoryEnabled(TraceCategory trc) {
		return enabledCategories[trc.ordinal()];
	}

	/**
	 * Acts only on a change. Turning off the last category flushes the buffer; turning on the
	 * first one while tracing is on starts a new file and header; any other change while on writes
	 * a header showing the new set.
	 */
	public void setCategoryEnabled(TraceCategory trc, boolean value) {
		if(enabledCategories[trc.ordinal()] != value) {
			enabledCategories[trc.ordinal()] = value;
			int count = 0;
			for(int x = 0; x < enabledCategories.length; ++x)
				if(enabledCategories[x])
					++count;
			if(count == 0)
				flush();
			else if (enabled && value && (count == 1)) {
				openTraceFile();
				writeHeader();
			}
			else if(enabled)
				writeHeader();
		}
	}

	public void flush() {
		if(enabled)
			writeBuffer();
	}

	public boolean isCategoryActive(TraceCategory trc) {
		boolean result = enabled;
		if(result)
			result = isCategoryEnabled(trc);
		return result;
	}

	/**
	 * Replaces the category set with cats. A changed line limit first writes out the buffer kept
	 * under the old limit. A new file option, or switching tracing on, opens a new file; those and
	 * any category change write a header. Settings are always saved to preferences.
	 */
	public void configure(boolean enabledIn, TraceCategory[] cats, int lineLimitIn, TraceFileOption fileOptionIn) {
		boolean typeChanged = false;
		boolean[] prevEnabledCategories = enabledCategories;
		enabledCategories = new boolean[prevEnabledCategories.length];
		if(cats != null) {
			for(int t = 0; t < cats.length; ++t)
				enabledCategories[cats[t].ordinal()] = true;
		}
		for(int y = 0; (!typeChanged && y < enabledCategories.length); ++y)
			typeChanged = (enabledCategories[y] != prevEnabledCategories[y]);
		if(lineLimitIn != lineLimit)
			writeBuffer();
		lineLimit = lineLimitIn;
		if(fileOption != fileOptionIn) {
			fileOption = fileOptionIn;
			openTraceFile();
			typeChanged = true;  // Trigger the header
		}
		if(enabledIn && (enabled != enabledIn)) {
			openTraceFile();
			typeChanged = true; // Trigger the header
		}
		enabled = enabledIn;
		if(typeChanged)
			writeHeader();
		saveState();
	}

	/**
	 * Locale.US keeps number formatting fixed, e.g. 1.5 rather than 1,5, whatever the device
	 * locale.
	 */
	public void traceFormatted(TraceCategory trc, String fmt, Object... args) {
		if (isCategoryActive(trc))
			writeLine(String.format(Locale.US, fmt, args));
	}

	/**
	 * Checks neither enabled nor categories; trace and traceFormatted do. With lineLimit 3, after
	 * lines a, b, c, d the buffer holds b, c, d, and it never holds more than 1000 lines. With a
	 * limit of zero or less and no open file, the line is dropped.
	 */
	public boolean writeLine(String line) {
		boolean success = true;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("  ");
			sb.append(DateUtils.formatNow());
			sb.append("  " + line);
			if(lineLimit > 0) {
				while ((lineLimit <= buffer.size()) || (buffer.size() >= 1000))
					buffer.removeElementAt(0);
				buffer.addElement(sb.toString());
			} else if(traceCache != null) {
				traceCache.appendLine(sb.toString());
			}
		} catch (Exception ex) {
			success = false;
			if(ServiceRegistry.logger.isActive())
				ServiceRegistry.logger.logError(1, "WriteTrace Exception: ", ex);
		}
		return success;
	}

	/**
	 * Returns true when the category is inactive, since nothing had to be written.
	 */
	public boolean trace(TraceCategory trc, String line) {
		boolean result = true;
		if (isCategoryActive(trc))
			result = writeLine(line);
		return result;
	}
}
