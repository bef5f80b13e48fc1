/*
 * Mutable holder for a typed value: a numeric type code, its text, flags and a FieldLayout source.
 */
package app.flow;

public class TypedValue2
{
	public char		flag;

	// Value type
	// 0=none, 1=string, 2=struct, 3=table, 5=number, 6=date
	public int		type;

	// Value
	public String	text;
	public boolean	isReadOnly;
	public boolean	isConstant;
	public int		length;
	public int		column;

	public FieldLayout	source;

	public TypedValue2()
	{
		type = 0;
		flag = 'b';
	}

	@Override
	public String toString()
	{
		String result;

		// Codes without a name, such as 0 or 4, add no prefix, so type 0 with text "x" gives just
		// "x".
		switch (type)
		{
		case 1: result = "string ";
			break;

		case 2: result = "struct ";
			break;

		case 3: result = "table ";
			break;

		case 5: result = "number ";
			break;

		case 6: result = "date ";
			break;

		default: result = "";
		}

		result += text;
		return result;
	}
}
