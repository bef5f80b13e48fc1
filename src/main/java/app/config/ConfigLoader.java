/*
 * Loads per-environment configuration values from a UTF-16LE JSON file into the configuration
 * store. load reads the app's file, parseJson drops any text before the first brace, and
 * processConfigRoot walks the org-unit and user sections through processEntities and processValues
 * down to saveValue, which adds each value to the store. The version read first is kept in
 * configVersion and attached to every value, and the store is saved once after both sections.
 */
package app.config;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.drawing.FileStore;

import app.cache.StorageLocation;

import session.ClientSession;

/**
 * ConfigLoader reads perfectly formatted environment contents.  Will not parse garbage.
 **/
public class ConfigLoader
{
  private ClientSession appMain = AppMain.controller;
  /**
   * With this true, charsetName gives UTF-16LE, which in Java does not consume a byte order mark;
   * a leading mark is dropped later when parseJson starts at the first brace.
   */
  private boolean littleEndian = true;
  String configVersion;
  
  private enum KeyValueIdType 
  {
      KeyValueIdType_OrgUnit,
      KeyValueIdType_User
  }

  static String idKey = "@id";
  static String versionKey = "@version";
  static String configValueEntityKey = "ConfigValueEntity";
  static String environmentConfigsListKey = "EnvironmentConfigsList";
  static String environmentConfigValuesKey = "EnvironmentConfigValues";
  static String configValuesKey = "ConfigValues";
  static String userConfigValuesKey = "UserConfigValues";
  static String orgUnitConfigValuesKey = "OrgUnitConfigValues";
  static String configElementValueKey = "ConfigElementValue";
  static String valueKey = "@value";

  AppConfigDataSource configStore = new AppConfigDataSource();

  /**
   * Parse configuration for one or more defined structures
   **/
  private void parseJson (String json, String environmentId) throws JSONException
  { 
      int start = json.indexOf("{");
      if (start != -1)
      {
          JSONObject rootObj = new JSONObject(json.substring(start).trim());
          // An empty environment id is stored under *GlobalValues.
          processConfigRoot(rootObj, ((environmentId.equals("")) ? "*GlobalValues" : environmentId), start);
      }
  }

