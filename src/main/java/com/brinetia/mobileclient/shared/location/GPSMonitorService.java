package com.brinetia.mobileclient.shared.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import app.cache.ConfigStore;
import app.cache.SessionTracer.TraceCategory;
import app.cache.StorageLocation;
import app.comm.CommClient;
import app.drawing.FileStore;
import app.drawing.PermissionUtil;
import app.license.CommService;
import app.license.LocationMessage;
import app.license.MessageType;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import util.ServiceRegistry;
import util.Stopwatch;
import util.StringUtils;

/**
 * Background service for gathering GPS data.
 *
 */
public class GPSMonitorService extends IntentService implements CommService {

	private final static String logTag = GPSMonitorService.class.getSimpleName();
	private final static String logFileName = "GPSlogFile.txt";
	private final static String tmpLogFileName = "GPSlogFile.temp";
	private final static int maxRecordsStored = 100;
	private final static int minRecordsStored = 10;

	// How frequently to collect GPS data
	private static int captureIntervalMs;
	// How frequently to report GPS data
	private static int reportingIntervalMs;

	private static boolean timerCancelled = true;
	private static Timer reportTimer;
	private static LocationManager locationManager;
	private static LocationReporter locationListener;
	private static Handler handler;
	private static Runnable captureRunnable;
	private static int recordCount = -1;
	private static boolean running;
	private Criteria criteria;
	private static GPSMonitorService instance;
	private static final Object fileLock = new Object();
	private final static String StartCaptureFrequencyKey = "CaptureFrequency";
	private final static String ReportingFrequencyKey = "ReportingFrequency";

	public GPSMonitorService () {
		super("Example Tracker GPSService");
		handler = new Handler();
		reportTimer = new Timer();
	}

	/**
	 * Stops the background GPS data monitor service.
	 */
	public static void stopMonitoring() {

		// If the service is alive
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	/**
	 * Stops the GPS data monitor.
	 */
	private void shutdown () {

		// Stop tracking location
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}

		if (captureRunnable != null) {
			handler.removeCallbacks(captureRunnable);
		}

		cancelTimer();
		handler = null;
		AppMain.controller.logger.trace(TraceCategory.Operations, "Stopping GPS collection and reporting");
		GPSMonitorService.this.stopSelf();
		running = false;
	}

	/**
	 * Cancels the report service.
	 */
	private static void cancelTimer() {
		reportTimer.cancel();
		timerCancelled = true;
		reportTimer = null;
	}

