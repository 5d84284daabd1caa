/*
 * Adds the java.util.Map interface on top of the array storage of SimpleArrayMap. Key, entry-set
 * and value views all come from one MapCollections instance, built on first request. That instance
 * reads and writes this map only through the col* callbacks, so every view reflects and changes
 * the map's own arrays. Bulk key operations go to static MapCollections helpers, with this map as
 * the target.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map built on the array storage of {@link SimpleArrayMap}; its collection views are created on first use.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    /**
     * Null until a view is first requested. getCollections then creates it once, and every later
     * view call reuses it.
     */
    @Nullable
    public MapCollections<K, V> collections;

    public ArrayMap() {
        super();
    }

    public ArrayMap(int capacity) {
        super(capacity);
    }

    public ArrayMap(SimpleArrayMap map) {
        super(map);
    }

    /**
     * Lazily builds the adapter that exposes this map's index-based storage through the col*
     * operations.
     */
    private MapCollections<K, V> getCollections() {
        if (collections == null) {
            collections = new MapCollections<K, V>() {
                @Override
                public int colGetSize() {
                    return ArrayMap.this.size;
                }

                @Override
                public Object colGetEntry(int index, int offset) {
                    // There are two array slots per entry. Entry index 3 with offset 1 reads
                    // array[(3 << 1) + 1], which is array[7].
                    return ArrayMap.this.array[(index << 1) + offset];
                }

                @Override
                public int colIndexOfKey(Object key) {
                    return ArrayMap.this.indexOfKey(key);
                }

                @Override
                public int colIndexOfValue(Object value) {
                    return ArrayMap.this.indexOfValue(value);
                }

                @Override
                public Map<K, V> colGetMap() {
                    return ArrayMap.this;
                }

                @Override
                public void colPut(K key, V value) {
                    ArrayMap.this.put(key, value);
                }

                @Override
                public V colSetValue(int index, V value) {
                    return ArrayMap.this.setValueAt(index, value);
                }

                @Override
                public void colRemoveAt(int index) {
                    ArrayMap.this.removeAt(index);
                }

                @Override
                public void colClear() {
                    ArrayMap.this.clear();
                }
            };
        }
        return collections;
    }

    /**
     * Not part of Map. The collection is checked against this map through the static helper.
     */
    @SuppressWarnings("unchecked")
    public boolean containsAll(@NonNull Collection<?> collection) {
        return MapCollections.containsAllHelper(this, collection);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        // Room for every incoming entry is requested before the loop. Keys already present are
        // overwritten by put, so the final size can be smaller than the reserved room.
        ensureCapacity(size + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return getCollections().colGetEntrySet();
    }

    @NonNull
    @Override
    public Set<K> keySet() {
        return getCollections().colGetKeySet();
    }

    @NonNull
    @Override
    public Collection<V> values() {
        return getCollections().colGetValues();
    }

    @SuppressWarnings ("unchecked")
    public boolean removeAll(@NonNull Collection<?> collection) {
        return MapCollections.removeAllHelper(this, collection);
    }

    @SuppressWarnings ("unchecked")
    public boolean retainAll(@NonNull Collection<?> collection) {
        return MapCollections.retainAllHelper(this, collection);
    }
}
