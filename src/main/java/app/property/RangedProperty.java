package app.property;

/**
 * Used to limit the range of a property's possible values.
 *
 * @param <T> type of property.
 */
abstract class RangedProperty<T> extends Property<Comparable<T>> {
  /**
   * The two- and three-argument constructors leave both bounds null. checkRange is only usable
   * when both bounds are set.
   */
  private final T minValue;
  private final T maxValue;

  /**
   * Creates a new property with no value.
   *
   * @param name the name of the property.
   * @param access the access and visibility of the property.
   */
  RangedProperty(String name, Access access) {
    this(name, access, null, null, null);
  }

  /**
   * Checks to see that a property is within the supported range, throwing if it is not.
   *
   * @param value the property value to check.
   */
  void checkRange(Comparable<T> value) {
    // Bounds are inclusive, so values equal to min or max pass. The value itself must be non-null.
    if (value.compareTo(minValue) < 0) {
      throw new IllegalArgumentException(String.format("Property %s value %s is out of range: "
          + "less than the minimum %s.", getName(), value, minValue));
    } else if (value.compareTo(maxValue) > 0) {
      throw new IllegalArgumentException(String.format("Property %s value %s is out of range: "
          + "greater than the maximum %s.", getName(), value, maxValue));
    }
  }

  /**
   * Creates the new property with a default value and a definite range.
   *
   * @param name the property's name.
   * @param access access modifiers.
   * @param defaultValue the default value of the property.
   * @param minValue the minimum acceptable value of the property.
   * @param maxValue the maximum acceptable value of the property.
   */
  RangedProperty(String name, Access access, Comparable<T> defaultValue, T minValue, T maxValue) {
    // The default value is not checked against the range.
    super(name, access, defaultValue);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  /**
   * Assigns a default value, leaving the range unset.
   *
   * @param name the name of the property.
   * @param access the property's access.
   * @param defaultValue the default value for the property.
   */
  RangedProperty(String name, Access access, Comparable<T> defaultValue) {
    this(name, access, defaultValue, null, null);
  }
}
