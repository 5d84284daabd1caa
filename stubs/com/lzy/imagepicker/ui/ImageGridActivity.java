// Stand-in for com.lzy.imagepicker.ui.ImageGridActivity of the app's fork of the lzy ImagePicker library (not served by any registry): no grid, it returns the newest images.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;

import unnamed.ImagePicker;

/**
 * Picks the newest images of MediaStore: as many as the picker's minimum (at least one, at most
 * its limit). It answers like the library: result code 1004 with the list under
 * "extra_result_items", or RESULT_CANCELED when there is no image.
 */
public class ImageGridActivity extends Activity {

    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImagePicker picker = ImagePicker.getInstance();
        int count = Math.max(1, picker.getMinSelectLimit());
        if (picker.getSelectLimit() > 0) {
            count = Math.min(count, picker.getSelectLimit());
        }
        ArrayList<ImageItem> items = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && items.size() < count) {
                ImageItem item = new ImageItem();
                item.name = cursor.getString(0);
                item.path = cursor.getString(1);
                item.size = cursor.getLong(2);
                item.width = cursor.getInt(3);
                item.height = cursor.getInt(4);
                item.mimeType = cursor.getString(5);
                item.addTime = cursor.getLong(6);
                if (item.path != null && new File(item.path).exists()) {
                    items.add(item);
                }
            }
        } catch (RuntimeException e) {
            items.clear();
        }
        if (items.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            picker.setSelectedImages(items);
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_ITEMS, items);
            setResult(RESULT_CODE_ITEMS, data);
        }
        finish();
    }
}
