/*
 * Holds a value and an optional label. The three-argument constructor keeps tok and val2 and drops
 * val1.
 */
package app.definition;

public class Pair2 {
    
    private String value;
    
    public String label;

    public String getValue() {
        return value;
    }

    public Pair2(String value) {
        this.value = value;
    }

    public Pair2(String tok, String val1, String val2) {

        value = tok;
        label = val2;

    }

    public Pair2() {
        this.value = null;
        this.label = null;
    }
}
