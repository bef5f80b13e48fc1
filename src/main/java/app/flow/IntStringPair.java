/*
 * Mutable pair of an integer code and a text string.
 */
package app.flow;

public class IntStringPair {
    public int code;
    public String text;

    public IntStringPair() {
    }

    public IntStringPair(int Code, String Text) {
        this.code = Code;
        this.text = Text;
    }
}
