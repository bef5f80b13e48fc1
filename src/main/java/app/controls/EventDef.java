package app.controls;

/*
 *   Describes an event of a control by its name.
 */
public class EventDef {
    public String name;
    public boolean enabled;

    public EventDef(String name) {
        this.name = name;
        // Every event starts disabled until something sets enabled.
        this.enabled = false;
    }
}
