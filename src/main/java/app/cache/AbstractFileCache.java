/*
 * Keeps a cached text file, named by the subclass, in the session's OTHER storage location and
 * exposes its parsed contents through FileCache. The constructor records the file's settings and
 * loads at once. reset clears the shared data string and calls the subclass's resetState, then the
 * file's lines go to the subclass's parseLines. setContent takes the other route: it writes new
 * text to disk first and then parses it from memory. Subclasses publish a result through setData
 * and may decrypt lines in place with decodeLines.
 */
package app.cache;

import app.core2.EncryptionHelper;
import app.drawing.FileStore;
import app.license.RequestCode;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import session.ClientSession;

public abstract class AbstractFileCache implements FileCache {
	  
	  private RequestCode fileSource;
	  private RequestCode dateTimeSource;
	  private boolean secured;
	  private boolean checkDate;
	  private String fileName;
	  private String data = "";
	  private ClientSession context;
	  
	  protected AbstractFileCache(String fileName, RequestCode dateTimeSource, boolean checkDate, RequestCode fileSource,
	      boolean secured, ClientSession context) {
	    this.fileName = fileName;
	    this.dateTimeSource = dateTimeSource;
	    this.checkDate = checkDate;
	    this.fileSource = fileSource;
	    this.secured = secured;
	    this.context = context;
	    // load runs inside this constructor, before subclass field initializers run, so a subclass
	    // field given an initializer would be reassigned after resetState or parseLines had set
	    // it.
	    load();
	  }
	  
	  private File getFile() {
	    // The path is rebuilt on each call, so exists, delete and write look at the current
	    // location for this name.
	    return new File(FileStore.getFullPath(context, fileName, StorageLocation.OTHER));
	  }
	  
	  private void load() {
	    reset();
	    
	    File file;
	    BufferedReader reader = null;
	    try {
	      file = getFile();
	      // A missing file is not an error: state stays as reset left it, with data empty.
	      if (file.exists()) {
	        ArrayList<String> lines = new ArrayList<String>();
	        reader = new BufferedReader(new FileReader(file));
	        String line;
	        while ((line = reader.readLine()) != null)
	          lines.add(line);
	        String[] newLines = new String[lines.size()];
	        lines.toArray(newLines);
	        // The whole file is read before parsing, so parseLines sees every line at once. An
	        // exception while reading is logged and leaves the state as reset left it.
	        parseLines(newLines);
	      }
	    } catch (Exception ex) {
	      context.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading SecurityProfile cached data.  %s", ex.toString());
	      ex.printStackTrace();
	    } finally {
	      if (reader != null) {
	        try {
	          reader.close();
	        } catch (Exception ex) {
	          ex.printStackTrace();
	        }
	      }
	    }
	  }
	  
	  @Override
	  public final RequestCode getDateTimeSource() {
	    return dateTimeSource;
	  }
	  
	  @Override
	  public final RequestCode getFileSource() {
	    return fileSource;
	  }
	  
	  @Override
	  public final String getData() {
	    return data;
	  }
	  
	  @Override
	  public final boolean isSecured() {
	    return secured;
	  }
	  
	  @Override
	  public void setContent(String content) {
	    // Disk is updated before parsing, so the cached file already holds the new text if
	    // parseLines throws; empty content deletes the file instead.
	    write(content);
	    String[] lines = splitLines(content);
	    parseLines(lines);
	  }
	  
	  @Override
	  public final boolean isCheckDate() {
	    return checkDate;
	  }
	  
	  @Override
	  public final boolean exists() {
	    boolean result = false;
	    File file = getFile();
	    if (file.exists())
	      result = true;
	    return result;
	  }
	  
	  public final void reset() {
	    data = "";
	    resetState();
	  }

	  protected abstract void resetState();

	  protected abstract void parseLines(String[] lines);

	  /**
	   * Each element is replaced with its AES-decrypted form using the static key, so the caller's
	   * array holds plain text afterwards.
	   */
	  protected void decodeLines(String[] lines) {
	    String key = EncryptionHelper.buildStaticKey();
	    for (int i = 0; i < lines.length; i++)
	      lines[i] = EncryptionHelper.decryptAes(lines[i], key);
	  }
	  
	  /**
	   * Only the file goes; data and subclass state stay as loaded until reset is called.
	   */
	  public final void delete() {
	    File file = getFile();
	    if (file.exists()) {
	      file.delete();
	    }
	  }

	  protected ClientSession getContext() {
	    return context;
	  }

	  protected final void write(String content) {
	    File file;
	    BufferedWriter writer = null;
	    try {
	      file = getFile();
	      // The old file is removed first, so null or empty content leaves no file and exists then
	      // reports false.
	      if (file.exists())
	        file.delete();
	      File parent = file.getParentFile();
	      if (!parent.exists())
	        parent.mkdirs();
	      if (content != null && content.length() > 0) {
	        writer = new BufferedWriter(new FileWriter(file));
	        writer.write(content);
	      }
	    } catch (Exception ex) {
	      context.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing USERS.DAT cached data.  %s", ex.toString());
	    } finally {
	      if (writer != null)
	        try {
	          writer.close();
	        } catch (Exception ex) {
	          ex.printStackTrace();
	        }
	    }
	  }
	  
	  protected final void setData(String value) {
	    data = value;
	  }

	  /**
	   * Lines split at \n, \r or \r\n without a trailing empty element, so "a\nb\n" yields ["a",
	   * "b"] and empty content yields an empty array.
	   */
	  protected String[] splitLines(String content) {
	    ArrayList<String> lines = new ArrayList<String>();
	    BufferedReader reader = new BufferedReader(new StringReader(content));
	    String line;
	    try {
	      while ((line = reader.readLine()) != null)
	        lines.add(line);
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    String[] lines2 = new String[lines.size()];
	    lines.toArray(lines2);
	    return lines2;
	  }
	  
}
