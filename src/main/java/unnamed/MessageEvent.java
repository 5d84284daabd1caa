package unnamed;

/**
 * Posted by the history tab so that the main screen shows its history menu and switches it to the
 * tab's select mode.
 */
public class MessageEvent {

    public boolean visible;
    public boolean selectMode;

    public MessageEvent(boolean visible, boolean selectMode) {
        this.visible = visible;
        this.selectMode = selectMode;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelectMode() {
        return selectMode;
    }
}
