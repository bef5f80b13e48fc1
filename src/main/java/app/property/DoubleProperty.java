package app.property;

import app.property.PropertySet.Type;
import app.util2.Logger;

/**
 * Implements Java Double.  Supports ranges.
 */
public class DoubleProperty extends RangedProperty<Double> {
  /**
   * Creates a ranged property with default settings.
   *
   * @param name the property's name.
   * @param access the property's access.
   * @param defaultValue the default value to assign.
   * @param minValue the minimum allowed value for this double.
   * @param maxValue the maximum allowed value for this double.
   */
  public DoubleProperty(String name, Access access, Double defaultValue, Double minValue,
      Double maxValue) {
    super(name, access, defaultValue, minValue, maxValue);
  }

  @Override
  public Type getType() {
    return Type.Double;
  }

  /**
   * Casts the value to a Double.
   *
   * @return the value as a Double.
   */
  @Override
  public Double getValue() {
    return (Double) super.getValue();
  }

  /**
   * Converts the raw value to a double.
   *
   * @param stringValue value to parse.
   *
   * @return the parsed double, or the default value if the text is not a number.
   */
  @Override
  protected Double parseValue(String stringValue) {
    // Unlike FloatProperty, no range check is applied while parsing.
    try {
      // Null input throws NullPointerException, which is not caught here.
      return Double.valueOf(stringValue);
    } catch (NumberFormatException e) {
      Logger.warnFormat("DoubleProperty", "Invalid decimal value for property "
          + "%s: %s.", getName(), stringValue);
      // The default may be null when none was given.
      return (Double) getDefaultValue();
    }
  }
}
