/*
 * Static helpers for recognition history: the key an image is stored under, and reading a byte
 * range from a file.
 */
package unnamed;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片在识别记录中的键，以及读取文件字节。
 */
public class ImageKeyUtils {

    /**
     * 图片的键（识别记录的 full_image_key）：originPath 不为空时取 originPath，否则取 path。
     * RecognizeHistoryDao.queryByImages 按同样的规则取键，两处需一致。
     */
    public static String getImageKey(ImageItem item) {
        if (item == null) {
            return null;
        }
        return AppUtils.isBlank(item.originPath) ? item.path : item.originPath;
    }

    /**
     * 从 offset 开始读取 length 个字节；length 小于 0 时读到文件末尾。读不到文件时返回 null。
     */
    public static byte[] readBytes(String path, long offset, int length) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // An offset past the end leaves nothing available, giving an empty array rather than null;
        // e.g. a 100-byte file read from offset 40 with length 100 returns 60 bytes.
        long available = file.length() - offset;
        if (available < 0) {
            available = 0;
        }
        int count = (int) (length < 0 ? available : Math.min(length, available));
        byte[] bytes = new byte[count];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            long skipped = 0;
            // skip may move fewer bytes than asked, so it loops; a non-positive return stops early
            // and reading starts wherever the stream is.
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            int read = 0;
            // read may return fewer bytes than asked, so it loops until count bytes or end of
            // stream.
            while (read < count) {
                int n = in.read(bytes, read, count - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // If the file shrank after its length was taken, the array is trimmed to the bytes
            // actually read.
            if (read < count) {
                byte[] shorter = new byte[read];
                System.arraycopy(bytes, 0, shorter, 0, read);
                bytes = shorter;
            }
            return bytes;
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
