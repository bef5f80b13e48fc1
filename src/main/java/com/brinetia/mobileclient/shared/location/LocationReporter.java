package com.brinetia.mobileclient.shared.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.format.Time;

import app.cache.SessionTracer.TraceCategory;

import app.license.Protocol;

import com.brinetia.mobileclient.appmain.AppMain;

public class LocationReporter implements LocationListener {

  /**
   * Saving most recent location update for GPS monitoring
   */
  private Location lastLocation = null;

  private static void appendDouble(String fieldName, double value, boolean last, StringBuilder builder) {
    appendField(fieldName, Double.toString(value), last, builder);
  }

  private static void appendField(String fieldName, String value, boolean last, StringBuilder builder) {
    builder.append(fieldName);
    builder.append("=");
    builder.append(value);
    if (last) {
      builder.append('\u0001');
    }
    else {
      builder.append(Protocol.delimiterChar());
    }
  }

  /**
   * Build a gps location MessageProtocol record
   *
   * @param time Seconds (not milliseconds) since 1/1/1970
   * @param lat Latitude in degrees
   * @param lon Longitude in degrees
   * @param alt Altitude in meters
   * @param accuracy Accuracy in meters
   * @return The record
   */
  private static String buildLocationRecord(long time, double lat, double lon, double alt, double accuracy) {
    StringBuilder builder = new StringBuilder();
    appendField("dev", AppMain.controller.deviceHandler.getDeviceName(), false, builder);
    if (AppMain.controller.hasCurrentUser()) {
      appendField("usr", AppMain.controller.getCurrentUser().getUserName(), false, builder);
    }
    appendField("time", String.valueOf(time), false, builder);
    appendDouble("lat", lat, false, builder);
    appendDouble("lon", lon, false, builder);
    appendDouble("alt", alt, false, builder);
    appendDouble("hacc", accuracy, true, builder);
    return builder.toString();
  }

  /**
   * Indicates whether to save the location, based on previously saved locations. This
   * does not attempt to deal with problems related to accuracy.
   *
   * @param location Location to evaluate
   * @return true if the location should be recorded
   */
  private boolean shouldRecordLocation(Location location) {
    if (lastLocation == null) {
      lastLocation = location;
      return true;
    }
    // This is a new location update. See if it's been longer than INTERVAL seconds since
    // the update interval.
    if (location.getTime() - this.lastLocation.getTime() < GPSMonitorService.getCaptureInterval()) {
      return false;
    }

    this.lastLocation = location;
    return true;
  }

  /**
   * utility method to read and save the tablet location.
   *
   * @param location Location object
   */
  public void reportLocation(Location location) {
    if (location == null) {
      return;
    }
    if (shouldRecordLocation(location)) {
      Time now = new Time();
      now.setToNow();
      long time = now.normalize(false) / 1000;
      String latLonAlt = buildLocationRecord(time, location.getLatitude(), location.getLongitude(),
              location.getAltitude(), location.getAccuracy());
      GPSMonitorService.appendRecord(latLonAlt);
    }
  }

  @Override public void onLocationChanged(Location location) {
    Time now = new Time();
    now.setToNow();
    long time = now.normalize(false) / 1000;
    if (!shouldRecordLocation(location)) {
      AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Skipping location report at %d", time);
      return;
    }
    String latLonAlt = buildLocationRecord(time, location.getLatitude(), location.getLongitude(),
            location.getAltitude(), location.getAccuracy());

    AppMain.controller.logger.traceFormatted(TraceCategory.Operations, "Saving location report at %d", time);
    GPSMonitorService.appendRecord(latLonAlt);
  }


  @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    // Do nothing. We'll handle disable/enable separately
  }

  @Override public void onProviderEnabled(String provider) {
    // Do Nothing. We'll handle disable/enable separately
  }

  @Override public void onProviderDisabled(String provider) {
    // Do nothing. We'll handle disable/enable separately
  }

}
