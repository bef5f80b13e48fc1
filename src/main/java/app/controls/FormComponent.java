/*
 * A container control that adds Load, Unload and Resize events to those its base registers. It
 * counts ids through itself and then through each child, and it passes every well-formed
 * "key:value" entry to setProperty without handling any key itself.
 */
package app.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Defines a form component, which adds the Load, Unload and Resize events.
 */
public class FormComponent extends ControlContainer {
	
	public FormComponent() {
		events.add(new EventDef("Load"));
		events.add(new EventDef("Unload"));
		events.add(new EventDef("Resize"));
	}
	
	@Override
	public void countId(HashMap<String, Integer> dictionary) {
		super.countId(dictionary);

		// Children are counted after the container's own ids, and each child's countId can recurse
		// into its own children.
		for(int i = 0; i < this.children.size();++i) {
			this.children.get(i).countId(dictionary);
		}
	}
	
	@Override
	public String getItemType() {
		return "FCFormComponent";
	}
	
	public void loadProperties(ArrayList<String> properties) {
        String key, value;
        String statement;
        int pos;

        for (int i = 0; i < properties.size(); i++) {
            statement = properties.get(i);

            pos = statement.indexOf(':');
            // An entry is skipped when it has no colon, when the colon comes first, or when the
            // colon comes last, so "x:" is skipped.
            if (pos < 1 || pos == statement.length() - 1) {
                continue;
            }

            key = statement.substring(0, pos);
            value = statement.substring(pos + 1);

            this.setProperty(key, value);
        }
    }

}
