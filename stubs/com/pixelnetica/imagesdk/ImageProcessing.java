// Stand-in for Pixelnetica Image SDK's ImageProcessing (com.pixelnetica.imagesdk, commercial, native, vendor repository only): the interface the app's own backends implement.
package com.pixelnetica.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

public interface ImageProcessing {

    boolean validate();

    void destroy();

    boolean validateDocumentCorners(Corners corners, Point rawImageSize);

    Point supportImageSize(Point point);

    MetaImage correctDocument(MetaImage image, Corners corners);

    MetaImage imageGrayBinarization(MetaImage image);

    MetaImage imageBWBinarization(MetaImage image);

    MetaImage imageColorBinarization(MetaImage image);

    MetaImage imageWithoutRotation(MetaImage image);

    MetaImage imageOriginal(MetaImage image);

    Corners detectDocumentCorners(MetaImage image, Bundle bundle);
}
