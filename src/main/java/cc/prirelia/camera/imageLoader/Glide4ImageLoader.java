package cc.prirelia.camera.imageLoader;

import com.lzy.imagepicker.loader.ImageLoader;

/**
 * The image picker's loader. The picker here shows no grid and calls none of the display methods,
 * so there is nothing to load.
 */
public class Glide4ImageLoader implements ImageLoader {
}
