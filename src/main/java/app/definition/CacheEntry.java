package app.definition;

import java.util.Date;

import flow.UserAction;

/**
 * One SessionCache entry: the cached action, the value it was stored for, its owner, an item count
 * and the time it was last used.
 */
class CacheEntry {
    UserAction action;
    int count;
    Date timestamp;
    String owner;
    String value;

    CacheEntry(UserAction action, int count, Date timestamp, String owner, String value) {
        this.action = action;
        this.count = count;
        this.timestamp = timestamp;
        this.owner = owner;
        this.value = value;
    }

    void setAction(UserAction action) {
        this.action = action;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /** Marks the entry as used again now. */
    void reset() {
        timestamp = new Date();
    }

    void refresh() {
        timestamp = new Date();
    }
}
