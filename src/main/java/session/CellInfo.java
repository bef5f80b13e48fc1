package session;

/**
 * One point of a signature stroke: its row (y) and column (x) on the capture surface. A stroke is
 * a list of points, written as "row:column" pairs.
 */
public class CellInfo {
	public int row;
	public int column;

	public CellInfo(int row, int column) {
		this.row = row;
		this.column = column;
	}
}
