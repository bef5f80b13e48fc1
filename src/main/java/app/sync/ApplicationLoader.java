/*
 * Declares the progress and dialog callbacks that a concrete loader supplies, and uses them to
 * fetch, check and report on application files. obtainApplicationFile and downloadApplicationFile
 * follow the same order: use an existing local file, report it missing when communication is off,
 * or else ask ServiceRegistry.syncServiceClient for it, retrying once on DuplicateLicensedUser for
 * an active user. A fetched application file is read and verified through checkDeviceFile. Its
 * repository lists are then merged and downloaded while progress advances. Failures come back as a
 * ResultCode, with user text appended to the caller's userMsg buffer. refreshApplications updates
 * the session from the server and then rebuilds the visible list through getApplications.
 */
package app.sync;

import android.util.Log;

import app.license.ResultCode;

import com.brinetia.mobileclient.appmain.AppMain;

import session.ClientSession;
import session.UserRole;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.drawing.FileStore;

import app.definition.AppDownloadItem;
import app.definition.AppInfo;

import util.BooleanHolder;
import util.ServiceRegistry;
import util.Stopwatch;
import util.StringUtils;

import app.cache.RepositoryFile;
import app.cache.RepositoryList;
import app.cache.ScriptFileCache;
import app.cache.StorageLocation;

import app.config.ConfigItemParser;

import app.language.LanguageManager;

import app.core2.EncryptionHelper;

/**
 * Abstract progress and dialog surface, plus fetching, validating and licensing of application
 * files. Most progress updates go through ServiceRegistry.applicationLoader; only some calls use this
 * instance directly.
 */
public abstract class ApplicationLoader
{
   public abstract void setProgressRange(int from, int to);

   public abstract boolean confirmSessionTerminate();

   public abstract void hideProgress();

   /** Stops the comm timeout poller, then hides the progress display (hideProgress only hides it). */
   public abstract void stopProgress();

   public abstract int getProgress();

   public abstract boolean changeExpiredPassword();

   public abstract boolean acceptPrivacyTerms(String terms);

   public abstract void setProgress(int val);

   public abstract void setCommRunning(boolean running);

   public abstract void showMessage(String message);

   public abstract void showDialog(String message, String caption);

   public abstract void showProgress(String message);

   public abstract void showProgressBar(String message);

   public abstract void updateProgressMessage(String message);

   /** Shows the progress display with its last message. */
   public abstract void show();

   /**
    * Acts only when ".device" appears after the first character of the name, and otherwise returns
    * OK with bytes untouched. The text before ".device" is split on '+'. A fourth field that
    * differs from the current handle's version becomes the new version, and the file is moved to
    * the trimmed name. For example, "a+b+c+5.device" against version 4 sets version 5 and device
    * file "a+b+c+5.device". The file is then read into bytes and verified.
    */
   private ResultCode checkDeviceFile(String fileName, ClientSession sess, ArrayList<String> bytes, StringBuffer userMsg)
   {
      ResultCode rc = ResultCode.OK;
      String f = fileName.toString();
      int p = f.indexOf(".device");
      if (p > 0)
      {
         f = f.substring(0, p);
         String[] pts = StringUtils.split(f, '+');
         if (pts.length > 3 && !pts[3].equals(sess.currentHandle.getVersion()))
         {
            sess.deviceFile = f + ".device";
            sess.currentHandle.setVersionAndFileName(pts[3], sess.deviceFile);
            // The move happens before the read, so the lines below come from the renamed file.
            FileStore.moveFile(fileName, sess.deviceFile, StorageLocation.OTHER);
            fileName = sess.deviceFile;
            // If the user declines, the method stops before reading anything and no text is added
            // to userMsg.
            if (!sess.confirm(LanguageManager.getMainString("NewerAppRunning"), true))
            {
               return ResultCode.UnhandledMessage;
            }
         }

         ServiceRegistry.applicationLoader.setProgress(80);
         ScriptFileCache.readLines(sess, fileName, bytes);
         ServiceRegistry.applicationLoader.setProgress(90);
         // A list that fails verification is cleared and its file deleted. The next
         // obtainApplicationFile call then finds no local file and fetches it again.
         if (!EncryptionHelper.verifyList(bytes))
         {
            bytes.clear();
            ScriptFileCache.deleteFile(fileName);
            userMsg.append(LanguageManager.getMainString("LoadingApp" + '+' + "Validation"));
            return ResultCode.ClientProcessError;
         }
      }

      return rc;
   }

