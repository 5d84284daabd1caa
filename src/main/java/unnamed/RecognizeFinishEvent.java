package unnamed;

/**
 * Posted by the recognize service when all blocks of a long image are done; info is the image's
 * path.
 */
public class RecognizeFinishEvent {

    public String info;

    public RecognizeFinishEvent(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
