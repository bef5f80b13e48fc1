package app.core2;

import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.client.ConfigSource;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.license.Protocol;
import app.license.ResultCode;
import app.sync.LocalDbManager;
import session.ClientSession;
import util.DateUtils;
import util.LongBox;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Class to query a local SQLite database
 */
public class SyncDatabase extends LocalDbManager {

  SQLiteDatabase database = null;
  
  ////////////  updatelines.txt
  public static boolean useUpdateFile = false;
  public static boolean updateFileOpen = false;
  BufferedReader updateReader = null;
  String[] fileTokens;
  String updateTemplate;
  String[] boundValues;
  List<Integer> updateColumnIndexes;
  List<Integer> keyColumnIndexes;
  private DataInputStream updateLinesStream;
  ////////////  END updatelines.txt
  
  String databaseFile = "";
  
  public SyncDatabase() {
    super();
    SQLiteDatabase.loadLibs(AppMain.appContext);    
  }
 
  
  private int openDatabase(String environment, StringBox errorMessage,ClientSession currentSession) {
    try {
      databaseFile = getDatabaseFileName(environment);
      final String fileName = StringUtils.joinPaths(
          FileStore.getDirectoryFor(StorageLocation.DATABASE, currentSession),  
          databaseFile);
     
      File dbf = new File(fileName);
      if ( dbf.exists() == false ) {
        errorMessage.text = "Local DataBase Does not exist. Please replicate DB";
        return -1;
      }            
      String realPass = currentSession.secureHandler.getEncPassword(environment); 
      realPass = EncryptionHelper.decryptAes(realPass, EncryptionHelper.buildStaticKey());

      try{
        database = SQLiteDatabase.openDatabase(fileName, realPass, null, SQLiteDatabase.OPEN_READWRITE);
        pulling = true;
      } catch (net.sqlcipher.database.SQLiteException sqe) {
        encryptDatabase(environment);
        database = SQLiteDatabase.openDatabase(fileName, realPass, null, SQLiteDatabase.OPEN_READWRITE);  
        pulling = true;
      }catch( Exception ex) {
        errorMessage.text = "Local DataBase Does not exist. Please replicate DB";  
        return -1;
      }      
    } catch (Exception ex) {
      errorMessage.text = ex.getMessage();
      return -1;
    }
    return 1;
  }
  
  
  private int executeParameterized(String environment, String resultQuery,
      String[] rowData, StringBox errorMessage) {
    ClientSession currentSession = ServiceRegistry.logger.getClientSession();
    try {
      if(!pulling){
        // open the database unless it is already open for replication
        int openResult = openDatabase(environment, errorMessage, currentSession);
        if (openResult == -1) {
          return openResult;
        }
      }

      if(!database.isOpen()) {
        int openResult = openDatabase(environment, errorMessage, currentSession);
        if (openResult == -1) {
          return openResult;
        }
      }            
    } catch (Exception ex) {
      errorMessage.text = ex.getMessage();
      return -1;
    }

    String[] whereParts = resultQuery.split("@");
    StringBuilder sb = new StringBuilder();
    int k = 0;
    try {
      k = updateColumnIndexes.size();
      int up_k=0;
      for(int i=0; i<whereParts.length - 1; i++) {
        sb.append(whereParts[i]);
        sb.append(rowData[i]);
        if(keyColumnIndexes.size()> 0){
          if(i < updateColumnIndexes.size()){
            boundValues[up_k] = rowData[updateColumnIndexes.get(i)];
            up_k++;
          }
          if(i < keyColumnIndexes.size()){
            boundValues[k] = rowData[keyColumnIndexes.get(i)];
            k++;
          }
        }
      }
    } catch (Exception e) {
      errorMessage.text = e.toString();
      return -1;
    }

    sb.append(whereParts[whereParts.length - 1]);
    String lastUpdate = sb.toString();
    int res = 0;
    try {
      SQLiteStatement updateStatement = database.compileStatement(lastUpdate);

      try {
        if (resultQuery.toUpperCase().startsWith("INSERT")) {
          res = ((updateStatement.executeInsert() == -1) ? 0 : 1);
        }
      } finally {
        updateStatement.close();
      }
    } catch (Exception e) {
        // the insert failed: fall back to the update template
        String[] whereParts2 = updateTemplate.split("@");
        StringBuilder sb2 = new StringBuilder();              
        try{
          for(int i=0; i<whereParts2.length - 1; i++) {
            sb2.append(whereParts2[i]);
            sb2.append(boundValues[i]);
          }
          sb2.append(whereParts2[whereParts2.length - 1]);
          String updateUpdate = sb2.toString();
          SQLiteStatement updateUpdateStatement = database.compileStatement(updateUpdate);
          try {
            res = updateUpdateStatement.executeUpdateDelete();
          } finally {
            updateUpdateStatement.close();
          }
          return res;
        } catch (Exception e3) {
          errorMessage.text = e3.toString();
          isReady();
          return -1;
        }
    }
    return res;
  }


  
  
