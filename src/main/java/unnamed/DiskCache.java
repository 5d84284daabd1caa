package unnamed;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * A disk cache of files keyed by {@link CacheKey}.
 */
public interface DiskCache {

  /** Creates {@link DiskCache} instances. */
  interface Factory {
    /** 250 MB of cache. */
    int DEFAULT_DISK_CACHE_SIZE = 250 * 1024 * 1024;

    /**
     * This is the default directory name, paired with the 250 MB default size above (250 * 1024 *
     * 1024 = 262,144,000 bytes).
     */
    String DEFAULT_DISK_CACHE_DIR = "image_manager_disk_cache";

    /**
     * Returns a new disk cache, or {@code null} if no disk cache could be created.
     */
    @Nullable
    DiskCache build();
  }

  /** Writes data for a key into the disk cache. */
  interface Writer {
    /**
     * Writes data to the {@link File} and returns whether the write succeeded.
     */
    boolean write(File file);
  }

  /**
   * Get the {@link File} for the given key.
   *
   * @param key A {@link CacheKey} representing the key we want to retrieve.
   */
  @Nullable
  File get(CacheKey key);

  /**
   * Writes to the {@link File} for the given key.
   *
   * @param key A {@link CacheKey} representing the key we want to write for.
   * @param writer An {@link Writer} to write the data.
   */
  void put(CacheKey key, Writer writer);

  /**
   * Removes the given key from the disk cache.
   *
   * @param key A {@link CacheKey} representing the key to remove.
   */
  void delete(CacheKey key);

  /** Clear the cache. */
  void clear();
}
