/*
 * Shows an image with a status overlay: recognizing, recognized (optionally with a count), failed,
 * long-image tip, or nothing. Each show method draws a rounded tinted rectangle and centred tip
 * text into an offscreen bitmap. onDraw then paints that bitmap over the image. The bitmap is
 * created on the first show call made after the view has a size; before then these calls draw
 * nothing. resultReady tells callers whether the recognized overlay is on screen. Measuring forces
 * a 3:4 shape once a drawable is set.
 */
package com.melvivo.baimiao.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvivo.baimiao.R;

import unnamed.AppUtils;

public class RectSimpleDraweeView extends SimpleDraweeView {

    /**
     * Placeholder; initBitmap replaces it with 12 dp in pixels before any text is drawn.
     */
    public int textSize = 20;

    public int cornerRadius = 10;

    public TextPaint textPaint;

    public Paint maskPaint;

    public Paint overlayPaint;

    public Paint failPaint;

    public Bitmap overlayBitmap;

    public Canvas overlayCanvas;

    public RectF rectF;
    public Context context;

    public RectSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public RectSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public RectSimpleDraweeView(Context context) {
        super(context);
        this.context = context;
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Runs at most once per view, because every caller checks that overlayBitmap is still null, so
     * the bitmap keeps the size it first gets.
     */
    private void initBitmap(int w, int h) {
        cornerRadius = AppUtils.dpToPx(context.getApplicationContext(), 6);
        textSize = AppUtils.dpToPx(context.getApplicationContext(), 12);
        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        initPaints();
        setRectBounds(w, h);
    }

    public int documentTipRes;

    public int itemTipRes;

    public int itemTipNumRes;

    public int longImageTipRes;
    public int failTipRes;


    private void setRectBounds(int w, int h) {
        rectF = new RectF();
        rectF.setEmpty();
        rectF.set(new RectF(0, 0, w, h));
    }

    private void initPaints() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        // #B3488A62
        maskPaint.setColor(0xB3488A62);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(0x60000000);

        failPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        failPaint.setStyle(Paint.Style.FILL);
        failPaint.setColor(0x60BD5659);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(8);
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xFFffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);

        documentTipRes = R.string.multi_document_recognizing_tip;
        itemTipRes = R.string.multi_recognized_item_tip2;
        itemTipNumRes = R.string.multi_recognized_item_tip2_num;
        failTipRes = R.string.multi_recognized_item_fail_tip2;
        longImageTipRes = R.string.multi_recognized_long_image_tip2;
    }

    /**
     * Set only by showRecognizedCount, but read by drawTip for every tip, so while it is above 0
     * any tip string is formatted with it.
     */
    public int count = 0;

    /**
     *
     * @param count 0：单个或者长图；大于0：多文档的数量
     */
    public void showRecognizedCount(int count) {
        // Count 0 shows the plain recognized tip; a count above 0 shows the numbered tip with the
        // count inserted.
        this.count = count;
        // Before layout the width is 0, so no bitmap is made and the call returns at the next
        // check without drawing; nothing is kept to draw later.
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            initBitmap(getWidth(), getHeight());
        }
        if (overlayBitmap==null) {
            return;
        }
        // Cleared while the overlay is redrawn and set again only after the tip is in place; this
        // is the only method that sets it to true.
        resultReady = false;
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        // A copy is drawn so the shared rectF stays unchanged; sort swaps any reversed edges
        // before drawing.
        RectF rect = new RectF(rectF);
        rect.sort();
        overlayCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, maskPaint);

        drawTip(overlayCanvas, count > 0 ? itemTipNumRes : itemTipRes);
        resultReady = true;
        invalidate();
    }

    public boolean resultReady = false;

    /**
     * True only after showRecognizedCount has finished; the failure, long-image and clear methods
     * set it back to false.
     */
    public boolean isResultReady() { return resultReady; }

    public void showFailure() {
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            initBitmap(getWidth(), getHeight());
        }
        if (overlayBitmap==null) {
            return;
        }
        resultReady = false;
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        RectF rect = new RectF(rectF);
        rect.sort();
        overlayCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, failPaint);
        drawTip(overlayCanvas, failTipRes);
        invalidate();
    }

    public void showLongImageTip() {
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            initBitmap(getWidth(), getHeight());
        }
        if (overlayBitmap==null) {
            return;
        }
        resultReady = false;
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        RectF rect = new RectF(rectF);
        rect.sort();
        overlayCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, overlayPaint);
        drawTip(overlayCanvas, longImageTipRes);
        invalidate();
    }

    /**
     * Unlike the other show methods, this one leaves resultReady unchanged.
     */
    public void showRecognizing() {
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            initBitmap(getWidth(), getHeight());
        }
        if (overlayBitmap==null) {
            return;
        }
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        RectF rect = new RectF(rectF);
        rect.sort();
        overlayCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, overlayPaint);
        drawTip(overlayCanvas, documentTipRes);
        invalidate();
    }

    public void clearOverlay() {
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            initBitmap(getWidth(), getHeight());
        }
        if (overlayBitmap==null) {
            return;
        }
        resultReady = false;
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * The tip string is split on commas into lines, stacked with a line height of |top| + bottom
     * and centred on rectF. The local count below, the number of lines, shadows the field.
     */
    private void drawTip(Canvas canvas, int tipRes) {
        String hintText = context.getApplicationContext().getText(tipRes).toString();
        if (count > 0) {
            // When the count field is above 0 the resource is used as a format string with that
            // count.
            hintText = String.format(context.getApplicationContext().getString(tipRes), count);
        }
        String[] hintArr = hintText.split(",");
        TextPaint.FontMetrics metrics = textPaint.getFontMetrics();
        float top = metrics.top;
        float ascent = metrics.ascent;
        float descent = metrics.descent;
        float bottom = metrics.bottom;
        float textHeight = Math.abs(top) + bottom;
        int count = hintArr.length;
        float fullHeight = count * textHeight;
        float center = (count - 1)/ 2.0f;
        for (int i = 0; i<count; i++) {
            float baseOffset, baseX, baseY;
            if (i < center) {
                baseOffset = -(fullHeight/2 - i * textHeight - Math.abs(top));
                baseY = rectF.centerY() + baseOffset;
            } else if (i > center) {
                baseOffset = fullHeight/2 - (count - i - 1) * textHeight - bottom;
                baseY = rectF.centerY() + baseOffset;
            } else {
                // Centres a lone middle line on the glyph body: half of ascent minus descent drops
                // the baseline below centerY.
                baseOffset = (Math.abs(ascent) - descent) / 2;
                baseY = rectF.centerY() + baseOffset;
            }
            baseX = rectF.centerX();
            canvas.drawText(hintArr[i], baseX, baseY, textPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the overlay sits on top, aligned with the view's top-left
        // corner.
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }

    // view 与 drawable 宽高比为3:4
    @SuppressLint("FloatMath")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is derived from the width alone, with integer math: a 300 px width gives 400 px.
        // Without a drawable the normal measurement applies.
        if(null != getDrawable()){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width * 4 / 3);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
