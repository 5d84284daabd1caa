/*
 * Draws a scanning animation like RecognizingView's, but the moving band is a recorded Picture: a
 * white grid under a faint-bright-faint gradient. The Picture is built once on the first frame.
 * Each frame clears the surface, fills it with translucent green and draws the Picture into
 * scanRect. The band moves by scanStep and reverses at the padded top and bottom. RenderView's
 * thread calls drawFrame, and the padding comes from the first dimension of the RecognizingView
 * styleable.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Picture;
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

import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.LinePtsInfo;

import java.util.ArrayList;

import unnamed.AppUtils;

public class RecognizingViewTwo extends RenderView {
    public static final String TAG = RecognizingViewTwo.class.getSimpleName();

    public ScanDirection direction = ScanDirection.DOWN;

    public int scanOffset = 0;

    /**
     * Static, so shared by every instance; the latest first frame of any instance sets it.
     */
    public static int scanBandHeight = 0;

    public static int viewWidth = 0;

    public static int viewHeight = 0;

    public Canvas canvas;

    public Picture picture;

    public Rect scanRect;

    public Paint linePaint;

    public Paint scanPaint;

    public Context context;

    public Matrix shaderMatrix;

    public int padding = 0;

    public RecognizingViewTwo(Context context) {
        super(context);
        // Padding must be read before initView, which uses it to decide on the rounded clip. Index
        // 0 is the styleable's first attribute, and a missing value gives 0. With no AttributeSet,
        // only the theme is consulted here.
        TypedArray attrs = context.obtainStyledAttributes(R.styleable.RecognizingView);
        padding = attrs.getDimensionPixelSize(0, 0);
        attrs.recycle();
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // clip the view to a rounded outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && padding > 0) {
            setOutlineProvider(new RoundOutlineProvider(padding));
            setClipToOutline(true);
        }
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFilterBitmap(true);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(0xFF469456);
        scanPaint = new Paint();
        scanPaint.setStyle(Paint.Style.FILL);
        scanPaint.setColor(0xFF469456);

        // Left empty until the first frame, when the surface size needed for recording is known.
        picture = new Picture();
    }

    public RecognizingViewTwo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.RecognizingView);
        padding = styleAttrs.getDimensionPixelSize(0, 0);
        styleAttrs.recycle();
        initView(context);
    }

    public RecognizingViewTwo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.RecognizingView, defStyleAttr, 0);
        padding = styleAttrs.getDimensionPixelSize(0, 0);
        styleAttrs.recycle();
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
            Rect rect = new Rect();
            // Only the visible rectangle's size is used; the rounded rectangle sits at the view's
            // own origin.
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
        if (this.canvas == null) {
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            // Integer division: 60 / 15 is 4, so the band is a quarter of the height. A 600 px
            // surface gives a 150 px band moving 10 px per frame.
            scanStep = viewHeight / 60;
            scanBandHeight = viewHeight / (60 / 15);
            shaderMatrix = new Matrix();
            scanRect = new Rect(0, scanOffset, viewWidth, scanOffset + scanBandHeight);
            // Recorded at exactly the band's size, so drawPicture into scanRect, which has the
            // same size, draws it without stretching.
            Canvas picCanvas = picture.beginRecording(viewWidth, scanBandHeight);
            drawGrid(picCanvas);
            picture.endRecording();
        }
        this.canvas = canvas;

        clearPaint.setXfermode(clearMode);
        canvas.drawPaint(clearPaint);
        clearPaint.setXfermode(srcMode);

        // The translucent green fill is repainted after the clear on every frame, so it lies under
        // the band.
        canvas.drawColor(0x80469456);

        if (direction == ScanDirection.DOWN) {
            scanOffset += scanStep;
        } else {
            scanOffset -= scanStep;
        }

        // For a 600 px surface, a 150 px band and padding 0, the lowest offset is 450; a larger
        // value is pulled back to 450 before the direction check turns the band UP.
        if (scanOffset > viewHeight - scanBandHeight - padding) {
            scanOffset = viewHeight - scanBandHeight - padding;
        } else if (scanOffset < padding) {
            scanOffset = padding;
        }
        scanRect.top = scanOffset;
        scanRect.bottom = scanOffset + scanBandHeight;
        canvas.drawPicture(picture, scanRect);

        if (scanOffset >= viewHeight - scanBandHeight- padding) {
            direction = ScanDirection.UP;
        } else if (scanOffset <= padding) {
            direction = ScanDirection.DOWN;
        }
    }

    public int scanStep = 10;

    public enum ScanDirection {
        UP, DOWN;
    }

    // clear brush to cancel previous drawing
    public final Paint clearPaint = new Paint();
    public final Xfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public final Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public final Xfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    public LinePtsInfo linePts;

    /**
     * Draws onto the canvas passed in, using that canvas's width and height. Lines go every 6 dp
     * in translucent white across the whole area, then a gradient rectangle covers them. The local
     * paints shadow the fields, so the view's own paints are left untouched.
     */
    private void drawGrid(Canvas canvas) {
        LinearGradient gradient;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int step = AppUtils.dpToPx(context, 6);
        ArrayList<Integer> pts = new ArrayList<>();

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFilterBitmap(true);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(0x90FFFFFF);
        Paint scanPaint = new Paint();
        scanPaint.setStyle(Paint.Style.FILL);
        Picture picture = new Picture();
        Canvas picCanvas = picture.beginRecording(width, height);

        // 竖线
        for (int i = step; i < width; i += step) {
            pts.add(i);
            pts.add(0);
            pts.add(i);
            pts.add(height);
        }

        // 横线
        for (int j = step; j < height; j += step) {
            pts.add(0);
            pts.add(j);
            pts.add(width);
            pts.add(j);
        }

        int listSize = pts.size();
        float[] ptsArr = new float[pts.size()];
        for (int i = 0; i < listSize; i++) {
            ptsArr[i] = pts.get(i);
        }
        // Four values per segment (x0, y0, x1, y1), converted from the Integer list because
        // drawLines takes floats.
        canvas.drawLines(ptsArr, linePaint);

        // bandHeight equals height, so the rectangle runs from 0 to height and the gradient is
        // brightest at its middle (stop 0.5).
        int bandWidth = (width), bandHeight = (height);
        gradient = new LinearGradient(bandWidth / 2, 0, bandWidth / 2, bandHeight,
                new int[]{0x1AFFFFFF, 0x66FFFFFF, 0x1AFFFFFF},
                new float[]{0f, 0.5f, 1.0f}, Shader.TileMode.REPEAT);
        scanPaint.setShader(gradient);
        canvas.drawRect(new Rect(0, (height - bandHeight)/2, bandWidth, bandHeight), scanPaint);
    }
}