  // Closes the local database if it is open.
  @Override
  public boolean isReady() {
    if (database != null){
      if(database.isOpen()){
        database.close();
      }
    }
    
    return true;
  }
  
  // Runs the query and also returns the stored CREATE statement of the table.
  @Override
  public ConfigSource[] queryDocuments(String env, String sql,
      String[] whereParams, StringBox errorMessage, String dbTableName) {
    ClientSession session = ServiceRegistry.logger.getClientSession();

    ConfigSource[] sourcesFromDB = null;

    sql = sql.replace('@', '?');

    try {
      sourcesFromDB = new CursorWrapper[2];
      String fileName = StringUtils.joinPaths(FileStore
          .getDirectoryFor(StorageLocation.DATABASE, session), getDatabaseFileName(env));

      File dbf = new File(fileName);
      if (dbf.exists() == false) {
        errorMessage.text = "Local DataBase Does not exist. Please replicate DB";
        return null;
      }
      String realPass = session.secureHandler.getEncPassword(env);
      realPass = EncryptionHelper.decryptAes(realPass, EncryptionHelper.buildStaticKey());
      isReady();
      try {
        database = SQLiteDatabase.openDatabase(fileName, realPass, null,
            SQLiteDatabase.OPEN_READWRITE);
      } catch (net.sqlcipher.database.SQLiteException sqe) {
        encryptDatabase(env);
        database = SQLiteDatabase.openDatabase(fileName, realPass, null,
            SQLiteDatabase.OPEN_READWRITE);
      } catch (Exception ex) {
        errorMessage.text = "Local DataBase Does not exist. Please replicate DB";
        return null;
      }
        Cursor result = database.rawQuery(sql, whereParams);
        String tempSQL ="select sql from sqlite_master where name = ?;";
        Cursor mySqlQuery = database.rawQuery(tempSQL, new String[] { String.valueOf(dbTableName) });
        sourcesFromDB[0]=new CursorWrapper( result);                  
        sourcesFromDB[1]=new CursorWrapper( mySqlQuery);             
    } catch (Exception ex) {
      errorMessage.text = ex.getMessage();
      return null;
    }
    return sourcesFromDB;
  }

