package app.listdata;

/**
 * One row of list data: its key (the line value), the evaluated column values, and the two
 * group values that name the row's left and right gutter images.
 */
public class DataRow {

    private final String key;
    private final String[] values;
    private final String leftGutter;
    private final String rightGutter;

    public DataRow(String key, String[] values, String firstGroup, String secondGroup) {
        this.key = key;
        this.values = values != null ? values : new String[0];
        this.leftGutter = firstGroup;
        this.rightGutter = secondGroup;
    }

    public String getKey() {
        return key;
    }

    /** The row's key, which selections compare against. */
    public String getValue() {
        return key;
    }

    /** The label of a row is its key. */
    public String getLabel() {
        return key;
    }

    public String getValue(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public String[] getValues() {
        return values;
    }

    public String[] getCells() {
        return values;
    }

    /** Column text for fixed-width output: a missing or null column is empty. */
    public String getFieldText(int index) {
        String v = getValue(index);
        return v == null ? "" : v;
    }

    /** Column value by index, as the chart reads it (value, series, sort key, label). */
    public String getColumnText(int index) {
        return getFieldText(index);
    }

    public String getLeftGutter() {
        return leftGutter;
    }

    public String getRightGutter() {
        return rightGutter;
    }
}
