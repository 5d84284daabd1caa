package unnamed;

/**
 * Posted by the WeChat entry activity with the SDK's errCode of a pay result: -1 failed,
 * -2 cancelled, anything else succeeded.
 */
public class WeChatPayEvent {

    public int errCode;

    public WeChatPayEvent(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "WeChatPayEvent{errCode=" + errCode + "}";
    }
}