  @Override
  public int fetchRemoteSize(String environment, String SQL,String[] rowData, StringBox errorMessage) {
      ClientSession session = ServiceRegistry.logger.getClientSession();
      try {                
          String fileName = StringUtils.joinPaths(
                  FileStore.getDirectoryFor(StorageLocation.DATABASE, session), getDatabaseFileName(environment));

          File dbf = new File(fileName);
          if ( dbf.exists() == false ) {
              errorMessage.text = "Local DataBase Does not exist. Please replicate DB";
              return -1;
          }            
          String realPass = session.secureHandler.getEncPassword(environment); 
          realPass = EncryptionHelper.decryptAes(realPass, EncryptionHelper.buildStaticKey());
          isReady();

          try{
              database = SQLiteDatabase.openDatabase(fileName, realPass, null, SQLiteDatabase.OPEN_READWRITE); 
          } catch (net.sqlcipher.database.SQLiteException sqe) {
              encryptDatabase(environment);
              database = SQLiteDatabase.openDatabase(fileName, realPass, null, SQLiteDatabase.OPEN_READWRITE);   
          }catch( Exception ex) {
              errorMessage.text = "Local DataBase Does not exist. Please replicate DB";  
              return -1;
          }

      } catch (Exception ex) {
          errorMessage.text = ex.getMessage();
          return -1;
      }

      SQLiteStatement updateStatement;

      String[] whereParts2 = StringUtils.split(
              SQL.replace('@', '?').replace("'?'",  "?").replace("?", "'?'").trim(), '?');
      StringBuilder sb2 = new StringBuilder();              
      try{
          for(int i=0; i<whereParts2.length - 1; i++) {
              sb2.append(whereParts2[i]);
              sb2.append(rowData[i].replaceAll("'", "''"));
          }
      } catch (Exception e3) {
          errorMessage.text = e3.toString();
          return -1;
      }
      sb2.append(whereParts2[whereParts2.length - 1]);
      String statementSql = sb2.toString();

      int result = 0;

      try {
          updateStatement = database.compileStatement(statementSql);
          // if the input is an INSERT statement then
          if (SQL.toUpperCase().startsWith("INSERT"))
          {
              result = (updateStatement.executeInsert() == -1 ? 0 : 1);
          } 
          else 
          {
              result = updateStatement.executeUpdateDelete();
          }
      } catch (Exception e) {
          errorMessage.text = e.getMessage();
          return -1;
      } finally {    
          isReady();
      }

      return result;
  }


