/*
 * A Vector of AppElement that adds lookups by id and a bounds-checked get. The id searches scan
 * from index 0 and return the first match.
 */
package app.definition;

import java.util.Vector;

import app.flow.AppElement;

public class ItemList extends Vector<AppElement> {

    public int indexOfId(String value) {

        for (int i = 0, count = this.size(); i < count; i++) {

            AppElement current = this.elementAt(i);
            if (current.getId().equals(value)) {

                return i;

            }
        }

        return -1;

    }

    /**
     * Returns null instead of throwing for an index below 0 or at or past size, for example index
     * 3 on a three-item list.
     */
    public AppElement getItem(int idx) {

        if (idx < 0 || this.size() <= idx) {
            return null;
        }

        return this.elementAt(idx);
    }

    public AppElement findById(String value) {

        for (int i = 0, count = this.size(); i < count; i++) {

            AppElement current = this.elementAt(i);
            if (current.getId().equals(value)) {

                return current;

            }
        }

        return null;
    }
}
