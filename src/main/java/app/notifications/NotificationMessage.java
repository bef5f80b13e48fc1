/*
 * Holds one notification message and converts it between its server, storage and display forms.
 * parseFields fills the fields from a server record of caret-separated key and value pairs split
 * on pipes. parseParams turns the appData string into a parameter map. The time getters format the
 * stored epoch milliseconds for list and detail views. Equality is by id alone, which lets list
 * lookups match a server copy with a stored one.
 */
package app.notifications;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import util.ServiceRegistry;
import util.StringUtils;
import flow.UserAction;

public class NotificationMessage implements Serializable
{
	/**
	 * Shared by every instance; parseFields sets it to UTC each time before parsing.
	 */
	private static final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	
	private String id;
	private String status;
	private String sender;
	private String subject;
	private String text;
	/**
	 * Epoch milliseconds.
	 */
	private long time;
	private boolean highPriority;
	private String appName;
	private String appData;
	private String promoLevel;
	private String environment;
	/**
	 * List selection state only; NotificationMessageStore does not store it.
	 */
	private boolean selected;
	
	public NotificationMessage(String id, String subject, String text)
	{
		this.id=id;
		this.subject=subject;
		this.text=text;
	}
	
	public NotificationMessage(String in_id, String in_status)
	{
		this.id=in_id;
		this.status=in_status;
	}
	
	private Calendar toCalendar()
	{
		Calendar cal= Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal;
	}
	
	private String normalizeNewlines(String input)
	{
		// The pair is replaced first, so "a\r\nb" becomes "a\nb" rather than "a\n\nb"; a lone "\r"
		// then becomes "\n".
		return input.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
	}
	
	public void setTime(long time)
	{
		this.time=time;
	}
	
	public void setHighPriority(boolean high)
	{
		this.highPriority=high;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected=selected;
	}
	
	public void setSender(String sender)
	{
		this.sender=sender;
	}
	
	public void setStatus(String status)
	{
		this.status=status;
	}

	public String getAppData()
	{
		return appData;
	}

	public Map<String, String> parseParams()
	{
		try
		{
			Map<String, String> params;
			// Empty appData yields null, not an empty map, and so does any exception, which is
			// logged.
			if(StringUtils.isEmpty(appData))
			{
				return null;
			}
			else
			{
				params = new HashMap<String, String>();

				char del = ';';
				String [] paramList = UserAction.splitQuoted(appData, del).toArray(new String[0]);

				for(String paramPair : paramList)
				{
					if (StringUtils.isEmpty(paramPair))
					{
						continue;
					}
	                // The name ends at the first tilde, so "acct~42;~7;flag" gives {acct=42}: "~7"
	                // has index 0 and "flag" has -1, and both are skipped. A repeated name keeps
	                // its last value.
	                int equalsIndex = paramPair.indexOf("~");
	                if(equalsIndex <= 0)
	                {
	                    // skip pairs without a name
	                    continue;
	                }
	                String paramName = paramPair.substring(0, equalsIndex);
	                String paramValue = paramPair.substring((equalsIndex + 1));
	                paramValue = UserAction.unquote(paramValue);
	                params.put(paramName, paramValue);
				}
				return params;
			}
		}
		catch(Exception e)
		{
			ServiceRegistry.logger.logError(1, this.getClass().getName() + ":" + appData, e);
			return null;
		}
	}

	public String getEnvironment()
	{
		return environment;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getPromoLevel()
	{
		return promoLevel;
	}

	@Override
	public boolean equals(Object msg)
	{
		if(msg instanceof NotificationMessage)
		{
			NotificationMessage m = (NotificationMessage) msg;
			// Only ids are compared, so a server copy and a stored row with the same id are equal
			// whatever their other fields; NotificationMessageStore relies on this for contains
			// and remove.
			if(id.equals(m.id))
				return true;
		}
		return false;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * Compares the calendar date with today's to choose between a clock time and a month-day
	 * date.
	 */
	public String getDisplayTime()
	{
		Calendar cal=toCalendar();
		Date date=cal.getTime();
		Calendar now=Calendar.getInstance();
		SimpleDateFormat sdf= null;
		// Same year and day of year as now shows a clock time such as "03:05 PM"; anything else
		// shows month and day, such as "Mar 07".
		if(cal.get(Calendar.YEAR)==now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR)==now.get(Calendar.DAY_OF_YEAR))
			sdf=new SimpleDateFormat("hh:mm aa", Locale.US);
		else
			sdf=new SimpleDateFormat("MMM dd", Locale.US);
		
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date);
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getFormattedDate()
	{
		Calendar cal=toCalendar();
		SimpleDateFormat sdf=new SimpleDateFormat("EEE, MMM d, yyyy hh:mm aa", Locale.US);
		return sdf.format(cal.getTime());
	}
	
	public String getSender()
	{
		return sender;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	public String getText()
	{
		return text;
	}
	
	public boolean isHighPriority()
	{
		return highPriority;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void parseFields(String data) throws Exception
	{
		char fs='|';
		char kvs='^';
		// Fields split on pipes and each key ends at its first caret, so "HP^1|APP^x^y" sets
		// highPriority true and appName to "x^y". Only the exact value "1" counts as high
		// priority.
		String keys[]=UserAction.splitQuoted(data,fs).toArray(new String[0]);
		String eachKey="";

		String key="";
		String value="";
		for(int i=0;i<keys.length;i++)
		{
			eachKey=keys[i];
			int kvs_pos=eachKey.indexOf(kvs);
			// A missing caret or an empty key skips the field; unknown keys are ignored, and keys
			// absent from data keep their old values.
			if(kvs_pos>0)
			{
				key= eachKey.substring(0, kvs_pos);
				value= eachKey.substring(kvs_pos+1);

				if(key.equals("SENDER"))
					this.sender=value;
				else if(key.equals("SUBJ"))
					this.subject=normalizeNewlines(UserAction.unquote(value));
				else if(key.equals("MSG"))
					this.text=normalizeNewlines(UserAction.unquote(value));
				else if(key.equals("ST"))
					this.status=value;
				else if(key.equals("HP"))
					this.highPriority=value.equals("1");
				else if(key.equals("APP"))
					this.appName=value;
				else if(key.equals("PL"))
					this.promoLevel=value;
				else if(key.equals("ENV"))
					this.environment=value;
				else if(key.equals("PARMS"))
					this.appData=value;
				else if(key.equals("DATE"))
				{
					Date date;
					try
					{
						// DATE values use the yyyyMMddHHmmss pattern read as UTC; an unparseable
						// value falls back to the current time.
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						date=dateFormat.parse(value);
					}
					catch(ParseException pe)
					{date=new Date();}

					this.time=date.getTime();
				}
			}
		}
	}

	public void setAppData(String appData)
	{
		this.appData = appData;
	}

	public void setEnvironment(String environment)
	{
		this.environment = environment;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public void setPromoLevel(String promoLevel)
	{
		this.promoLevel = promoLevel;
	}
}
