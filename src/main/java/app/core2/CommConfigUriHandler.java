/*
 * Applies communication settings delivered as a semicolon-separated key=value string. handleUri
 * parses the string into an AppRecord and rejects it if required fields are missing or not
 * positive. It does nothing further when every compared field already matches the stored device
 * settings. A new host or TCP port on an already configured device is parked in
 * ClientSession.serverSession for confirmation, and other changes are saved to the device handler
 * at once.
 */
package app.core2;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.AppRecord;
import util.StringUtils;
import session.ClientSession;

public class CommConfigUriHandler 
{
	public boolean enabled = false;
	private final String hostKey = "host";
	private final String tcpPortKey = "tcpport";
	private final String httpPortKey = "httpport";
	private final String timeoutKey = "timeout";
	private final String licenseKey = "license";
	private final String useHttpsKey = "usehttps";
	private final String shortTimeoutKey = "shorttimeout"; 
	/**
	 * Taken from AppMain.controller at construction; its deviceHandler holds the current settings
	 * that are compared against and overwritten here.
	 */
	private ClientSession appState;
	
	public CommConfigUriHandler()
	{
		appState =  AppMain.controller;
	}
	
	private void applySettings(AppRecord appRecord)
	{
		
		 Log.i("CommConfigURIHandler", "Setting Comm Settings" + appRecord.getIdentifier() + "/" + appRecord.getMajorVersion() + "/" + appRecord.getMinorVersion() + "/"
				 +appRecord.getRevision() + "/"
				 +appRecord.getKind(), null);
		 appRecord.setShared(true);
		 // The record is written into the device handler and then persisted; the pending record in
		 // serverSession is cleared because nothing now awaits confirmation.
		 appRecord.saveTo(appState.deviceHandler);
		 // save them
		 appState.deviceHandler.save();
		 appState.commClient.setErrorListener(appRecord.getKind());
		 ClientSession.serverSession = null;
	}
	
	private AppRecord parseUri(String uri)
	{
		AppRecord appRecord = new AppRecord();
		// E.g. "host=srv;tcpport=5000;httpport=8080;timeout=30;shorttimeout=5" fills the
		// identifier, major, minor, revision and build fields; unknown keys are ignored.
		String[] keysAndValues = uri.split(";");
		
		for (int i=0;i < keysAndValues.length; i++)
		{
			String kvPair = keysAndValues[i];
			// Blank entries and entries without '=' are skipped; the value is everything after the
			// first '=', so "k=a=b" gives "a=b". Keys match case-insensitively, and a repeated key
			// overwrites the earlier value.
			if (!StringUtils.isEmpty(kvPair) && kvPair.indexOf("=") != -1)
			{
				String key = kvPair.substring(0, kvPair.indexOf("="));
				String value = kvPair.substring(kvPair.indexOf("=") + 1);
				if (key.equalsIgnoreCase(hostKey)) 
				{
					appRecord.setIdentifier(value);
				} 
				else if (key.equalsIgnoreCase(tcpPortKey)) 
				{
					appRecord.setMajorVersion(value);
				}
				else if (key.equalsIgnoreCase(httpPortKey)) 
				{
					appRecord.setMinorVersion(value);
				}
				else if (key.equalsIgnoreCase(licenseKey)) 
				{
					System.out.println("New License is " + value);
					appRecord.setKindByName(value);					
				}
				else if (key.equalsIgnoreCase(timeoutKey)) 
				{
					appRecord.setRevision(value);
				}
				else if (key.equalsIgnoreCase(shortTimeoutKey)) 
				{
					appRecord.setBuild(value);
				}
				else if (key.equalsIgnoreCase(useHttpsKey)) 
				{
					// Any value other than YES, in any letter case, turns HTTPS off.
					if(value !=null && value.equalsIgnoreCase("YES"))
					{
						appRecord.setEnabled(true);
					}
					else
					{
						appRecord.setEnabled(false);
					}
				}
			}
		}
		return appRecord;
	}

	private boolean isHostUnset()
	{
		if(appState.deviceHandler.getHostIp().equals("0.0.0.0"))
		{
			return true;
		}
		return false;
	}
	
	private boolean isChanged(AppRecord appRecord)
	{
		if(!appState.deviceHandler.getHostIp().equals(appRecord.getIdentifier()) || 
				(appState.deviceHandler.getHostPort() != appRecord.getMajorVersion()) ||
				(appState.deviceHandler.getHostHttpPort() != appRecord.getMinorVersion()) ||
				(appState.deviceHandler.getCommTimeOut() != appRecord.getRevision()) ||
				(appState.deviceHandler.getDeviceLicenseMode() != appRecord.getKind()) ||
				(appState.deviceHandler.isHttps() != appRecord.isEnabled()) ||
				(appState.deviceHandler.getCommTimeOutShort() != appRecord.getBuild()))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	private boolean requiresConfirmation(AppRecord appRecord)
	{
		if(isHostUnset())
		{
			return false;
		}
		else if(!appState.deviceHandler.getHostIp().equals(appRecord.getIdentifier()) || 
				(appState.deviceHandler.getHostPort() != appRecord.getMajorVersion()))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}

	private boolean isValid(AppRecord appRecord)
	{
		
		// The license kind and the HTTPS flag are not checked; all four numeric fields must be
		// above zero.
		if(appRecord != null && !StringUtils.isEmpty(appRecord.getIdentifier()) && 
				(appRecord.getMajorVersion() > 0) && (appRecord.getMinorVersion() > 0) &&
				(appRecord.getRevision() > 0) && (appRecord.getBuild() > 0))
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	public boolean handleUri(String uri)
	{
		 Log.i("CommConfigURIHandler", "Starting parsing of URI " + uri);
		AppRecord appRecord = parseUri(uri);

		if(this.isValid(appRecord))
		{
			Log.i("CommConfigURIHandler", "Com Info is valid", null);
			if(this.isChanged(appRecord))
			{
				Log.i("CommConfigURIHandler", "Com Info is New ", null);
				if(requiresConfirmation(appRecord))
				{
					Log.i("CommConfigURIHandler", "User confirmation is Required -- ", null);
					ClientSession.serverSession =  appRecord;
				}
				else 
				{
					Log.i("CommConfigURIHandler", "User confirmation is Not Required -- ", null);
					this.applySettings(appRecord);
				}
			}
		}
		else
		{
			// Only an invalid record returns false; an unchanged or pending record still returns
			// true.
			return false;
		}
		return true;
	}

}
