package unnamed;

/**
 * Posted by the Wi-Fi transfer service after the browser deleted one file.
 */
public class FileDeleteEvent {

    public String filePath;

    public FileDeleteEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
