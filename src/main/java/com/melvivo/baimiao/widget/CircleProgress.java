/*
 * Draws a circular progress indicator in the largest square that fits inside the padding, centred
 * in the view. setMainProgress clamps the value and invalidates, and onDraw recomputes the square
 * every time, so size or padding changes need no extra call.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress ring (the avatar upload): a faint full circle with an arc over it, starting at
 * the top and running clockwise for the main progress, 0 to 100.
 */
public class CircleProgress extends View {

    public float mainProgress = 0;

    public Paint backgroundPaint;

    public Paint progressPaint;

    public final RectF arcRect = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Both rings are 3 dp thick, converted to pixels by the screen density.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(0x33000000);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF469456);
    }

    /**
     * @param progress percent, clamped to 0..100
     */
    public void setMainProgress(float progress) {
        // Out-of-range values are clamped, so 150 draws a full ring and -5 draws nothing.
        this.mainProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is pulled in by half the stroke width;
        // otherwise the ring would be clipped at the square's edges.
        float inset = progressPaint.getStrokeWidth() / 2;
        // Smaller side of the content box; padding larger than the view gives zero or less, and
        // nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Centres the square along the longer axis: a 200×120 view with no padding gives size 120,
        // left 40 and top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(arcRect, backgroundPaint);
        // -90 degrees is twelve o'clock; a progress of 25 sweeps 90 degrees to three o'clock.
        canvas.drawArc(arcRect, -90, mainProgress * 360 / 100, false, progressPaint);
    }
}
