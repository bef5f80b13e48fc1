package app.cache;

import app.cache.SessionTracer.TraceCategory;
import app.drawing.FileStore;
import app.license.Protocol;
import app.license.ResultCode;
import app.license.StatusMessages;
import com.brinetia.mobileclient.appmain.AppMain;
import app.language.LanguageManager;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 *  Manages a list of files in the local repository. The list maintains download/upgrade of the files
 *  against the host server.
 */
public final class RepositoryList 
{
	/**
	 * Simple onProgress listener used to monitor work in the background
	 */
	public interface ProgressListener
	{
		public void onProgress(double percent);
	}
	
    private boolean dirty = false;
	private HashMap<String, RepositoryFile> files = new HashMap<String, RepositoryFile>();

	/**
	 * Creates a repository list loaded from the local list file
	 * @param session
	 */
	
	public RepositoryList(ClientSession session)
	{
		load(session);
	}
	
	/**
	 *  Writes the repository list file for a custom application
	 */
	public static void writeCustomAppList(String list)
	{
		String[] appList = StringUtils.split(list, Protocol.delimiterChar());
		BufferedWriter writer = null;
		try
		{
			File file = getListFile();
			writer = new BufferedWriter(new FileWriter(file));
			for(int i=0; i<appList.length; i++)
			{
				String fileInfo = appList[i];
	            if(StringUtils.isEmpty(fileInfo)) continue;

	            String[] files = StringUtils.split(fileInfo,'+');
	            
	            RepositoryFile rf = new RepositoryFile(files);
	            rf.writeTo(writer);
	            writer.newLine();
	        }
			
		}
		catch(Exception ex)
		{
			ServiceRegistry.logger.logError(1,"RepositoryList :createListForCustomApp Failed ", ex);
		}
		finally
		{
			if(writer != null)
			{
				try
				{
					writer.close();
				}
				catch(Exception ex)
				{
					ServiceRegistry.logger.logError(1,"RepositoryList :createListForCustomApp Failed ", ex);
				}
			}
		}
	}
	
	private ResultCode downloadFile(RepositoryFile file, ClientSession session,boolean retryUntilSuccess, boolean ignoreSuccess ,ArrayList<String>errorMsg)
	{
		ResultCode code = ResultCode.OK;
		if(!file.isLocal())
		{
			code = ResultCode.CannotConnect;
			
			// keeps trying while retrying is requested or the download has not succeeded
			while(retryUntilSuccess || (code != ResultCode.OK))
			{
				errorMsg.clear();
				String str = String.format("Trying to download  File %s of version %d ",file.getFullName(),file.getVersion());
				AppMain.controller.logger.trace(TraceCategory.Operations,str);
				ServiceRegistry.logger.logError(3, str,null);

				code = file.download(session,errorMsg);
				if(retryUntilSuccess && code != ResultCode.OK && code != ResultCode.CannotConnect && code != ResultCode.CommTimeOut)
				{
					String msg = StringUtils.formatPlaceholders("{0}\n{1}?", StatusMessages.getCommMessage(code), LanguageManager.getMainString("Continue"));
					if(!AppMain.controller.confirm(msg))
						return code;
				}
				else if (ignoreSuccess || (code == ResultCode.OK) || !retryUntilSuccess)
				{
					return code;
				}
			}
		}
		return code;
	}
	/**
	 * Downloads a list of files
	 * @param fileinfo
	 * @param session
	 * @param retryUntilSuccess
	 * @param bundleArchive
	 * @return status result of the operation
	 */

