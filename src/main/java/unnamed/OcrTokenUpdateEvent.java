package unnamed;

/**
 * Posted after a new OCR token has been stored.
 */
public class OcrTokenUpdateEvent {

    public OcrTokenUpdateEvent() {
    }
}