  /**
   * Reads a file given as a FileInputStream
   **/
  private String readFile (FileInputStream is) throws IOException
  {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName()));
      StringBuilder sb = new StringBuilder();
      String line;

      // readLine drops line terminators, so lines are joined with nothing between them.
      while ((line = reader.readLine()) != null)
      {
        sb.append(line);
      }

      reader.close();

      return sb.toString();
  }

  private String charsetName ()
  {
      return littleEndian ? "UTF-16LE" : "UTF-16";
  }

  /**
   * Extracts environment entity values into the configuration store.
   **/
  private void processValues (Object values, String parentId, KeyValueIdType parentType, String environmentId) throws JSONException
  {
      // A single object is wrapped into a one-element array so both shapes go through the same
      // loop.
      JSONArray valuesArr = new JSONArray();

      if (values instanceof JSONArray)
      {
          valuesArr = (JSONArray)values;
      }
      else
      {
          valuesArr.put(values);
      }

      for (int i=0; i<valuesArr.length(); i++)
      {
          JSONObject region = valuesArr.getJSONObject(i);
          String regionId = region.get(idKey).toString();
          Object setList = region.get(configValuesKey);

          // Entries whose ConfigValues is not an object are skipped; a single ConfigElementValue
          // object and an array of them are both saved, and any other type is ignored.
          if ((setList == null) || (!(setList instanceof JSONObject)))
          { 
              continue; 
          }

          Object settingValues = ((JSONObject)setList).get(configElementValueKey);
          
          if (settingValues instanceof JSONArray)
          {
              for (int j=0; j<((JSONArray)settingValues).length(); j++)
              {
                  saveValue (((JSONArray)settingValues).getJSONObject(j), parentId, parentType, regionId, environmentId);
              }
          }
          else if (settingValues instanceof JSONObject)
          {
              saveValue ((JSONObject)settingValues, parentId, parentType, regionId, environmentId);
          }
      }
  }

  /**
   * Extracts environment configuration for mapped org units and users into the configuration store.
   **/
  private void processConfigRoot (JSONObject configRoot, String environmentId, int offset) throws JSONException
  {
      // configVersion must be set before any saveValue call, since each value is stored with it;
      // getString and get throw JSONException for an absent key, so @version, OrgUnitConfigValues
      // and UserConfigValues are all required.
      configVersion = configRoot.getString(versionKey);

      Object regionConfigs = configRoot.get(orgUnitConfigValuesKey);

      if (regionConfigs instanceof JSONArray)
      {
          for (int i=0; i<((JSONArray)regionConfigs).length(); i++)
          {
              processEntities(((JSONArray)regionConfigs).get(i), KeyValueIdType.KeyValueIdType_OrgUnit, environmentId, false);
          }
      }
      else if (regionConfigs instanceof JSONObject)
      {
          processEntities(regionConfigs, KeyValueIdType.KeyValueIdType_OrgUnit, environmentId, false);
      }

      Object userConfigs = configRoot.get(userConfigValuesKey);

      if (userConfigs instanceof JSONArray)
      {
          for (int i=0; i<((JSONArray)userConfigs).length(); i++)
          {
              processEntities(((JSONArray)userConfigs).get(i), KeyValueIdType.KeyValueIdType_User, environmentId, false);
          }
      }
      else if (userConfigs instanceof JSONObject)
      {
          processEntities(userConfigs, KeyValueIdType.KeyValueIdType_User, environmentId, false);
      }
          
        // Values are written only after both sections are walked, followed by the version row for
        // this environment id.
        configStore.saveConfigValues(environmentId);
        configStore.saveConfigValuesVersion(environmentId,configVersion);
  }

    private void processEntities(Object entityList, KeyValueIdType entityType, String environmentId, boolean isPreResolved) throws JSONException
    {
        JSONObject entity = new JSONObject(entityList.toString());
        Object entityObjects;

        // On the top call the entity is unpacked from ConfigValueEntity; recursive calls pass an
        // array element that is already the entity.
        if (!isPreResolved)
        {
            entityObjects = entity.get(configValueEntityKey);
        }
        else
        {
            entityObjects = entityList;
        }

        if (entityObjects instanceof JSONObject) // JSONObject
        {
            entity = (JSONObject)entityObjects;
        }
        else // JSONArray
        {
            // Each array element gets its own recursive call; afterwards entity is still the
            // wrapper, which goes on to value parsing only if it has its own @id.
            for (int i = 0; i < ((JSONArray) entityObjects).length(); i++)
            {
                processEntities(((JSONArray) entityObjects).get(i), entityType, environmentId, true);
            }
        }

        // Parse values
        if (!entity.has(idKey))
        {
            return;
        }
        else
        {
            String entityId = entity.get(idKey).toString();
            // EnvironmentConfigsList must be an object holding EnvironmentConfigValues, either one
            // region object or an array of them.
            Object entityConfigValues = ((JSONObject)entity.get(environmentConfigsListKey)).get(environmentConfigValuesKey);

            processValues(entityConfigValues, entityId, entityType, environmentId);
        }
    }

    private void saveValue (JSONObject valueJSON, String parentId, KeyValueIdType parentType, String regionId, String environmentId) throws JSONException
    {
        String settingId = valueJSON.get(idKey).toString();
        String value = valueJSON.getString(valueKey);

        String orgUnitId = null;
        String userId = null;

      // An org-unit parent with an empty id leaves orgUnitId null, while a user parent sets userId
      // even when it is empty; the other id stays null either way.
      switch (parentType)
      {
      case KeyValueIdType_OrgUnit:
          if (parentId.length() > 0)
          {
              orgUnitId = parentId;
          }
          break;

      case KeyValueIdType_User:
          userId = parentId;
          break;

      }
      // A failing addConfigValue is printed and swallowed, so the remaining values are still
      // added.
      try
      {
    	  configStore.addConfigValue(orgUnitId, userId, settingId, value, regionId, environmentId, configVersion);
      }catch (Exception e) 
      {
        System.out.println("Error creating configuration" + e);
        e.printStackTrace();
      }

    }

  /**
   * Loads configuration from a configuration file into the SQLite database.
   **/
  public void load (String appId, String environmentId) throws IOException, JSONException
  {
        String appliedFilePath = FileStore.getFullPath(appMain, appId, StorageLocation.OTHER);
        File afile = new File(appliedFilePath);

        // A missing file is not an error: nothing is parsed or saved. The path comes from appId,
        // while values are stored under environmentId.
        if (afile.exists())
        {
            FileInputStream is = new FileInputStream(afile);
            String contents = readFile(is);

            parseJson(contents, environmentId);
        }

        
  }

}
