package com.brinetia.mobileclient.shared.metrics;

import android.util.Log;

import app.cache.ConfigStore;

import app.core2.ActionType;
import app.core2.EventCategory;

import app.license.MessageType;
import app.license.Protocol;
import app.license.RequestCode;

import com.brinetia.mobileclient.appmain.AppMain;

import session.ClientSession;

import java.util.Date;

import util.ServiceRegistry;
import util.StringUtils;

public class MetricsLoggerHelper {

  private static String actionId = null;


  private static void appendField(String fieldName, String value, StringBuilder builder) {
    if (value == null) {
      return;
    }
    builder.append(fieldName);
    builder.append('\u0003');
    builder.append(value);
    builder.append(Protocol.delimiterChar());
  }

  /**
   * @param eventId eventId
   * @param data1   data1
   * @param data2   data2
   * @param duration duration
   * @param guid guid
   * @return String object
   */
  private static String createMetricsRecordString(String eventId, String data1, String data2, String duration,
          String guid, String eventType, String eventCategory, ClientSession session) {
    Log.d("MetricsLoggerHelper", "Inside createMetricsRecordString method: ");
    StringBuilder builder = new StringBuilder();
    if (!StringUtils.isEmpty(session.appId)) {
      appendField("apid", session.appId, builder);
    } else {
      appendField("apid", session.tableModel.getAppId(), builder);
    }
    appendField("apv", session.appVersion, builder);
    appendField("pro", session.product, builder);
    appendField("env", session.environment, builder);
    appendField("dev", session.deviceHandler.getDeviceName(), builder);
    appendField("dtyp", "Android", builder);
    if (!StringUtils.isEmpty(session.getCurrentUser().getUserName())) {
      appendField("usr", session.getCurrentUser().getUserName(), builder);
      appendField("orgid", session.getCurrentUser().getDefaultUnit(), builder);
    } else {
      appendField("usr", null, builder);
      appendField("orgid", null, builder);
    }
    appendField("time", ServiceRegistry.dateFormatter.formatIso(new Date()), builder);
    appendField("utc", ServiceRegistry.dateFormatter.formatShort(new Date()), builder);
    appendField("evcat", eventCategory, builder);
    appendField("evid", eventId, builder);
    appendField("guid", guid, builder);
    appendField("evt", eventType, builder);
    appendField("dt1", data1, builder);
    appendField("dt2", data2, builder);
    appendField("dur", duration, builder);
    appendField("actid", actionId, builder);
    if (builder.length() > 0) {
      builder.setCharAt(builder.length() - 1, '\u0001');
    }
    Log.d("MetricsLoggerHelper", "Record string to be written to file is: " + builder.toString());
    return builder.toString();
  }

  public static String getActionId() {
    return actionId;
  }

  public static void setActionId(String actionId) {
    MetricsLoggerHelper.actionId = actionId;
  }

  public static boolean shouldLogCommErrorMetric() {
    ClientSession session = AppMain.controller;
    if (session == null) {
      Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:shouldLogCommErrorMetric ==> Session is null");
      return false;
    }
    if (session.settings.platformMetricsLogError && session.deviceHandler.isEnabled()) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean shouldLogCommMetric(MessageType messageType) {
    if (messageType.isSessionRequired()) {
      ClientSession session = AppMain.controller;
      if (session.settings.platformMetricsLogSystem && session.deviceHandler.isEnabled()) {
        return true;
      }
    }
    return false;
  }

  public static boolean shouldLogCustomMetric() {
    ClientSession session = AppMain.controller;
    if (session == null) {
      Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:shouldLogCustomMetric ==> Session is null");
      return false;
    }
    if (session.settings.platformMetricsLogCustom && session.deviceHandler.isEnabled()) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean shouldLogSystemMetric() {
    ClientSession session = AppMain.controller;
    if (session == null) {
      Log.i("MetricsLoggerHelper", "MetricsLoggerHelper:shouldLogSystemMetric ==> Session is null");
      return false;
    }
    ConfigStore store = session.deviceHandler;
    if (store == null) {
      return session.settings.platformMetricsLogSystem;
    }
    if (session.settings.platformMetricsLogSystem && store.isEnabled()) {
      return true;
    }
    return false;
  }

  public static void writeMetricsRecordToFile(EventCategory category, String eventType, String eventId, String eventdata1, String eventdata2, String durationInMillis) {
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFile method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(eventId, eventdata1, eventdata2, durationInMillis, null, eventType, category.toString(), AppMain.controller));
  }

  public static void writeAppItemMetricsRecordToFile(ActionType actionType, String typeName, String category, String exceptionName, String durationInMillis, String guid) {
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForAppItem method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(typeName, category, exceptionName, durationInMillis, guid, actionType.toString(), actionType.getCategoryName(), AppMain.controller));
  }

  public static void writeTypedMetricsRecordToFile(EventCategory category, ActionType actionType, String typeName, String category2, String exceptionName, String durationInMillis) {
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFile method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(typeName, category2, exceptionName, durationInMillis, null, actionType.toString(), category.toString(), AppMain.controller));
  }

  public static void writeAppErrorMetricsRecordToFile(String exceptionName) {
    if (!shouldLogCommErrorMetric()) {
      return;
    }
    Log.i("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForAppError method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(exceptionName, exceptionName, null, null, null, ActionType.AppError.toString(), EventCategory.ERROR.toString(), AppMain.controller));
  }

  public static void writeCommErrorMetricsRecordToFile(String typeName, String errorDescription, RequestCode requestCode, String durationInMillis) {
    if (!shouldLogCommErrorMetric()) {
      return;
    }
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommError method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(typeName, errorDescription, requestCode.toString(), durationInMillis, null, ActionType.CommError.toString(), EventCategory.ERROR.toString(), AppMain.controller));
  }

  public static void writeCommMessageMetricsRecordToFile(MessageType messageType, String messageDirection, String messageSize, String durationInMillis, String guid) {
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommMessage method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(messageType.getWireName(), messageDirection, messageSize, durationInMillis, guid, messageType.getCategoryName(), EventCategory.SYSTEM.toString(), AppMain.controller));
  }

  public static void writeServerErrorMetricsRecordToFile(String typeName, String errorDescription, RequestCode requestCode, String durationInMillis) {
    if (!shouldLogCommErrorMetric()) {
      return;
    }
    Log.d("MetricsLoggerHelper", "Inside writeMetricsRecordToFileForCommError method: ");
    MetricsLoggerService.writeToFile(createMetricsRecordString(typeName, errorDescription, requestCode.toString(), durationInMillis, null, ActionType.ServerError.toString(), EventCategory.ERROR.toString(), AppMain.controller));
  }
}
