// Stand-in for com.lzy.imagepicker.loader.ImageLoader of the lzy ImagePicker library (not served by any registry): the picker's image-display hook.
package com.lzy.imagepicker.loader;

import java.io.Serializable;

/**
 * Only handed to the picker; the stand-in picker shows no grid, so nothing calls its display methods.
 */
public interface ImageLoader extends Serializable {
}
