/*
 * Maps the crop frame between bitmap pixels and view pixels through one matrix and its inverse,
 * which updateDrawMatrix rebuilds before each draw and each touch. onDraw draws the mask, guide
 * lines, frame, handles and magnifier from the mapped points. onTouchEvent picks a handle on
 * ACTION_DOWN, movePoint turns finger moves back into bitmap pixels, and ACTION_UP or CANCEL ends
 * the drag. mCropPoints is shared by drawing, touching and cropping, and each of them checks it
 * holds four non-null points before use.
 */
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import me.pqpo.smartcropperlib.R;
import me.pqpo.smartcropperlib.SmartCropper;

/**
 * An ImageView that shows a bitmap with a four-point crop frame over it. The corners (top-left,
 * top-right, bottom-right, bottom-left, in bitmap pixels) and the edge midpoints can be dragged;
 * while dragging, a magnifier shows the area under the finger.
 */
public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";

    /**
     * Handles catch touches this far beyond their drawn radius, so a touch up to 25 dp from a
     * handle's centre can grab it.
     */
    private static final float TOUCH_POINT_CATCH_DISTANCE = 15; // dp
    private static final float POINT_RADIUS = 10; // dp
    private static final float MAGNIFIER_CROSS_LINE_WIDTH = 0.8f; // dp
    private static final float MAGNIFIER_CROSS_LINE_LENGTH = 3; // dp
    private static final float MAGNIFIER_BORDER_WIDTH = 1; // dp
    private static final int DEFAULT_LINE_COLOR = 0xFF00FFFF;
    private static final float DEFAULT_LINE_WIDTH = 1; // dp
    /**
     * Alpha of the black mask, out of 255.
     */
    private static final int DEFAULT_MASK_ALPHA = 86;
    private static final int DEFAULT_MAGNIFIER_CROSS_COLOR = 0xFFFF4081;
    private static final float DEFAULT_GUIDE_LINE_WIDTH = 0.3f; // dp
    private static final int DEFAULT_GUIDE_LINE_COLOR = Color.WHITE;
    private static final int DEFAULT_POINT_FILL_COLOR = Color.WHITE;
    private static final int DEFAULT_POINT_FILL_ALPHA = 175;

    /**
     * Value of mDraggingPoint while no handle is held.
     */
    private static final int NONE = -1;

    private Paint mPointPaint;
    private Paint mPointFillPaint;
    private Paint mLinePaint;
    private Paint mMaskPaint;
    private Paint mGuideLinePaint;
    private Paint mMagnifierPaint;
    private Paint mMagnifierCrossPaint;

    private final Matrix mDrawMatrix = new Matrix();
    private final Matrix mInverseMatrix = new Matrix();
    private final Path mMaskPath = new Path();
    private final Path mFramePath = new Path();
    /**
     * The magnifier shader is cached together with the bitmap it was built for and rebuilt only
     * when that bitmap object changes.
     */
    private BitmapShader mMagnifierShader;
    private Bitmap mMagnifierBitmap;
    private final Matrix mMagnifierMatrix = new Matrix();

    /**
     * Crop corners in bitmap pixels. setCropPoints stores the caller's array itself, and dragging
     * writes new Points into it, so getCropPoints returns the live frame.
     */
    private Point[] mCropPoints;
    // 0-3: a corner; 4-7: the midpoint of the edge from corner (i - 4) to the next one.
    private int mDraggingPoint = NONE;
    /**
     * Last finger position in view pixels; the magnifier is centred on it and movePoint measures
     * each step from it.
     */
    private float mTouchX;
    private float mTouchY;
    private float mDensity;

    private int mMaskAlpha;
    private boolean mShowGuideLine;
    private int mLineColor;
    private float mLineWidth;
    private int mPointColor;
    private float mPointWidth;
    private float mGuideLineWidth;
    private int mPointFillColor;
    private int mPointFillAlpha;
    private int mGuideLineColor;
    private int mMagnifierCrossColor;
    private boolean mShowMagnifier;
    private boolean mShowEdgeMidPoint;

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set before the attributes are read, because the dp defaults below go through dp2px,
        // which multiplies by this.
        mDensity = getResources().getDisplayMetrics().density;
        // FIT_CENTER makes the image matrix a scale plus a centring translation, which
        // updateDrawMatrix builds on.
        setScaleType(ScaleType.FIT_CENTER);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
        // Alphas from XML are clamped to 0..255, so 300 becomes 255 and -4 becomes 0.
        mMaskAlpha = Math.min(Math.max(0, ta.getInt(R.styleable.CropImageView_civMaskAlpha, DEFAULT_MASK_ALPHA)), 255);
        mShowGuideLine = ta.getBoolean(R.styleable.CropImageView_civShowGuideLine, true);
        mLineColor = ta.getColor(R.styleable.CropImageView_civLineColor, DEFAULT_LINE_COLOR);
        // getDimension returns pixels, so the defaults given in dp are converted to match.
        mLineWidth = ta.getDimension(R.styleable.CropImageView_civLineWidth, dp2px(DEFAULT_LINE_WIDTH));
        mPointColor = ta.getColor(R.styleable.CropImageView_civPointColor, DEFAULT_LINE_COLOR);
        mPointWidth = ta.getDimension(R.styleable.CropImageView_civPointWidth, dp2px(DEFAULT_LINE_WIDTH));
        mMagnifierCrossColor = ta.getColor(R.styleable.CropImageView_civMagnifierCrossColor, DEFAULT_MAGNIFIER_CROSS_COLOR);
        mShowMagnifier = ta.getBoolean(R.styleable.CropImageView_civShowMagnifier, true);
        mGuideLineWidth = ta.getDimension(R.styleable.CropImageView_civGuideLineWidth, dp2px(DEFAULT_GUIDE_LINE_WIDTH));
        mGuideLineColor = ta.getColor(R.styleable.CropImageView_civGuideLineColor, DEFAULT_GUIDE_LINE_COLOR);
        mPointFillColor = ta.getColor(R.styleable.CropImageView_civPointFillColor, DEFAULT_POINT_FILL_COLOR);
        mShowEdgeMidPoint = ta.getBoolean(R.styleable.CropImageView_civShowEdgeMidPoint, true);
        mPointFillAlpha = Math.min(Math.max(0, ta.getInt(R.styleable.CropImageView_civPointFillAlpha, DEFAULT_POINT_FILL_ALPHA)), 255);
        ta.recycle();
        initPaints();
    }

    private void initPaints() {
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setColor(mPointColor);
        mPointPaint.setStrokeWidth(mPointWidth);
        mPointPaint.setStyle(Paint.Style.STROKE);

        mPointFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointFillPaint.setColor(mPointFillColor);
        mPointFillPaint.setStyle(Paint.Style.FILL);
        mPointFillPaint.setAlpha(mPointFillAlpha);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
        mMaskPaint.setAlpha(mMaskAlpha);
        mMaskPaint.setStyle(Paint.Style.FILL);

        mGuideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGuideLinePaint.setColor(mGuideLineColor);
        mGuideLinePaint.setStrokeWidth(mGuideLineWidth);
        mGuideLinePaint.setStyle(Paint.Style.STROKE);

        mMagnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMagnifierPaint.setColor(Color.WHITE);
        mMagnifierPaint.setStyle(Paint.Style.FILL);

        mMagnifierCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMagnifierCrossPaint.setColor(mMagnifierCrossColor);
        mMagnifierCrossPaint.setStyle(Paint.Style.STROKE);
        mMagnifierCrossPaint.setStrokeWidth(dp2px(MAGNIFIER_CROSS_LINE_WIDTH));
    }

    /**
     * The bitmap being cropped, or null when the view shows none.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Sets the crop frame, in bitmap pixels. Anything but four points gives the whole image.
     */
    public void setCropPoints(Point[] cropPoints) {
        // A frame set before an image has nothing to map onto, so the call is dropped with a
        // warning.
        if (getDrawable() == null) {
            Log.w(TAG, "should call after set drawable");
            return;
        }
        if (!checkPoints(cropPoints)) {
            // Null, wrong-length or null-holding arrays are not stored; the frame is reset to the
            // whole image instead.
            setFullImgCrop();
        } else {
            mCropPoints = cropPoints;
            invalidate();
        }
    }

    public Point[] getCropPoints() {
        return mCropPoints;
    }

    /**
     * Sets the crop frame to the corners of the whole bitmap.
     */
    public void setFullImgCrop() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            Log.w(TAG, "should call after set drawable");
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Corners use w and h, not w-1 and h-1, so they lie on the bitmap's outer edge; clampPoint
        // allows the same range.
        mCropPoints = new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        invalidate();
    }

    /**
     * Perspective crop of the bitmap to the frame, without a filter. Null if there is no bitmap or
     * frame.
     */
    public Bitmap crop() {
        return crop(mCropPoints);
    }

    public Bitmap crop(Point[] points) {
        if (!checkPoints(points) || getBitmap() == null) {
            return null;
        }
        return SmartCropper.crop(getBitmap(), points);
    }

    /**
     * Crop with a SmartCropper filter style; with optimize the shorter side is capped at maxSize.
     */
    public Bitmap crop(int style, boolean optimize, int maxSize) {
        if (!checkPoints(mCropPoints) || getBitmap() == null) {
            return null;
        }
        return SmartCropper.crop(getBitmap(), mCropPoints, style, optimize, 0, maxSize);
    }

    private boolean checkPoints(Point[] points) {
        if (points == null || points.length != 4) {
            return false;
        }
        for (Point p : points) {
            if (p == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bitmap pixels to view coordinates: bitmap to drawable size, the image matrix, then padding.
     */
    private boolean updateDrawMatrix() {
        Drawable drawable = getDrawable();
        Bitmap bitmap = getBitmap();
        // Zero-size bitmaps are rejected because the scale below would divide by zero.
        if (drawable == null || bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return false;
        }
        // Maps bitmap pixels to drawable units, which differ when the BitmapDrawable scales for
        // density: a 1000 px wide bitmap with an intrinsic width of 500 gives a scale of 0.5.
        mDrawMatrix.setScale(drawable.getIntrinsicWidth() * 1f / bitmap.getWidth(),
                drawable.getIntrinsicHeight() * 1f / bitmap.getHeight());
        // The image matrix works inside the content box, so the padding is added after it.
        mDrawMatrix.postConcat(getImageMatrix());
        mDrawMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        // A matrix that cannot be inverted reports false, and drawing and touch then behave as if
        // there were no frame.
        return mDrawMatrix.invert(mInverseMatrix);
    }

    private float[] toView(Point[] points) {
        // Flattened x,y pairs in frame order: pts[0..1] is the top-left corner and pts[6..7] the
        // bottom-left.
        float[] pts = new float[8];
        for (int i = 0; i < 4; i++) {
            pts[i * 2] = points[i].x;
            pts[i * 2 + 1] = points[i].y;
        }
        mDrawMatrix.mapPoints(pts);
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix is rebuilt on every draw, so layout or image changes are picked up without a
        // separate hook.
        if (!checkPoints(mCropPoints) || !updateDrawMatrix()) {
            return;
        }
        float[] pts = toView(mCropPoints);
        mFramePath.reset();
        mFramePath.moveTo(pts[0], pts[1]);
        mFramePath.lineTo(pts[2], pts[3]);
        mFramePath.lineTo(pts[4], pts[5]);
        mFramePath.lineTo(pts[6], pts[7]);
        mFramePath.close();

        // Mask over the image outside the frame.
        if (mMaskAlpha > 0) {
            Bitmap bitmap = getBitmap();
            // The outer shape is the image's on-screen bounds, so the mask darkens only the
            // picture, not the empty space around a fitted image.
            float[] img = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
            mDrawMatrix.mapPoints(img);
            mMaskPath.reset();
            // With even-odd fill, the frame inside the image outline becomes a hole, so only the
            // area outside the frame is darkened.
            mMaskPath.setFillType(Path.FillType.EVEN_ODD);
            mMaskPath.moveTo(img[0], img[1]);
            mMaskPath.lineTo(img[2], img[3]);
            mMaskPath.lineTo(img[4], img[5]);
            mMaskPath.lineTo(img[6], img[7]);
            mMaskPath.close();
            mMaskPath.addPath(mFramePath);
            canvas.drawPath(mMaskPath, mMaskPaint);
        }

        // Thirds of the frame while a point is dragged.
        if (mShowGuideLine && mDraggingPoint != NONE) {
            for (int i = 1; i < 3; i++) {
                // At t = 1/3 and 2/3, lines join matching points on opposite edges, so the guides
                // follow the frame even when it is not a rectangle.
                float t = i / 3f;
                canvas.drawLine(lerp(pts[0], pts[6], t), lerp(pts[1], pts[7], t),
                        lerp(pts[2], pts[4], t), lerp(pts[3], pts[5], t), mGuideLinePaint);
                canvas.drawLine(lerp(pts[0], pts[2], t), lerp(pts[1], pts[3], t),
                        lerp(pts[6], pts[4], t), lerp(pts[7], pts[5], t), mGuideLinePaint);
            }
        }

        // Drawn after the mask so the frame line is not darkened by it.
        canvas.drawPath(mFramePath, mLinePaint);

        float radius = dp2px(POINT_RADIUS);
        for (int i = 0; i < 4; i++) {
            // Fill first, then the outline at the same radius on top.
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], radius, mPointFillPaint);
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], radius, mPointPaint);
        }
        if (mShowEdgeMidPoint) {
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                float mx = (pts[i * 2] + pts[j * 2]) / 2;
                float my = (pts[i * 2 + 1] + pts[j * 2 + 1]) / 2;
                // Midpoint handles are drawn at 70% of a corner's radius to set them apart, though
                // findTouchedPoint uses the same catch distance for both.
                canvas.drawCircle(mx, my, radius * 0.7f, mPointFillPaint);
                canvas.drawCircle(mx, my, radius * 0.7f, mPointPaint);
            }
        }

        if (mShowMagnifier && mDraggingPoint != NONE) {
            drawMagnifier(canvas);
        }
    }

    /**
     * A circle in the top corner away from the finger, showing the image under it twice as large
     * with a cross on the touched spot.
     */
    private void drawMagnifier(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        // The bitmap is compared by reference, so any new bitmap object gets a new shader.
        if (bitmap != mMagnifierBitmap) {
            mMagnifierBitmap = bitmap;
            mMagnifierShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        // The magnifier radius is an eighth of the view's smaller side: a 720×1280 view gives 90
        // px.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        float cx = radius + getPaddingLeft();
        float cy = radius + getPaddingTop();
        // Moves to the top right when the finger is in the left half and within three radii of the
        // top, where the circle would sit under it.
        if (mTouchX < getWidth() / 2f && mTouchY < radius * 3) {
            cx = getWidth() - getPaddingRight() - radius;
        }
        // The shader's local matrix takes bitmap pixels to view pixels, scales them 2× about the
        // finger, then shifts them so the spot under the finger lands on the circle's centre.
        mMagnifierMatrix.set(mDrawMatrix);
        mMagnifierMatrix.postScale(2, 2, mTouchX, mTouchY);
        mMagnifierMatrix.postTranslate(cx - mTouchX, cy - mTouchY);
        mMagnifierShader.setLocalMatrix(mMagnifierMatrix);
        mMagnifierPaint.setShader(null);
        // A white disc one border width larger, drawn without the shader, forms the rim around the
        // magnified image.
        canvas.drawCircle(cx, cy, radius + dp2px(MAGNIFIER_BORDER_WIDTH), mMagnifierPaint);
        mMagnifierPaint.setShader(mMagnifierShader);
        canvas.drawCircle(cx, cy, radius, mMagnifierPaint);
        mMagnifierPaint.setShader(null);
        float cross = dp2px(MAGNIFIER_CROSS_LINE_LENGTH);
        canvas.drawLine(cx - cross, cy, cx + cross, cy, mMagnifierCrossPaint);
        canvas.drawLine(cx, cy - cross, cx, cy + cross, mMagnifierCrossPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no frame or no usable matrix, the view handles touches as a plain ImageView.
        if (!checkPoints(mCropPoints) || !updateDrawMatrix()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggingPoint = findTouchedPoint(event.getX(), event.getY());
                if (mDraggingPoint == NONE) {
                    // Touches away from every handle are left to ImageView.
                    return super.onTouchEvent(event);
                }
                if (getParent() != null) {
                    // Stops a scrolling or paging parent from taking the gesture once a handle is
                    // grabbed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Recorded here so the first MOVE measures its step from the down position.
                mTouchX = event.getX();
                mTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDraggingPoint == NONE) {
                    return super.onTouchEvent(event);
                }
                // movePoint reads the previous mTouchX and mTouchY, so they are only updated after
                // it.
                movePoint(event.getX(), event.getY());
                mTouchX = event.getX();
                mTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDraggingPoint == NONE) {
                    return super.onTouchEvent(event);
                }
                mDraggingPoint = NONE;
                invalidate();
                return true;
            default:
                // Other actions, such as a second finger, are consumed while a handle is held.
                return mDraggingPoint != NONE || super.onTouchEvent(event);
        }
    }

    private int findTouchedPoint(float x, float y) {
        float[] pts = toView(mCropPoints);
        float catchDistance = dp2px(TOUCH_POINT_CATCH_DISTANCE + POINT_RADIUS);
        int found = NONE;
        float best = catchDistance;
        for (int i = 0; i < 4; i++) {
            float d = (float) Math.hypot(pts[i * 2] - x, pts[i * 2 + 1] - y);
            // Because best shrinks as matches are found, the nearest corner wins; on an exact tie,
            // the later index wins.
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        // Midpoints are only tried when no corner is in reach, so on a small frame the corners
        // take priority.
        if (found == NONE && mShowEdgeMidPoint) {
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                float d = (float) Math.hypot((pts[i * 2] + pts[j * 2]) / 2 - x, (pts[i * 2 + 1] + pts[j * 2 + 1]) / 2 - y);
                if (d <= best) {
                    best = d;
                    found = 4 + i;
                }
            }
        }
        return found;
    }

    /**
     * A corner follows the finger; an edge midpoint moves both ends of its edge by the same step.
     * Points stay inside the bitmap.
     */
    private void movePoint(float x, float y) {
        Bitmap bitmap = getBitmap();
        float[] now = {x, y, mTouchX, mTouchY};
        // Converts the current and previous finger positions to bitmap pixels in one call.
        mInverseMatrix.mapPoints(now);
        if (mDraggingPoint < 4) {
            // A corner jumps to the finger's position in bitmap pixels, rounded and clamped.
            mCropPoints[mDraggingPoint] = clampPoint(Math.round(now[0]), Math.round(now[1]), bitmap);
            return;
        }
        int i = mDraggingPoint - 4;
        int j = (i + 1) % 4;
        // A midpoint moves by the finger's step, not to the finger: both ends shift by the same dx
        // and dy. At a draw scale of 0.5, a 10 px finger step moves them 20 bitmap pixels.
        float dx = now[0] - now[2];
        float dy = now[1] - now[3];
        // Each end is clamped on its own, so at the bitmap's edge one end can stop while the other
        // keeps moving, which tilts the edge.
        mCropPoints[i] = clampPoint(Math.round(mCropPoints[i].x + dx), Math.round(mCropPoints[i].y + dy), bitmap);
        mCropPoints[j] = clampPoint(Math.round(mCropPoints[j].x + dx), Math.round(mCropPoints[j].y + dy), bitmap);
    }

    private Point clampPoint(int x, int y, Bitmap bitmap) {
        // The allowed range is 0..width and 0..height inclusive, matching the corners
        // setFullImgCrop uses.
        return new Point(Math.max(0, Math.min(bitmap.getWidth(), x)), Math.max(0, Math.min(bitmap.getHeight(), y)));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private float dp2px(float dp) {
        return dp * mDensity;
    }
}
