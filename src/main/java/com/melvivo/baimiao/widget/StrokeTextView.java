/*
 * Draws the text twice in onDraw. First the current Layout is drawn with the shared TextPaint
 * switched to a stroke style. Then the paint's colour, style and width are put back, and the
 * normal TextView drawing fills the text over the outline.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that draws its text with an outline: the text is first stroked in strokeColor, then
 * filled in the normal text colour on top.
 */
public class StrokeTextView extends AppCompatTextView {

    public int strokeColor = Color.WHITE;

    public float strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // getLayout is null before the first measure; with no layout or a zero stroke width, only
        // the normal drawing runs.
        Layout layout = getLayout();
        if (layout != null && strokeWidth > 0) {
            TextPaint paint = getPaint();
            // getPaint is the paint the Layout draws with, so its fields must be restored before
            // super.onDraw or the fill would be drawn as a stroke too.
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.save();
            // Moves the origin to where TextView starts its text: past the left compound padding
            // and the top padding plus the gravity offset, minus the scroll.
            canvas.translate(getCompoundPaddingLeft() - getScrollX(), getExtendedPaddingTop() + verticalOffset(layout) - getScrollY());
            layout.draw(canvas);
            canvas.restore();
            paint.setColor(color);
            paint.setStyle(style);
            paint.setStrokeWidth(width);
        }
        super.onDraw(canvas);
    }

    /** Where the text starts inside the padded box, following the vertical gravity. */
    private int verticalOffset(Layout layout) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int box = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int text = layout.getHeight();
        // Text taller than the box starts at the top. Example: a 100 px box with 40 px of text
        // gives 30 when centred and 60 at the bottom.
        if (gravity == Gravity.TOP || text >= box) {
            return 0;
        }
        return gravity == Gravity.BOTTOM ? box - text : (box - text) / 2;
    }
}
