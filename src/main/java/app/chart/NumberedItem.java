/*
 * Chart element built from a title and a number alone, with no source control. Its id becomes the
 * title, a space and the number, and getNumber returns the number.
 */
package app.chart;

public class NumberedItem extends ChartItem {
    int number;

	public NumberedItem(String title, int number) {
		super(title, number);
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