	/**
	 * Adds a GPS record to a local file.
	 * @param record A GPS record from the location listener
	 */
	static void appendRecord(String record) {

		// Open the data file
		File dataFile = getLogFile();

		// To make sure prevent another thread from accessing the file
		// while we are accessing it
		synchronized(fileLock) {
			// Make sure the file name exists
			if (!dataFile.exists()) {
				// Get the file directory
				File dir = dataFile.getParentFile();
				if (dir != null) {
					// Does the directory already exist?
					if (!dir.exists()) {
						// Create the directory
						dir.mkdirs();
					}
				}
			}

			// If the number of records hasn't been initialized yet
			if (recordCount < 0) {
				recordCount = countRecords(dataFile);
			}

			BufferedWriter writer = null;
			try {

				// If we've already hit the limit before a flush
				if (recordCount >= maxRecordsStored) {

					// Trim the records
					writer = trimLogFile(dataFile);

				}
				else {

					// Create the writer in append mode
					writer = new BufferedWriter(new FileWriter(dataFile, true));
				}

				// Append the record to existing the file
				writer.write (record);
				AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Wrote GPS record: %s", record);
				recordCount++;
			}
			catch(Exception ex) {
				ex.printStackTrace();
				AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Exception (%s) writing GPS record (%s) to local file",
						ex.getMessage(),record);
			}
			finally {
				if (writer != null) {
					try {
						writer.flush();
						writer.close();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds the URL to post to
	 */
	private String buildReportUrl () {

		// Get the IP and port to report to.
		String ip = AppMain.controller.deviceHandler.getHostIp();
		int port = AppMain.controller.deviceHandler.getHostHttpPort();

		// Build the URL
		StringBuffer lmsUrl = new StringBuffer();
		if (AppMain.controller.deviceHandler.isHttps()) {
			lmsUrl.append("https://");
		}
		else {
			lmsUrl.append("http://");
		}
		lmsUrl.append(ip);
		lmsUrl.append(":");
		lmsUrl.append(port);
		lmsUrl.append("/HttpTC");

		return lmsUrl.toString();
	}

	/**
	 * Counts the number of records in a given GPS log file.
	 */
	private static int countRecords (File logFile) {
		int records = 0;

		BufferedReader buff = null;
		try {
			if (logFile.exists()) {
				char[] buffer = new char[1024];
				int charsRead = 0;
				int index = 0;

				// Read the file contents char by char
				// Looking for '|' char which is the delimiter
				buff = new BufferedReader(new FileReader(logFile));
				while ((charsRead = buff.read(buffer)) > 0) {
					for (index = 0; index < charsRead; index++) {
						if (buffer[index] == '|') {
							records++;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(logTag, "Exception reading GPS local file", ex);
			AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Exception (%s) reading GPS local file", ex.getMessage());
		}
		finally {
			if (buff != null) {
				try {
					buff.close();
				}
				catch (Exception ex) {}
			}
		}

		return records;
	}

	/**
	 * Used to fetch the GPS Capture Interval in milli seconds
	 *
	 * @return capture interval in milliseconds
	 *
	 */
	public static int getCaptureInterval(){
		return 	captureIntervalMs;
	}


	/**
	 * Formats a set of GPS records into a proper report.
	 * @param records A GPS record string that uses the '|' character delimiter.
	 * @return A properly-formatted GPS report message.
	 */
	private String encodeRecords (String records) {
		String result = null;

		if (!StringUtils.isEmpty(AppMain.controller.deviceHandler.getDeviceName())) {

			LocationMessage locMsg = new LocationMessage(this, records);
			if (StringUtils.isEmpty(locMsg.getDeviceId())) {
				locMsg.setDeviceId(AppMain.controller.deviceHandler.getDeviceName());
			}
			String Xml = locMsg.serialize();

			//remove trailing |
			int pipeLoc = Xml.lastIndexOf("|");
			if (pipeLoc>0 && pipeLoc==(Xml.length()-1)) {
				Xml = Xml.substring(0, pipeLoc);
			}
			result = CommClient.wrapMessage(Xml, null);
		}

		return result;
	}

	/**
	 * Returns a local GPS report file object.
	 */
	private static File getLogFile () {
		// Open the data file
		File dataFile = new File(FileStore.getFullPath(AppMain.controller, logFileName, StorageLocation.LOCAL));
		return dataFile;
	}

	/**
	 * Returns a local temporary GPS report file object.
	 */
	private static File getTempLogFile () {
		// Open the data file
		File dataFile = new File(FileStore.getFullPath(AppMain.controller, tmpLogFileName, StorageLocation.LOCAL));
		return dataFile;
	}

	/**
	 * Starts the GPS monitoring service.
	 * @param activity The current application context.
	 * @param captureInterval Capture frequency in minutes. 1 means 1 minute.
	 * @param reportInterval Report frequency in minutes. 1 means 1 minute.
	 */
	public static void start (Activity activity, int captureInterval, int reportInterval) {
		// skip GPS support
		if (AppMain.controller.settings.locationPollingFrequency != 0 ) {

			try {

				LocationManager manager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
				boolean gps_enabled = false;
				boolean network_enabled = false;

				if (manager != null) {
					gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}

				if (!gps_enabled) {
					if (manager != null) {
						network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					}
				}
				if(!PermissionUtil.hasPermission(activity,
						Manifest.permission.ACCESS_FINE_LOCATION)){
					Log.i(logTag,"Skipping GPS initialization."+"" +
							"Do not have permission to access device location");
					AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping GPS initialization. " +
							"Do not have permission to access device location");
					return ;
				}else {

					// if GPS Provider or Network Provider is enabled
					if (gps_enabled || network_enabled) {

						if (!isRunning()) {

							// Create a GPS monitor instance
							instance = new GPSMonitorService();

							// Start the background service
							Intent intent = new Intent(AppMain.appContext, instance.getClass());
							intent.putExtra(StartCaptureFrequencyKey, captureInterval);
							intent.putExtra(ReportingFrequencyKey, reportInterval);
							AppMain.controller.logger.trace(TraceCategory.Operations, "Starting GPS monitoring initialization");
							activity.getApplicationContext().startService(intent);
						} else {
							AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping GPS initialization. GPS monitoring is already running");
						}
					} else {
						AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping GPS initialization. GPS provider is disabled.");

						showGpsDisabledDialog(activity);
						stopMonitoring();
					}
				}
			} catch (Exception ex) {
				AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Exception in GPS initialization. %s", ex.getMessage());
				Log.e(logTag, "Exception in initGPSMonitorService ", ex);
			}
		} else {
			AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping GPS initialization. Capture frequency = 0");
		}
	}

	/**
	 * Determines whether the GPS service is already running
	 */
	public static boolean isRunning () {
		return running;
	}
	private static void showGpsDisabledDialog(final Activity activity) {
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);

		builder.setTitle("GPS Information");
		builder.setMessage("Device GPS state OFF. Please turn device GPS state to ON");

		builder.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						//show GPS settings dialog
						activity.startActivityForResult(new
								Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),55);
						dialog.cancel();
					}
				});

		builder.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					} });

