/*
 * Animates a scanning overlay on its own surface: a green grid with a gradient band that slides
 * down and then back up. RenderView's thread calls drawFrame about every 16 ms. The first call
 * reads the surface size and builds the gradients and the band rectangle. Every call then clears
 * the surface, draws the grid from linePts and moves the band by scanStep, holding it between
 * padding and viewHeight - scanHeight - padding and turning it at either end. Grid coordinates are
 * stored as JSON through ClickUtils under "data_recognize_view_info" and rewritten whenever the
 * grid is rebuilt.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.melvivo.baimiao.domain.LinePtsInfo;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ClickUtils;

public class RecognizingView extends RenderView {
    public static final String TAG = RecognizingView.class.getSimpleName();

    public ScanDirection direction = ScanDirection.DOWN;

    public int scanOffset = 0;

    /**
     * These sizes are static, so all instances share them; whichever instance last runs initView
     * or its first frame sets the values every instance draws with.
     */
    public static int gridStep = 0;

    public static int scanHeight = 0;

    public static int viewWidth = 0;

    public static int viewHeight = 0;

    public Canvas canvas;

    public Rect scanRect;

    public Paint linePaint;

    public Paint scanPaint;

    public LinearGradient downGradient;
    public LinearGradient upGradient;

    public LinearGradient currentGradient;

    public Context context;

    public RecognizingView(Context context) {
        super(context);
        initView(context);
    }

    public int padding = 0;

    private void initView(Context context) {
        this.context = context;
        // Placing the surface on top with a translucent format lets the pixels cleared each frame
        // stay see-through over the window behind it.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // clip the view to a rounded outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same 6 dp value is the corner radius of the clip and the inset that keeps grid
            // lines and the band clear of the rounded corners.
            padding = AppUtils.dpToPx(context, 6);
            setOutlineProvider(new RoundOutlineProvider(padding));
            setClipToOutline(true);
        }
        setBackgroundColor(0x80469456);
        setDrawingCacheEnabled(true);
        gridStep = AppUtils.dpToPx(context, 14);
        scanHeight = AppUtils.dpToPx(context, 26);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFilterBitmap(true);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(0xFF469456);
        scanPaint = new Paint();
        scanPaint.setStyle(Paint.Style.FILL);
        scanPaint.setColor(0xFF469456);

        gson = new Gson();
        // A saved grid is loaded here; the first frame rebuilds it from the current surface size.
        String ptsStr = ClickUtils.getString(context, "data_recognize_view_info");
        if (!AppUtils.isBlank(ptsStr)) {
            linePts = gson.fromJson(ptsStr, LinePtsInfo.class);
        }
    }

    public RecognizingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecognizingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class RoundOutlineProvider extends ViewOutlineProvider {

        public float radius;

        public RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // Only the width and height of the visible on-screen rectangle are used, and the
            // rounded rectangle is placed at the view's own origin, so a view partly off screen
            // gets an outline the size of its visible part.
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            int leftMargin = 0;
            int topMargin = 0;
            Rect selfRect = new Rect(leftMargin, topMargin,
                    rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
            outline.setRoundRect(selfRect, radius);
        }

    }

    @Override
    public void drawFrame(Canvas canvas, long elapsedMillis) {
        // this.canvas is null only before the first frame, so this setup runs once per view, with
        // sizes taken from the surface canvas rather than from layout.
        if (this.canvas == null) {
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            // Integer division: a 600 px surface gives 10 px per frame, so a full pass takes about
            // 60 frames, and a surface under 60 px tall gives 0, leaving the band in place.
            scanStep = viewHeight / 60;
            shaderMatrix = new Matrix();
            // Both gradients span 0 to scanHeight in their own coordinates; the down one is solid
            // green at the bottom and the up one at the top, so the solid edge leads in the
            // direction of travel.
            downGradient = new LinearGradient(viewWidth / 2, 0, viewWidth / 2, scanHeight,
                    0x30FFFFFF, 0xFF469456, Shader.TileMode.REPEAT);
            upGradient = new LinearGradient(viewWidth / 2, 0, viewWidth / 2, scanHeight,
                    0xFF469456, 0x30FFFFFF, Shader.TileMode.REPEAT);
            // Only top and bottom change after this, so the band keeps the width of the first
            // frame's surface.
            scanRect = new Rect(0, scanOffset, viewWidth, scanOffset + scanHeight);
            // The saved grid may come from another size or another view; build it for this one.
            linePts = null;
        }
        this.canvas = canvas;

        // CLEAR wipes whatever the locked canvas still holds from an earlier frame; the mode is
        // then set back to SRC because the same paint object is reused on every frame.
        clearPaint.setXfermode(clearMode);
        canvas.drawPaint(clearPaint);
        clearPaint.setXfermode(srcMode);

        // draw target line points
        drawLinePts(canvas);

        if (direction == ScanDirection.DOWN) {
            currentGradient = downGradient;
            scanPaint.setShader(currentGradient);
            scanOffset += scanStep;
        } else {
            currentGradient = upGradient;
            scanPaint.setShader(currentGradient);
            scanOffset -= scanStep;
        }

        // Clamping comes before the direction check. With viewHeight 600, scanHeight 78 and
        // padding 18, the lowest offset is 504, so 510 is pulled back to 504 and drawn there, and
        // the check below then turns the band UP.
        if (scanOffset > viewHeight - scanHeight - padding) {
            scanOffset = viewHeight - scanHeight - padding;
        } else if (scanOffset < padding) {
            scanOffset = padding;
        }
        scanRect.top = scanOffset;
        scanRect.bottom = scanOffset + scanHeight;
        // The gradient is defined from y 0 to scanHeight, so it is shifted by scanOffset to stay
        // aligned with the band wherever the band is drawn.
        shaderMatrix.setTranslate(0, scanOffset);
        currentGradient.setLocalMatrix(shaderMatrix);
        canvas.drawRect(scanRect, scanPaint);

        if (scanOffset >= viewHeight - scanHeight- padding) {
            direction = ScanDirection.UP;
        } else if (scanOffset <= padding) {
            direction = ScanDirection.DOWN;
        }
    }

    /**
     * This starting value is replaced on the first frame by viewHeight / 60.
     */
    public int scanStep = 10;

    public enum ScanDirection {
        UP, DOWN;
    }

    // clear brush to cancel previous drawing
    public final Paint clearPaint = new Paint();
    public final Xfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public final Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public final Xfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /**
     * Flat list of segment endpoints, four values per line (x0, y0, x1, y1), in the order
     * Canvas.drawLines reads them.
     */
    public LinePtsInfo linePts;

    /**
     * Builds the grid first when none exists, so linePts is set before it is read, then copies the
     * stored values into the float array that drawLines takes.
     */
    private void drawLinePts(Canvas canvas) {
        if (linePts == null) {
            getDrawLinesLocation();
        }

        /**
         * 绘制线段
         */
        int listSize = linePts.getPts().size();
        float[] pts = new float[linePts.getPts().size()];
        for (int i = 0; i < listSize; i++) {
            pts[i] = linePts.getPts().get(i);
        }
        canvas.drawLines(pts, linePaint);
    }

    /**
     * Lines are placed every gridStep pixels. Verticals run from padding to viewHeight - padding,
     * and horizontals from padding to viewWidth - padding. A 100 px wide view with a 14 px step
     * gets verticals at x 14, 28 … 98, which is seven segments and 28 values. The static sizes are
     * used here, so this must run after the first frame has set them.
     */
    private void getDrawLinesLocation() {
        // pts是测出来的线段描点坐标的集合
        ArrayList<Integer> pts = new ArrayList<>();

        // 竖线
        for (int i = gridStep; i < viewWidth; i += gridStep) {
            pts.add(i);
            pts.add(padding);
            pts.add(i);
            pts.add(viewHeight - padding);
        }

        // 横线
        for (int j = gridStep; j < viewHeight; j += gridStep) {
            pts.add(padding);
            pts.add(j);
            pts.add(viewWidth - padding);
            pts.add(j);
        }
        linePts = new LinePtsInfo(pts);
        // The rebuilt grid is saved as JSON, which is the string initView of a later instance
        // reads back.
        ClickUtils.putString(context, "data_recognize_view_info", gson.toJson(linePts));
    }

    public Matrix shaderMatrix;

    public Gson gson;
}
