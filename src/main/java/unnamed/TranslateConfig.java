package unnamed;

/**
 * 翻译与设备注册使用的客户端标识。
 * 翻译请求的 sign 为 HashUtils.hash(TRANSLATE_APP_ID + 原文 + salt + TRANSLATE_SECRET)，
 * 服务端须使用同样的两个值校验。
 */
public class TranslateConfig {

    public static final String CLIENT_ID = "android";

    public static final String TRANSLATE_APP_ID = "app-translate";

    public static final String TRANSLATE_SECRET = "app-translate-secret";
}
