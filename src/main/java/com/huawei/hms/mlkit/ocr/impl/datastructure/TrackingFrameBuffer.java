/*
 * Keeps a bounded queue of camera frames for text tracking, plus one atomic slot for the newest
 * analysis result and its image. addFrame queues frames. When the queue is full, it evicts the
 * frame whose removal leaves the smallest image-ID gap between its neighbours, so the kept frames
 * stay spread from lastTrackingFrameNumber up to the newest frame. getImage takes frames from the
 * head and moves lastTrackingFrameNumber forward. Images dropped by eviction, by replaced results
 * or by the release methods get reduceUsedCounter, which balances the addUsedCounter in addFrame;
 * frames handed out by getImage keep their count.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 文字追踪过程中，缓存多帧图像，在完成对单帧图像的分析后，将其分析结果附加到特定图像画面上
 */
public class TrackingFrameBuffer {
    /**
     * Once ten frames are queued, offer fails and addFrame falls back to eviction.
     */
    public static final int QUEUE_CAPACITY = 10;
    /**
     * Distance from the end of the gap array to the slot holding latestFrameNumber.
     */
    public static final int LATEST_FRAME_OFFSET = 2;
    /**
     * Distance from the end of the gap array to the sentinel slot holding latestFrameNumber + 1.
     */
    public static final int NEXT_LATEST_FRAME_OFFSET = 1;
    /**
     * Starting best gap: a gap of this size or larger is never chosen, so the default index stays.
     */
    public static final long MAX_INTERVAL = 10000000;
    /**
     * Extra gap-array slots: lastTrackingFrameNumber at the front, and latestFrameNumber and its
     * successor at the end.
     */
    public static final int EXTERNAL_LENGTH = 3;
    public static final String TAG = "TrackingFrameBuffer";
    public LinkedBlockingQueue<OcrImage> frameQueue;
    /**
     * IDs of the queued frames: put on add, removed on take or eviction.
     */
    public ConcurrentHashMap<Long, Boolean> frameSet;
    /**
     * ID of the frame last handed out by getImage, or of the first frame added; -1 until then; it
     * is the lower bound of the gap array.
     */
    public long lastTrackingFrameNumber;
    public long latestFrameNumber;
    /**
     * A single getAndSet both installs a new result and yields the old one, whose image is then
     * released.
     */
    public AtomicReference<FrameInfo> frameOut;

    public TrackingFrameBuffer() {
        lastTrackingFrameNumber = -1;
        latestFrameNumber = -1;
        frameOut = new AtomicReference<>();
        frameQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
        frameSet = new ConcurrentHashMap<>();
    }

    // 获取数组中最小间隔的元素索引，
    private int getMinIntervalElementIndexFromArray(long[] inqueueFrameNumbers) {
        // Scans from the second-to-last slot down to slot 1; the first and last slots are only
        // neighbours and are never candidates.
        long minInterval = MAX_INTERVAL;
        int minIntervalID = 1;
        for (int i = inqueueFrameNumbers.length - LATEST_FRAME_OFFSET; i > 0; i--) {
            // Gap left if slot i were removed. Example: last=0, queue 1..10, new 11, sentinel 12:
            // every gap is 2, and the strict < keeps the first one found, i=11, which is the new
            // frame.
            long interval = inqueueFrameNumbers[i + NEXT_LATEST_FRAME_OFFSET]
                - inqueueFrameNumbers[i - 1];
            if (interval < minInterval) {
                minInterval = interval;
                minIntervalID = i;
            }
        }
        return minIntervalID;
    }

    private int getMinIntervalElementIndexFromQueue() {
        // The array runs head to tail, the same order the iterator in
        // removeElementByIndexFromQueue walks.
        Object[] queuedFrames = frameQueue.toArray();
        long[] inqueueFrameNumbers = new long[queuedFrames.length + EXTERNAL_LENGTH];
        // 加一是为了跳过lastTrackingFrameNumber
        int i = 1;

        inqueueFrameNumbers[0] = lastTrackingFrameNumber;
        inqueueFrameNumbers[inqueueFrameNumbers.length - LATEST_FRAME_OFFSET] = latestFrameNumber;
        inqueueFrameNumbers[inqueueFrameNumbers.length - NEXT_LATEST_FRAME_OFFSET] =
            latestFrameNumber + 1;
        for (Object queuedFrame : queuedFrames) {
            inqueueFrameNumbers[i++] = ((OcrImage) queuedFrame).getImageID();
        }
        // Subtracting one turns an array slot into a queue index; slot n+1 (the new frame) becomes
        // index n, which equals the capacity when the queue is full.
        return getMinIntervalElementIndexFromArray(inqueueFrameNumbers) - 1;
    }

