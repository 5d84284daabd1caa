/*
 * Full-view touch layer that turns touches into focus taps and horizontal swipes, and plays a
 * focus-marker animation. It intercepts every touch, so children never receive events. A down
 * records the start point, moves build a swipe offset, and an up either fires a swipe once the
 * offset reaches a quarter of the view width or, if the finger stayed within TAP_MOVE_LIMIT, hands
 * off to handleTap. A single tap is confirmed after HIDE_DELAY, and a second tap in that window
 * cancels it. A confirmed tap is turned into width and height ratios, animated and passed to
 * FocusAreaTapListener. frameRect mirrors the view size.
 */
package cc.prirelia.camera.document;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cc.prirelia.camera.R;

public class FocusMarkerDocLayout extends FrameLayout {
    /**
     * A second tap within this many milliseconds cancels the pending focus tap.
     */
    public static final int HIDE_DELAY = 300; // время паузы для скрытия маркера
    /**
     * Milliseconds after a down before longPressRunnable clears pressPending.
     */
    public static final int LONG_PRESS_DELAY = 150;
    /**
     * Pixels of movement on either axis beyond which a touch is no longer a tap.
     */
    public static final int TAP_MOVE_LIMIT = 100;
    public int downX = 0, downY = 0, lastX = 0, lastY = 0; // фиксируем начальные и последние координаты нажатия на вью
    public MotionEvent downEvent;
    public boolean pressPending = false; // true во время нажатия
    public boolean tapPending = false; // true при первом нажатии
    public static final String TAG = FocusMarkerDocLayout.class.getSimpleName();


    /**
     * Only clears pressPending; no long-press action follows in this class.
     */
    public Runnable longPressRunnable = () -> {
        if (pressPending) {
            pressPending = false;
        } else {
            // отпустили раньше
        }
    };

    public FocusAreaTapListener focusAreaTapListener;

    public FrameLayout frameContainer;
    public ImageView fillImage;
    /**
     * Kept equal to the view bounds by onSizeChanged; used for the swipe threshold and for turning
     * ratios back to pixels.
     */
    public Rect frameRect = new Rect();

    // логика жестов
    public Runnable hideRunnable = () -> {
        if (tapPending) {
            tapPending = false;

            float centerXRatio = (float) downX / getWidth();
            float centerYRatio = (float) downY / getHeight();
            notifyFocusTap(centerXRatio, centerYRatio);
        } else {
            // был двойной тап. Маркер не отображаем
        }
    };
    public SwipeListener swipeListener;
    public boolean swiping;
    public int touchSlop;
    /**
     * Sum of previousX - lastX while swiping, so a finger moving left makes it positive.
     */
    public int swipeOffset = 0;
    public int previousX = 0;


    public FocusMarkerDocLayout(@NonNull Context context) {
        this(context, null);
    }

