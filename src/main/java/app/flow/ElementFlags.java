/*
 * Mutable layout and state record for a UI element: position, size, enabled and visible flags
 * (both true by default) and a kind. The copy constructor duplicates all seven fields.
 */
package app.flow;

public class ElementFlags {
    public enum ElementKind {
        Base,
        Platform,
        View
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public boolean enabled = true;
    public boolean visible = true;
    public ElementKind kind = ElementKind.Base;

    public ElementFlags() {
    }

    public ElementFlags(ElementFlags other) {
        this.left = other.left;
        this.top = other.top;
        this.width = other.width;
        this.height = other.height;
        this.enabled = other.enabled;
        this.visible = other.visible;
        this.kind = other.kind;
    }
}
