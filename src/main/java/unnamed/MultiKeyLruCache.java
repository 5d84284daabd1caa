/*
 * LRU cache keyed by a value plus a width and height, using pooled Key objects so a lookup need
 * not allocate a new key. put stores a pooled key, which goes back to the pool when the cache
 * evicts it. get borrows a key only for the lookup and returns it straight after.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.util.Queue;

public class MultiKeyLruCache<A, B> {
    public static final int MAX_SIZE = 250;
    public final LruMemoryCache<Key<A>, B> cache;

    public MultiKeyLruCache() {
        this(MAX_SIZE);
    }

    public MultiKeyLruCache(int size) {
        cache = new LruMemoryCache<Key<A>, B>(size) {
            @Override
            public void onItemEvicted(Key<A> key, B item) {
                key.recycle();
            }
        };
    }

    public void put(A a, int width, int height, B b) {
        Key<A> key = Key.obtain(a, width, height);
        cache.put(key, b);
    }

    @Nullable
    public B get(A a, int width, int height) {
        Key<A> key = Key.obtain(a, width, height);
        B result = cache.get(key);
        // The lookup key goes back to the pool at once; only keys stored by put stay in the cache.
        key.recycle();
        return result;
    }

    public void clear() {
        cache.clear();
    }

    public static final class Key<A> {
        /**
         * One pool is shared by every Key type and guarded by synchronizing on the pool itself.
         */
        public static final Queue<Key<?>> keyPool = Pools.createPool(0);
        public A value;
        public int width;
        public int height;

        public static <S> Key<S> obtain(S value, int width, int height) {
            Key<S> result;
            synchronized (keyPool) {
                result = (Key<S>) keyPool.poll();
            }

            if (result == null) {
                result = new Key<>();
            }

            result.set(value, width, height);
            return result;
        }

        public void recycle() {
            synchronized (keyPool) {
                keyPool.offer(this);
            }
        }

        private void set(A value, int width, int height) {
            this.value = value;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Key) {
                Key<?> key = (Key<?>) o;
                // value must not be null, because equals and hashCode both call methods on it.
                return width == key.width && height == key.height && value.equals(key.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Example: height 2, width 3 and value hash 5 give (2 × 31 + 3) × 31 + 5 = 2020.
            int result = height;
            result = 31 * result + width;
            result = 31 * result + value.hashCode();
            return result;
        }
    }
}
