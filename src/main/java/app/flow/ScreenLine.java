package app.flow;

/**
 * One line of a text screen: where it is written (row 0 for a flowing line), its display and
 * spoken formulas, and whether it is shown in reverse video.
 */
public class ScreenLine {
	public int column;
	public int row;
	public String formula;
	public String spoken;
	public boolean reverse;

	public ScreenLine(int column, int row, String formula, String spoken, boolean reverse) {
		this.column = column;
		this.row = row;
		this.formula = formula;
		this.spoken = spoken;
		this.reverse = reverse;
	}
}
