/*
 * Paints over the camera preview a filled and stroked polygon through the latest corners and,
 * during a capture, a white rectangle over the whole view whose alpha an animator lowers to zero.
 * setDocumentCorners and the animator's updates only store state and invalidate. onDraw reads
 * corners and flashAlpha, so the latest values are the ones drawn at the next frame.
 */
package cc.prirelia.camera.document;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Drawn over the camera preview: the outline of the document the live detection found, and a
 * white flash while a picture is being taken.
 */
public class CameraOverlay extends View {

    public static final int CORNER_COLOR = 0xFF2E9BFF;
    /**
     * The same blue as CORNER_COLOR with alpha 0x33, so the document stays visible through its
     * fill.
     */
    public static final int FILL_COLOR = 0x332E9BFF;
    /**
     * Starting alpha, out of 255, for the flash; the animator runs it down to 0.
     */
    public static final int FLASH_ALPHA = 160;

    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint flashPaint = new Paint();
    public final Path path = new Path();
    public PointF[] corners;
    public int flashAlpha;
    public ValueAnimator flashAnimator;

    public CameraOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels, so with a density of 2.75 the stroke is 8.25 px wide.
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        linePaint.setColor(CORNER_COLOR);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        flashPaint.setColor(Color.WHITE);
    }

    /**
     * Corners in this view's coordinates, in order around the document; null clears the outline.
     */
    public void setDocumentCorners(@Nullable PointF[] corners) {
        this.corners = corners;
        invalidate();
    }

    /**
     * true starts the flash, which fades out over durationMs; false ends it at once.
     */
    public void setCapturing(boolean capturing, int durationMs) {
        // Any running fade is cancelled first, so two animators never write flashAlpha at the same
        // time.
        if (flashAnimator != null) {
            flashAnimator.cancel();
            flashAnimator = null;
        }
        // A true request with a zero or negative duration goes to the else branch and shows no
        // flash.
        if (capturing && durationMs > 0) {
            flashAnimator = ValueAnimator.ofInt(FLASH_ALPHA, 0);
            flashAnimator.setDuration(durationMs);
            flashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    flashAlpha = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // Set before start so the next draw is already at full strength.
            flashAlpha = FLASH_ALPHA;
            flashAnimator.start();
        } else {
            flashAlpha = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than three corners cannot enclose an area, so nothing is outlined.
        if (corners != null && corners.length >= 3) {
            path.reset();
            path.moveTo(corners[0].x, corners[0].y);
            for (int i = 1; i < corners.length; i++) {
                path.lineTo(corners[i].x, corners[i].y);
            }
            path.close();
            // The fill goes first so the stroke stays on top of it.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, linePaint);
        }
        if (flashAlpha > 0) {
            flashPaint.setAlpha(flashAlpha);
            // Drawn last, the flash also covers the outline.
            canvas.drawRect(0, 0, getWidth(), getHeight(), flashPaint);
        }
    }
}
