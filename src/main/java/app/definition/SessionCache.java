/*
 * Keeps one shared table of CacheEntry records keyed by string, each holding a UserAction, an
 * owner, a value and a count. restore returns an entry's action only when the stored value matches
 * the one asked for. On a miss, restore stores a placeholder with no action, which a later store
 * for the same key fills in. Every method reads the single instance's table, so all callers share
 * one state.
 */
package app.definition;

import java.util.Date;
import java.util.Hashtable;

import flow.UserAction;
import util.IntBox;
import util.StringBox;
import util.StringUtils;

public class SessionCache {

    private static SessionCache instance = null;
    private Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();

    private SessionCache() {

    }

    public static SessionCache getInstance() {

        if (instance == null) {
            instance = new SessionCache();
        }

        return instance;
    }

    /**
     * On an existing key, the action, owner and value are filled only if the entry has no action
     * yet, and reset runs either way. On a new key, currentAction must not be null, because the
     * size of its items becomes the count.
     */
    public void store(String key, UserAction currentAction, String owner, String value) {

        if (instance.entries.containsKey(key)) {
            CacheEntry entry = instance.entries.get(key);
            if (entry.action == null) {
                entry.setAction(currentAction);
                entry.value = value;
                entry.owner = owner;
            }
            entry.reset();
        } else {
            CacheEntry entry = new CacheEntry(currentAction, 1, new Date(), owner, value);
            instance.entries.put(key, entry);
            entry.setCount(currentAction.items.size());
        }
    }

    public void clear() {
        try {
            instance.entries.clear();
        } catch (Exception e) {
        }
    }

    /**
     * entryCount is zeroed first, so a miss reports 0. tgtValue gets the stored owner only when it
     * is empty and an action was found. Example: restore("k", "a", ...) on an empty table stores a
     * placeholder with value "a" and owner tgtValue.text, then returns null.
     */
    public UserAction restore(String key, String value, IntBox entryCount, StringBox tgtValue) {

        UserAction action = null;
        boolean matched = false;
        entryCount.count = 0;

        try {
            if (instance.entries.containsKey(key)) {
                CacheEntry entry = instance.entries.get(key);
                // an entry only matches when both values are empty or equal
                if (!StringUtils.isEmpty(value) ? value.equals(entry.value) : StringUtils.isEmpty(entry.value)) {
                    matched = true;
                }
                if (matched) {
                    entry.setTimestamp(new Date());
                    entryCount.count = entry.count;
                    action = entry.action;
                    if (action != null) {
                        if (StringUtils.isEmpty(tgtValue.text)) {
                            tgtValue.text = entry.owner;
                        }

                        entry.reset();
                    }
                }
            }

            // A mismatch replaces any existing entry under the key, which discards its action.
            if (!matched) {
                CacheEntry entry = new CacheEntry(null, 0, new Date(), tgtValue.text, value);
                instance.entries.put(key, entry);
            }

            return action;

        } catch (Exception e) {

            return null;
        }
    }

    public void touch(String key) {
        try {
            if (instance.entries.containsKey(key)) {
                CacheEntry e = instance.entries.get(key);
                e.refresh();
            }
        } catch (Exception e) {
        }
    }

    public UserAction getEntryValue(String key) {
        UserAction value = null;
        try {
            if (instance.entries.containsKey(key)) {
                CacheEntry e = instance.entries.get(key);
                value = e.action;
            }
        } catch (Exception e) {
        }
        return value;
    }

    public void remove(String key) {

        if (instance.entries.containsKey(key)) {

            instance.entries.remove(key);
        }
    }

    public void setCount(String key, int count) {
        try {
            if (instance.entries.containsKey(key)) {
                CacheEntry e = instance.entries.get(key);
                e.setCount(count);
            }
        } catch (Exception e) {
        }
    }
}
