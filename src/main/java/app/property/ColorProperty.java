package app.property;

import android.graphics.Color;
import app.property.PropertySet.Type;
import app.util2.Logger;

/**
 * Colors are defined as ARGB in 32-bit integers.
 */
public class ColorProperty extends Property<Integer> {
  /**
   * Last text passed to parseValue, kept even when it failed to parse. It is null until the first
   * parse.
   */
  private String rawValue;

  /**
   * Creates a color property with an initial default value.
   *
   * @param name the color's name.
   * @param access access state.
   * @param defaultValue the default value for the color.
   */
  public ColorProperty(String name, Access access, Integer defaultValue) {
    super(name, access, defaultValue);
  }

  /**
   * Creates a color property with an initial value of 0.
   *
   * @param name the color's name.
   * @param access access state.
   */
  public ColorProperty(String name, Access access) {
    // 0 is the default, and it is also returned for empty or invalid input.
    this(name, access, 0);
  }

  @Override
  public Type getType() {
    return Type.Color;
  }

  /**
   * Parses a color string.  If no leading '#' is found, one is inserted automatically.
   *
   * @param color the color string to parse.
   *
   * @return the color as a 32-bit integer; the default value if the string is empty, null or
   * not a valid color.
   */
  int parseColor(String color) {
    if (color == null || color.isEmpty()) {
      // Unboxes the default, so a property created with a null default throws here.
      return getDefaultValue();
    } else {
      if (!color.startsWith("#")) {
        // Example: "ff0000" becomes "#ff0000" before parsing.
        color = "#" + color;
      }
      try {
        return Color.parseColor(color);
      } catch (IllegalArgumentException e) {
        Logger.errorFormat("ColorProperty", "Illegal color value: `%s`.", color);
        return getDefaultValue();
      }
    }
  }

  /**
   * Converts the raw value to an integer.
   *
   * @param stringValue color value as text.
   *
   * @return the converted Integer.
   */
  @Override
  protected Integer parseValue(String stringValue) {
    rawValue = stringValue;
    return parseColor(stringValue);
  }

  /**
   * Retrieves the raw value, which was set last.
   *
   * @return the raw value of the property.
   */
  @Override
  public String toString() {
    return rawValue;
  }
}
