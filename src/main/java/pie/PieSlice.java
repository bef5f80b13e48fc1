/*
 * Holds one pie slice: a title, reported through Titled, and a numeric value that can be changed
 * after construction.
 */
package pie;

import app.plot.Titled;

public class PieSlice implements Titled {

    private String title;
    private Number value;

    public PieSlice(String title, Number value) {
        this.title = title;
        setValue(value);
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    public String getTitle() {
        return title;
    }


}
