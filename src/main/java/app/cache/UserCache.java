/*
 * Keeps a most-recent-first list of remembered users, each paired with the encrypted payload it
 * arrived with, and mirrors it in Cache.dat. The constructor loads the file, feeding each payload
 * through loadUser into putEntry without saving. store goes through the same putEntry but rewrites
 * the file when the list changed. putEntry enforces the cache size from the session settings, and
 * findUser decrypts a stored payload into an AuthSession on each lookup.
 */
package app.cache;

import app.core2.EncryptionHelper;
import app.drawing.FileStore;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import session.AuthSession;
import session.ClientSession;
import util.StringUtils;

public class UserCache {
	  
	  private ArrayList<Entry> entries;
	  private ClientSession context;
	  
	  public UserCache(ClientSession context) {
	    this.context = context;
	    entries = new ArrayList<Entry>();
	    load();
	  }

	  private void loadUser(String load, String key) {
	    // The user name comes from the decrypted payload, but the entry keeps the encrypted form;
	    // payloads whose name doesn't parse are skipped.
	    String user = AuthSession.parseUserName(EncryptionHelper.decryptAes(load, key));
	    if (user != null) {
	      putEntry(user, load, false);
	    }
	  }

	  private void putEntry(String user, String load, boolean toRefile) {
		  // An empty settings data string means no limit (-1); otherwise the configured count
		  // applies, and 0 empties the cache.
		  int entryLimit = StringUtils.isEmpty(context.settings.getData()) == true ? -1 : context.settings.numberOfUsersToCache;
		  if (entryLimit == 0) {
	      if (entries.size() > 0)
	        entries.clear();
	      if (toRefile)
	        save();
	    } else if (user != null) {
	      // The user moves to the front unless it is already first with the same payload
	      boolean isFirstUser = true;
	      for (int i = 0; i < entries.size(); i++) {
	        Entry entry = entries.get(i);
	        if (user.equals(entry.user)) {
	          // A match further down the list, or one with a new payload, is removed here and
	          // re-added at the front below.
	          if (i != 0 || !load.equals(entry.payload)) {
	            entries.remove(i);
	            break;
	          }
	          isFirstUser = false;
	          break;
	        }
	      }
	      boolean isSave = false;
	      if (isFirstUser) {
	        entries.add(0, new Entry(user, load));
	        isSave = true;
	      }
	      // Trimming drops from the tail, the oldest entries: with a limit of 3 and [A, B, C],
	      // storing D gives [D, A, B, C] and then [D, A, B].
	      if (entryLimit > 0 && entries.size() > entryLimit) {
	        for (int i = entries.size() - 1; i >= entryLimit; i--)
	          entries.remove(i);
	        isSave = true;
	      }
	      if (toRefile && isSave)
	        save();
	    }
	  }
	  
	  private File getCacheFile() {
	    return new File(FileStore.getFullPath(context, "Cache.dat", StorageLocation.OTHER));
	  }
	  
	  private void load() {
	    File file = getCacheFile();
	    if (file.exists()) {  
	      String key = EncryptionHelper.buildStaticKey();
	      BufferedReader reader = null;
	      try {
	        reader = new BufferedReader(new FileReader(file));
	        String line = reader.readLine();
	        if (line != null) {
	          // A first line with commas holds all entries; otherwise there is one entry per line
	          if (line.contains(",")) {
	            loadCsvLine(line, key);
	          } else {
	            loadLines(line, reader, key);
	          }
	        }
	      } catch (IOException ex) {
	        context.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading cached user data. %s", ex.toString());
	      } finally {
	        if (reader != null) {
	          try {
	            reader.close();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }
	        }
	      }
	    }
	  }

	  private void loadLines(String line, BufferedReader reader, String key) throws IOException {
	    loadUser(line, key);
	    while ((line = reader.readLine()) != null) {
	      loadUser(line, key);
	    }
	  }

	  private void loadCsvLine(String line, String key) {
	    String[] load = StringUtils.split(line, ',');
	    for (int i = 0; i < load.length; i++)
	      loadUser(load[i], key);
	  }

	  private void save() {
	    File file = getCacheFile();
	    // An existing file is deleted in any case, so when the list is empty the cache ends with
	    // no file.
	    if (file.exists()) {
	      file.delete();
	    } else {
	      File folder = file.getParentFile();
	      if (!folder.exists())
	        folder.mkdirs();
	    }
	    if (entries.size() > 0) {
	      BufferedWriter writer = null;
	      try {
	        writer = new BufferedWriter(new FileWriter(file));
	        // Entries are written oldest first, one per line with no trailing newline, because
	        // loading inserts each at the front and so restores the newest-first order.
	        for (int i = entries.size() - 1; i >= 0; i--) {
	          writer.write(entries.get(i).payload);
	          if (i != 0)
	            writer.newLine();
	        }
	      } catch (IOException ex) {
	        context.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error writing cached user data. %s", ex.toString());
	      } finally {
	        if (writer != null) {
	          try {
	            writer.close();
	          } catch (IOException e) {
	            e.printStackTrace();
	          }
	        }
	      }
	    }
	  }
	  
	  public void store(String user, String load) {
	    putEntry(user, load, true);
	  }

	  public AuthSession findUser(String user) {
	    AuthSession result = null;
	    if (user != null) {
	      for (Entry entry : entries) {
	        if (user.equals(entry.user)) {
	          AuthSession temp = new AuthSession();
	          // Each lookup decrypts again and returns a new AuthSession; a null or unknown user
	          // gives null.
	          temp.parse(EncryptionHelper.decryptAes(entry.payload, EncryptionHelper.buildStaticKey()));
	          result = temp;
	          break;
	        }
	      }
	    }
	    return result;
	  }

	  public boolean hasEntries() {
	    return entries != null && entries.size() > 0;
	  }
	  
	  /**
	   * Pairs a user name with the still-encrypted payload it was parsed from.
	   */
	  private final class Entry {
	    private String user;
	    private String payload;
	    Entry(String user, String payload) {
	      this.user = user;
	      this.payload = payload;
	    }
	  }
	  
}
