/*
 * Binds a parameter name to a formula, a connector and a value; the connector gives the target
 * label and, in the two-argument constructor, the starting value.
 */
package app.flow;

import app.definition.Pair2;
import formula.Formula;

public class ParamBinding {
	public String name;
	public Formula evaluator;
	public Pair2 connector;
	public String value;
	
	public ParamBinding ()
	{		
		this.value = ""; 
		this.name = "";
		this.evaluator = null; 
	}
	
	public String getTarget()
	{ 
		return (connector == null) ? "" : connector.label; 
	}

	public ParamBinding (String name, Pair2 connector)
	{
		this.name=name; 
		this.connector=connector; 
		this.evaluator=null; 
		// A null connector leaves value "" and getTarget also returns "".
		this.value = (connector == null) ? "" :  connector.getValue();
	}



}
