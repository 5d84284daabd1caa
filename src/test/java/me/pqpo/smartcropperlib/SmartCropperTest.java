package me.pqpo.smartcropperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartCropperTest {

    private static final Point[] PAGE = {
            new Point(120, 90), new Point(520, 130), new Point(480, 640), new Point(90, 600)};

    private static Bitmap tiltedPage() {
        Bitmap bitmap = Bitmap.createBitmap(640, 760, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 230));
        Path path = new Path();
        path.moveTo(PAGE[0].x, PAGE[0].y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(PAGE[i].x, PAGE[i].y);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 40, 50));
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Test
    public void scanFindsTheCornersOfATiltedPage() {
        Point[] corners = SmartCropper.scan(tiltedPage());
        assertEquals(4, corners.length);
        for (int i = 0; i < 4; i++) {
            assertTrue("corner " + i + " " + corners[i], Math.hypot(corners[i].x - PAGE[i].x, corners[i].y - PAGE[i].y) < 8);
        }
    }

    @Test
    public void cropTurnsTheTiltedPageIntoAnUprightOne() {
        Bitmap page = tiltedPage();
        Bitmap upright = SmartCropper.crop(page, SmartCropper.scan(page));
        // The page is about 400 x 510: the crop is upright, portrait and dark all over.
        assertTrue(upright.getHeight() > upright.getWidth());
        assertEquals(400, upright.getWidth(), 25);
        assertEquals(510, upright.getHeight(), 25);
        int w = upright.getWidth(), h = upright.getHeight();
        for (int[] p : new int[][]{{5, 5}, {w - 6, 5}, {w - 6, h - 6}, {5, h - 6}, {w / 2, h / 2}}) {
            assertTrue("pixel " + p[0] + "," + p[1], Color.red(upright.getPixel(p[0], p[1])) < 100);
        }
    }
}
