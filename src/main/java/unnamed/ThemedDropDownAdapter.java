package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A {@link android.widget.SpinnerAdapter} with the ability to specify a theme
 * to use when inflating dropdown views.
 */
public interface ThemedDropDownAdapter extends SpinnerAdapter {
    /**
     * Set the Resources.Theme to use for dropdown views.
     *
     * @param theme the Resources.Theme to use, or null to use the default
     */
    void setDropDownViewTheme(@Nullable Resources.Theme theme);

    /**
     * Returns the Resources.Theme specified for dropdown views, or null if no theme has been
     * explicitly set.
     */
    @Nullable
    Resources.Theme getDropDownViewTheme();

    /**
     * A helper class for {@link ThemedDropDownAdapter} implementations that manages the
     * LayoutInflater used for drop-down views.
     */
    final class DropDownInflaterHolder {

        public final Context context;

        public final LayoutInflater inflater;

        public LayoutInflater dropDownInflater;

        public DropDownInflaterHolder(@NonNull Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Null clears the override, so the base inflater is used. The context's own theme reuses
         * the base inflater without wrapping. Any other theme gets an inflater built on a themed
         * wrapper.
         */
        public void setDropDownTheme(@Nullable Resources.Theme theme) {
            if (theme == null) {
                this.dropDownInflater = null;
            } else if (theme == context.getTheme()) {
                this.dropDownInflater = inflater;
            } else {
                ContextThemeWrapper themedContext = new ContextThemeWrapper(context, theme);
                this.dropDownInflater = LayoutInflater.from(themedContext);
            }
        }

        @Nullable
        public Resources.Theme getDropDownTheme() {
            // Returns null only when no theme is set. After the context's own theme is set, it
            // returns that theme.
            return this.dropDownInflater == null ? null : dropDownInflater.getContext().getTheme();
        }

        @NonNull
        public LayoutInflater getDropDownInflater() {
            // Never returns null, because it falls back to the context's inflater.
            return this.dropDownInflater == null ? this.inflater : this.dropDownInflater;
        }

    }
}
