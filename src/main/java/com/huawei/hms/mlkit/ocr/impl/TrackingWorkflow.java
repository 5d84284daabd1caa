/*
 * Drives one Tracker through the IDLE and TRACKING states, feeding it camera frames and recording
 * when its tracked geometry stops being valid. Frames from addFrameToTrack go to a backlog buffer
 * while accumulation is on, and to the current tracker while tracking. startTracking builds a new
 * Tracker from the initial FrameInfo plus that backlog, then gives the workflow a fresh, empty
 * backlog. track() runs one tracking step, and the failure it may detect is read through
 * getTrackingFailure. Within this class the tracker, backlog, state and accumulation flag change
 * only while the lock is held, although the tracker and state are also read without it. Frames
 * added before startTracking reach the new tracker only if startFramesAccumulation was called
 * first, because in IDLE addFrameToTrack keeps them nowhere else.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.datastructure.FrameInfo;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrImage;
import com.huawei.hms.mlkit.ocr.impl.datastructure.TrackingFrameBuffer;
import com.huawei.hms.mlkit.ocr.impl.exceptions.TrackingException;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * used to process tracking workflow
 */
public class TrackingWorkflow {
    public static final String TAG = TrackingWorkflow.class.getSimpleName();

    /**
     * Null while IDLE and non-null while TRACKING; readers that skip the lock copy it into a local
     * first, so the null check and the call see the same object.
     */
    public Tracker tracker;
    public volatile State state = State.IDLE;
    /**
     * Frames collected while accumulateFrames is true. startTracking hands them to the next
     * Tracker and stopFramesAccumulation releases them; either way the buffer is then replaced by
     * an empty one.
     */
    public TrackingFrameBuffer backlogState = new TrackingFrameBuffer();

    public volatile boolean accumulateFrames = false;
    public final Lock lock = new ReentrantLock();
    /**
     * Set to true by checkTrackingFailure. Only setTrackingFailure clears it, so starting a new
     * tracker leaves an earlier failure reported.
     */
    public boolean trackingFailure = false;

    /**
     * tracking work flow state.
     */
    public enum State {
        IDLE, TRACKING
    }

    /**
     * Called under lock, and only on the tracker that just tracked. It does nothing until the
     * tracker has an output frame. After that, if the tracker has not already flagged a failure
     * and GeometryUtils rejects the output's rotated rects, the failure is recorded on both the
     * tracker and this workflow.
     */
    private void checkTrackingFailure() {
        boolean hasTrackingFailure = tracker.getTrackingFailure();
        if (tracker.getFrameOut() == null) {
            return;
        }
        if (!hasTrackingFailure
                && !GeometryUtils.checkValidTracking(tracker.getFrameOut().getRotatedRects())) {
            tracker.setTrackingFailure(true);
            trackingFailure = true;
        }
    }

    /**
     * Requires that no tracker exists. The backlog is given to the new Tracker and then replaced,
     * so frames accumulated later do not land in a buffer the tracker now holds. State becomes
     * TRACKING before onTrackingStart runs, so an exception from the hook leaves the workflow
     * tracking.
     */
    private void idleToTracking(FrameInfo frameIn) throws TrackingException {
        if (tracker != null) {
            throw new IllegalStateException("idleToReTracking: tracker != null");
        }
        tracker = new Tracker(frameIn, backlogState);
        backlogState = new TrackingFrameBuffer();

        state = State.TRACKING;
        onTrackingStart();
    }

    /**
     * The replacement is built before the old tracker is shut down, so the tracker field is never
     * null in TRACKING. The old tracker receives the new initial frame in its shutdown call.
     */
    private void trackingToTracking(FrameInfo frameIn) throws TrackingException {
        if (tracker == null) {
            throw new IllegalStateException("trackingToTracking: tracker == null, while in TRACKING state");
        } else {
            String.format(Locale.ROOT, "swaping tracker, old tracker %s", tracker.getTrackerID());
            Tracker oldTracker = tracker;
            tracker = new Tracker(frameIn, backlogState);
            oldTracker.shutdown(frameIn);
            backlogState = new TrackingFrameBuffer();
        }
    }

