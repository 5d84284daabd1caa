/*
 * A scanning animation: a grid of thin lines with a gradient band that moves 40 px per draw down
 * the view and back up. Grid line coordinates come from the view size, are saved as JSON under a
 * stored key, and are reused from storage on later runs when their count and end points still fit
 * the current size. Sizes, spacing and band height are static fields, so all instances share
 * whatever values were last set. On API 21 and above the view is clipped to a rounded rectangle
 * whose corner radius equals the padding.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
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

public class RecognizeLoadingView extends View {
    public static int gridSpacing;// 网格间隔
    public static int gradientHeight;// 渐变高度
    public static int viewWidth, viewHeight;// 视图尺寸
    public Context context;
    public Canvas drawCanvas;
    public Rect scanRect;
    public LinearGradient gradientDown, gradientUp, activeGradient;
    public Matrix matrix;
    public Paint linePaint;// 画笔
    public Paint fillPaint;// 渐变画笔
    public Direction direction = Direction.DOWN;// 画笔移动位置
    /**
     * Top of the gradient band in pixels; starts at 0 and changes by 40 on each onDraw.
     */
    public int offsetY = 0;
    /**
     * Corner radius and the inset of the grid line ends; stays 0 below API 21, so there the lines
     * run edge to edge.
     */
    public int padding = 0;

    public Gson gson;
    public LinePtsInfo linesInfo;
    public final Paint paint = new Paint();
    public final Xfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    public final Xfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public final Xfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    public RecognizeLoadingView(Context context) {
        super(context);
        init(context);
    }

    public RecognizeLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecognizeLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            padding = AppUtils.dpToPx(context, 6f);
            setOutlineProvider(new RoundOutlineProvider(padding));
            setClipToOutline(true);
        }
        setBackgroundColor(0x80469456);
        setDrawingCacheEnabled(true);
        gridSpacing = AppUtils.dpToPx(context, 14f);
        gradientHeight = AppUtils.dpToPx(context, 26f);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setFilterBitmap(true);
        linePaint.setStrokeWidth(1.f);
        linePaint.setColor(0xff469456);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xff469456);
        gson = new Gson();
        // 拿到本地保存的线条位置 => 直接绘制
        String linesStr = ClickUtils.getString(context, "data_recognize_view_info");
        if (!AppUtils.isBlank(linesStr)) {
            linesInfo = gson.fromJson(linesStr, LinePtsInfo.class);
        }
    }


    @Override
    public void onDraw(final Canvas canvas) {
        // Setup that needs the view size runs only on the first draw, and a non-null drawCanvas
        // marks it as done.
        if (drawCanvas == null) {
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            matrix = new Matrix();
            gradientDown = new LinearGradient(viewWidth / 2, 0, viewWidth / 2,
                    gradientHeight, 0x30FFFFFF, 0xff469456, Shader.TileMode.REPEAT);
            gradientUp = new LinearGradient(viewWidth / 2, 0, viewWidth / 2,
                    gradientHeight, 0xff469456, 0x30FFFFFF, Shader.TileMode.REPEAT);
            scanRect = new Rect(0, offsetY, viewWidth, offsetY + gradientHeight);
        }
        drawCanvas = canvas;
        drawLines(drawCanvas);
        //平移度
        if (direction == Direction.DOWN) {
            activeGradient = gradientDown;
            fillPaint.setShader(activeGradient);
            // offsetY changes only inside onDraw, so the band moves only as often as the view is
            // redrawn.
            offsetY += 40;
        } else {
            activeGradient = gradientUp;
            fillPaint.setShader(activeGradient);
            offsetY -= 40;
        }
        // 画出渐变范围
        scanRect.top = offsetY;
        scanRect.bottom = offsetY + gradientHeight;
        // Both gradients run from y 0 to gradientHeight; translating them by offsetY keeps the
        // colour ramp aligned with the band instead of repeating from the top of the view.
        matrix.setTranslate(0f, offsetY);
        activeGradient.setLocalMatrix(matrix);
        drawCanvas.drawRect(scanRect, fillPaint);
        // 渐变位置如果超过或者小于某个阀值, 移动方向置反
        if (offsetY >= viewHeight - padding) {
            direction = RecognizeLoadingView.Direction.UP;
        } else if (offsetY <= padding) {
            direction = RecognizeLoadingView.Direction.DOWN;
        }
    }

    // 画网格
    private void drawLines(Canvas drawCanvas) {

        // Grid coordinates are rebuilt whenever the stored set does not fit the current size.
        if (linesInfo == null || !matchesViewSize(linesInfo)) {
            getDrawLinesLocation();
        }
        // 以辅助线坐标值画出网格
        float[] pts = new float[linesInfo.getPts().size()];
        // drawLines reads this array four values at a time, as x0, y0, x1, y1.
        for (int i = 0; i < pts.length; i++) {
            pts[i] = (Integer) linesInfo.getPts().get(i);
        }
        drawCanvas.drawLines(pts, linePaint);
    }

    // 判断保存的线条位置是否与当前view尺寸一致
    private boolean matchesViewSize(LinePtsInfo info) {
        // The generators add one line per multiple of gridSpacing below the size, which is (size -
        // 1) / gridSpacing lines. Example: width 300 and spacing 42 give lines at 42..294, seven
        // of them, and 299 / 42 = 7. Each line takes four values.
        int columns = (viewWidth - 1) / gridSpacing;
        int rows = (viewHeight - 1) / gridSpacing;
        int size = info.getPts().size();
        if (size != 4 * (columns + rows)) {
            return false;
        }
        // Index 3 is the first vertical line's bottom y and index size-2 the last horizontal
        // line's right x; both include the padding, so a change in width, height or padding shows
        // up here. The count guards skip a check when that set of lines is empty.
        if (columns > 0 && (Integer) info.getPts().get(3) != viewHeight - padding) {
            return false;
        }
        return rows <= 0 || (Integer) info.getPts().get(size - 2) == viewWidth - padding;
    }

    // 从view尺寸中计算出辅助网格线位置
    private void getDrawLinesLocation() {
        ArrayList<Integer> pts = new ArrayList<>();
        // Vertical lines, inset by padding at top and bottom.
        for (int i = gridSpacing; i < viewWidth; i += gridSpacing) {
            pts.add(i);
            pts.add(padding);
            pts.add(i);
            pts.add(viewHeight - padding);
        }
        // Horizontal lines, inset by padding at left and right.
        for (int i = gridSpacing; i < viewHeight; i += gridSpacing) {
            pts.add(padding);
            pts.add(i);
            pts.add(viewWidth - padding);
            pts.add(i);
        }
        linesInfo = new LinePtsInfo(pts);
        // 转为JSON本地化线条位置
        String json = gson.toJson(linesInfo);
        // Overwrites the stored copy, so the next instance reads coordinates for this size.
        ClickUtils.putString(context, "data_recognize_view_info", json);
    }

    // 枚举对象
    public enum Direction {
        UP, DOWN
    }

    // 带圆角的裁切
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public class RoundOutlineProvider extends ViewOutlineProvider {
        public float radius;

        public RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            //设置分割区域在我们的裁切物。
            Rect globalRect = new Rect();
            // The outline takes only the size of the on-screen visible area and places it at the
            // view's own origin.
            view.getGlobalVisibleRect(globalRect);
            Rect outRect = new Rect(0, 0, globalRect.right - globalRect.left - 0,
                    (globalRect.bottom - globalRect.top) - 0);
            // 以可见区域尺寸的矩形作为圆角裁剪边界
            outline.setRoundRect(outRect, radius);
        }

    }
}
