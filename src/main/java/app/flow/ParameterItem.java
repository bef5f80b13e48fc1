/*
 * Parameter flow node holding a data type, an in/out flag and an optional value; validation
 * reports nothing and execution moves the flow to whatever id getNextId supplies.
 */
package app.flow;

import flow.UserAction;
import session.ClientSession;

/**
 * Parameter node holding a data type, an in/out flag and an optional value. Validation always
 * passes.
 */
public class ParameterItem extends VariableItem {

    public boolean inOut;
    /**
     * Stays null when the four-argument constructor is used.
     */
    private String value;

    public ParameterItem(String name, String detail, int dataType, boolean inOut) {
        super(name, detail);
        this.dataType = dataType;
        this.inOut = inOut;
    }
    
    public ParameterItem(String name, String detail, int dataType, boolean inOut, String value) {
        super(name, detail);
        this.dataType = dataType;
        this.inOut = inOut;
        this.value = value;
    }
    
    @Override
    public String getValidationMessages(UserAction appDef, String name, String id, int level) { return ""; }
    
    @Override
    public boolean execute(ClientSession session, UserAction appDef) {

        // The base getNextId returns an empty id, so a subclass must override it to give a real
        // next step.
        session.appState.status = getNextId();
        return true;
    }

    public String getValue() {
        return value;
    }

    protected String getNextId() { return ""; }

    @Override
    public String getName() { return "Parameter"; }
    
    /**
     * Static copy of getName's string, usable without an instance.
     */
    public static String kindName() { return "Parameter"; }
}
