package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Draws text watermarks over a copy of a bitmap: create(context, bitmap), addText(...), then
 * build() renders and getBitmap() returns the marked copy. The source bitmap is not changed.
 * With setStretch(true) each text is repeated over the whole image (tiled) instead of drawn
 * once at its position.
 */
public class WatermarkImage {

    private final Bitmap source;
    private final ArrayList<WatermarkText> texts = new ArrayList<>();
    private boolean stretch = false;
    private Bitmap output;

    private WatermarkImage(Bitmap source) {
        this.source = source;
    }

    public static WatermarkImage create(Context context, Bitmap source) {
        return new WatermarkImage(source);
    }

    public WatermarkImage setStretch(boolean stretch) {
        this.stretch = stretch;
        return this;
    }

    public WatermarkImage addText(WatermarkText text) {
        if (text != null) {
            texts.add(text);
        }
        return this;
    }

    public WatermarkImage build() {
        if (source == null) {
            output = null;
            return this;
        }
        output = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        int width = output.getWidth();
        int height = output.getHeight();
        for (WatermarkText text : texts) {
            if (text.getText() == null || text.getText().isEmpty()) {
                continue;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(text.getTextColor());
            paint.setAlpha(Math.max(0, Math.min(255, text.getAlpha())));
            // The size is relative to the image, as if it filled a 360 dp wide screen.
            paint.setTextSize((float) (text.getTextSize() * width / 360.0));
            Rect bounds = new Rect();
            paint.getTextBounds(text.getText(), 0, text.getText().length(), bounds);
            float x = (float) (text.getHorizontalRatio() * width);
            float y = (float) (text.getVerticalRatio() * height);
            canvas.save();
            canvas.rotate((float) text.getRotation(), x, y);
            if (!stretch) {
                canvas.drawText(text.getText(), x - bounds.width() / 2f, y + bounds.height() / 2f, paint);
            } else {
                // Rows and columns are laid out around (x, y) far enough to cover the whole image
                // at any rotation; the gap between copies is one text height across and two down.
                float stepX = bounds.width() + bounds.height() * 2f;
                float stepY = bounds.height() * 3f;
                float reach = (float) Math.hypot(width, height);
                int columns = (int) Math.ceil(reach / stepX);
                int rows = (int) Math.ceil(reach / stepY);
                for (int row = -rows; row <= rows; row++) {
                    // Every other row is shifted by half a step so the copies do not line up.
                    float shift = (row % 2 == 0) ? 0f : stepX / 2f;
                    for (int column = -columns; column <= columns; column++) {
                        canvas.drawText(text.getText(), x - bounds.width() / 2f + column * stepX + shift,
                                y + bounds.height() / 2f + row * stepY, paint);
                    }
                }
            }
            canvas.restore();
        }
        return this;
    }

    public Bitmap getBitmap() {
        return output;
    }
}
