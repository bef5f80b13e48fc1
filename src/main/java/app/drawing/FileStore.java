/*
 * Manages the app's file storage on the device. It resolves the local, repository and database
 * folders either under the external app files directory or under the exporter's data folder,
 * chosen by the session's in-memory storage flag. It also offers helpers to read, write, copy,
 * move, rename and delete files there. getDirectoryFor is the core that getFullPath, fileExists,
 * deleteFile and getFileSize build on, all reading the shared AppMain.controller session.
 * resetStorage chains the clear helpers, wipes the root, rebuilds the device settings and calls
 * ensureDirectories. loadStaleState matches .device files in the OTHER folder against applications
 * to clear their stale flags.
 */
package app.drawing;

import android.content.SharedPreferences;
import android.os.Environment;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.WildcardFileFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.config.AppConfigDataSource;
import app.core2.RememberMe;
import app.cache.StorageLocation;
import app.definition.AppDownloadItem;
import app.definition.AppInfo;
import app.definition.SessionCache;
import app.language.LanguageManager;
import session.ClientSession;
import util.IntBox;
import util.ServiceRegistry;
import util.StringUtils;

public class FileStore {

    /**
     * Relative folder names under the storage root; resetStorage writes LOCAL_DIR, REPOSITORY_DIR
     * and DATABASE_DIR back into the device handler as default paths, and ensureDirectories
     * creates them.
     */
    public static String ROOT_FOLDER ="AcmeMobileClientFiles";
    public static String LOCAL_DIR = StringUtils.joinPaths(ROOT_FOLDER,"LocalFiles/");
    public static String REPOSITORY_DIR = StringUtils.joinPaths(ROOT_FOLDER,"RepositoryFiles/");
    public static String DATABASE_DIR = StringUtils.joinPaths(ROOT_FOLDER,"DataBase");


    /**
     * Deletes the "configuration.db" database through Context.deleteDatabase; any exception is
     * logged at level 1 and not rethrown, so resetStorage keeps going.
     */
    private static void doDeleteConfigurationsDB()
    {
        try
        {
            AppMain.appContext.deleteDatabase("configuration.db");
        }
        catch (Exception ex)
        {
            ServiceRegistry.logger.logError(1,"removeConfigurationsDB", ex);
        }
    }
    /**
     * Deletes the DATABASE folder recursively for the current session, then clears the session's
     * secureHandler.
     */
    public static void clearDatabaseFiles()
    {
        ClientSession session = AppMain.controller;
        String dbDirectory = getDirectoryFor(StorageLocation.DATABASE,session );
        File dbFolder = new File(dbDirectory);
        deleteDir(dbFolder);
        session.secureHandler.clear();
    }
    /**
     * Besides deleting the LOCAL folder, forgets the remembered user and resets the language, so
     * the next start begins without either.
     */
    private static void clearLocalFiles()
    {

        ClientSession session = AppMain.controller;

        String localDirectory = getDirectoryFor(StorageLocation.LOCAL,session );
        File localFolder = new File(localDirectory);
        deleteDir(localFolder);

        RememberMe.forgetUser();
        LanguageManager.resetLanguage();
    }

    private static void removeNotificationsDB()
    {
        try
        {
            AppMain.appContext.deleteDatabase("notificationmessages.db");
        }
        catch (Exception ex)
        {
            ServiceRegistry.logger.logError(1,"removeNotificationsDB", ex);
        }
    }
    /**
     * Deletes the REPOSITORY folder recursively, using the current session's path.
     */
    private static void clearRepositoryFiles()
    {
        ClientSession session = AppMain.controller;

        String repoDirectory = getDirectoryFor(StorageLocation.REPOSITORY,session );
        File repoDir = new File(repoDirectory);
        deleteDir(repoDir);
    }

