/*
 * Plain holder pairing a parameter's name and value with an optional formula evaluator.
 */
package app.flow;

import formula.Formula;

public class ParamValue {
	public String value;
	public String name;
	public Formula evaluator;
	
	/**
	 * Leaves every field null.
	 */
	public ParamValue()
	{
		
	}

	public ParamValue (String value, String name)
	{
		this.value=value; 
		this.name=name;
	}
	 

}
