package app.property;

import com.obsavio.android.container.WireContainer;

/**
 * A named value with access rules that can be parsed from text.
 */
public abstract class Property<T> {
  /**
   * Properties can either be read/write or one or the other.
   */
  public enum Access {
    ReadWrite(true, true, "read-write"),
    ReadOnly(true, false, "read-only"),
    WriteOnly(false, true, "write-only"),
    None(false, false, "unimplmented");

    private final boolean readable;
    private final boolean writable;

    Access(boolean readable, boolean writable, String label) {
      this.readable = readable;
      this.writable = writable;
    }

    /**
     * Indicates this property's value can be read.
     *
     * @return true when the property's value can be read.
     */
    public boolean isReadable() {
      return readable;
    }

    /**
     * Indicates the property's value can be changed.
     *
     * @return true when this property's value can be set.
     */
    public boolean isWritable() {
      return writable;
    }
  }

  private final Access access;
  final T defaultValue;
  private final String name;
  boolean initialized;
  protected T value;

  /**
   * Constructs a property with no default value.
   *
   * @param name the name of the property.
   * @param access read, write, both, or none.
   */
  public Property(String name, Access access) {
    // Both the value and the default start as null.
    this(name, access, null);
  }

  /**
   * Returns the access type for this property.  Contains information on read/write abilities.
   *
   * @return the Access for the property.
   */
  public Access getAccess() {
    return access;
  }

  T getDefaultValue() {
    return defaultValue;
  }

  /**
   * Retrieves the name of this property.
   *
   * @return the name.
   */
  public String getName() {
    return name;
  }

  public PropertySet.Type getType() {
    return PropertySet.Type.Object;
  }

  /**
   * Retrieves the value for the property.  (What the property is currently set to.)
   *
   * @return the value.
   */
  public T getValue() {
    // Write-only and None properties throw here rather than returning a value.
    if (access.isReadable()) {
      return value;
    } else {
      throw new UnsupportedOperationException(String.format(
          "This property is not readable (`%s`).", getName()));
    }
  }

  /**
   * Implementers can override to block property assignments that conflict with custom
   * restrictions.
   *
   * @param property property value being set.
   *
   * @return true to accept and write the property; false to discard the change.
   */
  boolean isValid(T property) {
    return true;
  }

  /**
   * Reads this property's value from the given container.
   *
   * @param container the container to read from.
   */
  public void load(WireContainer container) {
    // Ignores write access, so read-only properties can still be loaded from attributes. A value
    // rejected by isValid leaves the previous value in place.
    T newValue = parseValue(container.getAttributeManager().resolveAttribute(getName(), container));
    if (isValid(newValue)) {
      value = newValue;
    }
  }

  /**
   * Updates this property from the given text.  Throws if the property is not writable.
   *
   * @param textvalue the new value to set.
   */
  public void setFromString(String textvalue) {
    if (access.isWritable()) {
      // The access check runs before parsing. Any side effects of parseValue, such as storing raw
      // text, happen even if isValid then rejects the value.
      setValue(parseValue(textvalue));
    } else {
      throw new UnsupportedOperationException("Can't set the value of this property.");
    }
  }

  /**
   * Sets the property's value to the given value.
   *
   * @param propertyValue value to set.
   */
  public void setValue(T propertyValue) {
    if (access.isWritable()) {
      // A value failing isValid is dropped silently, with no exception.
      if (isValid(propertyValue)) {
        value = propertyValue;
      }
    } else {
      throw new UnsupportedOperationException(String.format(
          "Can't set the value of this property (`%s`).", getName()));
    }
  }

  /**
   * Retrieves the string representation of this property's value.
   *
   * @return the property's value as text.
   */
  @Override
  public String toString() {
    if (access.isReadable()) {
      T returnedValue = getValue();
      // An unset value gives null, not the text "null". Unreadable properties give an empty string
      // instead of throwing.
      return (returnedValue == null) ? null : returnedValue.toString();
    } else {
      return "";
    }
  }

  /**
   * Creates a new property with the given name and an initial value.
   *
   * @param name the property's name.
   * @param access defines what can be done with this property.
   * @param defaultValue initial value to set.
   */
  protected Property(String name, Access access, final T defaultValue) {
    this.name = name;
    this.access = access;
    // value and defaultValue start out as the same reference.
    value = defaultValue;
    this.defaultValue = defaultValue;
    initialized = true;
  }

  /**
   * Implementers override to handle creating the appropriate value type.
   *
   * @param stringValue raw value to parse.
   *
   * @return converted value.
   */
  protected abstract T parseValue(String stringValue);
}
