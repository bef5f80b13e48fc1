/*
 * Lists the event fields, each with a name and an int value type, and looks a constant up by name.
 */
package formula;

public enum EventField
{
    /**
     * undefined is the only constant with value type 0; every other constant has 1 or 2.
     */
    undefined("", 0), 
    Alt("Alt", 2), 
    Ctrl("Ctrl", 2), 
    EventName("EventName", 1), 
    Height("Height", 2), 
    Key("Key", 1), 
    KeyCode("KeyCode", 2), 
    MouseX("MouseX", 2), 
    MouseY("MouseY", 2), 
    SenderID("SenderID", 1), 
    Shift("Shift", 2), 
    Width("Width", 2), 
    ColumnIndex("ColumnIndex", 2), 
    OldValue("OldValue", 1), 
    NewValue("NewValue", 1);
    
    private String name;
    private int valueType;
    
    private EventField(final String name, final int valueType) {
        this.name = name;
        this.valueType = valueType;
    }
    
    /**
     * Matches names ignoring case, so "keycode" gives KeyCode. Null or an unknown name gives
     * undefined.
     */
    public static EventField fromName(final String s) {
        EventField eventField = EventField.undefined;
        for (final EventField eventField2 : values()) {
            if (eventField2.getName().equalsIgnoreCase(s)) {
                eventField = eventField2;
                break;
            }
        }
        return eventField;
    }
    
    public String getName() {
        return this.name;
    }
    
    public int getValueType() {
        return this.valueType;
    }
}
