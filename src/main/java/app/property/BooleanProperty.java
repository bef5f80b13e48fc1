package app.property;

import app.property.PropertySet.Type;

/**
 * Boolean properties support values of true or false.  They can also be created without an initial
 * value, in which case their value is false.
 */
public class BooleanProperty extends Property<Boolean> {
  /**
   * Creates a boolean property.  If no default value is set, the value is false.
   *
   * @param name the property's name.
   * @param access the property's access.
   */
  public BooleanProperty(String name, Access access) {
    // Defaults to false rather than null, so unboxing in toString works on a new property.
    this(name, access, false);
  }

  /**
   * Creates the boolean property with a given initial value.
   *
   * @param name the name of the property.
   * @param access how it can be accessed.
   * @param value the default value of the property.
   */
  public BooleanProperty(String name, Access access, Boolean value) {
    super(name, access, value);
  }

  /**
   * Convenience method for retrieving the type of the property.
   *
   * @return the Type assigned to this Property.
   */
  @Override
  public Type getType() {
    return Type.Boolean;
  }

  /**
   * Converts the string representation into a boolean.
   *
   * @param stringvalue the raw value to parse.
   *
   * @return if the string is "yes" or "true", that is converted to the boolean value of true.
   * Otherwise, the value defaults to false.
   */
  @Override
  protected Boolean parseValue(String stringvalue) {
    // Case-sensitive: "Yes", "TRUE" and "1" all parse as false, and null gives false.
    if ("yes".equals(stringvalue) || "true".equals(stringvalue)) {
      return Boolean.TRUE;
    } else {
      return Boolean.FALSE;
    }
  }

  /**
   * Returns the value in 'yes' or 'no' format.
   *
   * @return the boolean value of the property, in text form.
   */
  @Override
  public String toString() {
    // Unlike the base toString, this throws for unreadable properties because getValue checks
    // access. A null value also fails when unboxed.
    return getValue() ? "yes" : "no";
  }
}
