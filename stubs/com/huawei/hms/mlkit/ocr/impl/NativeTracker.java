// Stand-in for the JNI text tracker of Huawei ML Kit's focus-shoot OCR (libjni_tracking is not available): a Java tracker that follows the whole frame's shift against the first frame.
package com.huawei.hms.mlkit.ocr.impl;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NativeTracker {
    /** at most this many grey samples across the frame */
    private static final int SAMPLES = 64;

    private static final AtomicLong NEXT_ID = new AtomicLong(0);

    private static final Map<Long, State> TRACKERS = new ConcurrentHashMap<>();

    private static class State {
        int[] grey;
        int step;
        int cols;
        int rows;
        int width;
        int height;
        float[] rects;
        float[] words;
        int shiftX;
        int shiftY;
    }

    /**
     * rects: 5 floats per line (cx, cy, w, h, angle) in the coordinates of the given bitmap; words:
     * x, y pairs as the caller gives them (full size). Returns a handle >= 0, or -1 without a bitmap.
     */
    public long initializeTracker(Bitmap bitmap, float[] rects, float[] words) {
        if (bitmap == null || rects == null) {
            return -1;
        }
        State state = new State();
        state.width = bitmap.getWidth();
        state.height = bitmap.getHeight();
        state.step = Math.max(1, Math.max(state.width, state.height) / SAMPLES);
        state.cols = Math.max(1, state.width / state.step);
        state.rows = Math.max(1, state.height / state.step);
        state.grey = sample(bitmap, state.step, state.cols, state.rows);
        state.rects = rects.clone();
        state.words = words == null ? new float[0] : words.clone();
        long id = NEXT_ID.getAndIncrement();
        TRACKERS.put(id, state);
        return id;
    }

    /**
     * The rects moved by the frame's shift against the first frame, followed by the word points
     * moved by the same shift at full size. An unknown handle gives an empty array.
     */
    public float[] updateTracker(long handle, Bitmap bitmap) {
        State state = TRACKERS.get(handle);
        if (state == null) {
            return new float[0];
        }
        if (bitmap != null && bitmap.getWidth() == state.width && bitmap.getHeight() == state.height) {
            int[] grey = sample(bitmap, state.step, state.cols, state.rows);
            int range = Math.max(1, Math.max(state.cols, state.rows) / 4);
            double best = Double.MAX_VALUE;
            for (int dy = -range; dy <= range; dy++) {
                for (int dx = -range; dx <= range; dx++) {
                    double diff = meanDifference(state, grey, dx, dy);
                    // on a tie the smaller shift wins
                    if (diff < best || (diff == best && Math.abs(dx) + Math.abs(dy)
                            < Math.abs(state.shiftX) + Math.abs(state.shiftY))) {
                        best = diff;
                        state.shiftX = dx;
                        state.shiftY = dy;
                    }
                }
            }
        }
        float moveX = state.shiftX * state.step;
        float moveY = state.shiftY * state.step;
        float[] out = new float[state.rects.length + state.words.length];
        for (int i = 0; i < state.rects.length; i++) {
            out[i] = state.rects[i] + (i % 5 == 0 ? moveX : i % 5 == 1 ? moveY : 0);
        }
        for (int i = 0; i < state.words.length; i++) {
            out[state.rects.length + i] = state.words[i] + 2 * (i % 2 == 0 ? moveX : moveY);
        }
        return out;
    }

    public void releaseTracker(long handle) {
        TRACKERS.remove(handle);
    }

    /**
     * Share of the moved rects' bounding boxes that still lies inside the frame.
     */
    static float coverageLeft(long handle) {
        State state = TRACKERS.get(handle);
        if (state == null || state.rects.length < 5) {
            return 1f;
        }
        double total = 0;
        double inside = 0;
        for (int i = 0; i + 4 < state.rects.length; i += 5) {
            double halfW = (Math.abs(state.rects[i + 2] * Math.cos(Math.toRadians(state.rects[i + 4])))
                    + Math.abs(state.rects[i + 3] * Math.sin(Math.toRadians(state.rects[i + 4])))) / 2;
            double halfH = (Math.abs(state.rects[i + 2] * Math.sin(Math.toRadians(state.rects[i + 4])))
                    + Math.abs(state.rects[i + 3] * Math.cos(Math.toRadians(state.rects[i + 4])))) / 2;
            double cx = state.rects[i] + state.shiftX * state.step;
            double cy = state.rects[i + 1] + state.shiftY * state.step;
            total += 4 * halfW * halfH;
            double w = Math.min(cx + halfW, state.width) - Math.max(cx - halfW, 0);
            double h = Math.min(cy + halfH, state.height) - Math.max(cy - halfH, 0);
            if (w > 0 && h > 0) {
                inside += w * h;
            }
        }
        return total <= 0 ? 1f : (float) (inside / total);
    }

    /**
     * Mean absolute grey difference between the first frame moved by (dx, dy) samples and the new
     * frame, over the samples both cover.
     */
    private static double meanDifference(State state, int[] grey, int dx, int dy) {
        long sum = 0;
        int count = 0;
        for (int y = Math.max(0, -dy); y < state.rows && y + dy < state.rows; y++) {
            for (int x = Math.max(0, -dx); x < state.cols && x + dx < state.cols; x++) {
                sum += Math.abs(state.grey[y * state.cols + x] - grey[(y + dy) * state.cols + x + dx]);
                count++;
            }
        }
        return count == 0 ? Double.MAX_VALUE : (double) sum / count;
    }

    private static int[] sample(Bitmap bitmap, int step, int cols, int rows) {
        int[] grey = new int[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int c = bitmap.getPixel(Math.min(bitmap.getWidth() - 1, x * step),
                        Math.min(bitmap.getHeight() - 1, y * step));
                grey[y * cols + x] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            }
        }
        return grey;
    }
}
