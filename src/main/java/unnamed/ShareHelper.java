package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes the picture that the share dialog shares: a drawable with the share text written under
 * it, saved as a PNG in the cache. The same helper is returned for every from() call, so a
 * callback set in one call serves the shareImage of the next.
 */
public class ShareHelper {

    private static final ShareHelper instance = new ShareHelper();

    private Activity activity;
    private ShareCallback callback;

    public interface ShareCallback {
        void onImageReady(String imagePath);
    }

    public static ShareHelper from(Activity activity) {
        instance.activity = activity;
        return instance;
    }

    public ShareHelper setCallback(ShareCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Draws the drawable (at least 720 px wide) and, if text is not null, the text below it, then
     * hands the saved file to the callback. Nothing is handed on if the file cannot be written.
     */
    public void shareImage(int drawableRes, String text) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawableRes);
        int width = Math.max(720, drawable.getIntrinsicWidth());
        int imageHeight = drawable.getIntrinsicWidth() > 0
                ? width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() : width;
        StaticLayout textLayout = null;
        int textHeight = 0;
        if (text != null) {
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(36);
            textLayout = new StaticLayout(text, paint, width - 80, Layout.Alignment.ALIGN_NORMAL,
                    1.2f, 0, false);
            textHeight = textLayout.getHeight() + 80;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, imageHeight + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawable.setBounds(0, 0, width, imageHeight);
        drawable.draw(canvas);
        if (textLayout != null) {
            canvas.translate(40, imageHeight + 40);
            textLayout.draw(canvas);
        }
        File file = new File(activity.getCacheDir(), "share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.info("ShareHelper", "share image not saved: " + e);
            return;
        } finally {
            bitmap.recycle();
        }
        if (callback != null) {
            callback.onImageReady(file.getAbsolutePath());
        }
    }
}
