package app.flow;

public class ValueHolder {

    /**
     * The encapsulated value.
     */
    private String value;

    public String prefix = "";

    /**
     * Gets the current value.
     *
     * @return The current value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value.
     *
     * @param value The new value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Initializes the instance of the value holder object.
     */
    public ValueHolder() {
        // Starts as an empty string, so getValue returns null only after setValue(null).
        this.setValue("");
    }

}
