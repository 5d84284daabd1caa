package unnamed;

/**
 * A code with a text, posted through EventPoster.
 */
public class PostMessageEvent {

    public int code;
    public String obj;

    public PostMessageEvent(int code, String obj) {
        this.code = code;
        this.obj = obj;
    }
}
