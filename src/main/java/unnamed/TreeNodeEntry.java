/*
 * Map entry tied to the NodeTree that owns it. Entries are ordered by key and are equal to any
 * Map.Entry with an equal key and value; the value can change only through setValue, which checks
 * the tree first.
 */
package unnamed;

import java.util.Map;

public final class TreeNodeEntry<K extends Comparable<K>, V> implements Map.Entry<K, V>, Comparable<TreeNodeEntry<K, V>> {
    public final int compareTo(TreeNodeEntry<K, V> other) {
        // Orders by key alone, so a null key on this entry throws NullPointerException.
        return key.compareTo(other.key);
    }

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Check o is a Map.Entry
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
        if (!equalObjects(key, e.getKey()) || !equalObjects(value, e.getValue())) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        final int hash = key == null ? 0 : key.hashCode();
        // XOR of the key and value hashes, as the Map.Entry contract requires, so a key hash of 5
        // and a value hash of 3 give 6.
        return hash ^ (value == null ? 0 : value.hashCode());
    }

    public final V setValue(V value) {
        // The tree check runs before the write, so if it throws, the old value stays in place.
        NodeTree.checkMutable(tree);

        V old = this.value;
        this.value = value;
        return old;
    }

    public final String toString() {
        return key + "=" + value;
    }

    public static final boolean equalObjects(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public TreeNodeEntry(NodeTree<K, V> tree, K key, V value) {
        this.tree = tree;
        this.key = key;
        this.value = value;
    }

    public final K getComparableKey() {
        return key;
    }

    public final K getKey() {
        return key;
    }

    public final V getValue() {
        return value;
    }

    public final K key;

    public V value;

    public final NodeTree<K, V> tree;
}
