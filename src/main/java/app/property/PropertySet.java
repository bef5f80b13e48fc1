package app.property;

import app.util2.Logger;
import com.obsavio.android.container.WireContainer;
import java.util.HashMap;

/**
 * Map of a container's properties, keyed by property name.
 */
public class PropertySet extends HashMap<String, Property<?>> {
  /**
   * Adding a property under an existing name replaces the earlier entry.
   */
  private final WireContainer container;

  /**
   * Creates a new PropertySet for the specified container.
   *
   * @param container the container associated with this property set.
   */
  public PropertySet(WireContainer container) {
    this.container = container;
  }

  /**
   * Places a new property in the set and loads its value from the container's attributes when
   * one is present.
   *
   * @param property the property to store.
   */
  public void add(Property<?> property) {
    // Stored before the attribute check, so the property stays registered even when loading is
    // skipped.
    put(property.getName(), property);
    if (container.getAttributeManager() == null) {
      Logger.warnFormat("PropertySet", "Null attribute manager in container "
          + "`%s` - this is a programmer issue.", container);
      return;
    }
    // Loads only when an attribute exists for the name, either directly or for this container.
    // Otherwise the property keeps its default.
    if (container.getAttributeManager().hasAttribute(property.getName())
        || container.getAttributeManager().hasAttributeFor(container, property.getName())) {
      property.load(container); //Then load the value from that attribute.
    }
  }

  /**
   * Throws for unknown names and for non-boolean types.
   */
  public boolean getBoolean(String propertyName) {
    Property<?> property = get(propertyName);
    if (property == null) {
      throw new IllegalArgumentException(String.format("Tried to retrieve boolean value of a "
          + "non-existant property: `%s`.", propertyName));
    }
    switch (property.getType()) {
      case Boolean:
        // Reads the field directly, skipping the read-access check. A null value throws when
        // unboxed.
        return ((BooleanProperty) property).value;
      default:
        throw new IllegalArgumentException(String.format("Requested boolean value from "
            + "`%s` type parameter (name `%s`).", property.getType(), property.getName()));
    }
  }

  /**
   * Throws for unknown names and for types other than Color and Integer.
   */
  public int getInt(String propertyName) {
    Property<?> property = get(propertyName);
    if (property == null) {
      throw new IllegalArgumentException(String.format("Tried to retrieve integer value of a "
          + "non-existant property: `%s`.", propertyName));
    }
    switch (property.getType()) {
      case Color:
        // The cast relies on getType matching the concrete class.
        return ((ColorProperty) property).value;
      case Integer:
        // Skips the read-access check. A property with no value, such as an IntegerProperty with
        // no default, throws when unboxed.
        return (Integer) ((IntegerProperty) property).value;
      default:
        throw new IllegalArgumentException(String.format("Requested int value from "
            + "`%s` type parameter (name `%s`).", property.getType(), property.getName()));
    }
  }

  /**
   * Retrieves the value of the property as an object.
   *
   * @param propertyName name of the property.
   *
   * @return the raw object this property stores.
   */
  public Object getObject(String propertyName) {
    Property<?> property = get(propertyName);
    if (property == null) {
      throw new IllegalArgumentException(String.format("Tried to retrieve the object "
          + "value of a non-existant property (`%s`).", propertyName));
    }
    // Reads the field directly, so write-only properties are returned too.
    return property.value;
  }

  /**
   * Returns the text-representation of the property's value.
   *
   * @param propertyName name of the property.
   *
   * @return value from the property, as text, or null if the property is nonexistent.
   */
  public String getValueString(String propertyName) {
    if (!containsKey(propertyName)) {
      Logger.warn("PropertySet", String.format("Tried to retrieve the value of a "
          + "non-existant property `%s` for container: %s.", propertyName, container));
      return null;
    } else {
      // Uses the value's own toString, not the property's. A BooleanProperty gives "true" here but
      // "yes" from getDisplayString.
      Object value = get(propertyName).value;
      return (value == null) ? null : value.toString();
    }
  }

