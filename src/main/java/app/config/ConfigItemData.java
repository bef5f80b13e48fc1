package app.config;

import com.brinetia.mobileclient.appmain.AppMain;

import java.lang.reflect.Field;

import app.cache.SessionTracer;

/**
 * ConfigItemDataObject is the value object for getting and setting the ConfigItems details
 **/

public class ConfigItemData
{

	/**
	 * toString reads these fields by reflection, so any field added here appears there
	 * automatically.
	 */
	String id;
	String description;
	String appId;
	String helpText;
	boolean envSpecific;
	String environment;
	String level;
	String type;
	String category;
	String categorySequence;
	 int version;
	int sequence;
	int minValue;
	int maxValue;
	int increment;
	String defaultValue;
	double appVersion;
	String onText;
	String offText;
	boolean userConfigurable;
	String promoLevel;
	String items;
	
    /**
     * The parameter increments is stored in increment.
     */
    public ConfigItemData(String id,  String description, String appId,
	  String helpText, boolean envSpecific, String environment, String level, 
	  String type, String category, String categorySequence,  int version,
	  int sequence, int minValue, int maxValue, int increments,
	  String defaultValue, double appVersion, String onText, String offText, 
	  boolean isUserConfigurable,String promoLevel,String items)
	{
		this.id= id;
		this.description=description;
		this.appId=appId;
		this.helpText= helpText;
		this.envSpecific =envSpecific ;
		this.environment=environment;
		this.level =level;
		this.type=type;
		this.category=category;
		this.categorySequence= categorySequence;
		this.version =version;
		this.sequence =sequence;
		this.minValue =minValue;
		this.maxValue= maxValue;
		 this.increment= increments;
		 this.defaultValue =defaultValue;
		this.appVersion= appVersion;
		this.onText =onText;
		this.offText =offText;
		this.userConfigurable= isUserConfigurable;
		this.promoLevel=promoLevel;
		this.items= items;
			}

	/**
	 * getAppId method returns the String value for app id:
	 */
	public String getAppId()
	{
		return appId;
	}

	/**
	 * getAppVersion method returns the app version : double
	 */
	public double getAppVersion()
	{
		return appVersion;
	}

	/**
	 * getCategory method returns the category.
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * getCategorySequence method returns category sequence.
	 */
	public String getCategorySequence()
	{
		// Unlike getEnvironment and the other text getters, this one writes "" back into the
		// field. After the first call, toString shows "" instead of null.
		if(categorySequence==null)
		{
		  categorySequence="";
		}
		return categorySequence;
	}

	/**
	 * getDefaultValue method returns the default value
	 */
	public String getDefaultValue()
	{
		// This may return null when no def was parsed. The same holds for getId, getDescription,
		// getCategory and getType.
		return defaultValue;
	}

	/**
	 * getDescription - getDescription method returns description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * getEnvironment method returns the environment
	 */
	public String getEnvironment()
	{
	  if(environment==null)
	    return "";
		return environment;
	}
	
	/**
	 * getHelpText method returns help text
	 */
	public String getHelpText()
	{
	  if(helpText==null)
		    return "";
		return helpText;
	}

	/**
	 * getId method returns the ID
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * getIncrement method returns increment
	 */
	public int getIncrement()
	{
		return increment;
	}
	/**
	 * getLevel method returns the level
	 */
	public String getLevel()
	{
	  // This also writes "" back into the field, as getCategorySequence does.
	  if(level==null)
	    level="";
		return level;
	}

	/**
	 * getMaxValue method returns the maximum value
	 */
	public int getMaxValue()
	{
		return maxValue;
	}
	
	/**
	 * getMinValue method returns the minimum value:
	 *
	 */
	public int getMinValue()
	{
		return minValue;
	}
	
	/**
	 * getOffText method returns the off text
	 */
	public String getOffText()
	{
	  if(offText==null)
	    return "";
		return offText;
	}
	
	/**
	 * getOnText method returns on text
	 */
	public String getOnText()
	{
	  if(onText==null)
	    return "";
		return onText;
	}

	/**
	 * getPromoLevel method returns the promoLevel
	 */
	public String getPromoLevel()
	{
	  if(promoLevel==null)
	    return "";
		return promoLevel;
	}
	
	/**
	 * getSequence method returns the sequence value.
	 */
	public int getSequence()
	{
		return sequence;
	}

	/**
	 * getType method returns the type of the object
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * isEnvSpecific method returns the environment specific
	 */
	public boolean isEnvSpecific()
	{
		return envSpecific;
	}
	
	@Override
	public String toString()
	{

		// Output starts with a space, then each field as "name : value" followed by two spaces. A
		// null field prints as null.
		StringBuilder sb= new StringBuilder(" ");
		Class<?> sCl =this.getClass();
		// getDeclaredFields does not guarantee any order, so the field order in the text may vary.
		Field[] sFields= sCl.getDeclaredFields();
		
		for (Field field : sFields)
		{
			
			sb.append(field.getName());
			sb.append(" : ");
			try
			{
			 
			  sb.append(field.get(this));
			  
			} catch (IllegalAccessException e)
			{
			AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,"Exception thrown in toString method of ConfigItemDataObject  "+e);
			  e.printStackTrace();
			}
			sb.append("  ");
		}	
		
		return sb.toString();
	}
	public boolean isUserConfigurable() {
		return userConfigurable;
	}
	
	public String getItems()
	{
	  if(items==null)
	    return "";
		return items;
	}
}
