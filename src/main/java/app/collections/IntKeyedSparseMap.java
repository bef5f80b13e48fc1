/*
 * Maps int keys to objects using two parallel arrays sorted by key, so lookups are binary searches
 * with no boxing of keys. A slot holding the DELETED sentinel counts as empty: get returns the
 * default for it, and put reuses it when the new key lands there. When needsGc is set, gc packs
 * the live entries down before keyAt, valueAt and size read them, so positions count only live
 * entries. append takes a fast path for a key larger than every stored key and otherwise falls
 * back to put.
 */
package app.collections;

public class IntKeyedSparseMap<E> implements Cloneable {
    /**
     * Shared marker object compared by identity, so no stored value can be mistaken for it.
     */
    private static final Object DELETED = new Object();
    private boolean needsGc = false;
    private int[] keys;
    private Object[] values;
    private int size;

    /**
     * Creates a new map containing no mappings.
     */
    public IntKeyedSparseMap() {
        // Asks for room for 10 entries, which ArrayUtils.idealIntArraySize then rounds.
        this(10);
    }

    // Moves the remaining entries over the deleted ones.
    private void gc() {
        // Two-index compaction: readIndex walks every used slot and destinationIndex counts the
        // live entries written so far. For example, values [a, DELETED, b] become [a, b, null]
        // with size 2. Vacated slots are nulled so they hold no reference, and relative order is
        // kept, so the keys stay sorted.
        final int n = size;
        int destinationIndex = 0;
        final int[] localKeys = this.keys;
        final Object[] localValues = values;
        for (int readIndex = 0; readIndex < n; ++readIndex) {
            final Object value = localValues[readIndex];
            if (value != DELETED) {
                if (readIndex != destinationIndex) {
                    localKeys[destinationIndex] = localKeys[readIndex];
                    localValues[destinationIndex] = value;
                    localValues[readIndex] = null;
                }
                ++destinationIndex;
            }
        }
        needsGc = false;
        size = destinationIndex;
    }

    public void append(int key, E value) {
        // A key not greater than the last stored key goes through put so the key order stays
        // sorted. A larger key is written at the end.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }
        // gc runs only when the arrays are full and marked slots exist, since packing may free
        // room without growing.
        if (needsGc && size >= keys.length) {
            gc();
        }
        final int pos = size;
        if (pos >= keys.length) {
            // Grows to ArrayUtils.idealIntArraySize(size + 1) and copies both arrays whole.
            int n = ArrayUtils.idealIntArraySize(pos + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);
            keys = nkeys;
            values = nvalues;
        }
        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    public void clear() {
        // Nulls only the used value slots and keeps both arrays at their current capacity. Stale
        // keys can stay because size bounds every read.
        int mSize = this.size;
        Object[] mValues = values;
        for (int i = 0; i < mSize; ++i)
            mValues[i] = null;
        size = 0;
        needsGc = false;
    }

    @Override
    public IntKeyedSparseMap<E> clone() {
        IntKeyedSparseMap<E> clone = null;
        try {
            // Both arrays are copied so puts on the clone don't shift the original's entries. The
            // stored values themselves are shared, since array clone is shallow.
            clone = (IntKeyedSparseMap<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfNone) {
        // Searches only the first size slots; a negative result means the key is absent, and a
        // marked slot also yields the default.
        int i = ArrayUtils.binarySearchInts(keys, size, key);
        if (i < 0) {
            return valueIfNone;
        } else {
            Object value = values[i];
            if (value == DELETED) {
                return valueIfNone;
            } else {
                return (E) value;
            }
        }
    }

    public int keyAt(int index) {
        // index must be below size(); it is a position among live entries in ascending key order.
        if (needsGc) {
            gc();
        }
        return keys[index];
    }

    public void put(int key, E value) {
        int i = ArrayUtils.binarySearchInts(keys, size, key);
        // An existing key has its value replaced in place, which also revives a marked slot.
        if (i >= 0) {
            values[i] = value;
        } else {
            // ~i is the insertion point. For example, keys [2, 5, 9] and key 7 give insertion
            // point 2, so 9 moves right and 7 is stored at position 2.
            i = ~i;
            // A marked slot at the insertion point is reused, since the new key fits the sorted
            // order there and nothing needs shifting.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            if (needsGc && size >= keys.length) {
                gc();
                // gc moves entries, so the insertion point is searched again afterwards.
                i = ~ArrayUtils.binarySearchInts(keys, size, key);
            }
            if (size >= keys.length) {
                int n = ArrayUtils.idealIntArraySize(size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            // Shifts the tail one slot right to open position i; nothing moves when inserting at
            // the end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public int size() {
        // Runs gc first so the count excludes marked slots.
        if (needsGc) {
            gc();
        }
        return size;
    }

    public E valueAt(int index) {
        if (needsGc) {
            gc();
        }
        return (E) values[index];
    }

    @Override
    public String toString() {
        // Reads entries through keyAt and valueAt so they print in key order. A value that is this
        // map prints as a placeholder instead of recursing, and 28 characters per entry is only
        // the starting buffer size.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i=0; i<size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Creates a new map containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.
     */
    public IntKeyedSparseMap(int initialCapacity) {
        // Zero uses the shared empty arrays, so the first insert must grow them. Other capacities
        // are rounded by ArrayUtils.idealIntArraySize.
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            int n = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[n];
            values = new Object[n];
        }
        size = 0;
    }
}
