/*
 * Runs the inherited track() repeatedly on a dedicated thread until it is interrupted, the stop
 * flag is set or a TrackingException is thrown, then calls innerShutdown(). shutdown() resets the
 * workflow to IDLE, stops frame accumulation and shuts down the tracker so that a blocked tracking
 * call can return. It then sets the stop flag, interrupts and joins the thread, and clears the
 * thread and tracker references.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.exceptions.ExceptionHandler;
import com.huawei.hms.mlkit.ocr.impl.exceptions.TrackingException;

import java.util.concurrent.atomic.AtomicBoolean;

public class TrackingLoop extends TrackingWorkflow {
    public static final String TAG = "TrackingLoop";

    public AtomicBoolean shouldStopTrackThreadAtomic;

    public Thread trackingThread;

    public TrackingLoop() {
        shouldStopTrackThreadAtomic = new AtomicBoolean(false);
    }

    public boolean isRunning() {
        return trackingThread != null;
    }

    /**
     * Reports whether a stop was requested, not whether the thread has actually exited.
     */
    public boolean isStopped() {
        return shouldStopTrackThreadAtomic.get();
    }

    @Override
    public void onTrackingStart() throws IllegalStateException {
        shouldStopTrackThreadAtomic.set(false);
        trackingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted() && !shouldStopTrackThreadAtomic.get()) {
                        try {
                            track();
                        } catch (TrackingException e) {
                            Log.e(TAG, "Tracking exception raised:" + String.valueOf(e));
                            break;
                        }
                    }
                    // Runs whether the loop ended by the stop flag, an interrupt or a tracking
                    // exception.
                    innerShutdown();
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
        });

        // Logs throwables that escape the run body's catch of Exception.
        trackingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "track failed : " + String.valueOf(e));
            }
        });
        trackingThread.start();
    }

    @Override
    public void shutdown() {
        super.state = State.IDLE;
        stopFramesAccumulation();
        // The tracker is shut down before the join so that a tracking call waiting for a frame can
        // finish and the join can return.
        if (null != this.tracker) {
            tracker.shutdown();
        }
        if (trackingThread != null) {
            shouldStopTrackThreadAtomic.set(true);
            try {
                trackingThread.interrupt();
                trackingThread.join();
            } catch (InterruptedException ignored) {
            }

            // Cleared even when the join was interrupted, after which isRunning() reports false.
            trackingThread = null;
        }
        this.tracker = null;
    }
}
