/*
 * Exposes an item's ID and a test of whether an ID is accepted.
 */
package app.flow;

public interface Identifiable {
    public String getId();

    public boolean accepts(String id);
}
