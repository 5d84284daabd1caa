/*
 * Abstract module that declares the classes it handles and offers fetch options, which default to
 * null.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

public abstract  class AbstractHandledTypes extends BaseModule {

    @Deprecated
    @NonNull
    public abstract Set<Class<?>> getHandledClasses();

    @Nullable
    public FetchConfig.Options getFetchOptions() {
        return null;
    }
}
