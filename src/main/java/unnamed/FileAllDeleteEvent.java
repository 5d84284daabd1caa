package unnamed;

/**
 * Posted by the Wi-Fi transfer service after the browser deleted all files.
 */
public class FileAllDeleteEvent {

    public FileAllDeleteEvent() {
    }
}
