/*
 * Stores only the raw path text and resolves it against the given container again on every
 * getValue, after the base read check.
 */
package app.property;

import app.property.PropertySet.Type;
import com.obsavio.android.container.WireContainer;

public class ContainerProperty extends Property<WireContainer> {
  private final WireContainer container;
  private String rawValue;

  public ContainerProperty(String name, Access access, WireContainer containerSource) {
    super(name, access);
    container = containerSource;
  }

  @Override
  public Type getType() {
    return Type.Container;
  }

  @Override
  public WireContainer getValue() {
    // The base call throws for unreadable access; its result is discarded.
    super.getValue();//To block unauthorized read attempts.
    return parseValue(rawValue);
  }

  @Override
  protected WireContainer parseValue(String stringValue) {
    rawValue = stringValue;
    return container.findContainerByPath(stringValue);
  }
}
