package app.property;

import app.property.PropertySet.Type;
import app.util2.Logger;

/**
 * Implements Java Float.
 */
public class FloatProperty extends RangedProperty<Float> {
  /**
   * Creates a new FloatProperty with the given name and range bounds.
   *
   * @param name the property's name.
   * @param access the property's access.
   * @param minValue the min allowable value.
   * @param maxValue the max allowable value.
   */
  public FloatProperty(String name, Access access, float minValue, float maxValue) {
    // The default is 0.0, even when that lies outside the given range.
    super(name, access, 0.0f, minValue, maxValue);
  }

  @Override
  public Type getType() {
    return Type.Float;
  }

  /**
   * Converts to a Float and checks it to see that it's within the bounds of min/max range.
   *
   * @param stringValue value to parse.
   *
   * @return the Float value, if it's within range.
   */
  @Override
  protected Float parseValue(String stringValue) {
    try {
      Float value = Float.valueOf(stringValue);
      // An out-of-range value throws IllegalArgumentException. Only the NumberFormatException
      // subclass is caught, so this escapes to the caller.
      checkRange(value);
      return value;
    } catch (NumberFormatException e) {
      Logger.warnFormat("FloatProperty", "Invalid decimal value for property %s: %s",
          getName(), stringValue);
      return (Float) getDefaultValue();
    }
  }
}
