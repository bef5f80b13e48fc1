/*
 * Read-only multimap backed by a map from each key to an immutable value collection, with the
 * total value count kept in count so size needs no traversal. Every mutator shown throws
 * UnsupportedOperationException, so instances are filled through Builder, copyOf or the
 * constructor. Iteration runs key by key in the backing map's order, and through each key's values
 * in their own order, via BaseIterator. entries exposes this through an EntrySet view that reads
 * from the multimap and stores nothing itself.
 */
package collect.immutable;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.j2objc.annotations.Weak;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ImmutableMultimap<K, V> extends AbstractMultimap<K, V> implements Serializable
{
    final transient ImmutableMap<K, ? extends ImmutableCollection<V>> map;
    final transient int count;

    /**
     * Returns the argument itself when it is already an ImmutableMultimap that is not a partial
     * view; anything else is copied through ImmutableMultimapFactory.t.
     */
    public static <K, V> ImmutableMultimap<K, V> copyOf(Multimap<? extends K, ? extends V> multimap)
    {
        if (multimap instanceof ImmutableMultimap)
        {
            @SuppressWarnings("unchecked")
            ImmutableMultimap<K, V> kvMultimap = (ImmutableMultimap<K, V>) multimap;
            if (!kvMultimap.isPartialView())
                return kvMultimap;

        }

        return ImmutableMultimapFactory.t(multimap);
    }

    @Override
    @Deprecated
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    @CanIgnoreReturnValue
    public boolean putAll(K key, Iterable<? extends V> values)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * asMap is overridden to return the backing map, so this factory is not reached; it throws
     * rather than build a second map.
     */
    @Override
    Map<K, Collection<V>> createAsMap()
    {
        throw new AssertionError("should never be called");
    }

    /**
     * The double cast only widens the static value type; the stored collections stay immutable, so
     * callers get a read-only map.
     */
    @Override
    public ImmutableMap<K, Collection<V>> asMap()
    {
        return (ImmutableMap<K, Collection<V>>) (ImmutableMap<K, ?>) map;
    }

    @Override
    ImmutableCollection<Map.Entry<K, V>> createEntries()
    {
        return new EntrySet<K, V>(this);
    }

    @Override
    public ImmutableCollection<Map.Entry<K, V>> entries()
    {
        return (ImmutableCollection<Map.Entry<K, V>>) super.entries();
    }

    @Override
    UnmodifiableIterator<Map.Entry<K, V>> entryIterator()
    {
        return new EntryIterator(this);
    }

    @Override
    @Deprecated
    @CanIgnoreReturnValue
    public boolean put(K key, V value)
    {
        throw new UnsupportedOperationException();
    }

    boolean isPartialView()
    {
        return map.i();
    }

    @Override
    @Deprecated
    @CanIgnoreReturnValue
    public boolean remove(Object key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public abstract ImmutableCollection<V> get(K key);

    /**
     * Collects pairs in a mutable multimap created by MultimapFactory; build applies the optional
     * sorting and then copies the result into an immutable one.
     */
    public static class Builder<K, V>
    {
        Comparator<? super K> keyComparator;
        Comparator<? super V> valueComparator;

        Multimap<K, V> multimap;

        public Builder()
        {
            this(MultimapFactory.a().a().c());
        }

        Builder(Multimap<K, V> multimap)
        {
            this.multimap = multimap;
        }

        /**
         * With valueComparator set, each key's values are sorted in place, which requires every
         * collection from asMap to be a List. With keyComparator set, the key groups are sorted
         * and re-inserted into a fresh multimap so key order follows the comparator. Example: keys
         * inserted as b then a come out as a, b.
         */
        public ImmutableMultimap<K, V> build()
        {
            if (valueComparator != null)
            {
                for (Collection<V> values : multimap.asMap().values())
                {
                    List<V> list = (List<V>) values;
                    Collections.sort(list, valueComparator);
                }
            }
            if (keyComparator != null)
            {
                Multimap<K, V> sortedCopy = MultimapFactory.a().a().c();
                List<Map.Entry<K, Collection<V>>> entries = Ordering.a(keyComparator).c().b(multimap.asMap().entrySet());
                for (Map.Entry<K, Collection<V>> entry : entries)
                {
                    sortedCopy.putAll(entry.getKey(), entry.getValue());
                }
                multimap = sortedCopy;
            }

            return copyOf(multimap);
        }

        @CanIgnoreReturnValue
        public Builder<K, V> put(K key, V value)
        {
            CollectPreconditions.a(key, value);
            multimap.put(key, value);
            return this;
        }
    }

    /**
     * Two-level iterator: outerIterator steps over key groups and valueIterator over the current
     * group's values, starting from Iterators.g(). next moves to the next key only when the
     * current values are used up; subclasses decide through newEntry what each pair becomes.
     */
    abstract class BaseIterator<T> extends UnmodifiableIterator<T>
    {
        final Iterator<Map.Entry<K, Collection<V>>> outerIterator = asMap().entrySet().iterator();
        K currentKey = null;
        Iterator<V> valueIterator = Iterators.g();

        @Override
        public boolean hasNext()
        {
            return outerIterator.hasNext() || valueIterator.hasNext();
        }

        @Override
        public T next()
        {
            if (!valueIterator.hasNext())
            {
                Map.Entry<K, Collection<V>> entry = outerIterator.next();
                currentKey = entry.getKey();
                valueIterator = entry.getValue().iterator();
            }
            return newEntry(currentKey, valueIterator.next());
        }

        abstract T newEntry(K key, V value);
    }

    /**
     * Entry view with no storage: size comes from the multimap's count, iteration from
     * entryIterator, and membership from multimap.c on the entry's key and value.
     */
    private static class EntrySet<K, V> extends ImmutableCollection<Map.Entry<K, V>>
    {
        /**
         * The back-reference is marked weak for J2ObjC translation.
         */
        @Weak
        final ImmutableMultimap<K, V> multimap;

        EntrySet(ImmutableMultimap<K, V> multimap)
        {
            this.multimap = multimap;
        }

        @Override
        public boolean contains(Object object)
        {
            if (object instanceof Map.Entry)
            {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
                return multimap.c(entry.getKey(), entry.getValue());
            }
            return false;
        }

        @Override
        boolean isPartialView()
        {
            return multimap.isPartialView();
        }

        @Override
        public UnmodifiableIterator<Map.Entry<K, V>> iterator()
        {
            return multimap.entryIterator();
        }

        @Override
        public int size()
        {
            return multimap.size();
        }
    }

    /**
     * size returns this count as given and never recounts the map.
     */
    ImmutableMultimap(ImmutableMap<K, ? extends ImmutableCollection<V>> map, int size)
    {
        this.map = map;
        this.count = size;
    }

    @Override
    public int size()
    {
        return count;
    }
}
