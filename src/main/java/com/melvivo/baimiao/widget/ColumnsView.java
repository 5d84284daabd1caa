/*
 * Draws four-cornered column outlines over an image that SubsamplingScaleImageView lets the user
 * pan and zoom. A caller passes corner points through setColumnsPoints, given in source pixels
 * multiplied by a scale factor. rebuildColumns divides each point by that factor, maps it into
 * view space and keeps one ColumnPath per column. onDraw then strokes or fills every ColumnPath.
 * Pan and zoom callbacks rebuild the paths so they stay over the image; for long images the
 * outlines are hidden and rebuilt by a delayed RedrawHandler message. Paths can only be built once
 * the image view is ready, so points set earlier are built in onReady.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.melvivo.baimiao.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ImageUtils;
import unnamed.AppUtils;

/**
 * Display an image view on the screen, supporting features such as dragging, double click, scaling, and etc.
 */
public class ColumnsView extends SubsamplingScaleImageView implements View.OnTouchListener, SubsamplingScaleImageView.OnStateChangedListener {
    public static final String TAG = ColumnsView.class.getSimpleName();
    public static final int MSG_REDRAW = 1001;
    public Paint paint;
    public Rect tempRect;
    public Point[][] columnsPoints;
    public PointF highlightPoint;
    public Context context;
    public boolean pending = false;
    public int strokeWidth;
    public boolean hidden = false;
    /**
     * This default is replaced in init by the colorPrimary_trans_60 resource color, which every
     * column paint then uses.
     */
    public int columnColor = Color.parseColor("#99488a62");
    public int imageWidth = 0;
    public int imageHeight = 0;
    public float scale;
    public int screenWidth = 0;
    public ArrayList<ColumnPath> columns = new ArrayList<>();
    /**
     * The handler keeps only a weak reference, so a queued delayed message does not keep the view
     * reachable; if the view is gone, handleMessage does nothing.
     */
    public final RedrawHandler handler = new RedrawHandler(this);

    public ColumnsView(Context context) {
        this(context, null);
    }