   /**
    * Clears userMsg first, and only CannotConnect and CommTimeOut add text to it. Callers test
    * userMsg.length() rather than the result code, so other non-OK codes do not stop them.
    */
   private ResultCode loadCommonRepo(String repoName, ClientSession sess, HashMap<String, RepositoryFile> list, StringBuffer userMsg)
   {
      userMsg.setLength(0);
      ArrayList<String> bytes = new ArrayList();
      RepositoryList repos = sess.getRepositoryList();
      ResultCode rc = repos.fetchListForApp(repoName, sess, list, bytes);
      if (rc == ResultCode.CannotConnect)
      {
         userMsg.append(LanguageManager.getMainString("CommCannotConnectStatus"));
      }
      else if (rc == ResultCode.CommTimeOut)
      {
         userMsg.append(LanguageManager.getMainString("CommTimedOutStatus"));
      }

      return rc;
   }

   /**
    * A secure user gets a modifiable copy of every app. MobileClientUser and
    * MCApplicationDeveloper get only the apps that pass checkAccess. Any other role gets
    * Arrays.asList over the array, a fixed-size view where add or remove throws
    * UnsupportedOperationException.
    */
   public List<AppInfo> getApplications()
   {
      AppInfo[] apps = AppMain.controller.getOutputHandler().getApps();
      List list;
      if (AppMain.controller.isCurrentUserSecure())
      {
         list = new ArrayList<>(Arrays.asList(apps));
      }
      else if (AppMain.controller.getCurrentUser().role == UserRole.MobileClientUser || AppMain.controller.getCurrentUser().role == UserRole.MCApplicationDeveloper)
      {
         list = new ArrayList<>();
         for (int i = 0; i < apps.length; ++i)
         {
            if (AppMain.controller.checkAccess(apps[i].getAppId()))
            {
               list.add(apps[i]);
            }
         }
      }
      else
      {
         list = Arrays.asList(apps);
      }
      return list;
   }

   /**
    * Online starts true only when connecting is not blocked and communication is enabled, and
    * isLicensed mirrors that. A ping that cannot connect blocks further connecting and switches to
    * offline. The user config is fetched in either case.
    */
   public List<AppInfo> refreshApplications(ClientSession sess, BooleanHolder isLicensed, boolean refreshTables)
   {
      boolean Online = false;
      if (!sess.connectBlocked && sess.isCommEnabled())
      {
         Online = true;
      }

      if (isLicensed != null)
      {
         isLicensed.flag = Online;
      }

      // The session is marked busy for the refresh, and its previous busy state is put back at the
      // end.
      boolean wasBusy = sess.busy;
      StringBuilder message = new StringBuilder();
      sess.busy = true;
      ResultCode rc = ResultCode.OK;
      if (Online)
      {
         rc = sess.pingServerForUser(false, false, message);
         if (rc == ResultCode.CannotConnect)
         {
            sess.connectBlocked = true;
            if (isLicensed != null)
            {
               isLicensed.flag = false;
            }
            Online = false;
         }
      }

      sess.fetchUserConfig(true, message);

      if (Online)
      {
         // With no network available, the output handler's app list is emptied.
         if (!AppMain.deviceInfo.isNetworkAvailable())
         {
            clearSession(sess);
         }

         // Replacing the builder drops any text left by the ping or the config fetch before the
         // authorizer command runs.
         message = new StringBuilder();
         if (refreshTables)
         {
            sess.sendAuthorizerCommand(sess.getCurrentUser().getUserName(), true, message);
         }
      }

      sess.busy = wasBusy;
      // The block set after a failed ping lasts only for this call.
      sess.connectBlocked = false;
      return getApplications();
   }

   public boolean isApplicationCached(ClientSession sess, AppDownloadItem def, ArrayList<String> bytes) {
      ArrayList<String> repotypes = new ArrayList<>();
      ArrayList<String> out = new ArrayList<>();

      if (def == null) {
         return false;
      }

      String fname = def.getFileName();

      File file = new File(FileStore.getFullPath(sess, fname, StorageLocation.OTHER));

      // An empty file name counts as not cached, even if the resolved path exists. Lines are read
      // into a separate list and appended, so bytes keeps whatever it held before.
      if (fname.length() > 0 && file.exists()) {
         ScriptFileCache.readLines(sess, fname, out);
         bytes.addAll(out);
         return true;
      }
      else
         return false;
   }

