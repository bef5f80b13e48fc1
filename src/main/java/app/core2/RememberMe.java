/*
 * Persists a remembered login in the preferences returned by FileStore.getPreferences and mirrors
 * changes into AppMain.controller.serverConnection. saveUser writes name, password, days, passcode
 * and a save timestamp only when no user is stored yet, so replacing a user needs forgetUser
 * first. checkExpiry compares whole days since that timestamp with the stored day count and
 * forgets the user once the count is exceeded; loadUser rebuilds a ServerConnection from the same
 * keys. The rememberMeChecked flag lives apart and survives forgetUser; only clearChecked removes
 * it.
 */
package app.core2;

import android.content.SharedPreferences;

import com.brinetia.mobileclient.appmain.AppMain;

import app.drawing.FileStore;
import session.ClientSession;
import session.ServerConnection;

import util.ServiceRegistry;

public class RememberMe {
	

	private static boolean rememberMeChecked;

	public static void checkExpiry() {
		try {
			
			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();

			int daysToExpiry = passcodeManagerEncrypt.getInt("remembereduserDays", 0);
			// With nothing stored the timestamp defaults to 0, so the elapsed days run from the
			// epoch and forgetUser is called, removing keys that are absent anyway.
			long savedTimeStamp = passcodeManagerEncrypt.getLong("remembereduserTimestamp", 0);
			
			long diff = System.currentTimeMillis() - savedTimeStamp;
			// Integer division by 86,400,000 ms truncates, so 8.5 days since saving counts as 8;
			// with 7 days allowed, 7 < 8 forgets the user, while 7.9 days counts as 7 and keeps
			// it.
			long diffInDays = diff / (1000 * 60 * 60 * 24);

			// check the difference with days to expiry from settings, if it's more, forget the user
			if(daysToExpiry < (int) diffInDays) {
				forgetUser();
			}
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "checkRememberMeExpiry", e);
		}
	}
	
	public static void forgetUser() {
		try {				

			SharedPreferences.Editor storedUserEditor = FileStore.getPreferences().edit();
			storedUserEditor.remove("remembereduserName");
			storedUserEditor.remove("remembereduserPassword");
			storedUserEditor.remove("remembereduserDays");
			storedUserEditor.remove("remembereduserPasscode");
			storedUserEditor.remove("remembereduserTimestamp");
			storedUserEditor.remove("remembereduserPromoLevel");
			storedUserEditor.remove("remembereduserEnvironment");
			storedUserEditor.commit();
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Error in Forgetting Remember User data", e);
		}
	}
	
	/**
	 * Gets the stored user, null if one isnt there
	 */
	public static ServerConnection loadUser() {

		ServerConnection remUser = null;
		try{				

			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();
			String storedUser = passcodeManagerEncrypt.getString("remembereduserName", null);
			String storedPassword = passcodeManagerEncrypt.getString("remembereduserPassword", null);
			if(storedUser != null){

				remUser = new ServerConnection(storedUser, storedPassword);
				// The days count travels in the connection's status and the passcode in its label;
				// saveUser writes them back from the same fields.
				remUser.setStatus(passcodeManagerEncrypt.getInt("remembereduserDays", 0));	
				remUser.setLabel(passcodeManagerEncrypt.getString("remembereduserPasscode", null));				

			}
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Error in Retrieving Remember User data", e);
		}
		
		return remUser;
	}

	public static boolean hasPasscode() {
		try {

			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();

			String storedUser = passcodeManagerEncrypt.getString("remembereduserName", null);
			String passcode = passcodeManagerEncrypt.getString("remembereduserPasscode", null);
			// Both the user name and the passcode must be stored; a passcode present without a
			// user name counts as none.
			return storedUser != null && passcode != null;
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Error in isPasscodeEnabled", e);
		}
		return false;
	}

	public static boolean isValidPasscode(String userPasscode) {
		try{

			// Compares against the in-memory connection's label, not the preferences, so the
			// controller's connection must be set first. A null userPasscode throws inside the try
			// and ends as false.
			ServerConnection user =  AppMain.controller.serverConnection;
			if(user !=null) {
				String storedPasscode = user.getLabel();
				if(userPasscode.equals(storedPasscode)){
					return true;
				}
			}
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Exception in isValidPasscode", e);
		}
		
		return false;
	}

	public static void saveUser(ServerConnection kUser) {
		try {				

			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();
			String storedUser = passcodeManagerEncrypt.getString("remembereduserName", null);
			if (storedUser == null) {
				SharedPreferences.Editor editor = passcodeManagerEncrypt.edit();
				editor.putString("remembereduserName", kUser.getName());
				editor.putString("remembereduserPassword", kUser.getUrl());
				editor.putInt("remembereduserDays", kUser.getStatus());
				editor.putString("remembereduserPasscode", kUser.getLabel());
				editor.putLong("remembereduserTimestamp", System.currentTimeMillis());
				
				editor.putBoolean("rememberMeChecked", true);
				editor.commit(); 
				AppMain.controller.serverConnection = kUser;
			}
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Error in Saving Remember User data", e);
		}
		
	}

	public static void clearPasscode() {
		updatePasscode(null);
	}

	public static void clearChecked() {
		
		FileStore.getPreferences().edit().remove("rememberMeChecked").commit();

	}

	public static void updateDaysToRemember(int days) {

		try {
			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();
			String storedUser = passcodeManagerEncrypt.getString("remembereduserName", null);
			boolean isUserStored = storedUser != null;
			// Writes only when a user is stored and the count actually differs, e.g. changing 7 to
			// 7 commits nothing.
			boolean valuesChanged = isUserStored & (passcodeManagerEncrypt.getInt("remembereduserDays", 0) != days);
			if(valuesChanged) {
				SharedPreferences.Editor editor = passcodeManagerEncrypt.edit();
				editor.putInt("remembereduserDays", days);
				
				editor.commit();
				ClientSession c = AppMain.controller;
				if(c!=null) {
					// Keeps the in-memory status in step with the stored days.
					c.serverConnection.setStatus(days);
				}
			}
		}catch(Exception e)
		{
			ServiceRegistry.logger.logError(1, "Error in updateDaysToRemember", e);
		}
		
	}

	public static void updatePasscode(String passcode) {
		try {
			SharedPreferences passcodeManagerEncrypt = FileStore.getPreferences();
			String storedUser = passcodeManagerEncrypt.getString("remembereduserName", null);
			boolean isUserStored = storedUser != null;
			if(isUserStored) {
				SharedPreferences.Editor editor = passcodeManagerEncrypt.edit();
				// A null passcode removes the key, which is how clearPasscode works, and the label
				// on the controller's connection is set to null as well.
				if(passcode!=null)
				{
					editor.putString("remembereduserPasscode", passcode);
				}
				else
				{
					
					editor.remove("remembereduserPasscode");
					
				}
				
				editor.commit();   
				AppMain.controller.serverConnection.setLabel(passcode);
				
			}
		}
		catch(Exception e){
			ServiceRegistry.logger.logError(1, "Error in updateDaysToRemember", e);
		}
	}

	public static boolean loadRememberMeChecked() {
		// Caches the flag in the static field; it is false when never saved.
		rememberMeChecked = FileStore.getPreferences().getBoolean("rememberMeChecked", false);
		return rememberMeChecked;

	}
}
