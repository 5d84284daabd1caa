package unnamed;

/**
 * Simple implementation of {@link LifecycleObserver} that immediately calls
 * {@link Lifecycle#onStart()} on the given source.
 */
public class StartingLifecycleObserver implements LifecycleObserver {
    @Override
    public void onStart(Lifecycle source) {
        source.onStart();
    }

    /**
     * Stopping is left to the caller, and source is never called here.
     */
    @Override
    public void onStop(Lifecycle source) {
        // Do nothing.
    }
}
