package unnamed;

/**
 * Posted by the Wi-Fi transfer service with the folder it saves uploads into, after it started
 * and after each upload, so the screen reloads the files there.
 */
public class SaveDirEvent {

    public String folderPath;

    public SaveDirEvent(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    @Override
    public String toString() {
        return "SaveDirEvent{folderPath='" + folderPath + "'}";
    }
}