    public FocusMarkerDocLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_focus_marker, this);

        frameContainer = findViewById(R.id.focusMarkerContainer);
        fillImage = findViewById(R.id.fill);
        // The marker stays invisible until the first confirmed tap animates it in.
        frameContainer.setAlpha(0f);

        final ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // перехватываем событие, чтобы оно не дошло до дочерних вью
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downEvent = event;
                previousX = downX = (int) event.getX();
                downY = (int) event.getY();
                pressPending = true;
                postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                break;
            case MotionEvent.ACTION_MOVE:
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                if (Math.abs(lastX - downX) > TAP_MOVE_LIMIT || (Math.abs(lastY - downY) > TAP_MOVE_LIMIT)) {
                    pressPending = false;
                    removeCallbacks(longPressRunnable);
                }

                // Once set, swiping stays true until up or cancel, even if vertical movement later
                // grows.
                if (Math.abs(lastX - downX) > touchSlop && Math.abs(lastY - downY) < touchSlop) {
                    swiping = true;
                }
                // previousX is advanced on every move, so movement before swiping turns true is
                // never added to swipeOffset. For example, a step from x 500 to 400 adds 100.
                int deltaX = previousX - lastX;
                previousX = lastX;
                if (Math.abs(lastX - downX) >= 0 && this.swiping)  {
                    swipeOffset += deltaX;
                }
                break;

            case MotionEvent.ACTION_UP:
                swiping = false;
                // With a width of 1080 the threshold is 270 (integer division). A positive offset,
                // meaning the finger moved left, calls onSwipeLeft.
                if (Math.abs(swipeOffset) >= frameRect.width() / 4 && swipeListener != null) {
                    if (swipeOffset > 0) {
                        swipeListener.onSwipeLeft();
                    } else {
                        swipeListener.onSwipeRight();
                    }
                }
                swipeOffset = 0;

                lastX = (int) event.getX();
                lastY = (int) event.getY();
                // Uses the up position against the down position, so a touch that wandered but
                // came back within the limit still counts as a tap.
                if (Math.abs(lastX - downX) > TAP_MOVE_LIMIT || (Math.abs(lastY - downY) > TAP_MOVE_LIMIT)) {
                    pressPending = false;
                    removeCallbacks(longPressRunnable);
                } else {

                    pressPending = false;
                    removeCallbacks(longPressRunnable);

                    handleTap();
                }


                break;

            // Resets press and swipe state without firing a tap or a swipe.
            case MotionEvent.ACTION_CANCEL:
                pressPending = false;
                removeCallbacks(longPressRunnable);
                swiping = false;
                swipeOffset = 0;
                break;
            default:
                String action = "irrelevant MotionEvent state:" + event.getAction();
                break;
        }
        return true;

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-size pass keeps the previous bounds.
        if (w > 0 && h > 0) {
            frameRect.left = 0;
            frameRect.top = 0;
            frameRect.right = w;
            frameRect.bottom = h;
        }
    }

    /**
     * Returns a copy, so callers cannot change the internal rect.
     */
    public Rect getFrameRect() {
        return new Rect(frameRect);
    }

    public void onMarkerHidden() {

    }

    /**
     * First tap arms hideRunnable. A second tap before it runs clears tapPending and removes it,
     * so a double tap sends no focus event.
     */
    public void handleTap() {
        if (tapPending) {
            // второй тап
            // скрываем маркер
            onMarkerHidden();
            tapPending = false;
            removeCallbacks(hideRunnable);
        } else {
            // первый тап
            tapPending = true;
            postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    /**
     * The animation starts before the listener is told.
     */
    public void notifyFocusTap(float centerXRatio, float centerYRatio) {
        showFocusAnimation(centerXRatio, centerYRatio);
        if (focusAreaTapListener != null) {
            focusAreaTapListener.onFocusAreaTapped(centerXRatio, centerYRatio);
        }
    }

    public void showFocusAnimation(float centerXRatio, float centerYRatio) {

        // Ratios are turned back into pixels, and the marker is shifted left and up by half of the
        // container's width.
        float centerXInPx = centerXRatio * frameRect.width();
        float centerYInPx = centerYRatio * frameRect.height();

        int x = (int) (centerXInPx - (frameContainer.getWidth() / 2));
        int y = (int) (centerYInPx - (frameContainer.getWidth() / 2));

        frameContainer.setTranslationX(x);
        frameContainer.setTranslationY(y);

        // The listeners are removed before cancelling, so the end callbacks of a previous run
        // cannot start a fade-out on the new marker.
        frameContainer.animate().setListener(null).cancel();
        fillImage.animate().setListener(null).cancel();

        fillImage.setScaleX(0);
        fillImage.setScaleY(0);
        fillImage.setAlpha(1f);
        frameContainer.setScaleX(1.36f);
        frameContainer.setScaleY(1.36f);
        frameContainer.setAlpha(1f);
        // The frame shrinks from 1.36 to 1 in 330 ms, then waits 750 ms and fades out over 800 ms.
        // The fill grows from 0 to 1 in 330 ms, then fades out over 800 ms.
        frameContainer.animate().scaleX(1.0f).scaleY(1.0f).setStartDelay(0).setDuration(330).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                frameContainer.animate().alpha(0f).setStartDelay(750).setDuration(800).setListener(null).start();
            }
        }).start();
        fillImage.animate().scaleX(1f).scaleY(1f).setDuration(330).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fillImage.animate().alpha(0f).setDuration(800).setListener(null).start();
            }
        }).start();

    }

    public void setFocusAreaTapListener(FocusAreaTapListener focusAreaTapListener) {
        this.focusAreaTapListener = focusAreaTapListener;
    }

    public interface FocusAreaTapListener {
        void onFocusAreaTapped(float centerXRatio, float centerYRatio);
    }

    /**
     * Directions name the finger's movement: onSwipeLeft fires when it travelled left.
     */
    public interface SwipeListener {
        void onSwipeRight();

        void onSwipeLeft();
    }

    public void setOnSwipeGestureListener(SwipeListener listener) {
        swipeListener = listener;
    }

}
