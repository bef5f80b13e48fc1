package app.cache;

import app.drawing.FileStore;
import app.license.ResultCode;
import com.brinetia.mobileclient.appmain.AppMain;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data class used by a {@link RepositoryList}
 */
public class RepositoryFile
{
	private static final Pattern namePattern = Pattern.compile("RepositoryFile\\(\"(.*)\"\\)");
	private String app;
	private int 	version;
	private String 	extension;
	private String 	fullName = null;
	private double size = 0.0;

	public RepositoryFile(String[] parameters)
	{
		app = (parameters.length > 0) ? parameters[0] : null;
		version = -1;
		if(parameters.length > 1)
		{
			try
			{
				version = Integer.parseInt(parameters[1]);
			}
			catch(Exception ignore) 
			{
				version = -1;
			}
		}
		extension = (parameters.length > 2) ? parameters[2] : null;
		try
		{
			size = (parameters.length > 3) ? Double.valueOf(parameters[3]).doubleValue() : 0.0;
		}
		catch(Exception ex)
		{
			ServiceRegistry.logger.logError(1, getClass().getName()+" :Error loading file size",ex);
			size = 0.0;
		}
		
	}
	
	/**
	 * Constructs a file entry based on the supplied name, version number and extension.
	 *  
	 * @param name of the file
	 * @param version number
	 * @param extension of the file
	 */

	public RepositoryFile(String name, int version, String extension)
	{
		this.app = name;
		this.version = version;
		this.extension = extension;
	}
	

	/**
	 * Indicates whether the file is local.
	 * @return true if the file resides in local storage, false otherwise
	 */
	public boolean isLocal()
	{
		return localFile().exists();
	}
	
	/** 
	 * A file name may come wrapped as RepositoryFile("..."); this method
	 * strips out the function name and returns the bare filename.
	 *   
	 * @param  maybeName the input file name, possibly wrapped
	 * @return  bare file name, or an empty string for null input
	 */

	public static String unwrapName(String maybeName) 
	{	
		if(maybeName == null) return "";		
		Matcher m = namePattern.matcher(maybeName);
		if(m.find())
			return m.group(1);
		return maybeName;		
	}


	
	private File localFile()
	{
		return new File(FileStore.getFullPath(AppMain.controller, getFullName(), StorageLocation.REPOSITORY));
	}

	/**
	 * deletes local copy of the file
	 */
	public void deleteFile()
	{
		File f = localFile();
		if(f.exists())
			f.delete();
	}
	
	/**
	 * parse contents of the reposistory list file into an object
	 * @param line
	 * @return reposistory file entry
	 */

	protected static RepositoryFile parseLine(String line)
	{
		RepositoryFile file = null;
		if(line.length() > 0)
		{
			String[] params = new String[3];
			if(StringUtils.splitInto(line, '\u001f', params) == 3)
			{
				file = new RepositoryFile(params);
				if(file.getVersion() < 0)
					file = null;
			}
		}
		return file;
	}
	
	/**
	 * Downloads the file and writes it into local storage. Works synchronously. 
	 * 
	 * @param session
	 * @param errorMsg output message result
	 * @return result code
	 */
	
	public ResultCode download(ClientSession session, ArrayList<String>errorMsg)
	{
		return AppMain.controller.commClient.getAppAsset(app, getFullName(), errorMsg);
	}
	
	public String getExtension() 
	{
		return extension;
	}

	public double getSize() 
	{
		return size;
	}

	
	public String getFullName()
	{
		if(fullName == null)
		{
			StringBuilder b = new StringBuilder(app).append('.').append(extension);
			fullName = b.toString();
		}
		return fullName;
	}

	public String getApp()
	{
		return app;
	}
	
	/**
	 *  A convenience method that returns the application name in lower cases
	 * @return
	 */
	public String getAppKey()
	{
		return getApp().toLowerCase(Locale.US);
	}

	/**
	 * Returns the full path to the file 
	 * @param session
	 * @return the file path in the device repository
	 */

	public String getPath(ClientSession session) 
	{
		return session.deviceHandler.getRepositoryPath()+getFullName();
	}
	
	/**
	 * returns version number
	 * @return
	 */

	public int getVersion()
	{
		return version;
	}

	/**
	 * Writes out the information about the file to a file list used.
	 * @param writer
	 * @throws IOException
	 */
	public void writeTo(BufferedWriter writer) throws IOException
	{
		writer.write(app);
		writer.write(31);
		writer.write(Integer.toString(version));
		writer.write(31);
		writer.write(extension);
	}	
}
