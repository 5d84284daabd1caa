/*
 * Maps data classes to rewinder factories and picks one for a given object. build first tries the
 * exact runtime class, then any registered factory whose class is a supertype, and finally falls
 * back to a factory that hands the data back unchanged. Both methods are synchronized on the
 * registry, so registration and lookup do not interleave.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of registered rewinder factories.
 */
public class DataRewinderRegistry {
    public static final Rewinder.Factory<?> defaultFactory = new Rewinder.Factory<Object>() {
        @Override
        public Rewinder<Object> create(Object data) {
            return new PassthroughRewinder(data);
        }

        @Override
        public Class<Object> getDataClass() {
            // build only ever calls create on this fallback, and passing it to register would
            // throw here.
            throw new UnsupportedOperationException("Not implemented");
        }
    };

    public final Map<Class<?>, Rewinder.Factory<?>> factories = new HashMap<>();

    public synchronized void register(Rewinder.Factory<?> factory) {
        // A later factory for the same data class replaces the earlier one.
        factories.put(factory.getDataClass(), factory);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Rewinder<T> build(T data) {
        ByteUtils.checkNotNull(data);
        Rewinder.Factory<?> result = factories.get(data.getClass());
        if (result == null) {
            // HashMap iteration order is unspecified, so if several supertypes match, which
            // factory wins is not fixed.
            for (Rewinder.Factory<?> registeredFactory : factories.values()) {
                if (registeredFactory.getDataClass().isAssignableFrom(data.getClass())) {
                    result = registeredFactory;
                    break;
                }
            }
        }
        if (result == null) {
            result = defaultFactory;
        }

        // Unchecked cast that relies on the chosen factory matching data's class or a supertype,
        // or on it being the passthrough fallback.
        return ((Rewinder.Factory<T>) result).create(data);
    }

    public static class PassthroughRewinder implements Rewinder<Object> {
        public final Object data;

        public PassthroughRewinder(Object data) {
            this.data = data;
        }

        @Override
        public Object getData() {
            return data;
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }
    }
}
