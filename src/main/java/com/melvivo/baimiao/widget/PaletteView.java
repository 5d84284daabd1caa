/*
 * A finger-drawing surface that paints pen and eraser strokes into an off-screen bitmap and shows
 * that bitmap in onDraw, plus a mode for dragging out a translucent rectangle. While the finger
 * moves, touch events build a Path and draw it straight into the bitmap; on lift the path and a
 * copy of the current paint are saved as a Stroke on undoStack. Undo and redo move strokes between
 * undoStack and redoStack, then replay all of undoStack onto a cleared bitmap, so the picture is
 * rebuilt from history rather than patched. The dirty flag tracks whether the canvas has content
 * and gates eraser input, and callback.onChanged fires after each history change and after clear.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PaletteView extends View {
    public static final String TAG = PaletteView.class.getSimpleName();
    /**
     * Together the two stacks hold at most this many strokes: saving drops the oldest at the cap
     * and clears redoStack, and undo and redo only move strokes from one stack to the other.
     */
    public static final int MAX_HISTORY_SIZE = 20;
    // 调色板模式
    public Mode mode = Mode.DRAW;
    /*Paint*/
    public Paint penPaint;// 画笔
    public Paint rectPaint;
    public float penWidth;// 画笔宽度
    public float eraserWidth; // 橡皮宽度
    /**
     * CLEAR Porter-Duff mode: a path drawn with it sets the bitmap's pixels to transparent instead
     * of painting colour, which is how erasing works.
     */
    public Xfermode eraserXfermode; // 橡皮模式
    /*Stroke*/
    public List<Stroke> undoStack; // 保存画笔过的笔迹
    public List<Stroke> redoStack; // 保存撤销的画笔笔迹
    public Path currentPath; // 当前笔迹
    /**
     * Previous touch point, used as the control point of the next curve segment.
     */
    public float lastX;
    public float lastY;
    /*Canvas*/
    public Canvas canvas;
    public Bitmap bitmap; // 画笔的背景图
    /**
     * Set by saving or redoing a stroke, and cleared by clear() and by undoing the last remaining
     * stroke; while false, eraser moves and lifts are ignored.
     */
    public boolean dirty; // 是否有过写操作
    public ChangeListener callback; // 回调
    /*DragRect*/
    public RectF rect;
    /**
     * downX/downY hold where the current rectangle gesture started; rectLeft, rectTop, rectWidth
     * and rectHeight hold the rectangle as it stood after the last lift, and the hit tests and the
     * CENTER drag measure from them.
     */
    public float downX, downY;
    public float rectLeft, rectTop, rectWidth, rectHeight;
    /**
     * Half-width, in pixels, of the grab zone on each side of a rectangle edge or corner.
     */
    public static final float TOUCH_TOLERANCE = 20;
    /**
     * Part of the rectangle the current gesture drags; chosen on ACTION_DOWN and read on each
     * ACTION_MOVE.
     */
    public DragHandle handle = DragHandle.OUTER;
    /**
     * In pixels; a new rectangle starts growing only after the finger is farther than this from
     * its start point.
     */
    public int touchSlop; // 触发移动事件最短距离
    public long lastTimestamp = 0L;
    // 按下的时间
    public long clickStartTime = 0;

    public PaletteView(Context context) {
        this(context, null);
    }

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed by getBitmap, which copies the drawing cache.
        setDrawingCacheEnabled(true);// 使用缓存
        initPaint();
        initTouchSlop();
    }

    // 初始化画笔
    private void initPaint() {
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setFilterBitmap(true);// 开启位图过滤
        penPaint.setStrokeJoin(Paint.Join.ROUND);// 设置外边缘
        penPaint.setStrokeCap(Paint.Cap.ROUND);// 形状,圆形

        penWidth = 20.f;
        eraserWidth = 40.f;
        // penPaint starts with the pen width; setMode swaps in eraserWidth when it leaves DRAW and
        // restores penWidth when it returns.
        penPaint.setStrokeWidth(penWidth);
        penPaint.setColor(0xff469456);
        // 重置矩形
        rect = new RectF();
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        rectPaint.setStyle(Paint.Style.FILL);// 内部填充
        // Same green as the pen but with alpha 0x80, about half opacity, so strokes under the
        // rectangle stay visible.
        rectPaint.setColor(0x80469456);

        eraserXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Uses getWidth/getHeight, so it has to run after the view has a size; it is called lazily
     * from the first ACTION_MOVE. The canvas draws into this bitmap, not onto the screen.
     */
    private void initCanvas() {
        // Bitmap.Config.ARGB_8888 32位透明
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    // 重画笔迹
    private void redraw() {
        // No stroke has been saved yet, or the bitmap does not exist yet, so there is nothing to replay.
        if (undoStack == null || bitmap == null) return;
        // Replays every saved stroke in order onto a cleared bitmap. Order matters: an eraser
        // stroke clears only what was drawn before it, so replaying it earlier would erase
        // nothing.
        bitmap.eraseColor(Color.TRANSPARENT);// 清除掉屏幕
        for (Stroke stroke : undoStack) {
            stroke.draw(canvas);// 将每个笔迹绘制再画布上
        }
        invalidate(); // 使画布生效
    }

    // 保存笔迹
    private void saveStroke() {
        // The stack is created on the first save. At 20 strokes the oldest, at index 0, is dropped
        // before the new one is added, keeping the newest 20.
        if (undoStack == null) {
            undoStack = new ArrayList<>(MAX_HISTORY_SIZE);
        } else if (undoStack.size() == MAX_HISTORY_SIZE) {
            undoStack.remove(0);
        }
        // Both are copied because currentPath is reset on lift and penPaint changes with
        // setPenColor, setPenAlpha and setMode, while a saved stroke must keep the look it had
        // when drawn.
        Path newPath = new Path(currentPath);// 拷贝当前的涂鸦
        Paint newPaint = new Paint(penPaint); // 拷贝现在画笔的样式
        PathStroke newStroke = new PathStroke();
        newStroke.path = newPath;
        newStroke.paint = newPaint;
        undoStack.add(newStroke);
        // Strokes undone before this new stroke can no longer be redone, so they are dropped.
        if (redoStack != null) redoStack.clear();
        dirty = true;
        if (callback != null) {
            callback.onChanged();// 改变回调
        }
    }

    /**
     * 调用getDrawingCache 得到的是view的截图bitmap
     */
    public Bitmap getBitmap() {
        // Copies the view's rendered snapshot, background included, and then discards the cache so
        // the next call renders afresh.
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        destroyDrawingCache();
        return bitmap;
    }

    /**
     * 当前前进是否可用
     */
    public boolean canRedo() {
        return redoStack != null && redoStack.size() > 0;
    }

    /**
     * 当前撤销是否可用
     */
    public boolean canUndo() {
        return undoStack != null && undoStack.size() > 0;
    }

    /**
     * 清除画笔
     */
    public void clear() {
        // Does nothing until the bitmap exists, which first happens on an ACTION_MOVE.
        if (bitmap == null) return;
        if (undoStack != null) undoStack.clear();
        if (redoStack != null) redoStack.clear();
        dirty = false;
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
        if (callback != null) {
            callback.onChanged();
        }
    }

    /**
     * 画笔前进一步
     */
    public void redo() {
        // Pops the most recently undone stroke back onto undoStack and replays history. undoStack
        // is non-null here, because strokes only reach redoStack from undoStack.
        int stackSize = redoStack == null ? 0 : redoStack.size();
        if (stackSize > 0) {
            Stroke stroke = redoStack.remove(stackSize - 1);
            undoStack.add(stroke);
            dirty = true;
            redraw();
            if (callback != null) {
                callback.onChanged();
            }
        }
    }

    /**
     * 返回上一操作
     */
    public void undo() {
        int stackSize = undoStack == null ? 0 : undoStack.size();
        if (stackSize > 0) {
            // Takes the newest stroke off, keeps it for redo, and rebuilds the bitmap from the
            // strokes that remain.
            Stroke stroke = undoStack.remove(stackSize - 1);
            if (redoStack == null) {
                redoStack = new ArrayList<>(MAX_HISTORY_SIZE);
            }
            // Removing the only stroke leaves the canvas blank, so the eraser ignores input until
            // something is drawn again.
            if (stackSize == 1) {
                dirty = false;
            }

            redoStack.add(stroke);
            redraw();
            if (callback != null) {
                callback.onChanged();
            }
        }
    }

    // 返回当前模式
    public Mode getMode() {
        return mode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first move there is no bitmap, and the view shows only its background.
        if (bitmap != null) {
            // 将图画展现于view上（即：把[调色板bitmap]画到了画布上）
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    // 拦截触摸
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        // The mask strips the pointer-index bits; a second finger's down and up arrive as
        // ACTION_POINTER_DOWN/UP and match no case here.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //按下
            case MotionEvent.ACTION_DOWN:
                // DRAW and ERASER start a path, and DRAW_RECT picks a drag handle on down.
                if (mode == Mode.DRAW || mode == Mode.ERASER) {
                    clickStartTime = System.currentTimeMillis();//按下的时间
                    lastX = currentX;
                    lastY = currentY;
                    // The same Path object is reused for every stroke; ACTION_UP resets it once
                    // its copy is saved.
                    if (currentPath == null) {
                        currentPath = new Path();
                    }
                    // 把路径的起点移动到屏幕的某个点 x = lastX, y = LastY
                    currentPath.moveTo(currentX, currentY);
                } else if (mode == Mode.DRAW_RECT) {
                    // 矩形开始高亮:增加九个点位控制大小
                    downX = event.getX();
                    downY = event.getY();
                    // Hit tests run corners first, then edges, then the interior, and the first
                    // match wins. Each zone spans TOUCH_TOLERANCE on both sides of an edge.
                    // Example with rectLeft 100, rectTop 50, width 200 and height 100: a down at
                    // (110, 60) lies within x 80..120 and y 30..70, so LEFT_TOP; a down at (200,
                    // 100) misses every edge band and lands in the interior x 120..280, y 70..130,
                    // so CENTER.
                    if (downX > rectLeft - TOUCH_TOLERANCE && downX < rectLeft + TOUCH_TOLERANCE && downY > rectTop - TOUCH_TOLERANCE && downY < rectTop + TOUCH_TOLERANCE) {
                        handle = DragHandle.LEFT_TOP;
                        return true;
                    }
                    if (downX > rectLeft + rectWidth - TOUCH_TOLERANCE && downX < rectLeft + rectWidth + TOUCH_TOLERANCE && downY > rectTop - TOUCH_TOLERANCE && downY < rectTop + TOUCH_TOLERANCE) {
                        handle = DragHandle.RIGHT_TOP;
                        return true;
                    }
                    if (downX > rectLeft - TOUCH_TOLERANCE && downX < rectLeft + TOUCH_TOLERANCE && downY > rectTop + rectHeight - TOUCH_TOLERANCE && downY < rectTop + rectHeight + TOUCH_TOLERANCE) {
                        handle = DragHandle.LEFT_BOTTOM;
                        return true;
                    }
                    if (downX > rectLeft + rectWidth - TOUCH_TOLERANCE && downX < rectLeft + rectWidth + TOUCH_TOLERANCE && downY > rectTop + rectHeight - TOUCH_TOLERANCE && downY < rectTop + rectHeight + TOUCH_TOLERANCE) {
                        handle = DragHandle.RIGHT_BOTTOM;
                    } else if (downX > rectLeft - TOUCH_TOLERANCE && downX < rectLeft + TOUCH_TOLERANCE && downY > rectTop + TOUCH_TOLERANCE && downY < rectTop + rectHeight + TOUCH_TOLERANCE) {
                        handle = DragHandle.LEFT;
                        return true;
                    } else if (downX > rectLeft + TOUCH_TOLERANCE && downX < rectLeft + rectWidth - TOUCH_TOLERANCE && downY > rectTop - TOUCH_TOLERANCE && downY < rectTop + TOUCH_TOLERANCE) {
                        handle = DragHandle.TOP;
                        return true;
                    } else if (downX > rectLeft + rectWidth - TOUCH_TOLERANCE && downX < rectLeft + rectWidth + TOUCH_TOLERANCE && downY > rectTop + TOUCH_TOLERANCE && downY < rectTop + rectHeight - TOUCH_TOLERANCE) {
                        handle = DragHandle.RIGHT;
                        return true;
                    } else if (downX > rectLeft + TOUCH_TOLERANCE && downX < rectLeft + rectWidth + TOUCH_TOLERANCE && downY > rectTop + rectHeight - TOUCH_TOLERANCE && downY < rectTop + rectHeight + TOUCH_TOLERANCE) {
                        handle = DragHandle.BOTTOM;
                        return true;
                    } else if (downX > rectLeft + TOUCH_TOLERANCE && downX < rectLeft + rectWidth - TOUCH_TOLERANCE && downY > rectTop + TOUCH_TOLERANCE && downY < rectTop + rectHeight - TOUCH_TOLERANCE) {
                        handle = DragHandle.CENTER;
                        return true;
                    } else {
                        // A touch outside every zone starts a new rectangle at the down point with
                        // zero size.
                        rect.setEmpty();
                        rectLeft = event.getX();
                        rectTop = event.getY();
                        rect.set(new RectF(currentX, currentY, currentX, currentY));
                        handle = DragHandle.OUTER;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Created here rather than in the constructor because the view has no size until
                // it is laid out.
                if (bitmap == null) {// 初始化图画
                    initCanvas();
                }
                // An eraser move on a blank canvas is skipped, since there is nothing to erase.
                if (mode != Mode.ERASER || dirty) {
                    if (mode == Mode.DRAW || mode == Mode.ERASER) {
                        // 画二阶贝塞尔曲线
                        // quadTo(x1,y1,x2,y2): 画一条第一个控制点为(x1,y1),终点为(x2,y2)的曲线
                        currentPath.quadTo(lastX, lastY, (currentX + lastX) / 2, (currentY + lastY) / 2);
                        // Each segment is a quadratic curve controlled by the previous point and
                        // ending halfway to the new one, which rounds off corners. Example: last
                        // point (0, 0) and current point (10, 4) give a curve ending at (5, 2).
                        // The whole path so far is drawn into the bitmap again on each move.
                        canvas.drawPath(currentPath, penPaint);//画出当前的笔迹
                        lastX = currentX;
                        lastY = currentY;
                    } else if (mode == Mode.DRAW_RECT) {
                        // Each handle moves only the edges it owns, and the other edges keep their
                        // values in rect.
                        switch (handle) {
                            case LEFT_TOP:
                                rect.left = event.getX();
                                rect.top = event.getY();
                                break;
                            case RIGHT_TOP:
                                rect.right = event.getX();
                                rect.top = event.getY();
                                break;
                            case LEFT_BOTTOM:
                                rect.left = event.getX();
                                rect.bottom = event.getY();
                                break;
                            case RIGHT_BOTTOM:
                                rect.right = event.getX();
                                rect.bottom = event.getY();
                                break;
                            case LEFT:
                                rect.left = event.getX();
                                break;
                            case RIGHT:
                                rect.right = event.getX();
                                break;
                            case TOP:
                                rect.top = event.getY();
                                break;
                            case BOTTOM:
                                rect.bottom = event.getY();
                                break;
                            case CENTER:
                                // Shifts the stored rectangle by the finger's travel since the
                                // down point, keeping it rectWidth by rectHeight. Example: origin
                                // (100, 50), down at (200, 100), finger now at (230, 90) gives
                                // left 130 and top 40.
                                float shiftX = event.getX() - downX;
                                float shiftY = event.getY() - downY;
                                rect.left = rectLeft + shiftX;
                                rect.top = rectTop + shiftY;
                                rect.right = rect.left + rectWidth;
                                rect.bottom = rect.top + rectHeight;
                                break;
                            case OUTER:
                                // For a new rectangle, rectLeft/rectTop hold the start point; the
                                // corner follows the finger only once it is more than touchSlop
                                // away, so a tap leaves no sliver.
                                float moveX = event.getX() - rectLeft;
                                float moveY = event.getY() - rectTop;
                                float distance = (float) Math.sqrt(moveX * moveX + moveY * moveY);
                                if (distance > touchSlop) {
                                    rect.right = event.getX();
                                    rect.bottom = event.getY();
                                }
                                break;
                        }
                        // Dragged edges can cross, leaving left greater than right; a sorted copy
                        // is drawn so the rectangle still renders, while rect itself stays
                        // unsorted until the lift.
                        RectF rectF = new RectF(rect);
                        rectF.sort();
                        // The bitmap is rebuilt from the saved strokes before the rectangle is
                        // drawn, so only the latest rectangle frame shows. The rectangle is never
                        // saved as a stroke, so a later undo, redo or clear removes it.
                        bitmap.eraseColor(Color.TRANSPARENT);
                        if (undoStack != null) {
                            for (Stroke stroke : undoStack) {
                                stroke.draw(canvas);
                            }
                        }
                        canvas.drawRect(rectF, rectPaint);
                    }
                    invalidate();
                }
                break;
            // 抬笔
            case MotionEvent.ACTION_UP:
                if (mode == Mode.DRAW || mode == Mode.ERASER) {
                    long currentTime = System.currentTimeMillis();
                    // Every stroke is saved, except an eraser stroke on a blank canvas, which erased
                    // nothing. A press held longer than 300 ms is also logged.
                    if (currentTime - clickStartTime > 300) {
                        Log.i(TAG, "单击事件 : " + lastX + " , " + lastY);
                    }
                    if (mode == Mode.DRAW || dirty) {
                        saveStroke();// 保存笔迹
                    }
                    currentPath.reset();// 清除Path
                    // not invalidate here, because nothing changed visually
                } else if (mode == Mode.DRAW_RECT) {
                    // Normalises the rectangle and records it as the base for the next gesture's
                    // hit tests and CENTER drag.
                    rect.sort();
                    rectLeft = rect.left;
                    rectTop = rect.top;
                    rectWidth = rect.width();
                    rectHeight = rect.height();
                }
        }
        // Every event is consumed, even when a DRAW_RECT touch starts no drag, so this view
        // receives the rest of each gesture.
        return true;
    }

    // 设置回调
    public void setCallback(ChangeListener callback) {
        this.callback = callback;
    }

    // 设置橡皮尺寸
    public void setEraserSize(float eraserSize) {
        this.eraserWidth = eraserSize;
    }

    // 设置画笔模式
    public void setMode(Mode mode) {
        // Any mode other than DRAW, including DRAW_RECT, installs the CLEAR xfermode and the
        // eraser width. Nothing happens when the mode is unchanged, so a width given to
        // setPenRawSize or setEraserSize reaches penPaint only at the next real switch.
        if (mode != this.mode) {
            this.mode = mode;
            if (mode == Mode.DRAW) {
                penPaint.setXfermode(null);
                penPaint.setStrokeWidth(penWidth);
            } else {
                penPaint.setXfermode(eraserXfermode);
                penPaint.setStrokeWidth(eraserWidth);
            }
        }
    }

    // 设置笔尖透明度
    public void setPenAlpha(int alpha) {
        // Alters only the live paint; saved strokes keep their own copies.
        penPaint.setAlpha(alpha);
    }

    // 设置笔尖颜色
    public void setPenColor(int color) {
        penPaint.setColor(color);
    }

    // 设置笔宽
    public void setPenRawSize(float penSize) {
        this.penWidth = penSize;
    }


    public interface ChangeListener {
        void onChanged();
    }

    public enum DragHandle {
        LEFT, TOP, RIGHT, BOTTOM, CENTER, LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM, OUTER
    }

    public enum Mode {
        DRAW, DRAW_RECT, ERASER
    }

    /**
     * A replayable history entry: a paint captured when the stroke was saved, plus whatever shape
     * the subclass draws with it.
     */
    public static abstract class Stroke {
        public Paint paint;

        public abstract void draw(Canvas canvas);
    }

    public static class PathStroke extends Stroke {
        public Path path;

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);// 绘制笔迹
        }
    }

}
