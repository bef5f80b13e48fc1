package app.config;

import com.brinetia.mobileclient.appmain.AppMain;

import java.lang.reflect.Field;

import app.cache.SessionTracer;

/**
 * 
 * ConfigValueDataObject is the value object for getting and setting the configValue details
 *
 */
public class ConfigValueData 
{
	/**
	 * toString lists every declared field by reflection, so any field added here appears there
	 * automatically.
	 */
	private String configId;
	private String orgUnit;
	private String userId;
	private String value;
	private String environment;
	private String appId;
	private String version;


	/**
	 * Constructor for passing all the parameters as string
	 * */
	public ConfigValueData(String appId, String environment, String configId, String orgUnit, String userId,
		   String value, String version)
	{
		this.appId=appId;
		this.environment=environment;
		this.configId =configId;
		this.orgUnit= orgUnit;
		this.userId=userId;
		this.value=value;
		this.version = version;
	}

	/**
	 * getValue method returns value of the object
	 */
	public String getValue()
	{
		// This may return null. getOrgUnit may too, while getAppId and getEnvironment return ""
		// instead.
		return value;
	}
	/**
	 * getConfigId method returns the configId of the object
	 */
	public String getConfigId()
	{
		return configId;
	}
	
	/**
	 * getUserId method returns the user ID of the object
	 */
	public String getUserId()
	{
	  // This writes "" back into userId, so toString shows "" after the first call.
	  if(userId==null)
	    userId="";
		return userId;
	}
	
	/**
	 * getAppId method returns the app ID of the object
	 */
	public String getAppId()
	{
	  if(appId==null)
	    return "";
		return appId;
	}
	/**
	 * getEnvironment method returns the environment of the object
	 */
	public String getEnvironment()
    { 
      if(environment==null)
        return "";
		return environment;
	}
	
	/**
	 * getOrgUnit method returns the org unit of the object
	 */
	public String getOrgUnit()
	{
		return orgUnit;
	}
	/**
	 * toString methods returns the names and values of all fields
	 */
	@Override
	public String toString()
	{
		// The separators are single spaces here, unlike ConfigItemData, which uses two.
		StringBuilder sb= new StringBuilder(" ");
		Class<?> c =this.getClass();
		Field[] fields= c.getDeclaredFields();
	
		for (Field field : fields)
		{
			sb.append(field.getName());
			sb.append(" : ");
			try
			{
				sb.append(field.get(this));
			} catch (IllegalAccessException e)
			{
			  AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations,"Exception thrown in toString method of configValueDataObject  "+e);
			  e.printStackTrace();
			}
			sb.append(" ");
		}	
		return sb.toString();
	}

    /**
     * A user override: no org unit, and version null.
     */
    public ConfigValueData(String configId, String appId, String userId, String value, String environment)
    {
        this.configId = configId;
        this.appId = appId;
        this.orgUnit = "";
        this.userId = userId;
        this.value = value;
        this.environment = environment;
    }
}
