/*
 * Turns text lines describing config items into rows for the ConfigItems store. parseAll splits
 * each line on commas, hands lines whose first field is "config" to parseItem, and then calls
 * persist once. parseItem reads key:value fields and adds one item to the shared
 * AppConfigDataSource, which saveConfigItems later writes for the app.
 */
package app.config;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Locale;

import util.ServiceRegistry;

import flow.UserAction;

import app.cache.SessionTracer;

/**
 * ConfigItemParser parses and processes the ConfigItem definition lines
 **/
public class ConfigItemParser
{
	/**
	 * These fields outlive a single parseItem call, so a line that omits id, desc, cat, catsqnce,
	 * type, level, sqnce, min, max, incr or def keeps the previous line's value; min, max and incr
	 * start at 0, 100 and 1.
	 */
	String id = "";
	String description = "";
	String level;
	String type;
	String category;
	String categorySequence;
	int sequence;
	int minValue = 0;
	int maxValue = 100;
	int increment = 1;
	String defaultValue;

	AppConfigDataSource configStore = new AppConfigDataSource();

	/**
	 * This method parses the ArrayList<String> which contains all the ConfigItems /n
	 * Adds each config line to the config store and then persists the config items of the app
	 */
	public void parseAll (ArrayList<String> jsonArrayOfConfigItems,String promoLevel, String environment, String AppId,String ver ) throws Exception
	{

		// A null list returns early without calling persist.
		if (jsonArrayOfConfigItems == null) {
			return;}
		String msg=String.format(  Locale.getDefault(),"Parsing ConfigItems for App :%s version %s for Environment:%s  " +
				"in Promolevel:%s ", AppId,ver,environment, promoLevel);
		AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,msg );
		ServiceRegistry.logger.logError(3, msg,null );
		for (String line : jsonArrayOfConfigItems)
		{
			// Only lines whose first split field is exactly config are parsed, and ver must parse
			// as a double for each such line or parseAll throws before persist runs.
			ArrayList<String> lineList= UserAction.splitQuoted(line,',');
			if (lineList.get(0).equals("config"))
				parseItem(lineList,AppId,environment,Double.parseDouble(ver),promoLevel);
		}

		persist(AppId);
	}

	/**
	 * Parses the configItem in one line of the ArrayList and adds the configItem to the config store
	 **/
	public void parseItem(ArrayList<String> cfgArr, String appid, String environment, double appVersion, String promoLevel)
	{
		// Unlike the fields, these reset for every line, so an absent ht, on, off, ver, env, items
		// or ausero falls back to null, 0 or false.
		String helpText = null;
		String onText = null;
		String offText = null;
		boolean envSpecific = false;
		int version = 0;
		boolean isUserConfigurable = false;
		String items=null;

		for (int i = 0; i <= cfgArr.size() -1; ++i)
		{
			String cfgElm = cfgArr.get(i);
			// Fields without a colon, such as the leading config, are skipped; the key ends at the
			// first colon, so in def:"a:b" the key is def and the rest, quotes included, is passed
			// to unquote.
			int indexOfCol = cfgElm.indexOf(':');

			if (indexOfCol > -1)
			{
				// The integer keys ver, sqnce, min, max and incr use Integer.parseInt outside the
				// try below, so a non-numeric value throws out of parseAll and persist is not
				// reached.
				String key = cfgElm.substring(0, indexOfCol);

				if (key.equals("id"))
					id= cfgElm.substring(indexOfCol+1);

				if (key.equals("desc"))
					description = UserAction.unquote(cfgElm.substring(indexOfCol+1));

				if (key.equals("cat"))
					category = UserAction.unquote(cfgElm.substring(indexOfCol +1));

				else if (key.equals("catsqnce"))
					categorySequence = cfgElm.substring(indexOfCol +1);

				else if (key.equals("ht"))
					helpText = UserAction.unquote(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("type"))
					type = cfgElm.substring(indexOfCol + 1);

				else if (key.equals("level"))
					level = cfgElm.substring(indexOfCol + 1);

				else if (key.equals("ver"))
					version = Integer.parseInt(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("sqnce"))
					sequence = Integer.parseInt(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("min"))
					minValue = Integer.parseInt(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("max"))
					maxValue = Integer.parseInt(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("incr"))
					increment = Integer.parseInt(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("def"))
					defaultValue = UserAction.unquote(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("on"))
					onText = UserAction.unquote(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("off"))
					offText = UserAction.unquote(cfgElm.substring(indexOfCol + 1));

				else if (key.equals("env"))
					envSpecific = Boolean.parseBoolean(cfgElm.substring(indexOfCol + 1));
				
				else if (key.equals("items"))
					items = cfgElm.substring(indexOfCol + 1);

				else if (key.equals("ausero"))
					isUserConfigurable = Boolean.parseBoolean(cfgElm.substring(indexOfCol + 1));
				
				

			}
		}//for
		
		// A failure while adding one item is logged and swallowed, so later lines are still parsed
		// and persisted.
		try{
		    configStore.addConfigItem
			  (id, description, appid, helpText, envSpecific,
			    environment, level, type, category, 
			    categorySequence, version, sequence, 
			    minValue, maxValue, increment, 
			    defaultValue, appVersion, onText, 
			    offText, isUserConfigurable,promoLevel,items);
		}catch (Exception e)
		{
			e.printStackTrace();
			AppMain.controller.logger.traceFormatted(
					SessionTracer.TraceCategory.Operations,"Error in parsing ConfigItems for app:%s "+ e, appid );
			ServiceRegistry.logger.logError(1, "Error in parsing ConfigItems for app "+appid, e );
		}


	}

	/**
	 * Persists the ConfigItems for the given appId.
	 **/
	  public void persist (String AppId )
	  {
	    configStore.saveConfigItems(AppId);
	  }
}//ConfigItemParser
