package app.property;

import app.property.PropertySet.Type;
import app.util2.Logger;

/**
 * Implements Java Integer with range support.
 */
public class IntegerProperty extends RangedProperty<Integer> {
  /**
   * Creates a new integer property with no default value and no range.
   *
   * @param name name of the property.
   * @param access access for this property.
   */
  public IntegerProperty(String name, Access access) {
    // No default and no range: the value starts null, and PropertySet.getInt throws on unboxing
    // until a value is set.
    super(name, access);
  }

  /**
   * Creates a new integer property with a given default value.
   *
   * @param name name of the property.
   * @param access how it can be accessed.
   * @param defaultValue value for the property to have by default.
   */
  public IntegerProperty(String name, Access access, Integer defaultValue) {
    super(name, access, defaultValue);
  }

  /**
   * Creates a new property with a default and a range.
   *
   * @param name name for this integer property.
   * @param access access for this property.
   * @param defaultValue value for this property to have by default.
   * @param minValue the minumum allowable value.
   * @param maxValue the maximum allowable value.
   */
  public IntegerProperty(String name, Access access, Integer defaultValue, Integer minValue,
      Integer maxValue) {
    super(name, access, defaultValue, minValue, maxValue);
  }

  @Override
  public Type getType() {
    return Type.Integer;
  }

  /**
   * Casts the value to an Integer.
   *
   * @return an integer value.
   */
  @Override
  public Integer getValue() {
    return (Integer) super.getValue();
  }

  /**
   * Attempts to convert the value to an Integer.
   *
   * @param stringValue value to parse.
   *
   * @return the new Integer.
   */
  @Override
  protected Integer parseValue(String stringValue) {
    try {
      // Parsed as double, then truncated toward zero: "3.9" gives 3 and "-2.5" gives -2. Double
      // holds every int value exactly. No range check is applied, and null input
      // is not caught.
      return Double.valueOf(stringValue).intValue();
    } catch (NumberFormatException e) {
      Logger.warnFormat("IntegerProperty", "Invalid decimal value for property %s: %s.",
          getName(), stringValue);
      return (Integer) getDefaultValue();
    }
  }
}
