/*
 * Picks one capture size off the caller's thread: start hands the executor a CaptureTask for this
 * manager, and runTask sorts a copy of the sizes with IntArrayComparator and stores the first in
 * the volatile captureSize. getCaptureSize returns null until that store has happened.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds the supported capture sizes as {width, height}; its task picks the largest as the capture
 * size.
 */
public class CaptureManager {
    private final List<int[]> sizes;
    private volatile int[] captureSize;

    public CaptureManager(List<int[]> sizes) {
        // Copies the list but not the arrays, so the caller can change its list afterwards; the
        // copy keeps the original order.
        this.sizes = new ArrayList<>(sizes);
    }

    public void start(Executor executor) {
        executor.execute(CaptureTask.create(this));
    }

    public int[] getCaptureSize() {
        return captureSize;
    }

    static void runTask(CaptureManager manager) {
        List<int[]> sorted = new ArrayList<>(manager.sizes);
        sorted.sort(IntArrayComparator.getInstance());
        // An empty list throws IndexOutOfBoundsException here, and captureSize stays null.
        manager.captureSize = sorted.get(0);
    }

    /**
     * Widest first, then tallest first; equal sizes compare as 0.
     */
    static int compareSizes(int[] sizeOne, int[] sizeTwo) {
        if (sizeOne[0] != sizeTwo[0]) {
            // The arguments are swapped to get descending order: widths 1280 against 640 give
            // Integer.compare(640, 1280) = -1, so the wider size comes first.
            return Integer.compare(sizeTwo[0], sizeOne[0]);
        }
        return Integer.compare(sizeTwo[1], sizeOne[1]);
    }
}
