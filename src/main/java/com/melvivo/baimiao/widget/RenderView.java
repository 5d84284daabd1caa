/*
 * Base SurfaceView that draws on its own thread. When the surface is created it starts a
 * RenderThread. About every 16 ms that thread locks the canvas, passes it either to the
 * FrameRenderers from getRenderers or to drawFrame, and posts it. surfaceDestroyed stops the loop
 * under the same lock the thread holds while drawing.
 */
package com.melvivo.baimiao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public abstract class RenderView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Shared by the render thread and surfaceDestroyed so a frame and a stop request never
     * overlap.
     */
    public final Object lock = new Object();

    public static void dispatchFrame(RenderView view, Canvas canvas, long elapsedMillis) {
        view.dispatchToRenderers(canvas, elapsedMillis);
    }

    public List<RenderView.FrameRenderer> renderers;

    public interface FrameRenderer {
        void render(Canvas canvas, long elapsedMillis);
    }

    public RenderView(Context context) {
        this(context, null);
    }

    public RenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returning null, as here, sends every frame to drawFrame; a subclass that returns an empty
     * list makes surfaceCreated throw.
     */
    public List<FrameRenderer> getRenderers() {
        return null;
    }

    public void drawFrame(Canvas canvas, long elapsedMillis) {

    }

    public RenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderers = getRenderers();
        if (renderers != null && renderers.isEmpty()) {
            throw new IllegalStateException();
        }
        renderThread = new RenderThread(holder);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    /**
     * Renderers run in list order on the render thread; drawFrame is used only when there is no
     * list.
     */
    private void dispatchToRenderers(Canvas canvas, long elapsedMillis) {
        if (renderers != null) {
            int size = renderers.size();
            for (int i = 0; i < size; i++) {
                renderers.get(i).render(canvas, elapsedMillis);
            }
        } else {
            drawFrame(canvas, elapsedMillis);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Taking the lock makes this wait for any frame in progress to be posted before the thread
        // is told to stop.
        synchronized (lock) {
            renderThread.setRunning(false);
        }
    }

    public RenderThread renderThread;

    public class RenderThread extends Thread {

        public boolean running = true;

        public static final long FRAME_INTERVAL_MS = 16L;

        public SurfaceHolder holder;

        public RenderThread(SurfaceHolder holder) {
            super("RenderThread");
            this.holder = holder;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            // Elapsed time passed to renderers is measured in milliseconds from the thread's
            // start, not between frames.
            long startTime = System.currentTimeMillis();
            while (true) {
                // The lock is held from lockCanvas to unlockCanvasAndPost, while the sleep happens
                // outside it, so surfaceDestroyed can get in between frames.
                synchronized (lock) {
                    if (!running) {
                        break;
                    }
                    Canvas canvas = holder.lockCanvas();
                    if (canvas != null) {
                        dispatchFrame(RenderView.this, canvas, System.currentTimeMillis() - startTime);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
