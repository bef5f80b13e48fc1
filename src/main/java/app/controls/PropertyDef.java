/*
 * Describes one configurable property of a control: its name, numeric type code, default value and
 * whether it is optional.
 */
package app.controls;

public final class PropertyDef {

  // maps the property type to its category
  public int getCategory()
  {
    // Codes 1, 6, 7 and 9 give category 1, codes 2 to 4 give category 2, code 5 gives category 3,
    // and any other code gives 0. FCLabel's Bold (type 3), for example, is in category 2.
    switch(type) {
      case 1 :
      case 6 :
      case 7 : return 1;
      
      case 2 :
      case 3 :
      case 4 : return 2;
      case 5 : return 3;
      case 9 : return 1;
    }
    return 0;
  }

  public String name;
  private int type;
	private int defaultValue;
  private boolean optional = false;

  /**
   * Properties made with this constructor are not optional.
   */
  public PropertyDef(String name, int type, int defaultValue) {
    this(name, type, defaultValue, false);
  }

  public PropertyDef(String name, int type, int defaultValue, boolean optional) {
    this.name = name;
    setType(type);
    this.defaultValue = defaultValue;
    this.optional = optional;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setType(int type) {
		this.type = type;
	}

}