    private void removeElementByIndexFromQueue(int index) {
        int elementIndex = 0;
        // Walks to the index-th element in head-to-tail order, then removes that object.
        Iterator<OcrImage> frameQueueIterator = frameQueue.iterator();
        while (frameQueueIterator.hasNext()) {
            if (index == elementIndex) {
                OcrImage imageToRemove = frameQueueIterator.next();
                // Only a frame actually removed here is dropped from frameSet and released; if
                // another thread took it first, nothing is released.
                if (frameQueue.remove(imageToRemove)) {
                    frameSet.remove(imageToRemove.getImageID());
                    imageToRemove.reduceUsedCounter(); // release this image
                }
                return;
            } else {
                frameQueueIterator.next();
                elementIndex++;
            }
        }
    }

    /**
     * 新的OcrImage加入到队列中
     *
     * @param frame 新的OcrImage
     */
    public void addFrame(OcrImage frame) {
        // Counted before any outcome; each path that does not keep the frame undoes this with
        // reduceUsedCounterNoRelease.
        frame.addUsedCounter();
        if (lastTrackingFrameNumber < 0) {
            lastTrackingFrameNumber = frame.getImageID();
        }
        // Set before eviction so the gap array treats the incoming frame as its last candidate.
        latestFrameNumber = frame.getImageID();

        if (!frameQueue.offer(frame)) {
            // 根据算法从队列中剔除掉一帧
            int indexToRemove = getMinIntervalElementIndexFromQueue();
            // An out-of-range index means the incoming frame itself leaves the smallest gap, so it
            // is the one discarded.
            if (indexToRemove < 0 || indexToRemove >= QUEUE_CAPACITY) {
                frame.reduceUsedCounterNoRelease(); // image will be obsoleted, but no need to release
                return;
            } else {
                removeElementByIndexFromQueue(indexToRemove);
            }

            // Can still fail if another producer filled the freed slot first.
            if (!frameQueue.offer(frame)) {
                frame.reduceUsedCounterNoRelease();
                Log.e(TAG, "frameQueue.offer false.");
                return;
            }
        }

        frameSet.put(frame.getImageID(), true);
    }

    /**
     * 取出队首的图像帧，该函数会移除队列中队首的图像，队列为空时阻塞
     *
     * @return OcrImage
     * @throws InterruptedException InterruptedException
     */
    public OcrImage getImage() throws InterruptedException {
        // Blocks until a frame is available.
        OcrImage image = frameQueue.take();
        frameSet.remove(image.getImageID());

        // update lastTrackingFrameNumber here
        lastTrackingFrameNumber = image.getImageID();
        return image;
    }

    public int getQueueSize() {
        return frameQueue.size();
    }

    /**
     * 获取最新的单帧文字结果
     *
     * @return FrameInfo
     */
    public FrameInfo getResult() {
        return frameOut.get();
    }

    /**
     * release image then release result slot
     */
    public void releaseAll() {
        // The result image is released before the queued frames.
        releaseResult();
        releaseBuffer();
    }

    /**
     * release all image buffer
     */
    public void releaseBuffer() {
        // The size is read once, so only the frames present now are taken; take() would block if
        // another consumer emptied the queue meanwhile.
        int queue_size = frameQueue.size();
        for (int i = 0; i < queue_size; i++) {
            try {
                frameQueue.take().reduceUsedCounter();
            } catch (InterruptedException e) {
                Log.e(TAG, "error while releasing frameQueue");
            }
        }
        frameQueue = null;
    }

    /**
     * release last result used image
     */
    public void releaseResult() {
        // Clears the slot so a later setResult or releaseResult cannot release the same image
        // again.
        FrameInfo oldResult = frameOut.getAndSet(null);
        if (oldResult == null) {
            return;
        } else {
            if (oldResult.getOcrImage() == null) {
                return;
            } else {
                oldResult.getOcrImage().reduceUsedCounter();
            }
        }
    }

    /**
     * 将单帧分析结果和对应的图像输出到输出插槽
     *
     * @param fi FrameInfo
     */
    public void setResult(FrameInfo fi) {
        // The new result's image is now held by the slot; only the displaced result's image is
        // released.
        FrameInfo oldInfo = frameOut.getAndSet(fi);
        // check old result used image
        if (oldInfo != null) {
            String i_id = "image " + oldInfo.getOcrImage().getImageID() + " no longer used as result!";
            oldInfo.getOcrImage().reduceUsedCounter();
        }
    }

}