  /**
   * Retrieves the user-visible display string represented by the property.
   *
   * @param propertyName name of the property.
   *
   * @return text value presented to the user, or null if the property could not be found.
   */
  public String getDisplayString(String propertyName) {
    if (!containsKey(propertyName)) {
      Logger.warn("PropertySet", String.format("Tried to retrieve the value of a "
          + "non-existant property `%s` for container %s.", propertyName, container));
      return null;
    } else {
      Property<?> property = get(propertyName);
      try {
        // Subclass toString may throw for unreadable properties, as BooleanProperty does. The base
        // version returns empty text instead.
        return property.toString();
      } catch (UnsupportedOperationException e) {
        Logger.warnFormat("PropertySet", "Tried to read a write-only property: %s", propertyName);
        return null;
      }
    }
  }

  /**
   * Sets the boolean value of an existing boolean property.
   *
   * @param propertyName name of the property.
   * @param newValue new value for the property.
   */
  public void setBoolean(String propertyName, boolean newValue) {
    Property<?> property = get(propertyName);
    if (property == null) {
      throw new IllegalArgumentException(String.format("Tried to set boolean value of a "
          + "non-existant property: `%s`.", propertyName));
    }
    switch (property.getType()) {
      case Boolean:
        // Writable booleans go through setValue and its isValid check. Non-writable ones are
        // assigned directly, so this method still changes them.
        if (property.getAccess().isWritable()) {
          ((BooleanProperty) property).setValue(newValue);
        } else {
          ((BooleanProperty) property).value = newValue;
        }
        break;
      default:
        throw new IllegalArgumentException(String.format("Tried to set boolean "
            + "value for `%s` type parameter (name `%s`.", property.getType(), property.getName()));
    }
  }

  public void setObject(String propertyName, Object object) {
    // Goes through the text path, so a null object throws here.
    setStringValue(propertyName, object.toString());
  }

  /**
   * Handles setting the value of any property, but always from a string.
   *
   * @param propertyName name of the property.
   * @param newValue value to set for the property, as string.
   */
  public void setStringValue(String propertyName, String newValue) {
    if (containsKey(propertyName)) {
      Property<?> property = get(propertyName);
      // Throws for non-writable properties before the attribute is touched.
      property.setFromString(newValue);
      // Writes back the property's toString, so the attribute holds the formatted value (for
      // example "yes" or the raw color text), not necessarily newValue.
      container.getAttributeManager().setAttribute(propertyName, property.toString());
    } else {
      Logger.warn("PropertySet", String.format("Tried to set a non-existant property `%s` to `%s`.",
          propertyName, newValue));
    }
  }

  public void setString(String propertyName, String text) {
    Property<?> property = get(propertyName);
    if (property == null) {
      throw new IllegalArgumentException(String.format("Tried to set the value of a "
          + "non-existant string property `%s` for container %s.", propertyName, container));
    }
    switch (property.getType()) {
      // Direct assignment skips access and isValid checks and does not update the attribute
      // manager.
      case String:
        ((StringProperty) property).value = text;
        break;
      default:
        throw new IllegalArgumentException(String.format("Tried to set the string "
            + "value of a `%s` type parameter (name `%s`).", property.getType(), property.getName()));
    }
  }

  /** Same as add. */
  public void register(Property<?> property) {
    add(property);
  }

  /** Same as add. */
  public void addProperty(Property<?> property) {
    add(property);
  }

  /**
   * The property's value through its read check, typed as the caller expects; null for an
   * unknown name.
   */
  @SuppressWarnings("unchecked")
  public <V> V getValue(String propertyName) {
    Property<?> property = get(propertyName);
    return property == null ? null : (V) property.getValue();
  }

  public String getString(String propertyName) {
    return getValueString(propertyName);
  }

  public int getInteger(String propertyName) {
    return getInt(propertyName);
  }

  public int getColor(String propertyName) {
    return getInt(propertyName);
  }

  public void setValue(String propertyName, String newValue) {
    setStringValue(propertyName, newValue);
  }

  public void setFloat(String propertyName, float newValue) {
    setStringValue(propertyName, String.valueOf(newValue));
  }

  /**
   * Properties enumerations.  Also see the corresponding classes for more details.
   */
  public enum Type {
    Boolean("boolean"),
    String("string"),
    Integer("integer"),
    Double("double"),
    Dimension("dimension"),
    Unimplemented("unimplemented"),
    Container("container"),
    Action("action"),
    Color("color"),
    Float("float"),
    ListValidated("listvalidated"),
    Object("object");

    private final String typeName;

    Type(String typeName) {
      this.typeName = typeName;
    }
  }
}
