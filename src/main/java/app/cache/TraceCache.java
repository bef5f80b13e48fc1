/*
 * Stores lines of text in a file, named at construction, under the service base URL. The append
 * methods open it in append mode and writeLines deletes and rewrites it. readAll and hasCachedData
 * both go through readLines. The static helpers delete, rename or test a file by name without an
 * instance. Each method opens and closes its own stream, so no file handle is held between calls.
 */
package app.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import session.ClientSession;
import util.ServiceRegistry;

/** Creates, appends to, replaces and reads a list of text lines kept in a file.
 *  TraceCache does not encrypt its contents. */
public class TraceCache 
{
	private String fileName; 
	private String prefix = "";
	
	public TraceCache(String fileName) { this.fileName = fileName; }

	/**
	 * Resolves the name the same way instances do, so it removes the file that a TraceCache with
	 * that name uses.
	 */
	public static void deleteFile(String fileName)
	{
		File file = fileFor(fileName);
		file.delete();
	}

	private File getFile() { return fileFor(fileName); }
	private static File fileFor(String fileName) { return new File(ServiceRegistry.baseUrl.getUrl() + fileName); }

	/**
	 * Reads the first three lines and drops them as a header when the third starts with a digit;
	 * otherwise, including when there is no third line or it is empty, their non-empty lines are
	 * kept. With checkForValid it reads further only when nothing was kept, and then only up to
	 * the first non-empty line. Otherwise it reads every remaining non-empty line. For example
	 * "A","B","7x","y" gives ["y"], while "A","B","C","y" gives all four. A read error is logged
	 * and the lines collected so far are returned.
	 */
	private ArrayList<String> readLines(ClientSession session, boolean checkForValid) 
	{
		ArrayList<String> result = new ArrayList<String>();
		File file = new File(ServiceRegistry.baseUrl.getUrl() + fileName);
		if (file.exists()) 
		{
			BufferedReader reader = null;
			try 
			{
				reader = new BufferedReader(new FileReader(file));
				String[] firstLines = new String[3];
				for (int i = 0; i < 3; i++)
				{
					if ((firstLines[i] = reader.readLine()) == null)
						break;
				}
				boolean prefixNumeric = false;
				// The loop ends on the first character, so only that character's digit test is kept.
				String prefixString = firstLines[2];
				if (prefixString != null)
					for (int i = prefixString.length() - 1; i >= 0; i--)
						prefixNumeric = Character.isDigit(firstLines[2].charAt(i));
				if (!prefixNumeric) 
				{
					for (int i = 0; i < firstLines.length; i++) {
                        if (firstLines[i] != null && firstLines[i].length() > 0)
                            result.add(firstLines[i]);
                    }
				}
				if (!checkForValid || result.size() == 0) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 0) {
                            result.add(line);
                            if (checkForValid) break;
                        }
                    }
                }
			}
			catch (Exception ex)
			{
				session.logger.traceFormatted(
					SessionTracer.TraceCategory.File, "Error reading MCTrace cached data.  %s",
					ex.toString());
			}
			finally 
			{
				if (reader != null) 
				{
					try { reader.close(); }
					catch (Exception ex) { ex.printStackTrace(); }
				}				
			}
		}
		return result;
	}
	
	/**
	 * Resolves both names under the base URL and does nothing when the source file does not exist.
	 */
	public static void renameFile(String fromFileName, String toFileName)
	{
		fromFileName = fileFor(fromFileName).toString();
		toFileName = fileFor(toFileName).toString();
		File oldFile = new File(fromFileName);
		File newFile = new File(toFileName);
		if (oldFile.exists())
			oldFile.renameTo(newFile);
	}
	
	public static boolean fileExists(String fileName)
	{
		fileName = fileFor(fileName).toString();
		File file = new File(fileName);
		boolean exists = file.exists();
		return exists;
	}

	/** Appends a single line of text to the file. */
	public void appendLine(String input) { appendArray(new String[]{input}); }
	/**
	 * Copies the list into an array so it is written exactly as appendArray writes.
	 */
	public void appendLines(ArrayList<String> inputs) 
	{
		String[] a = new String[inputs.size()];
		inputs.toArray(a);
		appendArray(a);
	}
	/**
	 * Writes each entry followed by the platform line separator and creates the file if it is
	 * absent. Errors are printed and logged through the service logger, not the session.
	 */
	public void appendArray(String[] inputs)
	{
		File file = getFile();
		BufferedWriter writer = null;
		try 
		{
			writer = new BufferedWriter(new FileWriter(file, true));
			for (int i = 0; i < inputs.length; i++)
			{
				writer.write(inputs[i]);
				writer.newLine();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ServiceRegistry.logger.logError(0x01, ex.getMessage(), ex);
		}
		finally
		{
			if (writer != null) 
			{
				try { writer.close(); }
				catch (Exception ex) { ex.printStackTrace(); }
			}				
		}
	}

	/** Returns true if there is at least one line of data in the file. */
	public boolean hasCachedData(ClientSession session) { return readLines(session, true).size() > 0; }
	/** Returns all of the lines of stored text. */
	public ArrayList<String> readAll(ClientSession session) { return readLines(session, false); }

	/**
	 * Deletes the old file first so the result holds only the given lines; an empty list leaves an
	 * empty file.
	 */
	public void writeLines(ClientSession session, ArrayList<String> inputs)
	{
		File file = getFile();
		if (file.exists()) file.delete();
		BufferedWriter writer = null;
		try 
		{
			// Note: this will ALWAYS create a new file if it doesn't already exist. 
			writer = new BufferedWriter(new FileWriter(file));
			for (String line: inputs)
			{
				writer.write(line);
				writer.newLine();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			try
			{
				SessionTracer tracer = session.logger;
				if (tracer != null) tracer.traceFormatted(
					SessionTracer.TraceCategory.File, "Error writing MCTrace cached data.  %s",
					ex.toString());
			} catch(Exception ex1) {
				ServiceRegistry.logger.logError(0x01,ex1.getMessage(),ex1); // don't let anything break the cache writer!
			}
		}
		finally
		{
			if (writer != null) 
			{
				try { writer.close(); }
				catch (Exception ex) { ex.printStackTrace(); }
			}				
		}
	}
}