    /**
     * add the frame information to tracking frames buffer.
     *
     * @param frame single frame information.
     */
    public void addFrameToTrack(OcrImage frame) {
        String.format(Locale.ROOT, "Added frame to track in %s state", state);
        lock.lock();
        try {
            if (accumulateFrames) {
                String.format(Locale.ROOT, "adding image %d to blocked buffer", frame.getImageID());
                backlogState.addFrame(frame);
            }

            // In IDLE the frame reaches no tracker and is kept only if it was added to the backlog
            // above.
            switch (state) {
                case IDLE:
                    break;
                case TRACKING:
                    String.format(Locale.ROOT, "image %d is adding to %s buffer!", frame.getImageID(),
                            tracker.getTrackerID());
                    tracker.addFrame(frame);
                    break;
                default:
                    break;
            }
            // Frees the image's bitmaps if its use counter is still zero here, which covers a
            // frame that no buffer took.
            frame.checkCanRelease();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets frame out.
     *
     * @return frame
     */
    public FrameInfo getFrameOut() {
        // A single read of the field, so a concurrent innerShutdown cannot null it between the
        // check and the call.
        Tracker currentTracker = tracker;
        return currentTracker != null ? currentTracker.getFrameOut() : null;
    }

    public boolean getTrackingFailure() {
        return trackingFailure;
    }

    /**
     * Check current state of tracker(viewPort) and decide whether it needs to size expanded.
     * When text size out of frame size, insufficient coverage happen.
     *
     * @return true-need to change the size of viewPort, false-not need to change the size.
     */
    public boolean hasInsufficientCoverage() {
        Tracker currentTracker = tracker;
        if (currentTracker != null && state == State.TRACKING) {
            return currentTracker.hasInsufficientCoverage();
        } else {
            return false;
        }
    }

    public void innerShutdown() {
        lock.lock();
        try {
            if (tracker != null) {
                tracker.shutdown();
                tracker = null;
            }
            state = State.IDLE;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hook called under lock right after leaving IDLE; empty here, and not called when one tracker
     * replaces another.
     */
    public void onTrackingStart() throws TrackingException {
    }

    public void setTrackingFailure(boolean trackingFailure) {
        this.trackingFailure = trackingFailure;
    }

    /**
     * Close tracker.
     */
    public void shutdown() {
        innerShutdown();
    }

    /**
     * start accumulating frames.
     */
    public void startFramesAccumulation() {
        lock.lock();
        accumulateFrames = true;
        lock.unlock();
    }

    /**
     * set the frame information as the initial frame to track according to current state.
     *
     * @param frameIn frame information
     * @throws TrackingException TrackingException
     */
    public void startTracking(FrameInfo frameIn) throws TrackingException {
        String.format(Locale.ROOT, "TrackingWorkflow: Set initial frame in %s state", state);
        lock.lock();
        // Accumulation ends before the backlog is handed over, so no further frame is added to
        // that buffer.
        accumulateFrames = false;

        try {
            switch (state) {
                case IDLE:
                    idleToTracking(frameIn);
                    break;
                case TRACKING:
                    trackingToTracking(frameIn);
                    break;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * stop accumulating frames.
     */
    public void stopFramesAccumulation() {
        lock.lock();
        // Discards the backlog only while accumulating; a call at any other time just logs and
        // keeps the current buffer.
        if (accumulateFrames) {
            accumulateFrames = false;
            backlogState.releaseAll();
            backlogState = new TrackingFrameBuffer();
        } else {
            Log.e(TAG, "stop accumulation is called while not accumulation!");
        }
        lock.unlock();
    }

    /**
     * execute tracking operation according to current state of tracking workflow.
     *
     * @return whether execute tracking operation successfully.
     * @throws TrackingException TrackingException
     */
    public boolean track() throws TrackingException {
        // The lock covers the state check and the failure check, not the tracking itself.
        lock.lock();
        // Records whether this thread holds the lock, so finally unlocks only in that case; if
        // currentTracker.track() throws while the lock is released, no unlock is attempted.
        boolean isLocked = true;
        boolean isTrackSucceeded = false;
        String.format(Locale.ROOT, "TrackingWorkflow: Tracking called in %s state", state);
        try {
            switch (state) {
                // In IDLE nothing is tracked and false is returned.
                case IDLE:
                    break;
                case TRACKING:
                    Tracker currentTracker = tracker;
                    // tracking runs without holding the lock
                    lock.unlock();
                    isLocked = false;
                    // Running unlocked lets addFrameToTrack and startTracking proceed meanwhile,
                    // so the tracker may be swapped before the lock is taken again.
                    isTrackSucceeded = currentTracker.track();
                    lock.lock();
                    isLocked = true;
                    // If another tracker was installed during the step, the failure check is
                    // skipped, but this step's result is still returned.
                    if (tracker == currentTracker) {
                        checkTrackingFailure();
                    }
                    break;
                default:
                    isTrackSucceeded = true;
                    break;
            }
        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }
        return isTrackSucceeded;
    }
}
