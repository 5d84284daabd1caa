package unnamed;

/**
 * Tells the screens that a recognition failed on the OCR token, so that a new token is fetched.
 */
public class OcrFailEvent {

    public OcrFailEvent() {
    }
}
