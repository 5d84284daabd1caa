/*
 * Draws tappable highlight outlines over the text boxes of an OCR result shown on a zoomable
 * image, and lets the user choose boxes by tapping or by dragging a freehand stroke across them.
 * In a second mode a one-finger drag instead marks rectangles on the image, and overlapping
 * rectangles are merged into regions. OCR boxes are converted into view-coordinate paths by
 * refreshWordPaths, which has to run again after every pan or zoom; on long images the zoom and
 * pan callbacks defer this through a message handler. Whether a box is selected lives only in its
 * paint style, FILL meaning selected, and the result getters and listeners read it back from
 * there.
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
import android.graphics.RegionIterator;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ImageUtils;
import unnamed.Logger;

/**
 * 支持自由绘制文字识别
 */

public class FreehandView extends SubsamplingScaleImageView implements View.OnTouchListener, SubsamplingScaleImageView.OnStateChangedListener {

    public static final String TAG = FreehandView.class.getSimpleName();
    /**
     * Told whether any word box is filled; called from setOcrResult, onDraw, notifyFillState and
     * clearSelection.
     */
    public OnWordSelectedListener wordSelectedListener;
    public OnRandomTouchListener randomTouchListener;

    /**
     * Wraps a list of word paths; the constructor keeps the list it is given in place of the empty
     * list from the field initializer.
     */
    public class PaintRectInfo {

        public ArrayList<WordPath> paths = new ArrayList<>();

        public PaintRectInfo(ArrayList<WordPath> wordPaths) {
            this.paths = wordPaths;
        }

        public ArrayList<WordPath> getPaths() {
            return paths;
        }

        public void setPaths(ArrayList<WordPath> paths) {
            this.paths = paths;
        }

        @Override
        public String toString() {
            return "PaintRectInfo{" +
                    "paintPaths=" + paths +
                    '}';
        }
    }

    /**
     * Drawing data for one OCR box: its outline path and hit region in view pixels, plus a key
     * taken from the raw OCR vertices that lets a path be matched back to its WordsResult.
     */
    public class WordPath {
        public Paint paint;
        public Path path;
        /**
         * Integer pixel area covered by the closed outline; onDraw hit-tests taps against it.
         */
        public Region region;
        /**
         * Sum of the eight raw OCR vertex coordinates, used together with edgeLength as the
         * matching key.
         */
        public int vertexSum;
        /**
         * Distance between the first two raw OCR vertices, the second half of the matching key.
         */
        public double edgeLength;
        public String words;

        public WordPath() {
        }

        public WordPath(Paint paint, Path path, Region region, int sum, double edgeLength, String words) {
            this.paint = paint;
            this.path = path;
            this.region = region;
            this.vertexSum = sum;
            this.edgeLength = edgeLength;
            this.words = words;
        }

        public void setPaint(Paint paint) {
            this.paint = paint;
        }

        public Paint getPaint() {
            return paint;
        }

        public Path getPath() {
            return path;
        }

        public double getEdgeLength() {
            return edgeLength;
        }

        public Region getRegion() {
            return region;
        }

        public String getWords() {
            return words;
        }

        public void setPath(Path path) {
            this.path = path;
        }

        public void setRegion(Region region) {
            this.region = region;
        }

        public int getVertexSum() {
            return vertexSum;
        }

        public void setVertexSum(int vertexSum) {
            this.vertexSum = vertexSum;
        }

        public void setEdgeLength(double edgeLength) {
            this.edgeLength = edgeLength;
        }

        public void setWords(String words) {
            this.words = words;
        }
    }


    public interface OnWordSelectedListener {
        void onWordSelectionChanged(boolean isWordSelected);
    }

    public interface OnRandomTouchListener {
        void onRandomRegionsChanged(boolean isPathValid);
    }

    /**
     * Length of the window in which a second tap is counted as a double tap.
     */
    public static final int DOUBLE_TAP_MS = 300;

    /*
     * Message that refreshes the word paths after a short delay.
     */
    public static final int MSG_SCALE_REFRESH = 1001;
    /**
     * Largest movement in pixels, on either axis between down and up, that still counts as a tap.
     */
    public static final int MOVE_TOLERANCE = 100;
    public static final int LONG_PRESS_MS = 150;
    public Context mContext;
    /**
     * Set in init from screen density; a move must reach twice this before it is recorded.
     */
    public int touchSlop;          // the maximum distance considered to be related to the same point
    public final Path path = new Path();        // The Path we are drawing.
    /**
     * Stroke points in source image coordinates, so onDraw can re-project them after a pan or
     * zoom; the first entry is the gesture start.
     */
    public List<PointF> pathPoints;
    /**
     * Scratch points reused by onDraw, so drawing the stroke does not allocate per point.
     */
    public final PointF tempPoint = new PointF();
    public PointF lastViewPoint = new PointF();
    /**
     * True once a drag has passed the movement threshold; in word mode it makes boxes under the
     * finger fill instead of toggle, in random mode it draws the rectangle being dragged.
     */
    public boolean selecting = false;
    /**
     * While true, onDraw skips the word boxes, because their view-coordinate paths no longer match
     * the current pan and zoom.
     */
    public boolean needsRefresh = false;
    public boolean randomMode = false;
    public Paint strokePaint;
    public Paint fillPaint;
    public Paint borderPaint;
    public int highlightColor = Color.parseColor("#99488a62");

