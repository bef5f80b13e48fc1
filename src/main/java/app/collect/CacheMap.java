package app.collect;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked map that additionally indexes its nodes by key for fast lookup.
 */
public class CacheMap<K, V> extends IterableMap<K, V> {

  /**
   * Key index over the linked nodes. Every insert and removal must update both this map and the
   * list.
   */
  private HashMap<K, Node2<K, V>> entries = new HashMap<>();

  public boolean contains(K key) {
    return entries.containsKey(key);
  }

  @Override
  protected Node2<K, V> findNode(K key) {
    return entries.get(key);
  }

  @Override
  public V putIfAbsent(K key, V value) {
    // Hash lookup replaces the linear scan in IterableMap.
    Node2<K, V> node = findNode(key);
    if (node != null) {
      return node.value;
    }
    entries.put(key, appendNode(key, value));
    return null;
  }

  @Override
  public V remove(K key) {
    // The list removal runs first so open iterators are notified while the node is still linked.
    V v = super.remove(key);
    entries.remove(key);
    return v;
  }

  /**
   * Returns the entry placed just before the given key, or null if the key is
   * absent or is the first entry.
   */
  public Map.Entry<K, V> getEntry(K key) {
    return contains(key) ? entries.get(key).prev : null;
  }
}
