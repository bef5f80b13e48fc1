/*
 * Holds a public name and value string plus two RefHolder fields created at construction;
 * constructors set only the strings.
 */
package app.flow;

import util.RefHolder;

public class ConfigItem
{
	public String name;
	public String value;
	public RefHolder nameFormula		= new RefHolder();
	public RefHolder valueFormula	= new RefHolder();
	
	public ConfigItem () {}
	
	public ConfigItem (String inName, String inValue)
	{
		this.name = inName;
		this.value = inValue;
	}
}
