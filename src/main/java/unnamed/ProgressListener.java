package unnamed;

/**
 * Receives the progress of a ProgressResponseBody. That body stores its listener but never calls it,
 * so no callback method is declared.
 */
public interface ProgressListener {
}
