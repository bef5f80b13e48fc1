/*
 * Keeps the in-memory list of AppInfo entries that the client knows about, loaded from a cached
 * app list file when the session starts. Loading first moves an older count-prefixed script list
 * into the app list file if only the script list exists, and otherwise discards the script list.
 * The app list is then read one entry per line, and a line starting with '*' supplies the global
 * config markers that can trigger a refresh of the global config. Callers can replace the whole
 * list from a string, look entries up, or delete .device and .brdt files that no entry references.
 */
package app.cache;

import com.brinetia.mobileclient.appmain.AppMain;

import app.config.AppConfigDataSource;
import app.drawing.FileStore;
import app.writer.ConfigWriter;
import app.definition.AppDownloadItem;
import app.definition.AppInfo;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;

public final class AppListManager
{
  /**
   * Never null after construction. It starts empty and is replaced whole on each load or replace,
   * never edited in place.
   */
  private AppInfo[] apps;

  private ClientSession context;

  public AppListManager(ClientSession sess)
  {
    context = sess;
    // Loads before the constructor returns, so a new manager already holds whatever the cache
    // files contain.
    loadCache();
  }

  private File getAppListFile()
  {
    return new File(FileStore.getFullPath(context, "AppList.txt", StorageLocation.OTHER));
  }

/**
 * The config argument is parsed as a double, so a non-numeric version throws. The catch below then
 * logs it and skips both refresh steps.
 */
private void updateGlobalConfig(String globals, String config) 
{
	try {
		StringBuilder deviceData = new StringBuilder();
		ArrayList<String> appList = new ArrayList<String>();
		AppConfigDataSource ds=new AppConfigDataSource();
		StringBuilder errorStringBuilder = new StringBuilder();
		if (ds.needNewGlobalValues(Double.parseDouble(config))) {
			AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,"Need new Global Config Values");
			
			// deviceData is used by this step and by the element refresh below, so when both run
			// they work on the same builder.
			ServiceRegistry.syncServiceClient.getConfigValues(deviceData, "", appList,
					"configvalues.dat");
		}
		if(ds.needNewGlobalElements(globals)){
			AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,"Need new Global Config Elements");
			// Old global elements are removed before new ones are fetched and written.
			ds.deleteGlobalElements();
			context.fetchGlobalConfig(deviceData,errorStringBuilder);
			ConfigWriter cw=new ConfigWriter(context);
			cw.write(deviceData.toString(),Double.parseDouble(config));
		}
	} catch (Exception e) {
		ServiceRegistry.logger.logError(1,
				"Error in getting globlas file ---", e);
	}
	
	
}
  
  
  
  
  private File getScriptListFile()
  {
    return new File(FileStore.getFullPath(context, "ScriptList.txt", StorageLocation.OTHER));
  }

  private void loadCache()
  {
    BufferedReader reader = null;
    apps = new AppInfo[0];

    File appFile = getAppListFile();
    // This is captured before the migration below. If the migration creates the app list file, the
    // method still returns early and keeps the entries read from the script list, with no second
    // parse.
    boolean appListExists = appFile.exists();

    File scriptFile = getScriptListFile();

    if (scriptFile.exists())
    {
      if (!appListExists)
      {
        readCachedAppList(scriptFile);

        writeAppList(appFile, scriptFile);
      }
      else
      {
        // When both files exist, the app list is authoritative and the old script list is dropped
        // without being read.
        scriptFile.delete();
      }
    }

    if (!appListExists)
    {
      return;
    }

    try
    {
      reader = new BufferedReader(new FileReader(appFile));
      readAppList(reader);
    }
    catch (IOException ex)
    {
      if (context != null)
      {
        context.logger.traceFormatted(SessionTracer.TraceCategory.File,
                                      "Error reading AppList cached data.  %s",
                                      ex.toString());
      }
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  private void readAppList(BufferedReader reader)
      throws IOException
  {
    ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
    String currentLine = null;
    String[] tokens = null;
    while ((currentLine = reader.readLine()) != null)
    {
      if (currentLine.length() > 0)
      {
        // When there are several '*' lines, only the last one is used, because tokens is
        // overwritten each time. Empty lines are skipped.
        if (currentLine.startsWith("*"))
        {
          tokens = StringUtils.split(currentLine, ',');
        }
        else
        {
          appList.add(new AppInfo(currentLine));
        }
      }
    }

    apps = new AppInfo[appList.size()];
    appList.toArray(apps);
    
    // The '*' line carries the global config markers
    if(tokens!=null&&tokens.length>2)
    {
    	context.configVersion=tokens[2];
    	updateGlobalConfig(tokens[1],tokens[2]);
    }
  }

  private void readCachedAppList(File file)
  {
    BufferedReader reader = null;
    ArrayList<AppInfo> appList = new ArrayList<AppInfo>();

    try
    {
      reader = new BufferedReader(new FileReader(file));
      // The first line is the entry count. A missing, empty or unparsable count gives 0, which
      // yields an empty list.
      String count = reader.readLine();

      int counter = 0;
      if ((count != null) && (count.length() > 0))
      {
        try
        {
          counter = Integer.parseInt(count);
        }
        catch (Exception ex)
        {
          counter = 0;
        }
      }

      for (int i = 0; i < counter; i++)
      {
        // Each entry takes seven lines in this fixed order. For example, a count of 2 reads 14
        // more lines. Past end of file, readLine returns null, and those nulls go into AppInfo.
        String name = reader.readLine();
        String majver = reader.readLine();
        String minver = reader.readLine();
        String rev = reader.readLine();
        String build = reader.readLine();
        String isEnabled = reader.readLine();
        String isShared = reader.readLine();

        appList.add(new AppInfo(name, majver, minver, rev, build, isEnabled, isShared));
      }

      apps = new AppInfo[appList.size()];
      appList.toArray(apps);
    }
    catch (IOException ex)
    {
      if (context != null)
      {
        context.logger.traceFormatted(SessionTracer.TraceCategory.File,
                                      "Error reading AppList cached data.  %s",
                                      ex.toString());
      }
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  private void writeAppList(File file, File scriptFile)
  {
    BufferedWriter writer = null;

    try
    {
      writer = new BufferedWriter(new FileWriter(file));

      for (AppInfo app : apps)
      {
        // Each entry is written as one serialized line, which is the per-line format that
        // readAppList parses back.
        writer.write(app.serialize());
        writer.newLine();
      }

      // The old script file is removed only after every entry has been written. If a write throws,
      // the script file is kept.
      scriptFile.delete();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  private static final FilenameFilter deviceFilter = new FilenameFilter()
  {

    @Override
    public boolean accept(File dir, String name)
    {
      // The suffix match is case-sensitive.
      return name.endsWith(".device");
    }
  };

  private static final FilenameFilter brdtFilter = new FilenameFilter()
  {

    @Override
    public boolean accept(File dir, String name)
    {
      return name.endsWith(".brdt");
    }
  };

  public void deleteUnlistedDevices(File directory, ArrayList<String> devices)
  {
    File[] deviceFileList = directory.listFiles(deviceFilter);

    for (int i = 0; i < deviceFileList.length; i++)
    {
      // The file's bare name, not its path, is compared with the list, so the list must hold plain
      // file names.
      if (!devices.contains(deviceFileList[i].getName()))
      {
        deviceFileList[i].delete();
      }
    }
  }

  public void deleteUnlistedBrdt(File directory, ArrayList<String> brdts)
  {
    File[] brdtFileList = directory.listFiles(brdtFilter);

    for (int i = 0; i < brdtFileList.length; i++)
    {
      if (!brdts.contains(brdtFileList[i].getName()))
      {
        brdtFileList[i].delete();
      }
    }
  }

  public void cleanupFiles()
  {
    ArrayList<String> deviceFiles = new ArrayList<String>();
    ArrayList<String> brdtFiles = new ArrayList<String>();

    // The base URL value is used directly as a local directory path.
    File dir = new File(ServiceRegistry.baseUrl.getUrl());

    for (AppInfo app : apps)
    {
      // Every app contributes its device file name and the names of its brdt items. Files in the
      // directory matching neither list are deleted.
      deviceFiles.add(app.getDeviceFile());
      ArrayList<AppDownloadItem> items = app.getBrdtFiles();
      if (items != null)
      {
        for (AppDownloadItem item : items)
        {
          brdtFiles.add(item.getFileName());
        }
      }
    }

    deleteUnlistedDevices(dir, deviceFiles);
    deleteUnlistedBrdt(dir, brdtFiles);
  }

  public AppInfo findApp(String name, String version, String type)
  {
    if (apps == null)
    {
      return null;
    }

    for (AppInfo app : apps)
    {
      // Returns the first entry whose name, version and kind all match exactly, or null. A null
      // name gives no match rather than an exception, because equals is called on the app's value.
      if (app.getName().equals(name)
          && app.getVersion().equals(version)
          && app.getKind().equals(type))
      {
        return app;
      }
    }

    return null;
  }

  public ArrayList<AppInfo> getAvailableApps()
  {
    ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    // The version to match comes from getSuffix and the kind from getValue. Only enabled entries
    // that match both are kept.
    String version = ServiceRegistry.logger.getSuffix();
    String kind = ServiceRegistry.logger.getValue();

    for (AppInfo app : apps)
    {
      if ((app.getKind().equals(kind))
          && (app.getVersion().equals(version))
          && (app.isEnabled()))
      {
        list.add(app);
      }
    }

    // A new list is built on every call and may be empty.
    return list;
  }

  public AppInfo[] getApps()
  {
    // Returns the internal array itself, so callers see the same entries the manager holds.
    return apps;
  }

  public void replaceAppList(String file)
  {
    // The list is cleared first, so a null or empty argument leaves no entries and no cache file.
    apps = new AppInfo[0];

    File appFile = getAppListFile();
    if (appFile.exists())
    {
      appFile.delete();
    }

    if ((file != null) && (file.length() > 0))
    {
      Writer writer = null;

      try
      {
        writer = new FileWriter(appFile);
        writer.write(file);
      }
      catch (IOException ex)
      {
        context.logger.traceFormatted(SessionTracer.TraceCategory.File,
                                      "Error writing AppList cached data.  %s",
                                      ex.toString());
      }
      finally
      {
        if (writer != null)
        {
          try
          {
            writer.close();
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
          }
        }
      }

      try
      {
        // Parsing runs from the string even if writing the file failed, so memory can be updated
        // while the file is not. A '*' line here can trigger the global config refresh.
        readAppList(new BufferedReader(new StringReader(file)));
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
  }
}
