package unnamed;

import java.io.File;

/**
 * 缓存目录的清理与大小统计。
 */
public class FileUtils {

    public static final int SIZE_TYPE_KB = 2;
    public static final int SIZE_TYPE_MB = 3;
    public static final int SIZE_TYPE_GB = 4;

    /**
     * 删除 path 下的所有文件和子目录；deleteThisPath 为 true 时连同 path 本身一起删除。
     * path 是文件时删除该文件。不存在的路径不做任何事。
     */
    public static void deleteFile(String path, boolean deleteThisPath) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child.getAbsolutePath(), true);
                }
            }
            if (deleteThisPath) {
                file.delete();
            }
        } else {
            file.delete();
        }
    }

    /**
     * 文件或目录（含子目录）的总大小，按 sizeType 换算：1 字节、2 KB、3 MB、4 GB。
     */
    public static double getFolderSize(String path, int sizeType) {
        long size = path == null ? 0 : getSize(new File(path));
        double value;
        switch (sizeType) {
            case SIZE_TYPE_KB:
                value = size / 1024.0;
                break;
            case SIZE_TYPE_MB:
                value = size / 1048576.0;
                break;
            case SIZE_TYPE_GB:
                value = size / 1073741824.0;
                break;
            default:
                value = size;
                break;
        }
        return value;
    }

    private static long getSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