    /**
     * Returns true only when both names are non-empty, the old file exists, the new one does not
     * and renameTo succeeds; an existing target is never overwritten, and any exception yields
     * false.
     */
    public static boolean renameFile(String oldFileName, String newFileName)
    {
        boolean result = false;
        try
        {
            if (!StringUtils.isEmpty(oldFileName) && !StringUtils.isEmpty(newFileName))
            {

                File oldFile = new File(oldFileName);
                File newFile = new File(newFileName);

                if(oldFile.exists() && !newFile.exists())
                {
                    result = oldFile.renameTo(newFile);
                }
            }

        }
        catch (Exception error)
        {
            result = false;
        }

        return result;
    }

    /**
     * Writes into the external app files directory only when the media state is MEDIA_MOUNTED and
     * the folder is writable; otherwise nothing is written and false is returned.
     */
    public static boolean saveLines(ArrayList<String> lines,String fileName)
    {
        BufferedWriter out = null;
        boolean result = false;
        File BASE_DIR =getExternalDir();

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) && BASE_DIR.canWrite())
        {
            try
            {
                File file = new File(BASE_DIR, fileName);
                FileWriter fileWriter = new FileWriter(file);
                out = new BufferedWriter(fileWriter);
                // Each line gets BufferedWriter.newLine, which uses the platform line separator; a
                // write failure is swallowed, so result stays false.
                for (int i=0; i<lines.size();i++)
                    {
                    out.write(lines.get(i));
                    out.newLine();
                }
                result = true;
            }
            catch(Exception e)
            {

            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        }

        return  result;
    }

    /**
     * Lists the folder's files whose lower-cased name ends in ".configvalues". If the app is
     * marked config-stale and one of them equals its config values file name, the stale flag is
     * cleared and the method returns; otherwise the flag is left unchanged.
     */
    private static  void removeStaleConfigValues(File folderLocation,AppInfo app) {
        String[] configValueFiles= folderLocation.list(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {

                String lowerCase = filename.toLowerCase(Locale.US);
                if(lowerCase.endsWith(".configvalues"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

        });
        if(app.isConfigStale()) {
            for (String fileName : configValueFiles) {
                if (fileName.equals(app.getConfigValuesFile())) {
                    app.setConfigStale(false);
                    return;
                }
            }
        }
    }
    /**
     * Recomputes the app's decisions-stale flag from its download items; no items list means not
     * stale.
     */
    private static  void updateDecisions(File folderLocation,AppInfo app) {
        folderLocation.list(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {

                String lowerCase = filename.toLowerCase(Locale.US);
                if(lowerCase.endsWith(".decisions"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

        });

            // Each item overwrites the flag, so after the loop it is false exactly when the last
            // item is downloaded; an empty list leaves a true flag as it was, and a false flag is
            // never re-checked.
            if (app.getDownloadItems() != null) {
                if (app.isDecisionsStale()) {
                    for (AppDownloadItem item : app.getDownloadItems()) {

                        if (item.isDownloaded()) {
                            app.setDecisionsStale(false);
                        }
                        else
                        {
                            app.setDecisionsStale(true);
                        }
                    }
                }
            }
            else
            {
                app.setDecisionsStale(false);
            }


    }
    /**
     * Adds a separator only when path1 lacks a trailing one: ("a", "b") and ("a/", "b") both give
     * "a/b", while ("a/", "/b") gives "a//b" because path2 is appended unchanged.
     */
    public static String joinPath(String path1, String path2)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(path1);
        if (!path1.endsWith("/"))
        {
            builder.append("/");
        }
        builder.append(path2);
        return builder.toString();
    }

    /**
     * Decodes with the platform default charset and ends every line, including the last, with
     * "\r\n", whatever the source used; closing the reader also closes the stream passed in.
     */
    public static String readStream(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\r\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Copies in 1024-byte blocks; FileOutputStream truncates an existing target. Any failure,
     * checked or not, is rethrown unchecked through rethrow, so callers see IOException without it
     * being declared.
     */
    public static void copyFile(File from, File to)
    {
        try
        {
            InputStream in = new FileInputStream(from);


            OutputStream out = new FileOutputStream(to);

            byte[] buffer = new byte[1024];
            int readLength = 0;

            // read returns -1 at end of stream, which ends the loop.
            while ((readLength=in.read(buffer))>0)
            {
                out.write(buffer, 0, readLength);
            }

            in.close();
            out.close();
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    /**
     * Switches the session to in-memory storage when external storage is not mounted or not
     * writable. It never switches it back. It then creates the three folders under either the
     * internal files directory or the external path; mkdirs on an existing folder is harmless.
     */
    public static void ensureDirectories()
    {
        String localDir =null;
        String repoDir =null;
        String dbDir =null;

        if (!isExternalStorageMounted())
        {
            AppMain.controller.deviceHandler.setInMemStorage(true);
        }
        else if (!getExternalDir().canWrite())
        {
            AppMain.controller.deviceHandler.setInMemStorage(true);
        }

        String path = AppMain.appContext.getFilesDir().getAbsolutePath();

        if (!AppMain.controller.deviceHandler.isInMemStorage())
        {
            path =  getExternalPath() ;
        }

        localDir = path + "/" + LOCAL_DIR;
        repoDir = path + "/" + REPOSITORY_DIR;
        dbDir = path + "/" + DATABASE_DIR;
        new File(localDir).mkdirs();
        new File(repoDir).mkdirs();
        new File(dbDir).mkdirs();

    }

    /**
     * Deletes the exact file when it exists. Otherwise the name is used as a WildcardFileFilter
     * pattern in the parent folder, and every match is deleted.
     */
    public static void deleteFile(String filename,StorageLocation location)
    {
        ClientSession session = AppMain.controller;

        String path = getFullPath(session,filename,location);
        File file = new File(path);
        if(file.exists())
        {
            file.delete();
        }
        else
        {
            //if we didn't find a match, lets do a search.
             File filePath = file.getParentFile();
             File[] files = filePath.listFiles(new WildcardFileFilter(file.getName()));
             if(files != null)
             {
                 for (File file2 : files)
                 {
                    if(file2!= null)
                    {
                        if(file2.exists())
                            file2.delete();
                    }

                 }
             }
        }
    }

    /**
     * Ignores anything that is not a directory and swallows every error. deleteContents and
     * deleteDir call each other to go down the folder tree.
     */
    private static void deleteDir(File dir)
    {
        try
        {
            if(!dir.isDirectory())
            {
                return;
            }

            deleteContents(dir);
            dir.delete();
        }
        catch (Exception error)
        {
        }
    }

    /**
     * Deletes each file and, through deleteDir, each subfolder, then also deletes dir itself at
     * the end; resetStorage relies on this to remove the root folder.
     */
    private static void deleteContents(File dir)
    {
        try
        {
            if(!dir.isDirectory())
            {
                return;
            }

            File files[]=dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteDir(files[i]);

                }
                else
                {

                    files[i].delete();
                }
            }

            dir.delete();
        }
        catch (Exception error)
        {
        }
    }

    /**
     * Resolves the name through getFullPath for the given location and checks only that the path
     * exists.
     */
    public static boolean fileExists(String fileName,StorageLocation location)
    {
        ClientSession session = AppMain.controller;
        String targetPath = getFullPath(session, fileName, location);
        File targetFile = new File(targetPath);

        return targetFile.exists();
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; a read-only mount returns false, since files cannot be
     * written there.
     */
    public static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            //We Can Read, But Not Write
            return false;
        }

        return false;
    }

    /**
     * The root is the external files directory unless deviceHandler is null or in-memory storage
     * is on, in which case it is the exporter's data folder. Every folder result ends in "/", so
     * getFullPath can append a bare file name.
     */
    public static String getDirectoryFor(StorageLocation location, ClientSession session)
    {
        String root;

        if (session.deviceHandler != null && !session.deviceHandler.isInMemStorage())
        {
            root = getExternalPath();
        }
        else
        {
            root = util.ServiceRegistry.exporter.getDataFolder();
        }
        switch (location)
        {
            case LOCAL:
            {
                return StringUtils.joinPaths(root, session.deviceHandler.getLocalFilePath() + "/");
            }
            case REPOSITORY:
            {
                return StringUtils.joinPaths(root, session.deviceHandler.getRepositoryPath() + "/");
            }
            case DATABASE:
            {
                return StringUtils.joinPaths(root, session.deviceHandler.getLocalDbPath() + "/");
            }
            // OTHER ignores the chosen root and always uses the exporter's data folder.
            case OTHER:
            {
                return ServiceRegistry.exporter.getDataFolder() + "/";
            }
            default:
            {
                return "";
            }
        }
    }

    /**
     * Same directory as getExternalDir, returned as an absolute path string.
     */
    public static String getExternalPath()
    {
        return AppMain.appContext.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * Plain string concatenation: a LOCAL folder ".../LocalFiles/" plus "a.txt" gives
     * ".../LocalFiles/a.txt". A name with its own leading "/" would double the separator.
     */
    public static String getFullPath(ClientSession session, String fileName, StorageLocation location)
    {
        String directory = getDirectoryFor(location,session);
        String fullPath = directory.concat(fileName);
        return fullPath;
    }

    public static String getDirectory(ClientSession session, StorageLocation location)
    {
        String directory = getDirectoryFor(location,session);
        return directory;
    }

    /**
     * Returns 0 both for a missing file and for an empty one, so callers cannot tell them apart by
     * this value.
     */
    public static long getFileSize(String fileName, StorageLocation location)
    {
        ClientSession session = AppMain.controller;
        String targetPath = getFullPath(session, fileName, location);
        File targetFile = new File(targetPath);

        if(targetFile.exists())
        {
            return targetFile.length();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Resolves "." and ".." (and links), then drops one leading slash: "/data/a/../b" gives
     * "data/b". A relative path resolves against the root, an app process's working directory.
     * Returns null on failure.
     */
    public static String normalizePath(String filePath)
    {
        try
        {
            File f = new File("/", filePath);
            String result = f.getCanonicalPath();
            if(result.startsWith("/"))
            {
                result = result.substring(1);
            }

            return result;
        }
        catch (Exception error)
        {
            return null;
        }

    }

    /**
     * Picks the same root as getDirectoryFor, without any sub-folder.
     */
    public static String getRootPath(ClientSession session)
    {
        String root;

        if (session.deviceHandler != null && !session.deviceHandler.isInMemStorage())
        {
            root = getExternalPath();
        }
        else
        {
            root = ServiceRegistry.exporter.getDataFolder();
        }

        return root;
    }

    public static File getExternalDir()
    {
        return  AppMain.appContext.getExternalFilesDir(null);
    }



    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the preferences.
     */
    public static SharedPreferences getPreferences()
    {
        return AppMain.appContext.getSharedPreferences("TCANDROID", 0);
    }


    /**
     * Reads through readStream, so the returned text has "\r\n" line endings.
     */
    public static String readFileText(String filePath) throws IOException
    {
        File file = new File(filePath);
        String resultXml = null;

        FileInputStream fis = new FileInputStream(file);
        resultXml = readStream(fis);
        fis.close();
        return  resultXml;
    }

    /**
     * Resolves targetPath under the storage root, canonicalizes it and returns true only if the
     * result starts with the local files folder under the same root. With root "/r" and local path
     * "L/", "L/a.txt" passes, while "L/../x" becomes "/r/x" and fails. The prefix itself is not
     * canonicalized, and any exception gives false.
     */
    public static boolean isSafePath(String targetPath)
    {
        try
        {
            ClientSession session = ServiceRegistry.logger.getClientSession();
            session.deviceHandler.getLocalFilePath();

            // Falls back to in-memory storage first when the external folder is missing or
            // unwritable, so both paths below use the same root.
            if (!session.deviceHandler.isInMemStorage())
            {
                File extDir = FileStore.getExternalDir();

                if (extDir == null || !extDir.canWrite())
                {
                    session.deviceHandler.setInMemStorage(true);
                }
            }

            String resultPath = "";
            String safePath = "";

            if (session.deviceHandler.isInMemStorage())
            {
                resultPath = FileStore.joinPath(ServiceRegistry.exporter.getDataFolder(), targetPath);
                safePath = FileStore.joinPath(ServiceRegistry.exporter.getDataFolder(), session.deviceHandler.getLocalFilePath());
            }
            else
            {
                File extDir = FileStore.getExternalDir();
                resultPath = FileStore.joinPath(extDir.getAbsolutePath(), targetPath);
                safePath = FileStore.joinPath(extDir.getAbsolutePath(), session.deviceHandler.getLocalFilePath());
            }

            File resultFile = new File(resultPath);
            String absPath = null;

            try
            {
                absPath = resultFile.getCanonicalPath();
            }
            catch (IOException e)
            {
                return false;
            }

            if (absPath.startsWith(safePath))
            {
                return true;
            }
        }
        catch (Exception error)
        {
            return false;
        }

        return false;
    }

    /**
     * Checks a name in the OTHER folder, which is always the exporter's data folder.
     */
    public static boolean otherFileExists(String fileName)
    {
        return FileStore.fileExists(fileName, StorageLocation.OTHER);
    }

    /**
     * Lists the ".device" files in the OTHER folder, matched case-insensitively, and works only
     * when there is at least one. Each application first runs the config and decisions checks and
     * is then mapped by its device file name. Each listed file found in that map clears that
     * application's stale flag; applications without a file keep their flag. Two applications with
     * the same device file name share one map entry, so only the later one is cleared. Errors are
     * logged at level 1.
     */
    public static void loadStaleState(final ClientSession session, List<AppInfo> applications)
    {
        ServiceRegistry.logger.logError(3, "loading StaleState for applications ", null);

        if (applications != null && applications.size()>0)
        {
            try
            {
                String filePath = getDirectory(session, StorageLocation.OTHER);

                File folderLocation = new File(filePath);
                String[] matchingFileNames = folderLocation.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {

                        String lowerCase = filename.toLowerCase(Locale.US);
                        if (lowerCase.endsWith(".device")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                if (matchingFileNames.length > 0)
                {
                    AppConfigDataSource dataSource = new AppConfigDataSource();

                    Iterator<AppInfo> it = applications.iterator();
                    AppInfo temp;
                    final HashMap<String, AppInfo> appList = new HashMap<String, AppInfo>();

                    while (it.hasNext())
                    {
                        temp = it.next();

                        //Checking for Stale Configuration
                        removeStaleConfigValues(folderLocation,temp);
                        updateDecisions(folderLocation,temp);
                        appList.put(temp.getDeviceFile(), temp);
                    }


                    for (int i = 0; i < matchingFileNames.length; i++) {

                        if(appList.containsKey(matchingFileNames[i])){
                            appList.get(matchingFileNames[i]).setStale(false);
                        }

                    }
                }
            }
            catch (Exception error)
            {
                ServiceRegistry.logger.logError(1, "Error loading StaleState", error);
            }
        }
    }

    /**
     * An empty fileName counts as success. A name containing one of the three folder names is
     * taken as relative to the storage root; any other name is relative to the LOCAL folder.
     */
    public static boolean moveFile(String fileName, String filePath,StorageLocation location)
    {
        boolean result = true;
        if(StringUtils.isEmpty(fileName))
        {
            return true;
        }

        try
        {
            String currentPath = "" ;
            String newPath ="";
            if(fileName.contains("LocalFiles") || fileName.contains("RepositoryFiles") || fileName.contains("DataBase"))
            {
                currentPath = getRootPath(AppMain.controller) + "/" + fileName;
                newPath = getRootPath(AppMain.controller) + "/" + filePath;

            }
            else
            {
                currentPath = getDirectoryFor(StorageLocation.LOCAL,AppMain.controller) + fileName;
                newPath = getDirectoryFor(StorageLocation.LOCAL,AppMain.controller) + filePath;

            }
            File currentFile = null;
            if(!StringUtils.isEmpty(currentPath) && !StringUtils.isEmpty(currentPath) )
            {
                currentFile = new File(currentPath);
                // A missing source file leaves result true. Example: "a/x.txt" to "a/y.txt" has
                // the same folder and is renamed, and the rename's own result is ignored.
                // "a/x.txt" to "b" differs, so newPath is treated as a folder: the file is copied
                // to "b/x.txt" and the source is deleted.
                if(currentFile.exists())
                {
                    String currentDirectory = currentPath.substring(0,currentPath.lastIndexOf("/")).trim();
                    String newDirectory =  newPath.substring(0,newPath.lastIndexOf("/")).trim();

                    if(currentDirectory.equals(newDirectory))
                    {

                         renameFile(currentPath,newPath);
                    }
                    else
                    {
                        String currentFileName = currentFile.getName();
                        File newFile = new File(newPath+ "/" +currentFileName);
                        copyFile(currentFile,newFile);
                        currentFile.delete();
                    }
                }
            }
            else
            {
                return false;
            }
        }

        catch (Exception error)
        {
            result = false;
        }

        return  result;
    }

    /**
     * The connection settings are read before the root folder is wiped, then written back with the
     * storage paths reset to their defaults and internal storage off, their folders made again,
     * and saved. The clear steps above still use the old session's paths.
     */
    public static void resetStorage(boolean initSession) {

        // Runs the clear steps first: they delete the database, local and repository folders and
        // the two databases.
        clearDatabaseFiles();
        clearLocalFiles();
        clearRepositoryFiles();
        removeNotificationsDB();
        doDeleteConfigurationsDB();

        String root = util.ServiceRegistry.exporter.getDataFolder();
        File rootDir = new File(root);


        ClientSession session = AppMain.controller;
        String deviceName = session.deviceHandler.getDeviceName();
        String hostIp = session.deviceHandler.getHostIp();
        int hostPort = session.deviceHandler.getHostPort();
        int hostHttpPort = session.deviceHandler.getHostHttpPort();
        boolean tcpIp =  session.deviceHandler.isTcpIp();
        boolean https =  session.deviceHandler.isHttps();
        int timeout = session.deviceHandler.getCommTimeOut();
        int shortTimeOut=  session.deviceHandler.getCommTimeOutShort();
        // Wipes everything under the exporter data folder, including the folder itself, after the
        // connection settings above have been captured.
        deleteContents(rootDir);
        SessionCache.getInstance().clear();

        // With initSession a fresh ClientSession replaces AppMain.controller: the platform name
        // goes to the sync client when set, the screen grid is sized from the device handler, and
        // queueCount is filled when counting the transaction records succeeds. Without it the old
        // session is kept and only its settings are overwritten.
        if (initSession) {


            session = new ClientSession();
            AppMain.controller = session;

            if (!StringUtils.isEmpty(session.deviceHandler.getPlatformId()))
            {
                ServiceRegistry.syncServiceClient.setPlatformName(session.deviceHandler.getPlatformId());

            }

            session.initialized = true;
            session.grid.pushScreen(session.deviceHandler.getScreenRows(), session.deviceHandler.getScreenCols());
            session.setFlagsDefault();

            IntBox i = new IntBox();
            if(session.countTransRecords(0,'0',i))
            {
                session.queueCount = i.count;
            }
        }

        session.deviceHandler.setDeviceName(deviceName);
        session.deviceHandler.setHostIp(hostIp );
        session.deviceHandler.setHostPort(hostPort);
        session.deviceHandler.setHostHttpPort(hostHttpPort);
        session.deviceHandler.setTcpIpCommType(tcpIp);
        session.deviceHandler.setHttpsComm( https);
        session.deviceHandler.setCommTimeOut(timeout);
        session.deviceHandler.setCommTimeOutShort(shortTimeOut);
        // The last instance is cleared, and in-memory storage is turned off before
        // ensureDirectories runs, which may turn it back on if external storage is unusable; save
        // then stores whichever value results.
        session.deviceHandler.setLastInstance("");
        session.deviceHandler.setInMemStorage(false);
        session.deviceHandler.setLocalFilePath(LOCAL_DIR);
        session.deviceHandler.setRepositoryPath(REPOSITORY_DIR);
        session.deviceHandler.setLocalDbPath(DATABASE_DIR);
        ensureDirectories();

        session.deviceHandler.save();

    }

    // Rethrows any throwable without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased, so the original throwable object is thrown as is. The
        // RuntimeException return type is never produced; it only lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }

}
