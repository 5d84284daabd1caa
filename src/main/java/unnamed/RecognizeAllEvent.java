package unnamed;

/**
 * Posted by the Wi-Fi transfer service when the browser asks to recognize all files.
 */
public class RecognizeAllEvent {

    public RecognizeAllEvent() {
    }
}
