package unnamed;

/**
 * Posted by the Wi-Fi transfer service: true when the browser asks for the file list (progress
 * updates start), false when the delayed clear message ends them.
 */
public class TransferProgressEvent {

    public boolean show;

    public TransferProgressEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
