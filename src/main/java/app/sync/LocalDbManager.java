/*
 * Pulls a full database for a table name from the server into a local file. It records the sync
 * state and per-table schemas, then rewrites the file encrypted under the password the server
 * returned. pullFullDB runs the steps in order: requestFullUpdate, storing the sync value, table
 * versions and password in the secure handler, copyDocumentsToDb, then encryptDatabase.
 * getStatusMessage turns a ResultCode ordinal, or -1, into user text. DB_PREFIX and pulling are
 * static, so every instance shares them.
 */
package app.sync;

import app.license.ResultCode;

import app.client.ConfigSource;

import app.core2.EncryptionHelper;

import app.drawing.FileStore;

import app.cache.DbMetaCache;
import app.cache.SchemaCache;
import app.cache.StorageLocation;
import app.cache.TableSchema;

import app.language.LanguageManager;

import com.brinetia.mobileclient.appmain.AppMain;

import session.ClientSession;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import util.LongBox;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

public abstract class LocalDbManager
{

   /**
    * Set to (char) 1 by the constructor.
    */
   protected final char mode;
   /**
    * Not final, so changing it changes every database file name built later by
    * getDatabaseFileName.
    */
   public static String DB_PREFIX = "DB_";
   public static boolean pulling = false;

   public LocalDbManager()
   {
      this.mode = (char) 1;
   }

