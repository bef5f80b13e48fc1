/*
 * Entry iterator of ImmutableMultimap: BaseIterator walks the keys and values, and each pair
 * becomes a Map.Entry built by ImmutableEntries.f.
 */
package collect.immutable;

import java.util.Map;

class EntryIterator extends ImmutableMultimap.BaseIterator
{
    final ImmutableMultimap owner;

    EntryIterator(ImmutableMultimap owner)
    {
        // owner.super() binds the inner BaseIterator to this multimap, whose asMap it iterates.
        owner.super();
        this.owner = owner;
    }

    @Override
    Map.Entry newEntry(Object currentKey, Object valueIterator)
    {
        return ImmutableEntries.f(currentKey, valueIterator);
    }
}
