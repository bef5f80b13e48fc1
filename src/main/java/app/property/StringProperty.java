package app.property;

import app.property.PropertySet.Type;

/**
 * Implements Java String.
 */
public class StringProperty extends Property<String> {
  /**
   * Creates a String property with no assigned value.
   *
   * @param name the property's name.
   * @param access access into this property.
   */
  public StringProperty(String name, Access access) {
    super(name, access);
  }

  /**
   * Here label is the property's name.
   */
  public StringProperty(String label, Access access, String value) {
    super(label, access, value);
  }

  @Override
  public Type getType() {
    return Type.String;
  }

  /**
   * No conversion -- returns the raw value;
   *
   * @param stringValue raw string.
   *
   * @return String exactly as entered.
   */
  @Override
  protected String parseValue(String stringValue) {
    // Null passes through unchanged, and no trimming is done.
    return stringValue;
  }
}
