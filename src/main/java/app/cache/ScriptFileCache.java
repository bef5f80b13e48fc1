/*
 * Static helpers for script files: readLines fills a caller's list with a file's lines, and
 * deleteFile removes a file through FileStore.
 */
package app.cache;

import app.core2.BomTextReader;
import app.drawing.FileStore;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import session.ClientSession;
import util.ServiceRegistry;

public final class ScriptFileCache {
	  
	  public static void deleteFile(String fileName) {
		     // A null or empty name returns without touching storage.
		     if (fileName == null || fileName.isEmpty() == true)
		        return;
	    FileStore.deleteFile(fileName, StorageLocation.OTHER);
	  }

	  private static File getFile(String fileName) {
	    // The path is plain concatenation of the base URL text and the name, so any separator must
	    // come from one of them.
	    File file = new File(ServiceRegistry.baseUrl.getUrl() + fileName);
	    return file;
	  }

	  public static void readLines(ClientSession context, String fileName, ArrayList<String> list) {
	    // The list is cleared first, so a missing or empty file leaves it empty and a read error
	    // leaves only the lines read so far.
	    list.clear();
	    BomTextReader reader = null;
	    try {
	      File file = getFile(fileName);
	      if (file.exists()) {
	        reader = new BomTextReader(file);
	        String next = reader.readLine();
	        if (next != null) {
	          // A numeric first line is a header: it is skipped and a trailing empty line is dropped
	          int lineCount = -1;
	          try {
	            lineCount = Integer.parseInt(next);
	          } catch (Exception ex) {
	          }
	          // Only the value -1 marks a non-header, so a first line reading -1 is kept as data;
	          // the header's number is not used otherwise. For lines "2", "x", "" the result is
	          // ["x"].
	          if (lineCount == -1)
	            list.add(next);
	          while ((next = reader.readLine()) != null)
	            list.add(next);
	          if (lineCount != -1 && list.size() > 0) {
	            String last = list.get(list.size() - 1);
	            if (last.length() == 0)
	              list.remove(list.size() - 1);
	          }
	        }
	      }
	    } catch (Exception ex) {
	      context.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ScriptFile cached data for file - %s. %s", fileName, ex.toString());
	    } finally {
	      if (reader != null) {
	        try {
	          reader.close();
	        } catch (IOException ex1) {
	          ex1.printStackTrace();
	        }
	      }
	    }
	  }
	
}
