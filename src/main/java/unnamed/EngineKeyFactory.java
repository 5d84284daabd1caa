/*
 * Builds a LoadKey from the model, signature, target size, transformations, resource and transcode
 * classes and options, passing each through unchanged.
 */
package unnamed;

import java.util.Map;

/** Factory for producing {@link LoadKey} keys. */
public class EngineKeyFactory {
  public LoadKey buildKey(
      Object model,
      CacheKey signature,
      int width,
      int height,
      Map<Class<?>, Transform<?>> transformations,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      LoadOptions options) {
    return new LoadKey(
        model, signature, width, height, transformations, resourceClass, transcodeClass, options);
  }
}
