/*
 * Holds one group's ordered list of DataRow items and its key. The key stays null when the
 * no-argument constructor is used.
 */
package app.listdata;

import java.util.ArrayList;
import java.util.List;

public class ListDataGroup {

    private List<DataRow> items;
    private String key;

    public ListDataGroup() {
        this.items = new ArrayList<DataRow>();
    }

    public List<DataRow> getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public ListDataGroup(String key) {
        this();
        this.key = key;
    }
}
