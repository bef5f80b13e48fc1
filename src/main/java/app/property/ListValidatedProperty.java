package app.property;

import app.property.PropertySet.Type;
import app.util2.Logger;
import java.util.Arrays;

/**
 * Used for values that can only be drawn from a limited list of options.
 */
public class ListValidatedProperty<T> extends Property<T> {
  private final T[] allowedValues;

  /**
   * Creates a new List Validated Property with a given name and initial value.
   *
   * @param name the property's name.
   * @param access the property's access and visibility.
   * @param defaultValue the initial setting.
   * @param allowedValues the values the property can take on.
   */
  public ListValidatedProperty(String name, Access access,
      T defaultValue, T[] allowedValues) {
    super(name, access, defaultValue);
    this.allowedValues = allowedValues;
    // Repeats the superclass assignment. The default is never checked against allowedValues.
    value = defaultValue;
  }

  @Override
  public Type getType() {
    return Type.ListValidated;
  }

  /**
   * Updates the value of the property, provided the new value is in the approved list of values.
   *
   * @param newValue the new value.
   */
  @Override
  public void setValue(T newValue) {
    // Listed values go through the base access check and isValid. Matching uses equals, so null
    // is never accepted.
    for (T allowedValue : allowedValues) {
      if (allowedValue != null && allowedValue.equals(newValue)) {
        super.setValue(newValue);
        return;
      }
    }
    // After the warning, an unlisted value is ignored and nothing is thrown.
    Logger.warnFormat("ListValidatedProperty", "Invalid value \"%s\" for property %s: must be one of %s.",
        newValue, getName(), Arrays.toString(allowedValues));
  }

  /**
   * Turns a string into a value.
   *
   * @param stringValue the string to parse.
   *
   * @return the associated value.
   */
  @Override
  protected T parseValue(String stringValue) {
    // Null or blank text returns the default without a warning.
    if (stringValue == null || stringValue.trim().isEmpty()) {
      return defaultValue;
    }
    for (T allowedValue : allowedValues) {
      // Case-insensitive match on each option's toString. The listed instance is returned, not the
      // input text.
      if (allowedValue != null && allowedValue.toString().equalsIgnoreCase(stringValue)) {
        return allowedValue;
      }
    }
    Logger.warnFormat("ListValidatedProperty", "Invalid value \"%s\" for "
        + "property %s: must be one of %s.", stringValue, getName(), Arrays.toString(allowedValues));
    return defaultValue;
  }
}
