package unnamed;

/**
 * 文档边缘检测的设置。isSdkEnabled 为 true 时 DocumentDetector 使用 HED 边缘图
 * （HedImageProcessing / HedModel）检测文档四角，否则使用默认的 ImageSDK 处理。
 */
public class ScanConfig {

    private static final ScanConfig INSTANCE = new ScanConfig();

    private final boolean sdkEnabled = true;

    public static ScanConfig getInstance() {
        return INSTANCE;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }
}
