/*
 * A tab-strip control that registers its properties and events, reads its serialized settings and
 * checks ids for duplicates. parseProperties fills activeTabIndex from the "ati" entry and hands
 * every other entry to setProperty. countId walks the base control and then the children of every
 * entry in tabs. validate walks the children list instead: it collects each child's messages, then
 * duplicate-id messages, then the base messages.
 */
package app.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import flow.UserAction;
import app.flow.BaseControl;
import app.language.LanguageManager;
import session.ClientSession;
import util.NumberUtils;
import util.StringUtils;

public final class TabContainer extends ControlContainer {
	/**
	 * Set from the "ati" entry in parseProperties, and stays 0 until one is seen.
	 */
	public int activeTabIndex = 0;
	public ArrayList<Tab> tabs;
	public TabContainer() {
		this.properties.add(new PropertyDef("TabIndex", 2, 0));
		this.properties.add(new PropertyDef("ActiveTabIndex", 2, 0));
		this.properties.add(new PropertyDef("ActiveTabName", 1, 0));
		this.properties.add(new PropertyDef("TabCount", 2, 1));
		this.properties.add(new PropertyDef("Tabs", 8, 2));
        this.tabs = new ArrayList<Tab>();
		this.events.add(new EventDef("TabChanged"));
		this.events.add(new EventDef("GotFocus"));
		this.events.add(new EventDef("LostFocus"));
	}
    
    @Override
    public void countId(final HashMap<String, Integer> idDict) {
        // Lets the base count first, then adds the ids of every tab's children into the same
        // shared map, so ids held inside tabs are tallied alongside the container's own.
        super.countId(idDict);
        for (int i = 0; i < tabs.size(); i++) {
            final Tab tab = tabs.get(i);
            for (int j = 0; j < tab.children.size(); j++) {
                final BaseControl child = tab.children.get(j);
                child.countId(idDict);
            }
        }
    }

    @Override
	public String getItemType() {
		return "FCTabContainer";
	}

    @Override
    public boolean evaluateFormulas(final ClientSession session) {
        // no formula for TabContainer itself
        return super.evaluateFormulas(session);
    }
    
    /**
     * Validates the children, reports child ids used more than once, then appends the base validation.
     */
    @Override
    public String validate(UserAction appDef, String newVersionSleIndicator) {
        StringBuilder sb = new StringBuilder();
    
        // Count child ids to detect duplicates
        HashMap<String, Integer> idDict = new HashMap<String, Integer>();
        // A newline goes in only between non-empty child messages, so a child that reports nothing
        // adds no blank line.
        for (int i = 0; i < this.children.size(); i++) {
            BaseControl child = this.children.get(i);
            String s = child.validate(appDef, newVersionSleIndicator);
            if (!StringUtils.isEmpty(s)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(s);
            }
            
            // Tallies each child id. For example, children with ids a, b, a leave {a=2, b=1}, so
            // only a is reported below.
            if (idDict.containsKey(child.id)) {
                int count = idDict.get(child.id);
                count += 1;
                idDict.put(child.id, Integer.valueOf(count));
            } else {
                idDict.put(child.id, Integer.valueOf(1));
            }
        }
        
        // HashMap iteration order is unspecified, so duplicate messages can come out in any order.
        // Each message fills its two placeholders with the id and its count, and it is filed under
        // the app id from appDef rather than under this control's id.
        for (Map.Entry<String, Integer> entry : idDict.entrySet()) {
            if (entry.getValue().intValue() > 1) {
                String format = LanguageManager.getMainString("ValidErr_TabIDDuplicated");
                String errorMsg = StringUtils.formatPlaceholders(format, new String[] {
                            entry.getKey(), String.valueOf(entry.getValue().intValue())
                        });
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), appDef.getAppId(), errorMsg);
            }
        }
        
        // Tail information
        final String s2 = super.validate(appDef, newVersionSleIndicator);
        // Base messages come last, and a newline separates them only when both parts are
        // non-empty.
        if (!StringUtils.isEmpty(s2)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s2);
        }
        return sb.toString();
    }

    public int getActiveTabIndex() {
        return activeTabIndex;
    }

    public void parseProperties(final ArrayList<String> props) {
        // Clears tabs before reading the entries, so a repeated parse does not keep the tab list
        // from an earlier one.
        tabs.clear();
        for (int i = 0; i < props.size(); i++) {
            String name;
            String value;
            final String s = props.get(i);
            // Each entry is split at its first colon, so any later colons stay in the value, e.g.
            // "a:b:c" gives name a and value "b:c". An entry with no colon becomes a name with an
            // empty value.
            final int index = s.indexOf(':');
            if (index == -1) {
                name = s;
                value = "";
            }
            else {
                if (index == 0) {
                    continue; // wrong
                }
                name = s.substring(0, index);
                value = s.substring(index + 1);
            }
            if (name.equals("ati")) {
                // The 0 passed here is the fallback, so "ati:2" sets 2 and "ati:x" sets 0.
                activeTabIndex = NumberUtils.parseIntOrDefault(value, 0);
            }
            else {
                setProperty(name, value);
            }
        }
    }
}
