package unnamed;

/**
 * Asks the album grid to reload its folders, e.g. after the hidden folder list changed.
 */
public class FolderReloadEvent {

    public boolean reload;

    public FolderReloadEvent(boolean reload) {
        this.reload = reload;
    }
}
