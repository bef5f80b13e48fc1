package com.brinetia.mobileclient.shared.metrics;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.comm.CommClient;
import app.comm.PlatformMetricsReporter;

import app.cache.SessionTracer.TraceCategory;
import app.cache.StorageLocation;

import app.drawing.FileStore;

import app.license.CommService;
import app.license.Message2;
import license.ThemeSettings;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import util.StringUtils;

public class MetricsLoggerService extends IntentService implements CommService {

  /**
   * TAG  - the TAG is defined as a class name
   */
  private static final String TAG = "MetricsLoggerService";  //class name.
  private static final int MAX_RECORDS_ALLOWED = 4000;
  private static final int RECORDS_TO_DISCARD = 10;
  private static MetricsLoggerService instance;
  /**
   * A value of -1 means not yet counted; the first write counts the delimiters already in the
   * file.
   */
  private static int recordCount = -1;
  private static boolean stopReporting = true;
  private static boolean running = false;
  private static int sendIntervalMs;
  private static Timer reportingTimer;
  private static final Object fileLock = new Object();

  /**
   * Constructor
   */
  public MetricsLoggerService() {
    super("Acme Mobile Client " + TAG);
    // reportingTimer is static, so every construction replaces it, and cancelTimer acts on the
    // most recent one.
    reportingTimer = new Timer();
    Log.d(TAG, "Inside  MetricsLoggerService constructor: Timer started ");
  }