    public GeneralResult ocrResult;
    public PointF startPoint;    // the first point touched
    public PointF downPoint;    // the point last reaching
    /**
     * View-coordinate point that onDraw hit-tests against the boxes; (-1, -1) means no pending
     * tap.
     */
    public PointF tapPoint;
    public int readyWidth = 0;
    public int readyHeight = 0;
    public int viewportHeight = 0;
    /**
     * Kept index-aligned with ocrResult's word list so that refreshWordPaths can carry each box's
     * selection across a rebuild.
     */
    public ArrayList<WordPath> wordPaths = new ArrayList<>();
    public GeneralResult filteredResult;

    /**
     * Factor between OCR coordinates and the image's source coordinates; toViewPoint divides OCR
     * values by it.
     */
    public float resizeScale;

    /**
     * Filled by visibleFileRect with the visible part of the image; moves outside it are not
     * recorded.
     */
    public Rect visibleRect;

    /**
     * Pointer count of the latest touch event; onDraw only hit-tests and draws the stroke when it
     * is 1.
     */
    public int pointerCount = 1;     // 手指数量
    public int downX = 0, downY = 0;
    public int upX = 0, upY = 0;
    public boolean longPressPending = false;
    public boolean doubleTapPending = false;
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressPending) {
                longPressPending = false;

            }
        }
    };
    /**
     * Runs DOUBLE_TAP_MS after a first tap unless a second tap cancels it, closing the double-tap
     * window.
     */
    public Runnable doubleTapRunnable = new Runnable() {
        @Override
        public void run() {
            if (doubleTapPending) {
                doubleTapPending = false;

                invalidateView();
            }
        }
    };

    public PointF rectStart;
    public PointF rectEnd;
    /**
     * Merged selection areas in source coordinates, built up by onRandomTouch.
     */
    public List<Region> randomRegions;
    /**
     * Rectangle of the current drag in source coordinates, with left and top kept no larger than
     * right and bottom.
     */
    public Rect randomRect;
    public RectF drawRectF;
    public AccessibilityManager accessibilityManager;


    /**
     * Handler that refreshes the word paths once a delayed refresh message arrives.
     */
    public static class ViewHandler extends Handler {

        /**
         * The weak reference means a queued refresh does not hold the view strongly; a message
         * arriving after the view is gone does nothing.
         */
        public final WeakReference<FreehandView> viewRef;

        public ViewHandler(FreehandView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            final FreehandView view = viewRef.get();
            if (view != null) {
                switch (message.what) {
                    case FreehandView.MSG_SCALE_REFRESH:
                        // Clearing the flag first lets refreshWordPaths draw the boxes again,
                        // unless it sets the flag itself because no usable result is present.
                        view.setNeedsRefresh(false);
                        view.refreshWordPaths();
                        break;
                }
            }
        }

    }

    public FreehandView(Context context) {
        this(context, null);
    }


    public FreehandView(Context context, AttributeSet attr) {
        super(context, attr);
        this.init(context);
    }

    /**
     * Posts delayed refreshes of the word paths.
     */
    public final ViewHandler handler = new ViewHandler(this);


    /**
     * Registers the view as its own touch and state listener and builds the three paints;
     * touchSlop must be computed before strokePaint uses it as its width.
     */
    private void init(Context context) {
        mContext = context;
        this.setOnTouchListener(this);

        this.setOnStateChangedListener(this);
        // For example, 480 dpi gives 480 / 30 = 16 px, so a move must reach 32 px before it is
        // recorded.
        this.touchSlop = (int) (getResources().getDisplayMetrics().densityDpi / 30f);
        highlightColor = context.getResources().getColor(R.color.colorPrimary_trans_60);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //圆滑
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(touchSlop);
        strokePaint.setColor(highlightColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //圆滑
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(highlightColor);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //圆滑
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setFilterBitmap(true);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(context, 2.0f));
        borderPaint.setColor(context.getResources().getColor(R.color.colorPrimary_light));
        visibleRect = new Rect();
        tapPoint = new PointF(-1, -1);
        randomRegions = new ArrayList<>();
        randomRect = new Rect();
        drawRectF = new RectF();
        accessibilityManager = (AccessibilityManager) context.getSystemService("accessibility");

    }


    /**
     * Stores the result and its scale factor. Without a usable result or a ready image, the boxes
     * are cleared and marked for rebuilding; otherwise they are rebuilt at once from an empty
     * list, so every box starts unselected.
     */
    public void setOcrResult(GeneralResult result, float resizeScale) {
        Logger.debug(TAG, "resizeScale : " + resizeScale);
        ocrResult = result;
        this.resizeScale = resizeScale;
        if (ocrResult == null || ocrResult.getError_code() > 0 || !isReady()) {
            wordPaths.clear();
            needsRefresh = true;
            invalidate();
        } else {
            needsRefresh = false;
            wordPaths.clear();
            refreshWordPaths();
        }

        // A new result always starts with nothing selected, so the listener is told false in both
        // branches.
        if (wordSelectedListener != null) {
            wordSelectedListener.onWordSelectionChanged(false);
        }

    }

    /**
     * Each word box gets its own paint, so switching one box to FILL does not change any other
     * box.
     */
    private Paint createStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //圆滑
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(highlightColor);
        paint.setStrokeWidth(AppUtils.dpToPx(mContext, 2.0f));
        return paint;
    }


    public boolean isRandomMode() {
        return randomMode;
    }

    public void clearPathPoints() {
        pathPoints = null;
        invalidate();
    }

    /**
     * Returns the four corners of each region's bounding box, clockwise from top-left, in source
     * coordinates, or null when no region has been marked.
     */
    public Point[][] getRandomTouchPoints() {
        int regionSize = randomRegions.size();
        if (regionSize == 0) return null;
        Point[][] points = new Point[regionSize][4];
        for (int i = 0; i < regionSize; i++) {
            Region region = randomRegions.get(i);
            points[i] = new Point[]{new Point(Math.round(region.getBounds().left), Math.round(region.getBounds().top)),
                    new Point(Math.round(region.getBounds().right), Math.round(region.getBounds().top)),
                    new Point(Math.round(region.getBounds().right), Math.round(region.getBounds().bottom)),
                    new Point(Math.round(region.getBounds().left), Math.round(region.getBounds().bottom))};
        }

        for (int i = 0, points2Length = points.length; i < points2Length; i++) {
            Point[] points1 = points[i];
            for (int i1 = 0, points1Length = points1.length; i1 < points1Length; i1++) {
                points1[i1] = new Point(points1[i1].x, points1[i1].y);
                Logger.debug(TAG, "point[" + i + "] [" + i1 + "] = " + points1[i1].toString());
            }
        }

        return points;
    }

    /**
     * Counts the boxes whose paint is FILL; returns 0 when no result has been set.
     */
    public int getWordsResultsRowNum() {
        if (ocrResult == null) return 0;
        int rowNum = 0;
        for (WordPath path : wordPaths) {
            Paint paint = path.getPaint();
            int vertexes_sum = path.getVertexSum();
            double edgeLength = path.getEdgeLength();
            if (paint.getStyle() == Paint.Style.FILL) {
                rowNum++;
            }

        }
        return rowNum;
    }

    /**
     * Builds a new result that copies the metadata of the stored result and lists only the
     * selected words. Each filled path is matched to the first OCR entry with the same vertex sum
     * and first-edge length.
     */
    public GeneralResult getWordsResults() {
        if (ocrResult == null) return null;
        filteredResult = new GeneralResult();
        filteredResult.setDirection(ocrResult.getDirection());
        filteredResult.setError_code(ocrResult.getError_code());
        filteredResult.setLog_id(ocrResult.getLog_id());
        filteredResult.setWords_result_num(ocrResult.getWords_result_num());
        ArrayList<GeneralResult.WordsResult> wordsResults = filteredResult.getWords_result();
        for (WordPath path : wordPaths) {
            Paint paint = path.getPaint();
            int vertexes_sum = path.getVertexSum();
            double edgeLength = path.getEdgeLength();
            if (paint.getStyle() == Paint.Style.FILL) {
                for (GeneralResult.WordsResult result : ocrResult.getWords_result()) {
                    // Same key as createWordPath computes; for example
                    // (10,20),(110,20),(110,50),(10,50) sums to 380 and has a first edge of 100.
                    int sum = result.getVertexes_location().get(0).getX()
                            + result.getVertexes_location().get(0).getY()
                            + result.getVertexes_location().get(1).getX()
                            + result.getVertexes_location().get(1).getY()
                            + result.getVertexes_location().get(2).getX()
                            + result.getVertexes_location().get(2).getY()
                            + result.getVertexes_location().get(3).getX()
                            + result.getVertexes_location().get(3).getY();
                    double vertexesLength = edgeLength(result.getVertexes_location().get(0), result.getVertexes_location().get(1));
                    if (vertexes_sum == sum && edgeLength == vertexesLength) {
                        wordsResults.add(result);
                        break;
                    }
                }
            }

        }
        filteredResult.setWords_result(wordsResults);
        return filteredResult;
    }

    /**
     * Fills each word box whose key matches an entry of the given result. It changes only the
     * paints, so the new fills appear on the next draw, and it does not notify the listener.
     */
    public void setWordsResultsSelected(GeneralResult generalResult) {
        Logger.debug(TAG, "wordsResults----");
        if (generalResult == null) return;
        Logger.debug(TAG, "wordsResults---- : " + generalResult.toString());
        for (GeneralResult.WordsResult result : generalResult.getWords_result()) {
            int sum = result.getVertexes_location().get(0).getX()
                    + result.getVertexes_location().get(0).getY()
                    + result.getVertexes_location().get(1).getX()
                    + result.getVertexes_location().get(1).getY()
                    + result.getVertexes_location().get(2).getX()
                    + result.getVertexes_location().get(2).getY()
                    + result.getVertexes_location().get(3).getX()
                    + result.getVertexes_location().get(3).getY();
            double vertexesLength = edgeLength(result.getVertexes_location().get(0), result.getVertexes_location().get(1));
            for (WordPath path : wordPaths) {
                Paint paint = path.getPaint();
                int vertexes_sum = path.getVertexSum();
                double edgeLength = path.getEdgeLength();
                if (vertexes_sum == sum && edgeLength == vertexesLength) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(highlightColor);
                    break;
                }
            }

        }
    }

    /**
     * Rebuilds every box's path and region from the current pan and zoom, because they are stored
     * in view pixels. When the box count already equals the result's word count, the old paint
     * style is copied into the new path at the same index, which keeps selections across zooms.
     */
    private void refreshWordPaths() {
        if (ocrResult == null || ocrResult.getError_code() > 0 || !isReady()) {
            wordPaths.clear();
            needsRefresh = true;
            invalidate();
            return;
        }
        int size = ocrResult.getWords_result().size();
        boolean update = false;//不是第一次刷新
        // After setOcrResult has cleared the list, the sizes differ only on the first build, so
        // later rebuilds take the update branch.
        if (wordPaths.size() == size) {
            update = true;
        }
        for (int i = 0; i < size; i++) {
            // createWordPath sets the shared strokePaint; it is replaced here by a fresh per-box
            // paint.
            Paint paint = createStrokePaint();
            GeneralResult.WordsResult wordsResult = ocrResult.getWords_result().get(i);
            WordPath wordPath = createWordPath(wordsResult);
            wordPath.setPaint(paint);
            if (!update) {
                wordPaths.add(wordPath);
            } else {
                // keep the selection state of the previous path
                wordPath.getPaint().setStyle(wordPaths.get(i).getPaint().getStyle());
                wordPaths.set(i, wordPath);
            }
        }

        invalidate();
    }

    /**
     * Tells the listener whether any box is still filled after a tap toggle.
     */
    private void notifyFillState() {
        boolean selected = false;
        for (WordPath path : wordPaths) {
            if (path.getPaint().getStyle() == Paint.Style.FILL) {
                selected = true;
                break;
            }
        }
        // Resetting the tap point makes each tap toggle a box only once, not again on every later
        // frame.
        tapPoint = new PointF(-1, -1);

        if (wordSelectedListener != null) {
            wordSelectedListener.onWordSelectionChanged(selected);
        }
    }

    public void setOnWordSelectedListener(OnWordSelectedListener wordSelectedListener) {
        this.wordSelectedListener = wordSelectedListener;
    }

    public void setOnRandomTouchListener(OnRandomTouchListener listener) {
        this.randomTouchListener = listener;
    }


    /**
     * Records the image size with width and height swapped for 90 and 270 degree rotation, so they
     * match the displayed orientation.
     */
    @Override
    public void onReady() {
        super.onReady();
        if (getOrientation() == 90 || getOrientation() == 270) {
            readyWidth = getSHeight();
            readyHeight = getSWidth();
        } else {
            readyWidth = getSWidth();
            readyHeight = getSHeight();
        }
        viewportHeight = AppUtils.getScreenWidth(mContext);
    }

    /**
     * Draws, in order, the word boxes (hit-testing the pending tap), the random-mode rectangles
     * and the freehand stroke. Paths are rebuilt from source coordinates on each frame, so they
     * follow pans and zooms.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }

        // words
        if (tapPoint != null && !needsRefresh && !randomMode) {

            for (WordPath path : wordPaths) {
                Paint paint = path.getPaint();
                Path path1 = path.getPath();
                Region region = path.getRegion();
                // The tap point and the region are both in view pixels, so the test needs no
                // conversion.
                if (pointerCount == 1 && region.contains((int) tapPoint.x, (int) tapPoint.y)) {
                    // During a drag the box under the finger is always filled, so dragging back
                    // over a box never clears it.
                    if (selecting) {
                        announceForAccessibility(String.format(mContext.getString(R.string.talkback_string_selected), path.getWords()));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(highlightColor);

                        if (wordSelectedListener != null)
                            wordSelectedListener.onWordSelectionChanged(true);
                    } else {
                        // A tap flips the box between filled (selected) and outlined, and
                        // announces the new state to accessibility services.
                        if (paint.getStyle() == Paint.Style.FILL) {
                            announceForAccessibility(String.format(mContext.getString(R.string.talkback_string_unselected), path.getWords()));
                            path.getPaint().setStyle(Paint.Style.STROKE);
                            path.getPaint().setColor(highlightColor);
                        } else {
                            announceForAccessibility(String.format(mContext.getString(R.string.talkback_string_selected), path.getWords()));
                            path.getPaint().setStyle(Paint.Style.FILL);
                            path.getPaint().setColor(highlightColor);
                        }
                        notifyFillState();
                    }
                }
                // Every box is drawn, hit or not, with its current paint style.
                canvas.drawPath(path1, paint);
            }

        }
        // random
        if (randomMode) {
            // The rectangle being dragged is drawn both filled and bordered until the finger
            // lifts.
            if (selecting) {
                rectStart = sourceToViewCoord(randomRect.left, randomRect.top);
                rectEnd = sourceToViewCoord(randomRect.right, randomRect.bottom);
                drawRectF.set(rectStart.x, rectStart.y, rectEnd.x, rectEnd.y);
                canvas.drawRect(drawRectF, fillPaint);
                canvas.drawRect(drawRectF, borderPaint);
            }
            for (Region region : randomRegions) {
                drawRegion(canvas, region, fillPaint);
            }
        }
        // Smooths the stroke: each point is the control point of a quadratic curve that ends at
        // the midpoint to the next point.
        if (pointerCount == 1 && pathPoints != null && pathPoints.size() >= 2) {
            path.reset();
            sourceToViewCoord(pathPoints.get(0).x, pathPoints.get(0).y, lastViewPoint);
            path.moveTo(lastViewPoint.x, lastViewPoint.y);
            //二次贝塞尔曲线
            for (int i = 1; i < pathPoints.size(); i++) {
                sourceToViewCoord(pathPoints.get(i).x, pathPoints.get(i).y, tempPoint);
                // For example A(0,0), B(10,0), C(20,10) give moveTo A, quadTo(A, (5,0)), then
                // quadTo(B, (15,5)).
                path.quadTo(lastViewPoint.x, lastViewPoint.y, (tempPoint.x + lastViewPoint.x) / 2, (tempPoint.y + lastViewPoint.y) / 2);
                lastViewPoint.set(tempPoint);
            }
            // startPoint is set only while a single-finger gesture is in progress, so the stroke
            // is not drawn once the finger lifts.
            if (startPoint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }
    }

    /**
     * A region may hold several rectangles; each one is converted from source to view coordinates
     * and filled on its own.
     */
    private void drawRegion(Canvas canvas, Region region, Paint p) {
        RegionIterator iter = new RegionIterator(region);
        Rect r = new Rect();
        while (iter.next(r)) {
            rectStart = sourceToViewCoord(r.left, r.top);
            rectEnd = sourceToViewCoord(r.right, r.bottom);
            drawRectF.set(rectStart.x, rectStart.y, rectEnd.x, rectEnd.y);
            canvas.drawRect(drawRectF, p);
        }
    }

    /**
     * Adds a fixed text to selected and accessibility-focused events, after the default contents.
     */
    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        int eventType = event.getEventType();
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                List<CharSequence> text = event.getText();
                text.add("哈哈哈");
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Pans move the boxes on screen. On long images the rebuild is debounced: each change drops
     * the queued message and queues a new one 100 ms out, and the boxes stay hidden until it runs.
     */
    @Override
    public void onCenterChanged(PointF newCenter, int origin) {
        if (ImageUtils.isLongImage(getSWidth(), getSHeight())) {
            needsRefresh = true;
            handler.removeMessages(MSG_SCALE_REFRESH);
            handler.sendEmptyMessageDelayed(MSG_SCALE_REFRESH, 100);
        } else {
            refreshWordPaths();
        }
    }

    @Override
    public void onScaleChanged(float newScale, int origin) {
        if (ImageUtils.isLongImage(getSWidth(), getSHeight())) {
            needsRefresh = true;
            handler.removeMessages(MSG_SCALE_REFRESH);
            handler.sendEmptyMessageDelayed(MSG_SCALE_REFRESH, 100);
        } else {
            refreshWordPaths();
        }
    }

    /**
     * Word gestures need a usable result on a ready image; random mode takes gestures regardless.
     * Because of ||, the base class only pans and zooms when the mode's handler returns false.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (ocrResult != null
                && ocrResult.getError_code() <= 0
                && isReady()
                || randomMode) {
            if (randomMode) {
                return onRandomTouch(event) || super.onTouchEvent(event);
            } else {
                return onWordTouch(event) || super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /* ********************************** WORDS START *************************************/
    private boolean onWordTouch(MotionEvent event) {
        // Handles the word-mode gesture. A single finger records a stroke, taps and double taps;
        // two or more fingers return false so the base class can pinch.
        boolean handled = false;
        pointerCount = event.getPointerCount();
        int actionCode = event.getActionMasked();
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // Only a first finger that is alone starts a stroke; otherwise the start is
                // cleared so later moves are not recorded.
                if (event.getActionIndex() == 0 && pointerCount == 1) {
                    startPoint = new PointF(event.getX(), event.getY());
                    downPoint = new PointF(event.getX(), event.getY());
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    longPressPending = true;
                    postDelayed(longPressRunnable, LONG_PRESS_MS);
                } else {
                    startPoint = null;
                    downPoint = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Refreshed on each move, since the visible part changes as the image pans or
                // zooms.
                visibleFileRect(visibleRect);
                if (startPoint != null && pointerCount == 1) {
                    float distance = Math.abs(event.getX() - downPoint.x);
                    float distance2 = Math.abs(event.getY() - downPoint.y);
                    // Both conditions must hold: the finger has moved at least 2 * touchSlop on
                    // one axis since the last accepted point, and it is inside the visible image.
                    // For 90 and 270 degree rotation, x and y are swapped before the containment
                    // test.
                    if ((distance >= touchSlop * 2 || distance2 >= touchSlop * 2)
                            && visibleRect.contains(Math.round(getOrientation() == 90 || getOrientation() == 270 ? viewToSourceCoord(event.getX(), event.getY()).y : viewToSourceCoord(event.getX(), event.getY()).x),
                                Math.round(getOrientation() == 90 || getOrientation() == 270 ? viewToSourceCoord(event.getX(), event.getY()).x : viewToSourceCoord(event.getX(), event.getY()).y))) {//check is in image area
                        PointF stp ;
                        PointF endp = new PointF(viewToSourceCoord(event.getX(), event.getY()).x, viewToSourceCoord(event.getX(), event.getY()).y);
                        if (startPoint != null)
                            stp = new PointF(viewToSourceCoord(startPoint).x, viewToSourceCoord(startPoint).y);
                        else
                            stp = null;
                        // record end touch point
                        if (pathPoints == null) {
                            // The first accepted move also stores the converted gesture start, so
                            // the stroke begins where the finger went down.
                            pathPoints = new ArrayList<PointF>();
                            pathPoints.add(stp);
                        }
                        // Pointing the tap point at the finger makes onDraw fill the box under it
                        // on this frame.
                        tapPoint = sourceToViewCoord(endp);
                        pathPoints.add(endp);

                        // Moving the reference point means each next step is measured from the
                        // last accepted point.
                        downPoint.x = event.getX();
                        downPoint.y = event.getY();
                        selecting = true;
                    }
                    // Single-finger moves are always consumed, so one finger never pans the image
                    // in this mode.
                    invalidate();
                    handled = true;
                } else if (pointerCount > 1) {
                    if (longPressPending) {
                        longPressPending = false;
                        removeCallbacks(longPressRunnable);
                    }
                } else {
                    upX = (int) event.getX();
                    upY = (int) event.getY();

                    if (Math.abs(upX - downX) > MOVE_TOLERANCE || Math.abs(upY - downY) > MOVE_TOLERANCE) {
                        if (longPressPending) {
                            longPressPending = false;
                            removeCallbacks(longPressRunnable);
                        }
                    }
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the stroke, clears the recorded points and stops drag
                // filling.
                tapPoint = new PointF(-1, -1);
                boolean wasSelecting = selecting;
                selecting = false;
                downPoint = null;
                startPoint = null;
                handled = false;
                if (pathPoints != null) {
                    pathPoints.clear();
                }
                invalidate();
                upX = (int) event.getX();
                upY = (int) event.getY();
                // Movement of up to MOVE_TOLERANCE (100 px) between down and up counts as a tap,
                // unless the gesture was a drag that selected boxes.
                // The round trip through source coordinates sets the tapPoint that onDraw toggles
                // on the next frame.
                if (!wasSelecting && Math.abs(upX - downX) <= MOVE_TOLERANCE && Math.abs(upY - downY) <= MOVE_TOLERANCE) {// 双击手势
                    PointF tapPoint = viewToSourceCoord(event.getX(), event.getY());
                    this.tapPoint = sourceToViewCoord(tapPoint);
                    if (longPressPending) {
                        longPressPending = false;
                        removeCallbacks(longPressRunnable);
                    }
                    handleDoubleTap();
                } else {
                    if (longPressPending) {
                        longPressPending = false;
                        removeCallbacks(longPressRunnable);
                    }
                }
                break;
            default:
        }
        return handled;
    }

    /**
     * The first tap opens a DOUBLE_TAP_MS window; a second tap inside it cancels the timer and
     * calls the hook.
     */
    private void handleDoubleTap() {
        if (doubleTapPending) {
            doubleTapPending = false;
            removeCallbacks(doubleTapRunnable);
            onSingleTapConfirmed();
        } else {
            doubleTapPending = true;
            postDelayed(doubleTapRunnable, DOUBLE_TAP_MS);
        }
    }

    // Hook for a second tap within the double tap window; does nothing.
    private void onSingleTapConfirmed() {
    }

    private void invalidateView() {
        invalidate();
    }

    /**
     * Returns the value it has just assigned.
     */
    private boolean setNeedsRefresh(boolean refresh) {
        return needsRefresh = refresh;
    }

    /**
     * Turns every filled box back into an outline, tells the listener nothing is selected and
     * redraws.
     */
    public void clearSelection() {
        tapPoint = new PointF(-1, -1);
        for (WordPath path : wordPaths) {
            if (path.getPaint().getStyle() == Paint.Style.FILL) {
                path.getPaint().setStyle(Paint.Style.STROKE);
                path.getPaint().setColor(highlightColor);
            }
        }
        if (wordSelectedListener != null)
            wordSelectedListener.onWordSelectionChanged(false);
        invalidate();
    }

    /**
     * Builds a closed outline through the four OCR vertices in view pixels. The region is made by
     * clipping the path to its own bounds, which gives the hit area onDraw tests.
     */
    private WordPath createWordPath(GeneralResult.WordsResult wordsResult) {
        Path path = new Path();
        RectF controlBounds = new RectF();
        Region region0 = new Region();
        Region clip = new Region();
        Point point = toViewPoint(wordsResult.getVertexes_location().get(0).getX(), wordsResult.getVertexes_location().get(0).getY(), resizeScale);
        path.moveTo(point.x, point.y);
        point = toViewPoint(wordsResult.getVertexes_location().get(1).getX(), wordsResult.getVertexes_location().get(1).getY(), resizeScale);
        path.lineTo(point.x, point.y);
        point = toViewPoint(wordsResult.getVertexes_location().get(2).getX(), wordsResult.getVertexes_location().get(2).getY(), resizeScale);
        path.lineTo(point.x, point.y);
        point = toViewPoint(wordsResult.getVertexes_location().get(3).getX(), wordsResult.getVertexes_location().get(3).getY(), resizeScale);

        path.lineTo(point.x, point.y);
        point = toViewPoint(wordsResult.getVertexes_location().get(0).getX(), wordsResult.getVertexes_location().get(0).getY(), resizeScale);

        path.lineTo(point.x, point.y);
        path.computeBounds(controlBounds, true);
        // Region.setPath needs a clip region; the path's own rounded-down bounds keep the whole
        // outline inside it.
        region0.set((int) controlBounds.left, (int) controlBounds.top, (int) controlBounds.right, (int) controlBounds.bottom);
        clip.setPath(path, region0);
        int sum = wordsResult.getVertexes_location().get(0).getX()
                + wordsResult.getVertexes_location().get(0).getY()
                + wordsResult.getVertexes_location().get(1).getX()
                + wordsResult.getVertexes_location().get(1).getY()
                + wordsResult.getVertexes_location().get(2).getX()
                + wordsResult.getVertexes_location().get(2).getY()
                + wordsResult.getVertexes_location().get(3).getX()
                + wordsResult.getVertexes_location().get(3).getY();
        double vertexesLength = edgeLength(wordsResult.getVertexes_location().get(0), wordsResult.getVertexes_location().get(1));
        // Carries the vertex-sum and first-edge key that lets selections be matched back to OCR
        // entries.
        return new WordPath(strokePaint, path, clip, sum, vertexesLength, wordsResult.getWords());
    }

    /**
     * Euclidean distance using int arithmetic before the square root, for example (0,0) to (3,4)
     * gives 5.0.
     */
    private double edgeLength(GeneralResult.VertexesLocation point0, GeneralResult.VertexesLocation point1) {
        return Math.sqrt((point0.getX() - point1.getX()) * (point0.getX() - point1.getX()) + (point0.getY() - point1.getY()) * (point0.getY() - point1.getY()));
    }

    /**
     * Converts an OCR point to source coordinates, then to view pixels, then rounds; for example
     * x=200 with resizeScale 2 becomes source x 100.
     */
    private Point toViewPoint(int x, int y, float resizeScale) {
        PointF pointF = sourceToViewCoord(x / resizeScale, y / resizeScale);
        return new Point(Math.round(pointF.x), Math.round(pointF.y));
    }


    /* *********************************** WORDS END **************************************/


    /* ********************************  RANDOM START  ********************************/
    private boolean onRandomTouch(MotionEvent event) {
        // Random mode: a single-finger drag sets randomRect in source coordinates, and lifting
        // merges it into randomRegions.
        boolean handled = false;
        List<Integer> overlays = new ArrayList<>();
        pointerCount = event.getPointerCount();
        int actionCode = event.getActionMasked();
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                if (event.getActionIndex() == 0 && pointerCount == 1) {
                    // The visible area is taken once, on down, and used for every move of the
                    // drag.
                    visibleFileRect(visibleRect);
                    startPoint = new PointF(event.getX(), event.getY());
                    downPoint = new PointF(event.getX(), event.getY());
                } else {
                    startPoint = null;
                    downPoint = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPoint != null && pointerCount == 1) {
                    float distance = Math.abs(event.getX() - downPoint.x);
                    float distance2 = Math.abs(event.getY() - downPoint.y);
                    // Uses the same movement threshold and visible-area test as word mode.
                    if ((distance >= touchSlop * 2 || distance2 >= touchSlop * 2)
                            && visibleRect.contains(Math.round(getOrientation() == 90 || getOrientation() == 270 ? viewToSourceCoord(event.getX(), event.getY()).y : viewToSourceCoord(event.getX(), event.getY()).x),
                                Math.round(getOrientation() == 90 || getOrientation() == 270 ? viewToSourceCoord(event.getX(), event.getY()).x : viewToSourceCoord(event.getX(), event.getY()).y))) {//check is in image area
                        PointF endp = new PointF(viewToSourceCoord(event.getX(), event.getY()).x, viewToSourceCoord(event.getX(), event.getY()).y);
                        PointF stp;
                        if (startPoint != null)
                            stp = new PointF(viewToSourceCoord(startPoint).x, viewToSourceCoord(startPoint).y);
                        else
                            stp = null;
                        Point start = new Point(Math.round(stp.x), Math.round(stp.y));
                        Point end = new Point(Math.round(endp.x), Math.round(endp.y));
                        downPoint.x = event.getX();
                        downPoint.y = event.getY();

                        // Orders the corners, so start (50,80) and end (20,30) give left 20, top
                        // 30, right 50, bottom 80.
                        if (end.x < start.x && end.y < start.y) {
                            randomRect.set(end.x, end.y, start.x, start.y);
                        } else if (end.x < start.x && end.y > start.y) {
                            randomRect.set(end.x, start.y, start.x, end.y);
                        } else if (end.x > start.x && end.y < start.y) {
                            randomRect.set(start.x, end.y, end.x, start.y);
                        } else {
                            randomRect.set(start.x, start.y, end.x, end.y);
                        }
                        selecting = true;
                    }
                    invalidate();
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handled = false;
                // Only a drag that passed the threshold adds a rectangle; a plain tap leaves the
                // regions unchanged.
                if (selecting) {
                    int size = randomRegions.size();
                    Rect rect = new Rect(randomRect);
                    boolean flag = false;
                    if (size == 0) {
                        Region region = new Region(rect);
                        randomRegions.add(region);
                    } else {
                        for (int i = 0; i < size; i++) {
                            Region region = randomRegions.get(i);
                            // quickReject is false when the rectangle may overlap the region; the
                            // rectangle is unioned into the first such region, and flag ends true
                            // only if no region took it.
                            if (!region.quickReject(rect)) {
                                region.op(rect, Region.Op.UNION);
                                flag = false;
                                break;
                            } else if (randomRegions.size() == size) {
                                flag = true;
                            }
                        }
                        // Then each region absorbs any later region it may overlap, and the
                        // absorbed index is recorded for removal.
                        for (int i = 0; i < size; i++) {
                            Region region = randomRegions.get(i);
                            for (int i1 = size - 1; i1 > i; i1--) {
                                if (i != i1) {
                                    Region region1 = randomRegions.get(i1);
                                    if (!region.quickReject(region1)) {
                                        region.op(region1, Region.Op.UNION);
                                        overlays.add(i1);
                                    }
                                }
                            }
                        }
                        for (Integer i : overlays) {
                            if (i < randomRegions.size()) {
                                randomRegions.remove(i.intValue());
                            }
                        }
                        overlays.clear();
                        // A rectangle that touched no existing region becomes a new region of its
                        // own.
                        if (flag) {
                            Region region = new Region(rect);
                            randomRegions.add(region);
                        }
                    }
                    Logger.debug(TAG, "randomRegions size : " + randomRegions.size());
                    // Reports whether any region exists after the merge.
                    if (randomTouchListener != null) {
                        randomTouchListener.onRandomRegionsChanged(randomRegions.size() > 0 ? true : false);
                    }
                }
                selecting = false;
                downPoint = null;
                startPoint = null;
                invalidate();
                break;
            default:
        }
        return handled;
    }

    /**
     * Removes every marked region and tells the listener none remain.
     */
    public void clearRandomRegions() {
        randomRegions.clear();
        if (randomTouchListener != null) {
            randomTouchListener.onRandomRegionsChanged(randomRegions.size() > 0 ? true : false);
        }
        invalidate();
    }

    /**
     * Switching mode drops all marked regions without notifying the listener.
     */
    public void setRandomMode(boolean randomMode) {
        this.randomMode = randomMode;
        randomRegions.clear();
        invalidate();
    }
    /* ******************************** RANDOM END **********************************/


}
