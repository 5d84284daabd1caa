package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ContextWrapper that supplies alternative Resources; one wrapper is reused per base context.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ThemeContextWrapper2 extends ContextWrapper {

    public static final Object wrapLock = new Object();
    /**
     * Weak references let a wrapper be collected once nothing else holds it. The list is guarded
     * by wrapLock.
     */
    public static ArrayList<WeakReference<ThemeContextWrapper2>> contextWrappers;

    public final Resources resources;
    public final Resources.Theme theme;

    /**
     * Wraps only contexts that are not already wrapped. Below API 21 it always wraps; from 21 it
     * wraps only when TintResources is supported.
     */
    public static boolean shouldWrap(@NonNull Context context) {
        if (context instanceof ThemeContextWrapper2 || context.getResources() instanceof ResourcesWrapper
                || context.getResources() instanceof TintResources) {
            // If the Context is already wrapped or has a ResourcesWrapper/TintResources installed
            // we skip wrapping
            return false;
        }

        // If we're on < L or can use TintResources, we return true (wrap the Context).
        return Build.VERSION.SDK_INT < 21 || TintResources.isSupported();
    }

    @NonNull
    public static Context wrap(@NonNull Context context) {
        // The same wrapper is returned for a base context while it is still reachable, so repeated
        // calls do not build new Resources each time.
        if (shouldWrap(context)) {
            synchronized (wrapLock) {
                if (contextWrappers == null) {
                    contextWrappers = new ArrayList<>();
                } else {
                    // First we clear out all the WeakReferences which are null
                    for (int i = contextWrappers.size() - 1; i >= 0; i--) {
                        // Iterating from the end keeps the indexes of unvisited entries valid as
                        // entries are removed.
                        final WeakReference<ThemeContextWrapper2> ref = contextWrappers.get(i);
                        if (ref == null || ref.get() == null) {
                            contextWrappers.remove(i);
                        }
                    }
                    // Now we check the remaining entries for a wrapper around the passed in context
                    for (int i = contextWrappers.size() - 1; i >= 0; i--) {
                        final WeakReference<ThemeContextWrapper2> ref = contextWrappers.get(i);
                        final ThemeContextWrapper2 wrapper = ref != null ? ref.get() : null;
                        // Matched by identity of the base context, not by equals.
                        if (wrapper != null && wrapper.getBaseContext() == context) {
                            return wrapper;
                        }
                    }
                }

                // If we get here, there isn't an existing wrapper, so we need to create one
                final ThemeContextWrapper2 wrapper = new ThemeContextWrapper2(context);
                contextWrappers.add(new WeakReference<>(wrapper));
                return wrapper;
            }
        }
        // Contexts that do not need wrapping are returned unchanged.
        return context;
    }


    public ThemeContextWrapper2(@NonNull Context context) {
        super(context);
        if (TintResources.isSupported()) {
            resources = new TintResources(this, context.getResources());
            // A new theme from the wrapped resources, copied from the base context's theme
            theme = resources.newTheme();
            // setTo copies the base theme's attributes as they are now. Later changes to the base
            // theme are not seen through this wrapper.
            theme.setTo(context.getTheme());
        } else {
            resources = new ResourcesWrapper(this, context.getResources());
            // There is no own theme here, so getTheme and setTheme fall through to the base
            // context.
            theme = null;
        }
    }

    @NonNull
    @Override
    public AssetManager getAssets() {
        return resources.getAssets();
    }

    @NonNull
    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        return theme == null ? super.getTheme() : theme;
    }

    @Override
    public void setTheme(int resId) {
        if (theme == null) {
            super.setTheme(resId);
        } else {
            // force set to true lets the style's attributes overwrite ones already in the theme.
            theme.applyStyle(resId, true);
        }
    }
}
