/*
 * Declares one accessor that returns an object's title text.
 */
package app.plot;

public interface Titled {
    public String getTitle();
}