	private ResultCode downloadAll(HashMap<String, RepositoryFile> fileinfo, ClientSession session, boolean retryUntilSuccess, boolean ignoreSuccess, ArrayList<String>output, boolean bundleArchive, ProgressListener listener)
	{

		ResultCode code = ResultCode.OK;
		int fileCount = fileinfo.size();
		double totalSize = totalSize(fileinfo);
		
		if(bundleArchive)
		{
			code = downloadBundle(fileinfo, session, retryUntilSuccess, ignoreSuccess, output, listener);
		}
		else
		{
			int count = 0;
			double fileSize = 0.0;
			
			Iterator<Map.Entry<String, RepositoryFile>> iter = fileinfo.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, RepositoryFile> entry = iter.next();
				RepositoryFile file = entry.getValue();
				ResultCode fileCode = downloadFile(file,session,retryUntilSuccess,ignoreSuccess,output);
				if(fileCode == ResultCode.CannotConnect || fileCode == ResultCode.CommTimeOut || !(fileCode == ResultCode.OK || ignoreSuccess)) 
					return fileCode;
				if(listener != null)
				{
					if(totalSize == 0.0)
					{
						++count;
						listener.onProgress((double)count/fileCount);
					}
					else
					{
						fileSize += file.getSize();
						listener.onProgress(fileSize/totalSize);
					}
				}
			}
		}
		return code;
	}

	/**
	 *  This method will download and extract a bundle of all files in the specified list in a zipped archive.
	 */
	private ResultCode downloadBundle(HashMap<String, RepositoryFile> fileinfo, ClientSession session, boolean retryUntilSuccess, boolean ignoreSuccess, ArrayList<String>output, ProgressListener listener)
	{
		ResultCode code = ResultCode.OK;
		ArrayList<String> mnames = collectMissing(fileinfo);
		if(mnames.size() > 0)
		{
			code = downloadArchive(mnames,retryUntilSuccess,ignoreSuccess,output,listener);
		}
		return code;
	}
	
	private static File getListFile()
	{
        return new File(ServiceRegistry.baseUrl.getUrl()+"RepositoryList.txt");
	}
	
	/**
	 * Downloads archive file and extracts its contents into the local repository directory structure.
	 * 
	 * @param filelist
	 * @param retryUntilSuccess
	 * @param output
	 * @param listener
	 * @return
	 */
	private ResultCode downloadArchive(ArrayList<String>filelist, boolean retryUntilSuccess, boolean ignoreSuccess, ArrayList<String>output, ProgressListener listener)
	{
		ResultCode code = ResultCode.CannotConnect;
		int count = 0;
		while(count == 0 || retryUntilSuccess)
		{
			output.clear();
			++count;
			String [] names = filelist.toArray(new String[filelist.size()]);
			String req = StringUtils.join(String.valueOf(Protocol.delimiterChar()),names);  
			code = AppMain.controller.commClient.getAppAsset(req,"repo.gz",output);
			if(code == ResultCode.OK)
			{
				if(!extractArchive(listener))
					code = ResultCode.ClientProcessError;
				break;
			}
			else
			{
				if((code != ResultCode.OK) && (code != ResultCode.CannotConnect) && (code != ResultCode.CommTimeOut))
				{
					String msg = StringUtils.formatPlaceholders("{0}\n{1}?", StatusMessages.getCommMessage(code), LanguageManager.getMainString("Continue"));
					if(!AppMain.controller.confirm(msg))
							break;
				}
				else if (count>=2)
					retryUntilSuccess = false;
			}
		}
		return code;
	}

	private ArrayList<String> collectMissing(HashMap<String, RepositoryFile> fileinfo)
	{
		ArrayList<String> mlist = new ArrayList<String>();
		Iterator<Map.Entry<String, RepositoryFile>> iter = fileinfo.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, RepositoryFile> entry = iter.next();
			RepositoryFile file = entry.getValue();
			if(!file.isLocal())
			{
				StringBuffer buf = new StringBuffer(file.getApp()).append('\u001f').append(file.getExtension());
				mlist.add(buf.toString());
			}
		}
		return mlist;
	}
	
	private double totalSize(HashMap<String, RepositoryFile> fileinfo)
	{
		double totalSize = 0.0;
		if(!fileinfo.isEmpty())
		{
			for(RepositoryFile file: fileinfo.values())
			{
				totalSize += file.getSize();
			}
		}
		return totalSize;
	}
	
	private void load(ClientSession session)
	{
		File file = getListFile();
		files.clear();
		if(file.exists())
		{
			BufferedReader reader = null;
			try 
			{
				reader = new BufferedReader(new FileReader(file));
				for(;;)
				{
					String inputLine = reader.readLine();
					if(inputLine == null) break;
					RepositoryFile rf = RepositoryFile.parseLine(inputLine);
					if(rf != null)
					{
		                files.put(rf.getAppKey(), rf);
					}
				}
			}
			catch(Exception ex)
			{
				if(session.logger != null)
					session.logger.traceFormatted(TraceCategory.File,"Error reading repository file information.  ", ex.toString());
			}
			finally 
			{
				if(reader != null) 
				{
					try 
					{
						reader.close();
					}
					catch(Exception e) { e.printStackTrace(); }
				}
			}
		}
	}

	/* splits a comma separated list of entries; returns null for empty input */
	private String[] splitEntries(String fileinfo)
	{
		String[] entries = StringUtils.isEmpty(fileinfo) ? null : StringUtils.split(fileinfo, ',');
		return entries;
	}
	
	private void addFile(RepositoryFile file)
	{
		files.put(file.getAppKey(), file);
		dirty = true;
	}
	
	private void save(ClientSession session)
	{
		if(dirty)
		{
			File file = getListFile();
			BufferedWriter writer = null;
			try
			{
				writer = new BufferedWriter(new FileWriter(file, false));
				for(Map.Entry<String, RepositoryFile> entry: files.entrySet())
				{
					entry.getValue().writeTo(writer);
					writer.newLine();
				}	
				dirty = false;

			}
			catch(Exception ex)
			{
				session.logger.traceFormatted(TraceCategory.File,"Error writing repository file information.  %s", ex.toString());
			}
			finally
			{
				if(writer != null) 
				{
					try 
					{
						writer.close();
					}
					catch(Exception e) { e.printStackTrace(); }					
				}
			}
		}
	}
	
	/**
	 * Un-zips the downloaded archive into local storage. The repository treats
	 * resource and wire files differently.  
	 * @return false if the archive could not be read or a file not written
	 */
	private boolean extractArchive(ProgressListener listener)
	{
		// resource files are saved into the repository location,
		// wire files into the other storage location
		try 
		{
			String path = FileStore.getFullPath(AppMain.controller, "repo.gz",StorageLocation.REPOSITORY);
			File repositoryFolder = folderOf(path);
			File otherFolder = folderOf(FileStore.getFullPath(AppMain.controller, "repo.gz",StorageLocation.OTHER));
			FileInputStream inputStream = new FileInputStream(path);			
			ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));			
		    ZipFile zipFile = new ZipFile(path);
		    
	        try
			{
	        	ZipEntry entry;
            	int count = 0;   
				while ((entry = zipStream.getNextEntry()) != null)
				{
					++count;
				    String name = entry.getName();
				    String fullName = FileStore.getFullPath(AppMain.controller, name,StorageLocation.REPOSITORY);
				    if(!isInside(repositoryFolder, fullName))
				    {
				    	ServiceRegistry.logger.logError(1, "RepositoryList :skipping archive entry outside the repository folder " + name, null);
				    	continue;
				    }
					File destFolder = new File(fullName); 
					
					if (entry.isDirectory())
					{ 
						// treat directories as a special case
						 
						destFolder.mkdirs();
						continue; 
					} 
					File folderFile = destFolder.getParentFile();
					if (!folderFile.exists())
					{
						// need to create intermediate sub directories
						
						folderFile.mkdirs();
					}
					
					FileOutputStream outputStream;
		        	if(destFolder.getName().toLowerCase().endsWith(".wire"))
		        	{
						// put wire files into the other storage location
							
			        	String fsPathName = FileStore.getFullPath(AppMain.controller, name,StorageLocation.OTHER);
			        	if(!isInside(otherFolder, fsPathName))
			        	{
			        		ServiceRegistry.logger.logError(1, "RepositoryList :skipping archive entry outside the storage folder " + name, null);
			        		continue;
			        	}
						outputStream = new FileOutputStream(fsPathName);
		        	}
		        	else
		        	{
						// put other files into the repository folder within local storage
							
						outputStream = new FileOutputStream(fullName);
		        	}
						
					byte[] buf = new byte[1024];
					try
					{
					for( ; ; )
					{						
						int bytes = zipStream.read(buf);
						if (bytes == -1) break;
						outputStream.write(buf, 0, bytes);
						outputStream.flush();
					}
					}
					finally
					{
						outputStream.close();
					}
                	if(listener != null)
            		{
            			listener.onProgress((double)count/zipFile.size());
            		}
				}
				return true;
			}
            catch (IOException e)
			{
				e.printStackTrace();
			}
            finally
            {
            	zipStream.close();
				zipFile.close();
				FileStore.deleteFile("repo.gz",StorageLocation.REPOSITORY);
            }
		}
		catch(IOException ioEx) 
		{ 
			ioEx.printStackTrace(); 
		}
		return false;
	}
	
	private static File folderOf(String path)
	{
		return new File(path).getAbsoluteFile().getParentFile();
	}

	private static boolean isInside(File folder, String target) throws IOException
	{
		if(folder == null)
			return false;
		String basePath = folder.getCanonicalPath();
		String targetPath = new File(target).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/** 
	 *  Adds a comma separated file entry (name, version, extension) to the list,
	 *  replacing an older local version of the same file.
	 *  
	 *  @return the first field of the entry, or null if the entry is empty
	 */

	public String addFileInfo(String fileinfo,boolean forceLicenseCheck)
	{
		String[] entries = splitEntries(fileinfo);
		if(entries != null)
		{
			fileinfo = entries[0];
			if(entries.length > 1)
			{
				try
				{
					RepositoryFile file = new RepositoryFile(RepositoryFile.unwrapName(entries[0]),Integer.valueOf(entries[1]), entries[2]);
			        if(file.getVersion() > 0)
			        {
				        RepositoryFile oldFile = files.get(file.getAppKey());
				        if(oldFile == null)
				        {
			        		addFile(file);
				        }
				        else
				        {					        	
				        	if(oldFile.getVersion() < file.getVersion())
				        	{
				        		AppMain.controller.logger.traceFormatted(TraceCategory.File,"AddFileInfoToList:Deleting Repository File %s , since a current version %s is older than latest version %s",file.getFullName(),oldFile.getVersion(),file.getVersion());
				        		oldFile.deleteFile();
				        		addFile(file);
				        	}
				        }
			        }
				}
				catch(Exception nfEx) 
				{
					AppMain.controller.logger.traceFormatted(TraceCategory.File,"AddFileInfoToList: skipped repository entry %s without a valid version",fileinfo);
					
				}
			}
			else
			{
				AppMain.controller.logger.traceFormatted(TraceCategory.File,"AddFileInfoToList: skipped repository entry %s without a valid version",fileinfo);
			}
		}
		else
		{
			fileinfo = null;
		}
		return fileinfo;
	}

	/**
	 * Merges into the local list a repository list obtained from the server. The incoming
	 * list is in rb string format.
	 * 
	 * @param rb
	 * @param names
	 * @param status
	 * @return true if the incoming list differs from status and was merged
	 */
	
	public boolean mergeFromString(StringBuilder rb, HashMap<String, RepositoryFile> names, String status)
	{
		boolean okay = false;
		String fileInfo = (rb.length() > 0) ? StringUtils.split(rb.toString(), '^')[0].toString() : null;
        if(fileInfo != null && !fileInfo.equals(status))
        {
    		ArrayList<String[]> fs = new ArrayList<String[]>();
    		String[] repositoryFiles = StringUtils.split(fileInfo, Protocol.delimiterChar());
        	
        	for(int i=0; i<repositoryFiles.length; i++)
        	{
        		fileInfo = repositoryFiles[i];
                if(StringUtils.isEmpty(fileInfo)) continue;
        		
                fs.add(StringUtils.split(fileInfo,'\u001f'));
        	}
        	
    		for(int i=0; i<fs.size(); i++)
            {
            	RepositoryFile rf = new RepositoryFile(fs.get(i));
            	if(rf.getApp() == null || rf.getVersion() < 0) continue;
            	String key = rf.getAppKey();
            	names.put(key, rf);
        		RepositoryFile exFile = files.get(key);
        		if(exFile == null)
        		{
        			files.put(key, rf);
        			dirty = true;
        		}
        		else
        		{
        			if(rf.getVersion() > exFile.getVersion() || !rf.getExtension().equals(exFile.getExtension()))
        			{
        				// delete old version
            			
	            		exFile.deleteFile();
            			files.put(key, rf);
            			dirty = true;
        			}
        		}
            }
    		okay = true;
        }
		
		return okay;
	}
	
	/**
	 * Downloads a collection of files and saves them into the cache
	 * 
	 * @param fileinfo
	 * @param session
	 * @param retryUntilSuccess
	 * @param bundleArchive
	 * @return status result of the operation
	 */
	
	public ResultCode downloadFiles(HashMap<String, RepositoryFile> fileinfo, ClientSession session, boolean retryUntilSuccess, ArrayList<String>output, boolean bundleArchive, ProgressListener listener)
	{
		return downloadAll(fileinfo,session,retryUntilSuccess,false,output,bundleArchive, listener);
	}

	/**
	 * Syncs the local cache with the most recent cache in the back end for all files in the list.
	 *
	 * @param files
	 * @param session
	 */
	public void syncAll(HashMap<String, RepositoryFile> files, ClientSession session)
	{
		ArrayList<String>output = new ArrayList<String>();
		downloadAll(files,session,false,true,output,false,null);
	}

	/**
	 * Returns object describing the file in the repository list
	 * @param name
	 * @return the file entry
	 */
	
	public RepositoryFile getFile(String name)
	{
		RepositoryFile file = null;
		if(name != null && name.length() != 0)
		{
			file = files.get(name.toLowerCase(Locale.US));
		}
		return file;
	}

	/**
	 * Fetches list of files that belong to the specified application name in the argument of
	 * this method. Any incoming files are merged with the current local list  
	 * @param app
	 * @param session
	 * @param names
	 * @return result status of the operation
	 */
	public ResultCode fetchListForApp(String app, ClientSession session,HashMap<String, RepositoryFile> names, ArrayList<String> output)
	{
		ArrayList<String[]> fs = new ArrayList<String[]>();
		ResultCode  code = session.commClient.getAssetList(app, fs,output);
		if(code != ResultCode.CannotConnect && code != ResultCode.CommTimeOut)
		{
			if(code == ResultCode.OK)
			{
				for(int i=0; i<fs.size(); i++)
	            {
	            	RepositoryFile rf = new RepositoryFile(fs.get(i));
	            	if(rf.getApp() == null || rf.getVersion() < 0) continue;
	            	String key = rf.getAppKey();
	            	names.put(key, rf);
	        		RepositoryFile exFile = files.get(key);
	        		if(exFile == null)
	        		{
	        			files.put(key, rf);
	        			dirty = true;
	        		}
	        		else
	        		{
	        			if (!(rf.getVersion() > exFile.getVersion() || !rf.getExtension().equals(exFile.getExtension())))
	        				continue;
	        			
	        			if (rf.getVersion() > exFile.getVersion())
	        				AppMain.controller.logger.traceFormatted(TraceCategory.File,"GetListForApp:Deleting Repository File %s , since a current version %s is older than latest version %s",rf.getFullName(),exFile.getVersion(),rf.getVersion());
	        			else
	        				AppMain.controller.logger.traceFormatted(TraceCategory.File,"GetListForApp:Deleting Repository File %s , since a current extension %s is different from the latest extension %s",rf.getFullName(),exFile.getExtension(),rf.getExtension());
	            		exFile.deleteFile();
            			files.put(key, rf);
            			dirty = true;
	            	}
	            }
			}
		}
		return code; 
	}
	/**
	 * Checks the local list against the most recent downloaded list from the server
	 * and deletes any local file that is no longer on the server list
	 * @param session
	 * @param errorMsg
	 * @return result status of the operation
	 */
	public ResultCode refresh(ClientSession session, ArrayList<String> errorMsg)
	{
		HashMap<String, RepositoryFile> newFiles = new HashMap<String, RepositoryFile>();
		if(errorMsg == null)
			errorMsg = new ArrayList<String>();
		ResultCode code = fetchListForApp("ALL", session, newFiles, errorMsg);
		if(code == ResultCode.OK)
        {
			// delete local files that are missing from the new list
			
			ArrayList<String> filesWithKey = new ArrayList<String>();
			
			// figure out which files get deleted
			
			for(String key: files.keySet())
			{
				if(!newFiles.containsKey(key))
				{
					filesWithKey.add(key);
				}
			}
			
			// delete them from the local repository
				
			for(String key: filesWithKey)
			{
				RepositoryFile file = files.remove(key);
				if(file != null)
				{
					file.deleteFile();
					dirty = true;
				}
			}
			files = newFiles;
			// compare the versions with the new list
			for(String key: newFiles.keySet())
			{
				if(files.containsKey(key))
				{
					RepositoryFile d_file = newFiles.get(key);
					RepositoryFile f_file = files.get(key);
					if (d_file.getVersion() != f_file.getVersion())
					{
						files.put(key, newFiles.get(key));
                    	dirty = true;
					}
				}
				else
				{
					files.put(key, newFiles.get(key));
                	dirty = true;
				}
			}
        }
		return code;
	}

	/**
	 * Fetches list of files that for a common group.
	 * @param session
	 * @param names
	 * @param output
	 * @return result status of the operation
	 */
	public ResultCode fetchCommonList(ClientSession session,HashMap<String, RepositoryFile> names, ArrayList<String> output)
	{
		return fetchListForApp("COMMON", session,names,output); 
	}

	public void forceSave() 
	{
		dirty = true;
		save(AppMain.controller);
	}

	protected RepositoryList(String info, ClientSession session)
	{
		String[] entries = StringUtils.split(info, ',');
		String[] args = new String[3];
		for(int i=0; i<entries.length; i++)
		{
			if(StringUtils.splitInto(entries[i], '+', args) == 3)
			{
				RepositoryFile file = new RepositoryFile(args);
				if(file.getVersion() >= 0)
				{
				    files.put(file.getAppKey(), file);
				    dirty = true;
				}
			}
		}
		save(session);
	}
}
