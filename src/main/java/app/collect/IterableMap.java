/*
 * Keeps entries in insertion order in a doubly linked list of Node2 objects, with head as the
 * eldest and tail as the newest entry. putIfAbsent looks a key up through findNode and appends
 * through appendNode, while remove unlinks the node and keeps count in step. Every iterator handed
 * out is registered in a weak map, and remove calls onNodeRemoved on each of them before
 * unlinking, so live iterators can reposition instead of following a detached node. Entries are
 * read-only because Node2 rejects setValue.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    Node2<K, V> head; // first node in list
    private Node2<K, V> tail; // last node in list

    /**
     * Used as a weak set of live iterators: only the keys are read, and an iterator the caller
     * drops can be collected and then stops receiving removal notices.
     */
    private WeakHashMap<Listener<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Kept in step by appendNode and remove, so size needs no walk of the list.
     */
    private int count = 0;

    /**
     * Returns the eldest entry of the map.
     *
     * @return the eldest entry.
     */
    public Map.Entry<K, V> getEldest() {
        return head;
    }

    /**
     * Returns an iterator from the newest to the eldest entry. Removals from the
     * map are reported to this iterator.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        // The range is fixed when the iterator is created: it starts at the current tail and stops
        // after the current head.
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Walks from head comparing keys with equals, so a lookup costs time proportional to the size;
     * putIfAbsent and remove both rely on this method, and a subclass may replace it with an
     * indexed lookup.
     */
    protected Node2<K, V> findNode(K key) {
        Node2<K, V> node = head;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IterableMap<?, ?>)) {
            return false;
        }

        IterableMap<?, ?> other = (IterableMap<?, ?>) obj;
        if (size() != other.size()) {
            return false;
        }

        Iterator<Map.Entry<K, V>> it1 = iterator();
        Iterator<?> it2 = other.iterator();

        while (it1.hasNext() && it2.hasNext()) {
            Map.Entry<K, V> e1 = it1.next();
            Object e2 = it2.next();
            // Entries are compared pairwise in iteration order, so two maps holding the same
            // entries in a different insertion order are not equal.
            if ((e1 == null && e2 != null) || (((e1 != null)) && (!e1.equals(e2)))) {
                return false;
            }
        }
        return !it1.hasNext() && !it2.hasNext();
    }

    /**
     * @return an iterator from the eldest to the newest entry that stays valid
     * when entries are removed during iteration.
     */
    public IterableMap<K, V>.SafeIterator supportRemoveIterator() {
        SafeIterator iterator = new SafeIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    public Map.Entry<K, V> getNewest() {
        return tail;
    }

    @Override
    public int hashCode() {
        // Sums the entry hashes, which does not depend on order, so maps that are equal under
        // equals also hash the same.
        int h = 0;
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The bounds are head and tail at this moment, so entries appended afterwards are not
        // visited.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    protected Node2<K, V> appendNode(K key, V value) {
        Node2<K, V> node = new Node2<>(key, value);
        ++count;
        if (tail == null) {
            head = node;
            tail = node;
            return node;
        }
        tail.next = node;
        node.prev = tail;
        tail = node;
        return node;
    }

    /**
     * An existing mapping is kept and its value returned; the new value is dropped and nothing is
     * appended.
     */
    public V putIfAbsent(K key, V value) {
        Node2<K, V> node = findNode(key);
        if (node != null) {
            return node.value;
        }
        appendNode(key, value);
        return null;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     *
     * @param key The key of the mapping to remove.
     * @return The value of the removed mapping or {@code null} if no mapping
     * for the specified key was found.
     */
    public V remove(K key) {
        Node2<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        --count;

        // Listeners are told before the node is unlinked, because they step away from it through
        // its prev and next links, which are cleared further down.
        if (!iterators.isEmpty()) {
            for (Listener<K, V> listener : iterators.keySet()) {
                listener.onNodeRemoved(node);
            }
        }
        Node2<K, V> before = node.prev;
        // With no predecessor the node was the head, so the head moves to its successor; the tail
        // is updated the same way below.
        if (before != null) {
            before.next = node.next;
        } else {
            head = node.next;
        }
        Node2<K, V> after = node.next;
        if (after != null) {
            after.prev = before;
        } else {
            tail = before;
        }
        node.next = null;
        node.prev = null;
        return node.value;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            builder.append(i.next().toString());
            if (i.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    static class Node2<K, V> implements Map.Entry<K, V> {

        final K key;
        final V value;
        Node2<K, V> next;
        Node2<K, V> prev;

        Node2(K key, V value ) {

            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Node2)) {
                return false;
            }

            Node2 other = (Node2) obj;
            return key.equals(other.key) && value.equals(other.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V object) {
            throw new UnsupportedOperationException(
                    "An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

     interface Listener<K, V> {
        void onNodeRemoved(Node2<K, V> c);
    }

    /**
     * Unlike the bounded iterators, it follows the live links on every call, so entries appended
     * during iteration are visited too; started means the next call returns the current head.
     */
    private class SafeIterator implements Iterator<Map.Entry<K, V>>, Listener<K, V> {
        private Node2<K, V> current;
        private boolean started = true;

        @Override
        public void onNodeRemoved(Node2<K, V> node) {
            if (node == current) {
                // Steps back so the following next lands on the removed node's successor, and if
                // the removed node was the head, started restarts iteration at the new head.
                // Example: over A, B, C with current at B, removing B sets current to A, and next
                // then returns C.
                current = current.prev;
                started = current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (started) {
                started = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (started) {
                return head != null;
            }
            return current != null && current.next != null;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {
        DescendingIterator(Node2<K, V> start, Node2<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node2<K, V> successor(Node2<K, V> node) {
            return node.next;
        }

        @Override
        Node2<K, V> predecessor(Node2<K, V> node) {
            return node.prev;
        }
    }

    /**
     * predecessor returns next, so advancing runs from head toward tail, while successor steps
     * back toward the head and is used only to pull end back when the end node is removed.
     */
    static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node2<K, V> start, Node2<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node2<K, V> successor(Node2<K, V> node) {
            return node.prev;
        }

        @Override
        Node2<K, V> predecessor(Node2<K, V> node) {
            return node.next;
        }
    }

    private abstract static class BaseIterator<K, V> implements
            Iterator<Map.Entry<K, V>>, Listener<K, V> {

        Node2<K, V> end;
        Node2<K, V> cursor;

        BaseIterator(Node2<K, V> start, Node2<K, V> expectedEnd) {
            end = expectedEnd;
            cursor = start;
        }

        /**
         * Returns null once the cursor has reached end, or when end is null, otherwise steps one
         * node onward.
         */
        private Node2<K, V> nextNode() {
            Node2<K, V> current = cursor;
            return (current == end || end == null) ? null : predecessor(current);
        }

        @Override
        public void onNodeRemoved(Node2<K, V> node) {
            // When the removed node is both cursor and end, it was the only node still to be
            // visited, so iteration ends.
            if (end == node && node == cursor) {
                end = null;
                cursor = null;
            }
            if (end == node) {
                end = successor(end);
            }
            if (cursor == node) {
                // Example: ascending over A, B, C with the cursor at B, removing B moves the
                // cursor to C; removing C instead moves end back to B, so the next call returns B
                // and iteration then stops.
                cursor = nextNode();
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            Map.Entry<K, V> result = cursor;
            cursor = nextNode();
            return result;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        abstract Node2<K, V> successor(Node2<K, V> node);

        abstract Node2<K, V> predecessor(Node2<K, V> node);
    }
}
