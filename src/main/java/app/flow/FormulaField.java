/*
 * Holds the settings of a single field (label, text, length limit, kind, code and state flags)
 * along with RefHolder slots for its current and previous values. The no-argument constructor
 * fixes limit at 50, kind at "l" and code at "1", and leaves label and text null. The full
 * constructor sets every field except owner, which is attached later through setOwner.
 */
package app.flow;

import util.RefHolder;

public class FormulaField {
    /**
     * These three are final, so they are assigned only in the constructors; to change one, a new
     * FormulaField is needed.
     */
    public final int limit;
    public final String kind;
    public final String code;
    public boolean locked = false;
    /**
     * Both holders start empty and are replaced or filled by callers, since the fields are public.
     */
    public RefHolder currentValue = new RefHolder();
    public RefHolder previousValue = new RefHolder();
    public String label;
    public String text;
    private boolean enabled = false;
    private boolean required = false;
    /**
     * Stays null until setOwner is called, and neither constructor sets it.
     */
    private FormatTypeMapper owner = null;
    private boolean hidden = false;

    public FormulaField() {
        limit = 50;
        kind = "l";
        code = "1";
    }

    public FormatTypeMapper getOwner() {
        return this.owner;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setOwner(FormatTypeMapper owner) {
        this.owner = owner;
    }

    public FormulaField(String label, String text, int limit, String kind, boolean locked, boolean enabled, boolean required, boolean hidden, String code) {
        this.label = label;
        this.text = text;
        this.limit = limit;
        this.kind = kind;
        this.locked = locked;
        this.enabled = enabled;
        this.required = required;
        this.hidden = hidden;
        this.code = code;
    }
}
