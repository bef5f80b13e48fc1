/*
 * Reuses all of ExitSubscript's behaviour and only reports its name as ExitForm.
 */
package app.flow;

public final class ExitFormItem extends ExitSubscript {

    public ExitFormItem(String id, String detail) {
        super(id, detail);
    }
    
    /* AppElement overrides. */
    @Override
    public String getName() {
        return "ExitForm";
    }
}
