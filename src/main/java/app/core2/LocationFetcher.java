/*
 * Collects location fixes from the network and GPS providers until one is accurate enough, a
 * timeout fires or the request is cancelled, then posts a single result code through
 * ClientAppScreenImpl.postResult. Fixes arrive on the listener, the timeout on a Timer thread and
 * cancellation from the caller, and all of them meet in the synchronized finish, where the active
 * flag lets only the first one stop updates and post. Callers construct it, optionally attach the
 * dialog with setDialog, then call start.
 */
package app.core2;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import app.cache.SessionTracer;
import app.dialog.LocationOptionsDialog;
import app.flow.LocationAccuracy;

import util.ServiceRegistry;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocationFetcher {
	
	private Location lastLocation = null;
	
	private int timeoutSeconds = 0;
	private LocationAccuracy accuracyCriteria;
	
	private boolean active = false;
	private LocationOptionsDialog dialog = null;
	private Timer timer;
	private boolean timedOut = false;
	private boolean cancelled = false;
	private boolean finished = false;
	
	private boolean required = false;
	private LocationManager locationManager;

	
	public LocationFetcher(int timeout, LocationAccuracy accuracy, boolean requiredFlag, LocationManager lm) {
		timeoutSeconds = timeout;
		accuracyCriteria = accuracy;
		required = requiredFlag;
		locationManager = lm;
	}
		
	/**
	 * Keeps the most accurate fix seen so far rather than the latest one, and ends the request as
	 * soon as that fix meets the accuracy criterion.
	 */
	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if(lastLocation == null) {
				lastLocation = location;
			}
			else {
				lastLocation = betterLocation(lastLocation, location);
			}
			
			if(isAccurateEnough(lastLocation)) {
				finish();
			}
		}

		public void onProviderDisabled(String provider) {			
		}

		public void onProviderEnabled(String provider) {			
		}

		public void onStatusChanged(String provider, int status,	Bundle extras) {			
		}
	};	
	
	/**
	 * The smaller accuracy radius wins; on a tie the second, newer fix is kept. Example: 30 m
	 * versus 12 m keeps the 12 m fix.
	 */
	private static Location betterLocation(Location location1, Location location2) {
		return location1.getAccuracy() < location2.getAccuracy() ? location1 : location2;
	}
	
	private boolean isAccurateEnough(Location location) {
		// A null criterion never matches, so the request then ends only by timeout, cancel or
		// error. With 50 m required, a 40 m fix passes.
		return accuracyCriteria != null && location.getAccuracy() <= accuracyCriteria.getMeters();
	}
	
	private void saveLocation(Location location) {
		// TimeStamp records when the result is saved, while SystemTime on the last line records
		// the fix's own time from getTime.
		AppMain.controller.location.setTimeStamp(ServiceRegistry.dateFormatter.formatWithPattern(new Date(), "yyyy-MM-dd'T'HH:mm:ssz"));
		AppMain.controller.location.setAccuracy(String.valueOf(location.getAccuracy()));
		AppMain.controller.location.setElevation(String.valueOf(location.getAltitude()));
		AppMain.controller.location.setLatitude(location.getLatitude());
		AppMain.controller.location.setLongitude(location.getLongitude());
		AppMain.controller.location.setSystemTime(ServiceRegistry.dateFormatter.formatWithPattern(new Date(location.getTime()), "yyyy-MM-dd'T'HH:mm:ssz"));
	}

	private synchronized void finish() {
		
		if(active) {
			active = false;
			finished = true;
			locationManager.removeUpdates(listener);
			
			if(timer != null) {
				timer.cancel();
				timer.purge();
			}
			
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Result codes: 3 cancelled, 2 no fix received, 1 timed out with a fix, 0 success;
			// only code 0 stores the fix, so a timeout discards even a usable one.
			if(cancelled) {
				dialog.dismiss();
				ClientAppScreenImpl.postResult(3);
			}
			else if(lastLocation == null) {
				ClientAppScreenImpl.postResult(2);
			}		
			else if(timedOut) {
				ClientAppScreenImpl.postResult(1);
			}
			else {
				if(lastLocation != null) {
					saveLocation(lastLocation);
				}		
				ClientAppScreenImpl.postResult(0);
			}
			
		}
		else {
			// A cancel before the request started posts result 3; after it finished, nothing more is posted.
			if(cancelled && !finished) {
				dialog.dismiss();
				ClientAppScreenImpl.postResult(3);
			}
		}
	}
	
	public void cancel() {
		cancelled = true;
		finish();
	}
	
	private class TimeoutTask extends TimerTask{
		@Override
		public void run() {
			timedOut = true;
			finish();
		}
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public void setDialog(LocationOptionsDialog dialog) {
		this.dialog = dialog;
	}
	
	public void start() {
		
		active = true;
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);

		try {
		
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,listener);
			}
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,listener);
			}
			
			if(timeoutSeconds > 0) {
				timer = new Timer();
				// Seconds become milliseconds, e.g. 30 gives 30000; a timeout of 0 or less
				// schedules nothing.
				timer.schedule(new TimeoutTask(), timeoutSeconds * 1000);
			}
			
		} catch(SecurityException e) {
			ServiceRegistry.logger.logError(1, "Security Exception in starting GPS", e);
			AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "Security Exception in starting GPS : %s", e.getLocalizedMessage());
			finish();
		}
	}
}
