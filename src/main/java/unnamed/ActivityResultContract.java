package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns an input into an intent to launch and a returned result into an output.
 *
 * @param <I> the type of the input required to launch.
 * @param <O> the output type returned by {@link #parseResult(int, Intent)}.
 */
public abstract class ActivityResultContract<I, O> {

    /**
     * Creates the intent to launch for the given input.
     */
    @NonNull
    public abstract Intent createIntent(@NonNull Context context,
            @SuppressLint("UnknownNullness") I input);

    /**
     * Converts a result code and intent into {@code <O>}.
     */
    @SuppressLint("UnknownNullness")
    public abstract O parseResult(int resultCode, @Nullable Intent intent);

    /**
     * Returns a result that is available without launching, or {@code null}.
     * This default always returns {@code null}.
     */
    @Nullable
    public SynchronousResult<O> getSynchronousResult(@NonNull Context context,
            @SuppressLint("UnknownNullness") I input) {
        // A null result means no value is available without launching the intent.
        return null;
    }

    /** Result available without launching, see {@link ActivityResultContract#getSynchronousResult} */
    public static final class SynchronousResult<T> {
        /**
         * The field is public and final, so reading it directly and calling getValue always give
         * the same value.
         */
        @SuppressLint("UnknownNullness")
        public final T value;

        /**
         * @param value the result to hold
         */
        public SynchronousResult(@SuppressLint("UnknownNullness") T value) {
            // The value may be null; it is stored as given and returned unchanged.
            this.value = value;
        }

        /**
         * Returns the held result.
         */
        @SuppressLint("UnknownNullness")
        public T getValue() {
            return value;
        }
    }
}
