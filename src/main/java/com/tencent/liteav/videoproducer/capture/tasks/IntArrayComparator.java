/*
 * Adapts the static CaptureManager.compareSizes into a raw Comparator over int arrays, shared as
 * one stateless instance.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

import java.util.Comparator;

final class IntArrayComparator implements Comparator {
    private static final IntArrayComparator INSTANCE = new IntArrayComparator();

    private IntArrayComparator() {
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast to int[], so any other element type throws ClassCastException.
        return CaptureManager.compareSizes((int[]) obj, (int[]) obj2);
    }
}
