package unnamed;

/**
 * Posted by the payment dialog with the payment the user chose: 11001 Alipay, 11002 WeChat Pay,
 * 11003 Google Play. The purchase screens read it as either the code or the pay type.
 */
public class PayEvent {

    public int code;

    public PayEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getPayType() {
        return code;
    }
}