  /**
   * Count the number of records ended by \u0001 in the raw log file
   *
   * @param file The file to read
   * @return The number of records
   */
  private static int countRecords(File file) {
    int recordCount = 0;
    if (file.exists()) {
      BufferedReader reader = null;
      try {
        char[] tempBuffer = new char[1024];
        int readCount = 0;
        reader = new BufferedReader(new FileReader(file));
        while ((readCount = reader.read(tempBuffer)) > 0) {
          for (int i = 0; i < readCount; i++) {
            // Each record ends with '\u0001' (MetricsLoggerHelper), so the delimiter count is the record count. A missing
            // file gives 0, and a read error gives the count so far.
            if (tempBuffer[i] == '\u0001') {
              recordCount++;
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        AppMain.controller.logger.traceFormatted(TraceCategory.Operations,
            "Exception (%s) reading Metrics local file", e.getMessage());
      }
      finally {
        if (reader != null) {
          try {
            reader.close();
          }
          catch (Exception e) {
          }
        }
      }
    }
    return recordCount;
  }

  /**
   * Gets the metrics data file
   *
   * @return data file
   */
  private static File getDataFile() {
    return new File(FileStore.getFullPath(AppMain.controller, "MetricData.dat", StorageLocation.LOCAL));
  }

  /**
   * Gets the Message
   *
   * @return Message String
   */
  private String preparePayload(String data) {
    String message = null;
    if (StringUtils.isEmpty(AppMain.controller.deviceHandler.getDeviceName())) {
      return null;
    }
    Message2 mr = new ThemeSettings(this, data);
    // The device id is taken from the device handler when the message carries none.
    if (StringUtils.isEmpty(mr.getDeviceId())) {
      mr.setDeviceId(AppMain.controller.deviceHandler.getDeviceName());
    }
    message = mr.serialize();

    // A trailing '|' is removed before wrapping. index > 0 leaves a message that is only "|"
    // unchanged.
    int index = message.lastIndexOf("|");
    if (index > 0 && index == message.length() - 1) {
      message = message.substring(0, index);

    }

    return CommClient.wrapMessage(message, null);
  }

  /**
   * Gets the temporary file
   *
   * @return temporary file object
   */
  private static File getTempFile() {
    return new File(FileStore.getFullPath(AppMain.controller, "MetricData.temp", StorageLocation.LOCAL));
  }

  /**
   * Initializes the Metrics Logger Service
   */
  public static void initMetricsLoggerService(int sendFrequency) {
    Log.d(TAG, "Inside initMetricsLoggerService method: ");
    //Start the Metrics logging process based on LogMetricsMode
    //If logMetricsMode is 0, don't start the Metrics logging process.
    if (AppMain.controller.settings.sendMetricsFrequency != 0) {
      if (isRunning()) {
        AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping MetricsLogger Service initialization. The service is already running");
        return;
      }
      // This instance is used here only for its class to build the Intent.
      instance = new MetricsLoggerService();
      reportingTimer.cancel();
      Intent serviceIntent = new Intent(AppMain.appContext, instance.getClass());
      //Added sendFrequency to Intent Extra (This will be available in onHandleIntent method)
      serviceIntent.putExtra("SendFrequency", sendFrequency);
      AppMain.controller.logger.trace(TraceCategory.Operations, "Starting Metrics Logger initialization");
      AppMain.appContext.startService(serviceIntent);
    } else {
      AppMain.controller.logger.trace(TraceCategory.Operations, "Skipping Metrics Logger service initialization. Send frequency = 0");
    }
  }

  /**
   * Informs whether the Service is already running
   *
   * @return running
   */
  public static boolean isRunning() {
    return running;
  }

  /**
   * Discards old log entries
   *
   * @param raw The current raw log file
   * @return Buffered writer  with old records removed.
   */
  private static BufferedWriter discardOldRecords(File raw) {
    // The raw file is renamed aside and copied back without its oldest records. The writer
    // returned is left open on the rewritten file, so the caller's new record lands after the kept
    // tail.
    File temp = getTempFile();
    raw.renameTo(temp);
    char[] bufferChar = new char[1024];
    int charsRead = 0;
    int recordStartPos = 0;
    BufferedReader bufferedReader = null;
    BufferedWriter bufferedWriter = null;
    // Drop the oldest few records to make room
    int recordsToDiscard = recordCount > RECORDS_TO_DISCARD ? RECORDS_TO_DISCARD : 0;
    try {
      bufferedReader = new BufferedReader(new FileReader(temp));
      bufferedWriter = new BufferedWriter(new FileWriter(raw, false));

      while ((charsRead = bufferedReader.read(bufferChar)) > 0) {
        if (recordStartPos < recordsToDiscard) {
          for (int index = 0; index < charsRead; index++) {
            if (bufferChar[index] == '\u0001') {
              recordStartPos++;
              if (recordStartPos == recordsToDiscard) {
                // The rest of this buffer after the delimiter that ends the last discarded record
                // is kept. Later buffers take the else branch because recordStartPos now equals
                // recordsToDiscard.
                bufferedWriter.write(bufferChar, index + 1, charsRead - index - 1);
                break;
              }
            }
          }
        } else {
          bufferedWriter.write(bufferChar, 0, charsRead);
        }
      }
      // The count is reduced by the records actually skipped, e.g. 4000 becomes 3990, and the
      // caller's write brings it to 3991.
      recordCount -= recordStartPos;
    } catch (Exception e) {
      e.printStackTrace();
      AppMain.controller.logger.traceFormatted(TraceCategory.Operations,
        "Exception (%s) discarding old Metrics local entries", e.getMessage());
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (Exception e) {
        }
      }
      //noinspection ResultOfMethodCallIgnored
      temp.delete();
    }
    return bufferedWriter;
  }

  /**
   * Sends records to host server and truncates the local file
   */
  private void sendDataToServer() {
    Log.d(TAG, "Inside sendDataToServer method: ");
    File file = getDataFile();
    synchronized (fileLock) {
      if (file.exists()) {
        if (file.length() > 0) {
          Log.d(TAG, "Inside sendDataToServer method: File exists and file length >0 ");
          StringBuilder builder = new StringBuilder();
          String str = null;
          BufferedReader reader = null;
          int responseStatus;
          try {
            reader = new BufferedReader(new FileReader(file));
            // readLine drops line breaks, so records are joined with no newlines between them.
            while ((str = reader.readLine()) != null) {
              builder.append(str);
            }
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            if (reader != null) {
              try {
                reader.close();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
          if (builder.length() > 0) {
            String message = preparePayload(builder.toString());

            AppMain.controller.logger.trace(TraceCategory.Comm, "Sending Metrics data to server");
            // A null payload, which comes from an empty device name, leaves the file in place for a
            // later send.
            if (message == null || message.length() <= 0) {
              AppMain.controller.logger.trace(TraceCategory.Comm, "Failed to send Metrics data to server. Data is present, but message was null");
              return;
            } else {
              PlatformMetricsReporter metricsReporter = new PlatformMetricsReporter();
              responseStatus = metricsReporter.reportMetrics(message);
            }

          } else {
            AppMain.controller.logger.trace(TraceCategory.Comm, "Skipping Metrics reporting. No data to report");
            responseStatus = HttpURLConnection.HTTP_OK;
          }

          Log.d(TAG, "HTTP Request responseStatus is " + responseStatus);

          if (responseStatus == HttpURLConnection.HTTP_OK) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // The file is gone, so the count restarts at zero instead of being recounted.
            recordCount = 0;
            AppMain.controller.logger.trace(TraceCategory.Comm, "Metrics data reported successfully");
          } else {
            AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Metrics data reporting failed."
              + " Error code: %d", responseStatus);
          }
        }
      }
    }
  }

  private void startReportingToServer() {
    Log.d(TAG, "Inside startMetricsReportingToServer: ");
    // The first send waits at least 500 ms. The period must be above zero, because
    // scheduleAtFixedRate rejects a period of zero or less.
    int delayAmount = MetricsLoggerService.sendIntervalMs < 500 ? 500 : MetricsLoggerService.sendIntervalMs;
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        if (stopReporting) {
          Log.d(TAG, "stopReporting is true.  So, cancel the timer scheduling.");
          // cancel() only stops later runs; this run still sends once more.
          cancel();
        }
        Log.d(TAG, "TimerTask ready to call sendDataToServer ");
        sendDataToServer();
      }
    };
    reportingTimer.scheduleAtFixedRate(timerTask, delayAmount, MetricsLoggerService.sendIntervalMs);
  }

  /**
   * Stop the reporting service
   */
  private void stopService() {
    cancelTimer();
    AppMain.controller.logger.trace(TraceCategory.Operations, "Stopping sending Metrics logs");
    //Stop the service
    this.stopSelf();
    running = false;
  }

  /**
   * Stops the Metrics Logger Service
   */
  public static void stopMetricsLoggerService() {
    Log.d(TAG, "Inside stopMetricsLoggerService method: ");
    if (instance != null) {
      // Stopping happens only after onHandleIntent has marked the service running.
      if (isRunning()) {
        instance.stopService();
        instance = null;
      }
    }
  }

  private static void cancelTimer() {
    reportingTimer.cancel();
    // Setting stopReporting makes any task still scheduled cancel itself on its next run.
    stopReporting = true;
    reportingTimer = null;
  }

  /**
   * Writes to MetricData.dat file
   *
   * @param record String object
   */
  static void writeToFile(String record) {
    Log.d(TAG, "Inside writeToFile method: ");
    File file = getDataFile();
    // This shares fileLock with sendDataToServer, so a send cannot delete the file while a record
    // is being appended.
    synchronized (fileLock) {
      if (!file.exists()) {
        // Make sure the directory exists
        File parent = file.getParentFile();
        if ((parent != null) && (!parent.exists())) {
          //noinspection ResultOfMethodCallIgnored
          parent.mkdirs();
        }
      }
      if (recordCount < 0) {
        recordCount = countRecords(file);
      }
      BufferedWriter bw = null;
      try {
        // If there are too many records, take out some to make room
        if (recordCount >= MAX_RECORDS_ALLOWED) {
          bw = discardOldRecords(file);
        } else {
          bw = new BufferedWriter(new FileWriter(file, true));
        }
        bw.write(record);
        AppMain.controller.logger.traceFormatted(TraceCategory.Operations,
          "Wrote Metrics record: %s", record);
        Log.d(TAG, "Wrote Metrics record: ");
        recordCount++;
      } catch (Exception e) {
        e.printStackTrace();
        AppMain.controller.logger.traceFormatted(TraceCategory.Operations,
                "Exception (%s) writing Metrics record (%s) to local file",
          e.getMessage(),
          record);
        Log.d(TAG,
                "Exception (%s) writing Metrics record " +
                        " to local file " + e.getMessage());
      } finally {
        if (bw != null) {
          try {
            bw.flush();
            bw.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public String getAuthToken() {
    return "";
  }

  @Override
  public String getDeviceVersion() {
    return "";
  }

  @Override
  public String getOktaToken() {
    return "";
  }

  @Override
  public String getEnvironment() {
    return "";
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
  public String getOrgUnit() {
    return "";
  }

  @Override
  public String getLanguage() {
    // Every identity getter except the platform returns an empty string.
    return "Android";
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log.d(TAG, "Inside onHandleIntent: sendFrequency is:  " + MetricsLoggerService.sendIntervalMs);
    // SendFrequency is in minutes, e.g. 5 gives 300000 ms.
    MetricsLoggerService.sendIntervalMs = intent.getIntExtra("SendFrequency", 0) * 60 * 1000;
    AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Starting Metrics Logger service with send interval %d ms",
            MetricsLoggerService.sendIntervalMs);
    stopReporting = false;
    startReportingToServer();
    // running is set only here, after the timer is scheduled. isRunning and
    // stopMetricsLoggerService depend on it.
    running = true;
  }

  public void sendData() {
    sendDataToServer();
  }
}