   /**
    * Exports the existing database into a temporary file attached with the stored password, then
    * puts that file in place of the original. If the SQL steps fail, the database is closed and
    * the temporary file deleted before the exception is rethrown.
    */
   protected void encryptDatabase(String tableName) throws Exception
   {
      ServiceRegistry.logger.logError(2, "Encrypting Database -----------------------------", null);
      try
      {
         String dbName = ServiceRegistry.localDbManager.getDatabaseFileName(tableName);
         String dbPath = FileStore.getFullPath(AppMain.controller, dbName, StorageLocation.DATABASE);
         File oldFile = new File(dbPath);
         // The temporary file is created in the database directory, with prefix "enc" and the
         // database name as suffix.
         File tempfile = File.createTempFile("enc", dbName, new File(FileStore.getDirectory(AppMain.controller, StorageLocation.DATABASE)));
         String  encPass = AppMain.controller.secureHandler.getEncPassword(tableName);
         // The stored password is kept AES-encrypted and is decrypted here before it reaches SQL.
         encPass = EncryptionHelper.decryptAes(encPass, EncryptionHelper.buildStaticKey());
         SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, "", null, SQLiteDatabase.OPEN_READWRITE);
         try
         {
            // Both the path and the password go into the statement as SQL string literals, so each
            // is quoted through quoteLiteral.
            db.rawExecSQL("ATTACH DATABASE " + quoteLiteral(tempfile.toString()) + " AS encrypted KEY " + quoteLiteral(encPass) + ";");
            db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
            db.rawExecSQL("DETACH DATABASE encrypted;");
         }
         catch (Exception ex)
         {
            db.close();
            tempfile.delete();
            throw ex;
         }
         db.close();
         // The original file is deleted before the temporary file is renamed onto its path, and a
         // failed rename throws.
         FileStore.deleteFile(dbName, StorageLocation.DATABASE);
         if (!FileStore.renameFile(tempfile.getAbsolutePath(), dbPath)){
            throw new Exception("Error in Encrypting Database . Renaming of file failed. ");
         }
         ServiceRegistry.logger.logError(2, "Encrypting Database Complete-----------------------------", null);
      }
      catch (Exception ex)
      {
         ServiceRegistry.logger.logError(1, this.getClass().getName() + ":encryptDatabase ", ex);
         throw ex;
      }
   }

   /**
    * Doubles each single quote and wraps the result in quotes, so a'b becomes 'a''b'. A null value
    * becomes ''.
    */
   private static String quoteLiteral(String value)
   {
      return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
   }

   /**
    * Takes a ResultCode ordinal, or -1, and builds the message in two passes. The first pass uses
    * each code's own key for the ten listed codes and fixed keys for five others. The second pass
    * overrides the key for five more codes and for -1. For -1, the first pass leaves the key empty
    * and the second sets DBSchemaUpdFail. An empty key gives "MessageStatus: n" for a non-OK
    * status, and "" for OK.
    */
   public String getStatusMessage(int status)
   {
      String msg = "";
      String key;
      if (status != ResultCode.CommTimeOut.ordinal() && status != ResultCode.DeviceDisabled.ordinal()
            && status != ResultCode.DeviceDbNotLicensed.ordinal() && status != ResultCode.DuplicateDeviceID.ordinal()
            && status != ResultCode.DuplicateLicensedUser.ordinal()
            && status != ResultCode.LicensedUserRequiredForMode.ordinal()
            && status != ResultCode.ClientServerNotSupportedWithLicenseMode.ordinal()
            && status != ResultCode.UnrecognizedMessage.ordinal() && status != ResultCode.UserDisabled.ordinal()
            && status != ResultCode.OutOfMemory.ordinal())
      {
         if (status == ResultCode.CannotConnect.ordinal())
         {
            key = "CantConnectToServer";
         }
         else if (status == ResultCode.ClientProcessError.ordinal())
         {
            key = "ClientProcessError";
         }
         else if (status == ResultCode.ErrorReply.ordinal())
         {
            key = "ErrorReply";
         }
         else if (status == ResultCode.IncompleteMessageNotSent.ordinal())
         {
            key = "IncompleteMsgNotSent";
         }
         else if (status == ResultCode.InvalidUserID.ordinal())
         {
            key = "InvalidUserID";
         }
         else if (status == ResultCode.AzureUserPasswordExpired.ordinal())
         {
            key = "AzureUserPasswordExpired";
         }
         else
         {
            key = "";
         }
      }
      else
      {
         // these statuses carry their own message key
         key = ResultCode.values()[status].getMessageKey();
      }

      if (status == ResultCode.MessageMismatch.ordinal())
      {
         key = "MessageMismatch";
      }
      else if (status == ResultCode.ServerError.ordinal())
      {
         key = "ServerError";
      }
      else if (status == ResultCode.UnhandledMessage.ordinal())
      {
         key = "UnhandledMessage";
      }
      else if (status == ResultCode.UnlicensedDeviceAndUnlicensedUser.ordinal())
      {
         key = "UnlicensedDeviceAndUnlicenseduser";
      }
      else if (status == ResultCode.UserNotAuthorized.ordinal())
      {
         key = "UserNotAuthorized2";
      }
      else if (status == -1)
      {
         key = "DBSchemaUpdFail";
      }

      if (!StringUtils.isEmpty(key))
      {
         msg = LanguageManager.getString(0, key);
      }
      else if (status != ResultCode.OK.ordinal())
      {
         msg = "MessageStatus: " + status;
      }

      return msg;
   }

   public abstract boolean isReady();

   public abstract ConfigSource[] queryDocuments(String tableName, String query, String[] values, StringBox result, String option);

   public abstract String getDbFile(boolean flag, String tableName, LongBox size);

   public abstract int fetchRemoteSize(String tableName, String query, String[] values, StringBox result);
   /**
    * With DB_PREFIX "DB_", instance id "X" and table "Orders", the name is "DB_X_Orders.s3db".
    */
   public String getDatabaseFileName(String tableName)
   {
      String uuid = ServiceRegistry.logger.getInstanceId();
      return StringUtils.formatPlaceholders("{0}{1}_{2}{3}", DB_PREFIX, uuid, tableName, ".s3db");
   }
   /**
    * Returns "" on success, or else a user message. The loader's progress is stopped in finally on every path.
    */
   protected String pullFullDB(String syncValue, String[] systemColumns, String tableName, final LongBox downloadProgress)
   {
      ClientSession session = ServiceRegistry.logger.getClientSession();
      ArrayList<String> messageBoxHolder = new ArrayList<>();
      StringBox strBox = new StringBox();
      pulling = false;
      try
      {
         LocalDbManager dataStore = ServiceRegistry.localDbManager;
         if (dataStore != null)
         {
            dataStore.isReady();
         }
         String dbName = getDatabaseFileName(tableName);
         ResultCode status = session.commClient.requestFullUpdate(tableName, dbName, syncValue, systemColumns, strBox, messageBoxHolder);
         if (status != ResultCode.OK)
         {
            // The first server message is preferred, and the status text is used only when the
            // server sent none.
            return messageBoxHolder.size() == 0 ? getStatusMessage(status.ordinal()) : messageBoxHolder.get(0);
         }

         // The download counter starts at the size of the file the request produced.
         downloadProgress.value = FileStore.getFileSize(dbName, StorageLocation.DATABASE);
         session.secureHandler.resetSync(tableName);
         // The reply is split on '^'. For example, "v^p" gives table versions "v" and password
         // "p", while a missing or empty second part gives an empty password.
         String[] tblVers = StringUtils.split(strBox.text, '^');
         String encPass = tblVers.length == 2 && !StringUtils.isEmpty(tblVers[1]) ? tblVers[1] : "";
         session.secureHandler.setSyncValue(tableName, syncValue);
         session.secureHandler.setTableVersions(tableName, tblVers[0]);
         session.secureHandler.setEncPassword(tableName, encPass);
         // Saved before the copy, because copyDocumentsToDb reads the table versions back from the
         // secure handler.
         session.secureHandler.save(session);
         int dldStatus = copyDocumentsToDb(tableName, downloadProgress);
         // A failed copy is shown to the user, but encryption still runs and the method still
         // returns "".
         if (dldStatus != ResultCode.OK.ordinal())
         {
            session.showMessage(getStatusMessage(dldStatus), LanguageManager.getMainString("ProgramName"));
         }

         encryptDatabase(tableName);
      }
      catch (Exception ex)
      {
         ServiceRegistry.logger.logError(1, "ERROR in LocalDBManager.pullFullDB", ex);
         return LanguageManager.getMainString("LocalDB_CantRepFullDB");
      }
      finally
      {
         ServiceRegistry.applicationLoader.stopProgress();
      }

      return "";
   }

   /**
    * Empty hook called with the table name when copyDocumentsToDb stops early.
    */
   public void onCopyFinished(String dbName)
   {
   }

   /**
    * Returns 0 when every version is fetched or when there are none, -1 for an entry with an empty
    * name or negative version, or else the ordinal of the failing getTableColumns status. Each
    * fetched column text is added to loginFlow, and its length in characters is added to
    * downloadProgress.
    */
   public int copyDocumentsToDb(String tableName, final LongBox downloadProgress)
   {
      ApplicationLoader loader = ServiceRegistry.applicationLoader;
      loader.setProgressRange(loader.getProgress(), 98);
      ClientSession sess = ServiceRegistry.logger.getClientSession();
      DbMetaCache.TableVersion[] tableVersions = sess.secureHandler.getTableVersions(tableName);
      if (tableVersions != null && tableVersions.length != 0)
      {
         SchemaCache.toggleSchema(tableName);
         sess.loginFlow.refreshSchema(tableName);

         for (int i = 0; i < tableVersions.length; ++i)
         {
            // With four versions, entry i = 1 sets progress to 25 and entry i = 3 sets it to 75.
            int currentProgress = (int) ((double) i / (double) tableVersions.length * 100.0D);
            ServiceRegistry.applicationLoader.setProgress(currentProgress);
            String name = tableVersions[i].getName();
            int version = tableVersions[i].getVersion();
            if (StringUtils.isEmpty(name) || version < 0)
            {
               onCopyFinished(tableName);
               return -1;
            }

            // Leading underscores are trimmed before the name is sent to the server and used for
            // the schema.
            if (name.startsWith("_"))
            {
               name = StringUtils.trimLeadingChar(name, '_');
            }

            StringBox strContent = new StringBox();
            ResultCode status = sess.commClient.getTableColumns(tableName, name, Integer.toString(version), strContent);
            if (status != ResultCode.OK)
            {
               onCopyFinished(tableName);
               return status.ordinal();
            }

            downloadProgress.value += (long) strContent.text.length();
            TableSchema schemToAdd = new TableSchema(name, version, strContent.text);
            sess.loginFlow.addListener(tableName, schemToAdd);
         }

         ApplicationLoader loader1 = ServiceRegistry.applicationLoader;
         loader1.setProgressRange(loader1.getProgress(), 100);
         // The schema is invalidated only after every table has been added.
         sess.loginFlow.invalidateSchema(tableName);
         ServiceRegistry.applicationLoader.setProgress(100);
         ServiceRegistry.applicationLoader.stopProgress();
      }

      return 0;
   }
}
