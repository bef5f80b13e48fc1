/*
 * Maps long keys to objects using two parallel arrays sorted by key and searched by binary search.
 * delete and removeAt only mark a slot with the DELETED sentinel and set needsGc. gc packs the
 * live entries down lazily, and size, keyAt, valueAt and indexOfKey run it first so that positions
 * count only live entries. get skips marked slots without packing, and put reuses a marked slot
 * when the new key lands on it.
 */
package app.collections;

public class LongKeyedSparseMap<E> implements  Cloneable {
    /**
     * Shared marker object compared by identity, so no stored value can be mistaken for it.
     */
    private static final Object DELETED = new Object();
    private boolean needsGc = false;
    private long[] keys;
    private Object[] values;
    private int size;

    /**
     * Creates a new map containing no mappings.
     */
    public LongKeyedSparseMap() {
        // Asks for room for 10 entries, which ArrayUtils.idealLongArraySize then rounds.
        this(10);
    }

    // Moves the remaining entries over the deleted ones.
    private void gc() {
        // Two-index compaction: for example, keys [1, 4, 8] with 4 deleted become [1, 8] with size
        // 2, and the vacated value slot is nulled. Order is kept, so the keys stay sorted.
        final int n = size;
        int destinationIndex = 0;
        final long[] localKeys = this.keys;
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

    public void clear() {
        // Nulls only the used value slots and keeps both arrays at their current capacity, so the
        // map can refill without growing.
        int mSize = this.size;
        Object[] mValues = values;
        for (int i = 0; i < mSize; ++i)
            mValues[i] = null;
        size = 0;
        needsGc = false;
    }

    @Override
    public LongKeyedSparseMap<E> clone() {
        LongKeyedSparseMap<E> clone = null;
        try {
            // Both arrays are copied so puts or deletes on the clone don't disturb the original.
            // The values themselves are shared, since array clone is shallow.
            clone = (LongKeyedSparseMap<E>) super.clone();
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
    public E get(long key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfNone) {
        // Does not run gc; a marked slot found by the search counts as absent.
        int index = ArrayUtils.binarySearchLongs(keys, size, key);
        if (index < 0) {
            return valueIfNone;
        } else {
            Object value = values[index];
            if (value == DELETED) {
                return valueIfNone;
            } else {
                return (E) value;
            }
        }
    }

    public int indexOfKey(long key) {
        // Packs first, so the result is a live position usable with keyAt and valueAt; a negative
        // result means the key is absent.
        if (needsGc) {
            gc();
        }
        return ArrayUtils.binarySearchLongs(keys, size, key);
    }

    public long keyAt(int index) {
        if (needsGc) {
            gc();
        }
        return keys[index];
    }

    public void put(long key, E value) {
        int i = ArrayUtils.binarySearchLongs(keys, size, key);
        // An existing key has its value replaced, which also revives a key that was deleted but
        // not yet packed.
        if (i >= 0) {
            values[i] = value;
        } else {
            // ~i is the insertion point. For example, keys [10, 20, 30] and key 25 give insertion
            // point 2, and a marked slot there is reused without shifting.
            i = ~i;
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            if (needsGc && size >= keys.length) {
                gc();
                // gc moves entries, so the insertion point is searched again.
                i = ~ArrayUtils.binarySearchLongs(keys, size, key);
            }

            if (size >= keys.length) {
                // Grows to ArrayUtils.idealLongArraySize(size + 1) only when every slot, live or
                // marked, is used.
                int n = ArrayUtils.idealLongArraySize(size + 1);
                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public void delete(long key) {
        // Marks rather than removes: deleting the same key again changes nothing, and a missing
        // key is ignored.
        int i = ArrayUtils.binarySearchLongs(keys, size, key);
        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                needsGc = true;
            }
        }
    }

    public void removeAt(int index) {
        // index is a raw slot position and no gc runs first, so it must come from a position read
        // since the last packing.
        if (values[index] != DELETED) {
            values[index] = DELETED;
            needsGc = true;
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
        // map prints as a placeholder instead of recursing.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i=0; i<size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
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
    public LongKeyedSparseMap(int initialCapacity) {
        // Zero uses the shared empty arrays, so the first put must grow them. Other capacities are
        // rounded by ArrayUtils.idealLongArraySize.
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_LONGS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            int n = ArrayUtils.idealLongArraySize(initialCapacity);
            keys = new long[n];
            values = new Object[n];
        }
        size = 0;
    }
}