		builder.show();
	}
	/**
	 * Trims off the older GPS records from the local file.
	 * @param dataFile The local file to trim (based on age).
	 * @return A writer that can be used to continue appending data to the file after the trim.
	 */
	private static BufferedWriter trimLogFile (File dataFile) {

		BufferedReader reader = null;
		BufferedWriter writer = null;

		int recordsToDiscard = 0;
		int recordsToKeep = 0;
		int discarded = 0;

		int charsRead = 0;
		int index = 0;

		char[] buffer = new char[1024];

		// Determine the new file path
		File newLogFile = getTempLogFile();

		// Rename the file as the "temp" file to avoid conflicts
		dataFile.renameTo(newLogFile);

		// Are we keeping more records after the trim?
		if (recordCount > minRecordsStored) {
			// Discard the older ones
			recordsToDiscard = recordCount - minRecordsStored;
			recordsToKeep = recordCount - recordsToDiscard;
		}

		// Read all the entries from the file
		try {

			reader = new BufferedReader(new FileReader(newLogFile));
			writer = new BufferedWriter(new FileWriter(dataFile, false));

			// Read the file contents char by char
			// Looking for '|' char which is the delimiter
			while ((charsRead = reader.read(buffer)) > 0) {
				if (discarded < recordsToKeep) {
					// Keep looking for the delimiter
					for (index = 0; index < charsRead; index++) {
						// If the delimitter was found
						if (buffer[index] == '|') {
							// One more record is discarded
							discarded++;

							// If it's the end of the discarding records
							if (discarded == recordsToKeep) {
								// Write the rest to the new file
								writer.write(buffer, index + 1, charsRead - index - 1);
								charsRead = 0;
								break;
							}
						}
					}
				}
				else { // All records to be discarded are found already
					writer.write(buffer, 0, charsRead);
				}
			}

			// Adjust the recordCount
			recordCount-=discarded;

		}
		catch (Exception ex) {
			ex.printStackTrace();
			AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Exception (%s) discarding old GPS local entries", ex.getMessage());
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception ex) {}
			}
			newLogFile.delete();
		}

		return writer;
	}
	/**
	 * Tries to get the last GPS address that is available.
	 */
	private void saveInitialLocation () {

		if (locationManager != null && criteria != null) {

			try {
				Location loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
				locationListener.reportLocation(loc);
				AppMain.controller.logger.trace(TraceCategory.Operations, "Saving initial location report");
				ServiceRegistry.logger.logError(3, "Saving initial GPS location report ", null);
			}
			catch (SecurityException ex) {
				AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Saving Initial location failed: %s", ex.getMessage());
				ServiceRegistry.logger.logError(1, "Exception in GPS: saveInitialLocation", ex);
			}
		}
	}

	/**
	 * Sends a GPS location report to the HTTP server. Will only send the data if newer records are present
	 * in the local file storage. On success, the storage is cleared.
	 */
	private void reportRecords () {

		// it will be used to calculate execution time
		boolean toggle = MetricsLoggerHelper.shouldLogCommMetric(MessageType.LogLocationData);
		Stopwatch timer = new Stopwatch(toggle);

		try {
		// Open the log file
		File logFile = getLogFile();

		// To make sure prevent another thread from accessing the file
		// while we are accessing it
		synchronized(fileLock) {

			// Make sure the data file is there
			if (logFile.exists() && logFile.length() > 0) {

				// Read all the GPS records
				BufferedReader reader = null;
				StringBuilder text = new StringBuilder();
				try {
				     reader = new BufferedReader(new FileReader(logFile));
				     String line;
				     while ((line = reader.readLine()) != null) {
				         text.append(line);
				     }
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
				     if (reader != null) {
				    	 try {
				    		 reader.close();
				    	 }
				    	 catch (Exception ex) {
				    		 ex.printStackTrace();
				    	 }
				     }
				}

				// Send the GPS records in one batch
				int result = 200;
				if (text.length() > 0) {
					// Replace any pipes '|' with a control 1 char
					String locationText = text.toString();
					while (locationText.indexOf('|')!=-1) {
						locationText = locationText.replace('|', '\u0001');
					}
					String message = encodeRecords(locationText);
					AppMain.controller.logger.trace(TraceCategory.Comm, "Sending GPS data to server");
					if (message != null && message.length() > 0) {
						result  = postReport(message);
					} else {
						AppMain.controller.logger.trace(TraceCategory.Comm, "Failed to send GPS data to server. Data is present, but message was null");
					}
				}
				else {
					AppMain.controller.logger.trace(TraceCategory.Comm, "Skipping GPS reporting. No data to report");
				}
				if (result == 200) {
					// Wipe the local data file
					logFile.delete();
					// Reset record count
					recordCount = 0;
					AppMain.controller.logger.trace(TraceCategory.Comm, "GPS data reported successfully");
				}
				else {
					AppMain.controller.logger.traceFormatted(TraceCategory.Comm,"GPS data reporting failed. Error code: %d",result);
				}
			}
		}

	} finally {

		if (toggle) {
			long time = timer.elapsedMillis();
			MessageType type = MessageType.LogLocationData;
			String messageType = type.toString();
			Log.d(messageType, "Exec time is " + time + " Binary size is "
					+ 0);
			MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(type,String.valueOf(0),null, String.valueOf(time), null);
		}
	}
	}

	/**
	 * Posts the formatted GPS report to the server.
	 * @param msg String-based GPS report message.
	 * @return HTTP status code.
	 */
	private int postReport (String msg) {

		int statusCode = -1;
		String lmsUrl = buildReportUrl();

		// Set timeout
		ConfigStore store = AppMain.controller.deviceHandler;
		int timeoutMs = 30000;
		if (store != null) {
			timeoutMs = store.getCommTimeOut() * 1000;
		}

		// set posting paramters
		AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Reporting GPS data to %s",lmsUrl);
		ServiceRegistry.logger.logError(2, msg, null);

		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 500);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
		AbstractHttpClient httpClient = new DefaultHttpClient();
		httpClient.setParams(httpParams);

		HttpPost httppost = new HttpPost(lmsUrl);
		try {
			StringEntity data = new StringEntity(msg, "UTF-8");

			httppost.addHeader("content-type", "application/x-www-form-urlencoded");

			httppost.setEntity(data);

			// posts data to the server
			HttpResponse response = httpClient.execute(httppost);

			//!!!! Put more code in here to handle the case where the response comes back differently.

			statusCode = response.getStatusLine().getStatusCode();
			AppMain.controller.logger.traceFormatted(TraceCategory.Comm,"GPS data reported. Server returned %d",statusCode);

			String responseString = new String();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte[] bytes = EntityUtils.toByteArray(entity);
				String encoding = "UTF-8";
				int bomLength = 0;
				if (bytes.length >= 2 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE) {
					encoding = "UTF-16LE";
					bomLength = 2;
				} else if (bytes.length >= 2 && bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) {
					encoding = "UTF-16";
					bomLength = 2;
				}
				responseString = new String(bytes, bomLength, bytes.length - bomLength, encoding);
			}

			if (responseString.length()>0) {
				AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "GPS report response from server: %s",responseString);
			}

		} catch (Exception ex) {
			AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Exception reporting GPS data: %s",ex.getMessage());
			ex.printStackTrace();
		} finally {
			// close connection
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient.getConnectionManager().shutdown();
		}
		return statusCode;
	}

	/**
	 * Begins listening for location updates. When one is received, a GPS record is appened to the local file.
	 */
	private void startLocationUpdates () {
		if (locationManager == null) {
			locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		}

		if (criteria == null) {
			criteria = new Criteria();
		}
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setAltitudeRequired(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		try {
			saveInitialLocation ();
			locationManager.requestLocationUpdates( locationManager.getBestProvider(criteria, true),
					captureIntervalMs, 0, locationListener);
			AppMain.controller.logger.trace(TraceCategory.Operations, "Started listening for location updates");
		}
		catch (SecurityException ex) {
			AppMain.controller.logger.traceFormatted(TraceCategory.Operations,"Starting location update listener failed: %s", ex.getMessage());
			ServiceRegistry.logger.logError(1, "Exception in GPS: requestLocationUpdates", ex);
		}
		catch (Exception ex) {
			AppMain.controller.logger.traceFormatted(TraceCategory.Operations,"Starting location update listener failed: %s", ex.getMessage());
			ServiceRegistry.logger.logError(1, "Exception in GPS: requestLocationUpdates", ex);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * When the intent service gets started. We will start the location updates,
	 * subscribe to location changes, execute various data verification, and make
	 * sure data is sent to the server.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Get the frequencies from the intent
		captureIntervalMs = intent.getIntExtra(StartCaptureFrequencyKey,0);
		reportingIntervalMs = intent.getIntExtra(ReportingFrequencyKey, 0);

		// Convert the minutes to millis
		captureIntervalMs = captureIntervalMs * 60 * 1000;
		reportingIntervalMs = reportingIntervalMs * 60 * 1000;

		AppMain.controller.logger.traceFormatted(TraceCategory.Operations,
				"Starting background GPS service with capture interval %d ms and reporting interval %d ms",
				captureIntervalMs, reportingIntervalMs);

		// Subscribe to location changes
		locationListener = new LocationReporter();

		captureRunnable = new Runnable() {
			public void run() {
				startLocationUpdates ();
			}
		};

		System.out.println(handler.post(captureRunnable));
		timerCancelled = false;

		// Calculate the extra delay before the first report: 500 ms per
		// capture within a reporting interval, but not less than 500 ms
		int delay = ((reportingIntervalMs / captureIntervalMs) * 500);
		if (delay < 500) {
			delay = 500;
		}

		// Schedule reporting to the server
		reportTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (timerCancelled) {
					this.cancel();
				}
				reportRecords();
			}},
			delay + reportingIntervalMs, reportingIntervalMs);

		running =true;
	}

	@Override
	public String getDeviceName() {
		return "";
	}

	@Override
	public String getUserName() {
		return "";
	}

	@Override
	public String getAuthToken() {
		return "";
	}

	@Override
	public String getLanguage() {
		return "Android";
	}

	@Override
	public String getEnvironment() {
		return "";
	}

	@Override
	public String getDeviceVersion() {
		return "";
	}

	@Override
	public String getOrgUnit() {
		return "";
	}

	@Override
	public String getOktaToken() {
		return "";
	}

}