    public ColumnsView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public static class RedrawHandler extends Handler {
        public final WeakReference<ColumnsView> viewRef;

        public RedrawHandler(ColumnsView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ColumnsView view = viewRef.get();
            if (view == null) {
                return;
            }

            switch (msg.what) {
                // Runs after a long image has stopped moving: it makes the outlines visible again
                // and rebuilds them for the current pan and zoom.
                case MSG_REDRAW:
                    view.hidden = false;
                    view.rebuildColumns();
                    break;
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        this.setOnTouchListener(this);
        this.setOnStateChangedListener(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stroke width scales with screen density, for example 480 dpi gives 16 px; buildColumn
        // passes this paint to ColumnPath, but rebuildColumns replaces it with a per-column paint.
        strokeWidth = (int) (metrics.densityDpi / 30f);
        columnColor = context.getResources().getColor(R.color.colorPrimary_trans_60);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(columnColor);
        tempRect = new Rect();
        highlightPoint = new PointF(-1, -1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every gesture to the base class, whose pan and zoom drive the
        // state callbacks below.
        return false;
    }

    /**
     * The points are stored even when the view is not ready, so onReady can build them later. Each
     * inner array needs at least four corners, and scale must be nonzero because every coordinate
     * is divided by it.
     */
    public void setColumnsPoints(Point[][] columnsPoints, float scale) {
        this.columnsPoints = columnsPoints;
        this.scale = scale;
        if (columnsPoints == null || columnsPoints.length == 0 || !isReady()) {
            columns.clear();
            hidden = true;
            invalidate();
        } else {
            hidden = false;
            rebuildColumns();
        }
    }

    /**
     * Empty or missing points, or a view that is not ready, leave no columns and hide drawing
     * rather than keep stale paths.
     */
    private void rebuildColumns() {
        if (columnsPoints == null || columnsPoints.length == 0 || !isReady()) {
            columns.clear();
            hidden = true;
            invalidate();
            return;
        }
        int number = columnsPoints.length;
        // When the column count is unchanged, each path is replaced in place and keeps the old
        // paint style, so a column shown as FILL (highlighted) stays filled after a pan or zoom.
        // Otherwise the old paths are cleared and the new paths are added.
        boolean shouldAlter = (columns.size() == number);
        if (!shouldAlter) {
            columns.clear();
        }

        for (int i = 0; i < number; i++) {
            // Each column gets its own Paint, so switching one column to FILL to highlight it does
            // not change the others.
            Paint p = createPaint();
            ColumnPath path = buildColumn(columnsPoints[i]);
            path.setPaint(p);
            if (shouldAlter) {
                ColumnPath oldPath = columns.get(i);
                path.getPaint().setStyle(oldPath.getPaint().getStyle());
                columns.set(i, path);
            } else {
                columns.add(path);
            }
        }
        invalidate();
    }

    /**
     * Uses only the first four corners and closes the outline by drawing back to the first. The
     * Region is the path clipped to its bounding box, giving an area that points can be tested
     * against. coordSum adds the unscaled source coordinates, so it stays the same under pan and
     * zoom; for example (0,0),(10,0),(10,20),(0,20) gives 60.
     */
    private ColumnPath buildColumn(Point[] clockwise) {
        Path path = new Path();
        RectF r = new RectF();
        Region reg = new Region();
        Region cache = new Region();

        Point p1 = toViewPoint(clockwise[0], scale);
        path.moveTo(p1.x, p1.y);
        Point p2 = toViewPoint(clockwise[1], scale);
        path.lineTo(p2.x, p2.y);
        Point p3 = toViewPoint(clockwise[2], scale);
        path.lineTo(p3.x, p3.y);
        Point p4 = toViewPoint(clockwise[3], scale);
        path.lineTo(p4.x, p4.y);
        Point p5 = toViewPoint(clockwise[0], scale);
        path.lineTo(p5.x, p5.y);
        path.computeBounds(r, true);

        // The float bounds are cut to ints, so the clip box can lose up to a pixel at the right
        // and bottom edges.
        reg.set((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        cache.setPath(path, reg);
        int coord = clockwise[0].x + clockwise[0].y
                + clockwise[1].x + clockwise[1].y
                + clockwise[2].x + clockwise[2].y
                + clockwise[3].x + clockwise[3].y;

        return new ColumnPath(paint, path, cache, coord);
    }

    private Paint createPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(columnColor);
        // Column outlines are 2 dp wide, unlike the density-based width of the shared paint.
        p.setStrokeWidth(AppUtils.dpToPx(context, 2f));
        return p;
    }

    /**
     * Resets highlightPoint to the (-1, -1) marker; onDraw only checks that it is non-null, so the
     * outlines keep drawing.
     */
    private void resetHighlight() {
        boolean hasHighlighted = false;
        for (ColumnPath column : columns) {
            if (column.getPaint().getStyle() == Paint.Style.FILL) {
                hasHighlighted = true;
                break;
            }
        }
        highlightPoint = new PointF(-1, -1);
    }

    /**
     * Holds the list it is given directly, so changes to that list show through getPaths.
     */
    public class PaintRectInfo {
        public ArrayList<ColumnPath> paints = new ArrayList<>();

        public PaintRectInfo(ArrayList<ColumnPath> paints) {
            this.paints = paints;
        }

        public ArrayList<ColumnPath> getPaths() {
            return paints;
        }

        @Override
        public String toString() {
            return "PaintRectInfo{" +
                    "paintPaths=" + paints +
                    '}';
        }

        public void setPaths(ArrayList<ColumnPath> paints) {
            this.paints = paints;
        }
    }

    /**
     * One column: its view-space outline, the paint that says whether it is stroked or filled, its
     * hit-test region and the coordinate sum of its corners.
     */
    public class ColumnPath {
        /**
         * The coordinate sum of four angles.
         */
        public int coordSum;
        public Paint paint;
        public Path path;
        public Region region;

        public ColumnPath() {
        }

        public ColumnPath(Paint paint, Path path, Region region, int coordSum) {
            this.paint = paint;
            this.path = path;
            this.region = region;
            this.coordSum = coordSum;
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public void setPaint(Paint paint) {
            this.paint = paint;
        }

        public Paint getPaint() {
            return paint;
        }

        public Region getRegion() {
            return region;
        }

        public void setRegion(Region region) {
            this.region = region;
        }

        public int getCoordSum() {
            return coordSum;
        }

        public void setCoordSum(int coordSum) {
            this.coordSum = coordSum;
        }
    }

    /**
     * Example: source point (200, 400) with scale 2 becomes (100, 200) in image pixels. The base
     * class maps that into view space and the result is rounded to whole pixels.
     */
    private Point toViewPoint(Point point, float scale) {
        PointF p = new PointF(point.x / scale, point.y / scale);
        p = sourceToViewCoord(p);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public Point[][] getColumnsPoints() {
        return columnsPoints;
    }

    /**
     * Clear highlight in next UI refresh cycle.
     */
    public void clearHighlight() {
        resetHighlight();
        // Only filled (highlighted) columns are changed back to the base stroke style and color;
        // plain outlines are left as they are.
        for (ColumnPath v : columns) {
            Paint paint = v.getPaint();
            if (paint.getStyle() == Paint.Style.FILL) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(columnColor);
            }
        }
        invalidate();
    }

    public void refresh(){
        invalidate();
    }

    @Override
    public void onCenterChanged(PointF newCenter, int origin) {
        // For long images, each change hides the outlines, removes any pending redraw and queues a
        // new one. The rebuild therefore runs only 100 ms after the last move.
        if (ImageUtils.isLongImage(this.getSWidth(), this.getSHeight())) {
            hidden = true;
            handler.removeMessages(MSG_REDRAW);
            handler.sendEmptyMessageDelayed(MSG_REDRAW, 100L);
        } else {
            // Other images rebuild their paths on every center change so the outlines follow the
            // pan directly.
            rebuildColumns();
        }
    }

    @Override
    public void onScaleChanged(float newScale, int origin) {

        if (ImageUtils.isLongImage(this.getSWidth(), this.getSHeight())) {
            hidden = true;
            handler.removeMessages(MSG_REDRAW);
            handler.sendEmptyMessageDelayed(MSG_REDRAW, 100L);
        } else {
            rebuildColumns();
        }
    }

    @Override
    public void onReady() {
        super.onReady();

        // At 90 or 270 degrees the source width and height are swapped, so imageWidth and
        // imageHeight describe the image as it is shown.
        if (getOrientation() == ORIENTATION_90 || getOrientation() == ORIENTATION_270) {
            imageWidth = this.getSHeight();
            imageHeight = this.getSWidth();
        } else {
            imageWidth = this.getSWidth();
            imageHeight = this.getSHeight();
        }
        screenWidth = AppUtils.getScreenWidth(context);
        hidden = false;
        // Builds the paths for any points that were set before the view became ready.
        rebuildColumns();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.isReady()) return;

        // While hidden is set the image is still drawn by the base class; only the column overlays
        // are left out.
        if (highlightPoint != null && !hidden) {
            for (ColumnPath v : columns) {

                Paint paint = v.getPaint();
                Path p = v.getPath();
                Region region = v.getRegion();
                canvas.drawPath(p, paint);
            }
        }
    }

    /**
     * Both branches hand the event to the base class, which carries out pan and zoom.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (columnsPoints != null && columnsPoints.length != 0 && isReady()) {
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
