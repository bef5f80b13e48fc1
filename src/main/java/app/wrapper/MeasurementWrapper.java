/*
 * Keeps the jc passed to its constructor in a final field.
 */
package app.wrapper;

import com.google.android.gms.internal.measurement.jc;

/**
 * Holds a jc instance.
 */
public class MeasurementWrapper {
  private final jc measurementItem;

  public MeasurementWrapper(jc measurementItem) {
    this.measurementItem = measurementItem;
  }
}