  @Override
  public String getDbFile(boolean fullReplication, String environment, LongBox sizeReport) {
      sizeReport.value = 0;
      ClientSession currentSession = AppMain.controller;
      String finalResult = new String();
      String listOfTables = "";
      String utcTimeStampCurrent = ServiceRegistry.dateFormatter.formatRelative(new Date(), "yyyyMMddHHmmss");
      StringBox errorMessage = new StringBox();
      ArrayList<String> fileList = new ArrayList<String>();
      StringBox responseText = new StringBox();
      List<String> forcedTables = new ArrayList<String>();

      String[] authenticationDetail = { currentSession.getCurrentUser().getLoginName(), currentSession.getCurrentUser().product,
              currentSession.getCurrentUser().getCompany(), currentSession.deviceHandler.getDeviceName(), currentSession.getCurrentUser().getLicense()
      };

      if (fullReplication) {
          currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                  "Performing full database replication for user %s in environment %s.",
                  currentSession.getCurrentUser().getUserName(), 
                  environment);
          return pullFullDB(utcTimeStampCurrent, authenticationDetail, environment, sizeReport);
      }
      else {
          String localPath = FileStore.getFullPath(currentSession, getDatabaseFileName(environment), 
                  StorageLocation.DATABASE);
          if (new File(localPath).exists() == false) {
              currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                      "Performing full database replication for user %s in environment %s.",
                      currentSession.getCurrentUser().getUserName(), 
                      environment);
              ServiceRegistry.applicationLoader.stopProgress(); 
              ServiceRegistry.applicationLoader.showProgressBar(LanguageManager.getMainString("PerformFullRep"));
              return pullFullDB(utcTimeStampCurrent, authenticationDetail, environment, sizeReport);
          }
      }

      listOfTables = currentSession.secureHandler.getTableVersionsText(environment);

      currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
              "Performing database update for user %s in environment %s.",
              currentSession.getCurrentUser().getUserName(), 
              environment);

      ResultCode replicationResult =
              currentSession.commClient.requestDatabaseSync(listOfTables, 
                      environment, 
                      authenticationDetail, 
                      responseText, 
                      fileList);

      if (replicationResult == ResultCode.DeviceDbNotLicensed) {
          finalResult = this.getStatusMessage(replicationResult.ordinal());
          ServiceRegistry.logger.logError(3, "Duplicate user", null);
          ServiceRegistry.applicationLoader.stopProgress(); 
          return finalResult;
      }
      else if (replicationResult != ResultCode.OK) {
          finalResult = StringUtils.formatPlaceholders("{0} ({1})", new String[] {
              LanguageManager.getMainString("LocalDB_CantGetDBUpdateIns"),                                                                    
              getStatusMessage(replicationResult.ordinal()) });
          ServiceRegistry.applicationLoader.stopProgress(); 
          return finalResult;
      }

      sizeReport.value += responseText.text.length();

      String[] updates = StringUtils.split(responseText.text, '\u0001');
      if (updates[0].equals("FU")) {
          currentSession.logger.trace(SessionTracer.TraceCategory.SQL, 
                  "-- Server directed change to full database replication.");
          return pullFullDB(utcTimeStampCurrent, authenticationDetail, environment, sizeReport);
      }

      Hashtable<String, Integer> tableVersions = new Hashtable<String, Integer>();
      int lastSpace = 0;

      // Load the list of table versions that are already installed.
      String[] tables = StringUtils.split(listOfTables, ',');

      for (int i = 0; i < tables.length; i++) {
          lastSpace = tables[i].indexOf(' ');
          if (lastSpace == -1) {
              tableVersions.put(tables[i], 0);
          }
          else {
              tableVersions.put(tables[i].substring(0, lastSpace), 
                      Integer.valueOf(tables[i].substring(lastSpace + 1)));
          }
      }

      boolean doUpdates = ((updates[0]).equals("DB")) ? true : false;

      if (doUpdates) {
           
          String result = new String();
          int lastDrop = 0;
          int versNum = 0;

          try {
              ServiceRegistry.applicationLoader.setProgressRange(ServiceRegistry.applicationLoader.getProgress(), 40);

              result = new String();

              int cmdCount = updates.length;

              for (int i = 1; i < cmdCount; ++i) {
                  // show progress
                  double percentage = ((double) i / (double) cmdCount) * 100.0;
                  ServiceRegistry.applicationLoader.setProgress(((int) percentage));

                  String[] updateCommand = StringUtils.split(updates[i], (char) 0x1D);

                  if (updateCommand[0].startsWith("DROP TABLE")) {

                      int result2 = fetchRemoteSize(
                                      environment, 
                                      updateCommand[0].replace("DROP TABLE", "DROP TABLE IF EXISTS"), 
                                      null, 
                                      errorMessage);

                      if (result2 == -1) {
                          currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                                  "-- Update command [%s] failed. Reason: %s", updateCommand[0], errorMessage.text);
                          ServiceRegistry.applicationLoader.stopProgress(); 
                          return errorMessage.text;
                      }

                      lastDrop = updateCommand[0].indexOf(' ', 11);
                      String tableName = StringUtils
                              .trimTrailingChar((lastDrop == -1) ? updateCommand[0].substring(11) 
                                      : updateCommand[0].substring(11, lastDrop), ';');

                      if (tableVersions.containsKey(tableName)) {
                          tableVersions.remove(tableName);
                      }
                      currentSession.secureHandler.removeSyncRules(environment, tableName);
                      continue;
                  } // end DROP TABLE processsing

                  if (updateCommand[0].startsWith("DROP VIEW")) {

                      int result2 = fetchRemoteSize(
                                      environment, 
                                      updateCommand[0].replace("DROP VIEW", "DROP VIEW IF EXISTS"), 
                                      null, 
                                      errorMessage);

                      if (result2 == -1) {
                          currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                                  "-- Update command [%s] failed. Reason: %s", updateCommand[0], errorMessage.text);
                          ServiceRegistry.applicationLoader.stopProgress(); 
                          return errorMessage.text;
                      }

                      lastDrop = updateCommand[0].indexOf(' ', 10);
                      String viewName = StringUtils
                              .trimTrailingChar((lastDrop == -1) ? updateCommand[0].substring(10) 
                                      : updateCommand[0].substring(10, lastDrop), ';');

                      if (tableVersions.containsKey("_" + viewName)) {
                          tableVersions.remove("_" + viewName);
                      }
                      currentSession.secureHandler.removeSyncRules(environment, "_" + viewName);
                      continue;
                  } // end DROP VIEW processing

                  // If this is a Force Table update command, we don't need any other processing.
                  if (updateCommand[0].startsWith("FT")) {
                      String tblList = updateCommand[1];

                      if (tblList != null) {
                          String[] tblNames = Arrays.copyOfRange(updateCommand, 1, updateCommand.length);

                          if (tblNames != null) {
                              for (int tbl = 0; tbl < tblNames.length; tbl++) {
                                  forcedTables.add(tblNames[tbl]);
                              }
                          }
                      }
                      continue;
                  } // end FT update command processing

                  int spaceIndex = updateCommand[0].indexOf(' ');
                  if (spaceIndex == -1) {
                      versNum = 0;
                      result = updateCommand[0];
                  }
                  else {
                      result = updateCommand[0].substring(0, spaceIndex);
                      versNum = Integer.valueOf(updateCommand[0].substring(spaceIndex + 1));
                  }

                  int cmdIndex = 1;
                  while (cmdIndex < updateCommand.length) {
                      String fullCommand = updateCommand[cmdIndex];
                      if (!StringUtils.isEmpty(fullCommand)) {

                          if (fullCommand.startsWith("CREATE TABLE")) {
                              fullCommand = updateCommand[cmdIndex].replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
                          }

                          int result2 = fetchRemoteSize(
                                          environment, 
                                          updateCommand[cmdIndex].startsWith("CREATE VIEW") 
                                          ? updateCommand[cmdIndex].replace("CREATE VIEW", "CREATE VIEW IF NOT EXISTS")
                                                          : fullCommand, 
                                                          null, 
                                                          errorMessage);

                          if (result2 == -1) {
                              errorMessage.text = errorMessage.text.replace("\r","").replace("\n", " - ");
                              currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                                      "-- Error executing command [%s] - %s.", updateCommand[cmdIndex], errorMessage.text);
                              ServiceRegistry.applicationLoader.stopProgress(); 
                              return errorMessage.text;
                          }
                          else {
                              if (updateCommand[cmdIndex].startsWith("CREATE TABLE")) {
                                  if (!tableVersions.containsKey(result)) {
                                      tableVersions.put(result, versNum);
                                  }
                              }
                              else {
                                  if (updateCommand[cmdIndex].startsWith("CREATE VIEW")) {
                                      // views are kept with a leading underscore
                                      result = "_" + result;

                                      if (!tableVersions.containsKey(result)) {
                                          tableVersions.put(result, versNum);
                                      }
                                  }
                              }
                          }
                      }

                      if (tableVersions.containsKey(result)) {
                          tableVersions.put(result, versNum);
                      }
                      ++cmdIndex;
                  }
              }
          }
          catch (Exception ex) {
               ServiceRegistry.applicationLoader.stopProgress(); 
              return ex.getMessage();
          }
          finally {
              Enumeration nameEnm = tableVersions.keys();
              String listOfTableByVers = "";

              while (nameEnm.hasMoreElements()) {
                  String tableName = (String) (nameEnm.nextElement());
                  String tableVers = Integer.toString(tableVersions.get(tableName));

                  if (listOfTableByVers.length() > 0) {
                      listOfTableByVers = (listOfTableByVers + ",");
                  }
                  listOfTableByVers = (listOfTableByVers + tableName + " " + tableVers);
              }

              currentSession.secureHandler.setTableVersions(environment, listOfTableByVers);
          }
      } // end update processing

      Enumeration<String> nameEnm = tableVersions.keys();
      int listOfTable2 = tableVersions.size();
      ServiceRegistry.applicationLoader.setProgressRange(ServiceRegistry.applicationLoader.getProgress(), 45);
      int i = 0;

      while (nameEnm.hasMoreElements()) {
          // show progress
          ++i;
          double percentage = ((double) i / (double) listOfTable2) * 100.0;
          ServiceRegistry.applicationLoader.setProgress(((int) percentage));

          String tableName = nameEnm.nextElement();
          if (tableName.startsWith("_")) // views are not updated
              continue;
          // get the last time the table was refreshed.
          String lastUpdate = currentSession.secureHandler.findSyncValue(environment, tableName, 
                  currentSession.getCurrentUser().getUserName());

          // without a last refresh date, fall back to the minimum date
          if (StringUtils.isEmpty(lastUpdate)) {
              Date mildDate = DateUtils.minDate();
              lastUpdate = ServiceRegistry.dateFormatter.formatRelative(mildDate,"yyyyMMddHHmmss");               
          }

          boolean forceFullUpdate = forcedTables.contains(tableName);

          ResultCode docName = null;

          docName = currentSession.commClient.requestTableUpdate(tableName, 
                  environment, 
                  lastUpdate, 
                  utcTimeStampCurrent, 
                  forceFullUpdate, 
                  authenticationDetail, 
                  responseText, 
                  fileList);

          if (docName == ResultCode.OK) {

              updateColumnIndexes = new ArrayList<Integer>();
              keyColumnIndexes = new ArrayList<Integer>();
              if(useUpdateFile){
                try {
                  
                  File uFile = AppMain.appContext.getFileStreamPath("updatelines.txt");
                  if(uFile.exists()){
                      sizeReport.value += uFile.length();
                  }  
                  try { updateReader.close(); } catch (Exception e) {}
                  try { updateLinesStream.close(); } catch (Exception e) {}
                  updateReader = new BufferedReader( new FileReader (uFile));
                  updateLinesStream = new DataInputStream (AppMain.appContext.openFileInput("updatelines.txt"));
                  updateFileOpen = false;                  
                } catch (FileNotFoundException fnfE) {
                try{                  
                  updateLinesStream.close();
                } catch (Exception e){}
                  
                  ServiceRegistry.applicationLoader.stopProgress();                   
                  return LanguageManager.getMainString("LocalDB_ExecFailure");                    
                }
                  String Mode = "";
                  Mode = readUpdateCommand();
                  
                  if(!Mode.equals("EMPTY")){
                      if (Mode.equals("FULL")) {
                          // For a full table update, delete all the existing rows first
                          int result2 = fetchRemoteSize(environment, 
                                  String.format("DELETE FROM %s", tableName), 
                                  null, 
                                  errorMessage);
                          if (result2 == -1) {
                              ServiceRegistry.applicationLoader.stopProgress(); 
                              return String.format("Unable to clear records from table '%s'.", tableName);
                          }
                      }
                      else if (!Mode.equals("PARTIAL")) {
                          ServiceRegistry.applicationLoader.stopProgress(); 
                          return String.format("Unrecognized table update command '%s' for table %s.",
                                    Mode, tableName);
                      }
                      
                      
                      String fieldList = (fileTokens.length >= 2) ? fileTokens[1] : null;
                      if(fieldList == null){
                        ServiceRegistry.applicationLoader.stopProgress();                   
                        return LanguageManager.getMainString("LocalDB_ExecFailure");  
                      }                      
                      
                      String[] fieldSplitter = (fieldList.split(String.valueOf(Protocol.delimiterChar()), -1));
                      boundValues = new String[fieldSplitter.length];
                      String questionMarksList = "'@'";
                      String fieldListForTemplate = "";                      
                      String updateParamsList = "";
                      String updateCriteriaList = "";  
                      
                      for(int i2=0; i2 < fieldSplitter.length; i2++) {                                  
                        if (i2 > 0) {
                            questionMarksList += (",'@'");
                            fieldListForTemplate += (",");
                        }
                        if (fieldSplitter[i2].endsWith(":PK")) {                          
                          fieldSplitter[i2] =
                              fieldSplitter[i2].substring(0, fieldSplitter[i2].length() - 3);
                          
                          if (updateCriteriaList.length() > 0)
                              updateCriteriaList += " AND ";
                          updateCriteriaList += (fieldSplitter[i2] + "='@'");
                          keyColumnIndexes.add(i2);
                        }
                        else {                      
                          if (updateParamsList.length() > 0) {
                              updateParamsList += (", ");
                          }
                          updateParamsList += (fieldSplitter[i2] + "='@'");
                          updateColumnIndexes.add(i2);
                        }
                        fieldListForTemplate += fieldSplitter[i2];
                      }
                      
                      String templateQuery = String.format("INSERT INTO %s (%s) VALUES (%s)",
                          tableName, 
                          fieldListForTemplate, 
                          questionMarksList);

                      String updateTemplateQuery =
                          String.format("UPDATE %s SET %s WHERE %s", tableName,
                              updateParamsList, updateCriteriaList);

                      try {
                        for( int t1 = 2; t1 < fileTokens.length; t1++ ){                         
                          String entry = fileTokens[t1];
                          
                          if(entry == null || entry.length() < 2){
                            break;
                          }
                          entry = entry.substring(0, entry.length() -1);
                          entry = entry.replaceAll("'", "''");
                          String[] values = (entry.split(String.valueOf(Protocol.delimiterChar()), -1));
                          
                          // The number of fields in the update file must be greater
                          // than or equal to the number
                          // of fields in the local replacement table.
                          if (!(values.length >= fieldSplitter.length)) {
                            try{                  
                              updateLinesStream.close();
                            } catch (Exception e){}
                                
                                ServiceRegistry.applicationLoader.stopProgress();
                                return StringUtils.formatWithString(
                                LanguageManager.getMainString("LocalDB_ExecFailure"), tableName);
                            
                          }
                          updateTemplate = updateTemplateQuery;

                          int res = executeParameterized(environment, templateQuery, values, errorMessage);
                          if (res == -1) {                          
                              return errorMessage.text;
                          }
                        }
                      } catch (Exception e) {
                        ServiceRegistry.logger.logError(3, "UpdateLines try catch() file exception" + e.getMessage(), e);
                        try{
                          updateLinesStream.close();
                        } catch (Exception e1){}
                        return e.getMessage();
                      }
                  }
                  
                  
              }else{
              sizeReport.value += responseText.text.length();
              String[] queries = StringUtils.split(responseText.text, (char) 0x01);
              if (queries.length > 1) {
                  String queryType = queries[0];

                  if (queryType.equals("FULL")) {
                      // For a full table update, delete all the existing rows first
                      int result2 = fetchRemoteSize(environment, 
                              String.format("DELETE FROM %s", tableName), 
                              null, 
                              errorMessage);

                      if (result2 == -1) {
                          ServiceRegistry.applicationLoader.stopProgress(); 
                          return String.format("Unable to clear records from table '%s'.", tableName);
                      }
                  }
                  else if (!queryType.equals("PARTIAL")) {
                      ServiceRegistry.applicationLoader.stopProgress(); 
                      return String.format("Unrecognized table update command '%s' for table %s.",
                              queryType, tableName);
                  }

                  String[] fieldSplitter = StringUtils.split(queries[1], Protocol.delimiterChar());
                  String[] updateValues = new String[fieldSplitter.length];
                  String questionMarksList = "@";
                  String fieldListForTemplate = "";                      
                  String updateParamsList = "";
                  String updateCriteriaList = "";    

                  for (int i2 = 0; i2 < fieldSplitter.length; i2++) {

                      if (i2 > 0) {
                          questionMarksList += (",@");
                          fieldListForTemplate += (",");
                      }

                      if (fieldSplitter[i2].endsWith(":PK")) {                          
                          fieldSplitter[i2] =
                              fieldSplitter[i2].substring(0, fieldSplitter[i2].length() - 3);

                          if (updateCriteriaList.length() > 0)
                              updateCriteriaList += " AND ";
                          updateCriteriaList += (fieldSplitter[i2] + "=@");
                          keyColumnIndexes.add(i2);
                      }
                      else {
                          if (updateParamsList.length() > 0) {
                              updateParamsList += (", ");
                          }
                          updateParamsList += (fieldSplitter[i2] + "=@");
                          updateColumnIndexes.add(i2);
                      }
                      fieldListForTemplate += fieldSplitter[i2];
                  }

                  String templateQuery = String.format("INSERT INTO %s (%s) VALUES (%s)", 
                      tableName, 
                      fieldListForTemplate, 
                      questionMarksList);

                  String updateTemplateQuery =
                      String.format("UPDATE %s SET %s WHERE %s", tableName, 
                              updateParamsList, 
                              updateCriteriaList);

                  String entry;
                  int entryIndex = 2;
                  try {
                    while (entryIndex < queries.length) {
                        entry = new String(queries[entryIndex]);
                        String[] values = StringUtils.split(entry.substring(0, entry.length() - 1), 
                                Protocol.delimiterChar());

                        // The number of fields in the update file must be greater
                        // than or equal to the number
                        // of fields in the local replacement table.
                        if (!(values.length >=fieldSplitter.length)) {
                            try{
                                updateLinesStream.close();   
                            } catch (Exception e){}
                            
                            ServiceRegistry.applicationLoader.stopProgress(); 
                            return StringUtils.formatWithString(
                                LanguageManager.getMainString("LocalDB_ExecFailure"), tableName);
                            
                        }

                        int res = fetchRemoteSize(environment, templateQuery, values, errorMessage);
                        if (res == -1 && keyColumnIndexes.size()> 0) { 
                                                 
                            int k =0; 
                            
                            for(int j=0; j<updateColumnIndexes.size(); j++){
                               updateValues[k] = values[updateColumnIndexes.get(j)];
                               k++;
                            }
                            
                            for(int key = 0; key<keyColumnIndexes.size(); key++){
                               updateValues[k] = values[keyColumnIndexes.get(key)];
                               k++;
                            }
                            
                            updateTemplateQuery =
                                String.format("UPDATE %s SET %s WHERE %s", tableName,
                                    updateParamsList, updateCriteriaList);
                            
                            int result3 = fetchRemoteSize(environment, updateTemplateQuery, updateValues, errorMessage);
                            if (result3 == -1) {
                                currentSession.logger.traceFormatted(SessionTracer.TraceCategory.SQL, 
                                        "-- Update command [%s] failed. Reason: %s", updateTemplateQuery, errorMessage.text);
                                ServiceRegistry.applicationLoader.stopProgress(); 
                                return errorMessage.text;
                            }                            
                        } else if (res == -1) {
                            ServiceRegistry.applicationLoader.stopProgress(); 
                            return errorMessage.text;
                        }
                        ++entryIndex;
                    }
                  } catch (Exception e) {
                      try{
                          updateLinesStream.close();
                      } catch (Exception e1){}
                      ServiceRegistry.logger.logError(3, e.getMessage() + "...." + queries[entryIndex], null);
                      return e.getMessage();
                  }
              }
              }
              
              currentSession.secureHandler.putSyncRule(
                      environment, 
                      tableName, 
                      currentSession.getCurrentUser().getUserName(),
                      utcTimeStampCurrent);


          }
          else if (docName == ResultCode.OutOfMemory) {

              ServiceRegistry.logger.logError(3, "Bad table update message + Out of memory exception", null);
              String message = getStatusMessage(docName.ordinal());
              return ((message.equals("")) ? "Error replicating data" : message);
          }
      }
      try{
        updateLinesStream.close();      
      } catch(Exception e){}
      
      if(database != null){
        if (database.isOpen()) {
          isReady();
        }              
      }
      
      try{
        updateReader.close();
      } catch(Exception e){}
      pulling = false;
      currentSession.secureHandler.save(currentSession);
      currentSession.deviceHandler.save();

      int copyResult = copyDocumentsToDb(environment, sizeReport);

      if ( copyResult != ResultCode.OK.ordinal()) {
          currentSession.showMessage(getStatusMessage(copyResult), LanguageManager.getMainString(
              "ProgramName"));
      }
      ServiceRegistry.applicationLoader.stopProgress(); 
      return "";
  }
  
  public String readUpdateCommand() {
    try {     
      
      String Mode = "EMPTY";
      String line = updateReader.readLine();
      String queries = "";

      while (line != null) {
        queries += line;
        line = updateReader.readLine();
      }

      String[] result = queries.split(String.valueOf((char) (0x01)));
      fileTokens = result;
      
      if (result.length > 0) {
        if (!StringUtils.isEmpty(result[0]))
          Mode = result[0];
      }
     return Mode;
    } catch (Exception e) {
      try{
        updateLinesStream.close();
      }catch(Exception ex) {}
        
      return "EMPTY";
    }
  }
  
}
