/*
 * Reports the decimal separator and minus sign of the default locale, read anew on each call, so a
 * German locale yields ','.
 */
package app.core2;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberSymbols implements app.client.SeparatorPair{

	@Override
	public char decimalSeparator() {
		return ((DecimalFormat) NumberFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
	}

	@Override
	public char minusSign() {
		return ((DecimalFormat) NumberFormat.getInstance()).getDecimalFormatSymbols().getMinusSign();
	}

}