   /**
    * Returns ClientProcessError for an empty name, a failed local verification, and the offline
    * missing-file case. Otherwise it returns the result of the server fetch or of the repository
    * download.
    */
   public ResultCode obtainApplicationFile(ClientSession sess, String fileName, ArrayList<String> bytes, boolean forceReload, StringBuffer userMsg)
   {
      ResultCode rc = ResultCode.ClientProcessError;
      StringBuilder buff = new StringBuilder();
      ArrayList<String> messages = new ArrayList();
      int pos = 0;
      if (StringUtils.isEmpty(fileName))
      {
         userMsg.append(LanguageManager.getString(0, "FileMissing"));
         return rc;
      }
      else {
         File file = new File(FileStore.getFullPath(sess, fileName, StorageLocation.OTHER));
         if (fileName.length() > 0 && file.exists())
         {
            // The local-file path turns the communication indicator off, because no server call
            // follows unless the handle is enabled.
            ServiceRegistry.applicationLoader.setCommRunning(false);
            ApplicationLoader loader = ServiceRegistry.applicationLoader;
            loader.setProgressRange(loader.getProgress(), 100);
            ScriptFileCache.readLines(sess, fileName, bytes);
            ServiceRegistry.applicationLoader.setProgress(80);
            if (!EncryptionHelper.verifyList(bytes))
            {
               bytes.clear();
               ScriptFileCache.deleteFile(fileName);
               userMsg.append(LanguageManager.getMainString("LoadingApp" + '+' + "Validation"));
               return rc;
            }
            else
            {
               ServiceRegistry.applicationLoader.setProgress(100);
               // After a successful verification, config values are requested only for an enabled
               // handle.
               if (sess.currentHandle.isEnabled())
               {
                  ServiceRegistry.syncServiceClient.getConfigValues(buff, sess.currentHandle.getName(), messages, sess.currentHandle.getDetails());
               }

               return ResultCode.OK;
            }
         }
         else if (!sess.isCommEnabled())
         {
            // The first '+' field names the family shown in the FileMissing text. For example,
            // "Sales+x+y+3" gives "Sales".
            String family = StringUtils.split(fileName, '+')[0];
            userMsg.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("FileMissing"), new String[]{family}));
            ServiceRegistry.applicationLoader.stopProgress();
         }
         else
         {
            ServiceRegistry.applicationLoader.setProgressRange(0, 10);
            rc = ServiceRegistry.syncServiceClient.getAppFile(fileName, buff, messages);
            // Only a timeout on the retry adds text here. Any other retry result is handled by the
            // branches below.
            if (rc == ResultCode.DuplicateLicensedUser && sess.isCurrentUserActive())
            {
               rc = ServiceRegistry.syncServiceClient.getAppFile(fileName, buff, messages);
               if (rc == ResultCode.CommTimeOut)
               {
                  userMsg.append(LanguageManager.getString(0, "CommTimedOutStatus"));
                  return rc;
               }
            }

            if (rc == ResultCode.OK)
            {
               // Reads and verifies the fetched file. A non-OK status is returned as is, with any
               // text checkDeviceFile appended.
               ResultCode status = checkDeviceFile(fileName, sess, bytes, userMsg);
               if (status != ResultCode.OK) {
                  return status;
               }

               ApplicationLoader loader3 = ServiceRegistry.applicationLoader;
               loader3.setProgress(100);
               // This map receives the COMMON repository entries first, and it is then merged with
               // the reply in buff.
               HashMap<String, RepositoryFile> repotypes = new HashMap<>();
               status = loadCommonRepo("COMMON", sess, repotypes, userMsg);
               if (userMsg.length() > 0) {
                  return status;
               }

               // When the merge reports false, the repository list for the file itself is fetched
               // into the same map.
               boolean commonLoaded = sess.getRepositoryList().mergeFromString(buff, repotypes, fileName);
               if (sess.currentHandle != null && sess.currentHandle.isEnabled())
               {
                  ServiceRegistry.syncServiceClient.getConfigValues(buff, sess.currentHandle.getName(), messages, sess.currentHandle.getDetails());
               }

               ApplicationLoader loader4 = ServiceRegistry.applicationLoader;
               loader4.setProgressRange(loader4.getProgress(), 20);
               if (!commonLoaded) {

                  status = loadCommonRepo(fileName, sess, repotypes, userMsg);
                  if (userMsg.length() > 0) {
                     return status;
                  }
               }
               ServiceRegistry.applicationLoader.setProgress(100);
               // The merged list is saved before any repository file is downloaded.
               sess.getRepositoryList().forceSave();
               // The progress reached so far is captured once, so every callback measures from the
               // same base.
               final int sofar = ServiceRegistry.applicationLoader.getProgress();
               Stopwatch stopwatch = new Stopwatch(true);
               status = sess.getRepositoryList().downloadFiles(repotypes, sess, true, messages, commonLoaded, new RepositoryList.ProgressListener()
               {
                  int progress = 0;

                  @Override
                  public void onProgress(double pct) {
                     // This callback updates this instance directly, while the range below goes
                     // through the registry.
                     ApplicationLoader.this.setProgress(100);
                     // the download fills up to 70 points beyond the progress reached before it
                     progress = (int)(sofar + pct * 70.0);
                     // With sofar 20 and pct 0.5, progress becomes 20 + 35 = 55. The range is then
                     // set from the current progress up to 55.
                     ApplicationLoader loader = ServiceRegistry.applicationLoader;
                     loader.setProgressRange(loader.getProgress(), progress);
                  }
               });
               stopwatch.stop("Finished getting ALL repos files");
               // These two calls go to this instance rather than to
               // ServiceRegistry.applicationLoader.
               setProgressRange(ServiceRegistry.applicationLoader.getProgress(), 100);
               setProgress(100);
               try {
                  // For "A+B+C+4.device" the tokens are [A, B, C, 4], and parseAll receives bytes,
                  // B, C, A, 4. Names with fewer than four fields skip parsing.
                  String[] tokens = StringUtils.split((fileName.replace(".device", "")), '+');

                  if (tokens.length >= 4) {
                     ConfigItemParser configItemParser = new ConfigItemParser();
                     configItemParser.parseAll(bytes, tokens[1], tokens[2], tokens[0], tokens[3]);
                  }
               }catch(Exception ex){
                  ServiceRegistry.logger.logError(1, "Error Parsing and Loading Configuration Items",ex);
               }

               return status;
            }
            else if (rc == ResultCode.ErrorReply)
            {
               // On ErrorReply the server's messages are shown one per line. The generic text is
               // used only when the server sent none.
               if (messages.size() > 0)
               {
                  for(pos = 0; pos < messages.size(); ++pos)
                  {
                     userMsg.append(messages.get(pos));
                     userMsg.append("\n");
                  }
               }
               else
               {
                  userMsg.append(LanguageManager.getMainString(rc.getMessageKey()));
               }

               return rc;
            }
            else
            {
               // Any other code is logged under the tag "MainFormBase" and reported with its own
               // message key.
               Log.d("MainFormBase", "obtainApplicationFile: Status is  " + rc.getMessageKey());
               userMsg.append(LanguageManager.getMainString(rc.getMessageKey()));
               return rc;
            }
         }
      }
      // This point is reached only from the offline missing-file branch.
      return rc;
   }

   /**
    * Works like obtainApplicationFile but uses the decision-table request. An existing local file
    * returns OK without being read or verified, and the offline message shows the display name
    * instead of the family.
    */
   public ResultCode downloadApplicationFile(ClientSession sess, AppDownloadItem appDef, StringBuffer userMsg)
   {
      ResultCode rc = ResultCode.ClientProcessError;
      StringBuilder buff = new StringBuilder();
      ArrayList<String> messages = new ArrayList();
      int pos = 0;
      if (appDef == null) {
         userMsg.append(LanguageManager.getString(0, "FileMissing"));
         return rc;
      }
      else {
         String fileName = appDef.getFileName();
         File file = new File(FileStore.getFullPath(sess, fileName, StorageLocation.OTHER));
         if (fileName.length() > 0 && file.exists())
         {
            ServiceRegistry.applicationLoader.setCommRunning(false);
            ApplicationLoader loader = ServiceRegistry.applicationLoader;
            loader.setProgressRange(loader.getProgress(), 100);
            return ResultCode.OK;
         }
         else if (!sess.isCommEnabled())
         {
            String family = appDef.getDisplayName();
            userMsg.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("FileMissing"), new String[]{family}));
            ServiceRegistry.applicationLoader.stopProgress();
         }
         else
         {
            ServiceRegistry.applicationLoader.setProgressRange(0, 10);
            rc = ServiceRegistry.syncServiceClient.getDecisionTable(buff, messages, appDef);
            // The retry on DuplicateLicensedUser mirrors obtainApplicationFile. Only a timeout on
            // the retry adds text here.
            if (rc == ResultCode.DuplicateLicensedUser && sess.isCurrentUserActive())
            {
               rc = ServiceRegistry.syncServiceClient.getDecisionTable(buff, messages, appDef);
               if (rc == ResultCode.CommTimeOut)
               {
                  userMsg.append(LanguageManager.getString(0, "CommTimedOutStatus"));
                  return rc;
               }
            }

            if (rc == ResultCode.OK) {
               ApplicationLoader loader3 = ServiceRegistry.applicationLoader;
               loader3.setProgress(100);
               return rc;
            }
            else if (rc == ResultCode.ErrorReply) {
               if (messages.size() > 0)   {
                  for(pos = 0; pos < messages.size(); ++pos)   {
                     userMsg.append(messages.get(pos));
                     userMsg.append("\n");
                  }
               }
               else{
                  userMsg.append(LanguageManager.getMainString(rc.getMessageKey()));
               }

               return rc;
            }
            else{
               userMsg.append(LanguageManager.getMainString(rc.getMessageKey()));
               return rc;
            }
         }
      }
      // Reached only from the offline branch, still carrying ClientProcessError.
      return rc;
   }

   public void clearSession(ClientSession sess)
   {
      // Replaces the output handler's app list with null.
      sess.getOutputHandler().replaceAppList(null);
   }

   public abstract boolean askYesNo(String message, boolean answerWithoutScreen);
}
