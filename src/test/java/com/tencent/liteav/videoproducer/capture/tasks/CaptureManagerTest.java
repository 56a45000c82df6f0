/*
 * Checks that the chosen size is the one IntArrayComparator puts first, and that the comparator
 * ranks width before height.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class CaptureManagerTest {

    @Test
    public void captureTaskPicksTheWidestThenTallestSize() {
        CaptureManager manager = new CaptureManager(Arrays.asList(new int[]{640, 480}, new int[]{1280, 720}, new int[]{1280, 960}));
        // Runnable::run executes the task on the calling thread, so the size is set before start
        // returns.
        manager.start(Runnable::run);
        assertArrayEquals(new int[]{1280, 960}, manager.getCaptureSize());
    }

    @Test
    public void comparatorOrdersWidthFirstAndKeepsEqualSizesEqual() {
        // Width decides first: 1920 ranks ahead of 1280 even though 1440 is taller.
        assertTrue(IntArrayComparator.getInstance().compare(new int[]{1920, 1080}, new int[]{1280, 1440}) < 0);
        // Same width: 720 tall ranks after 960.
        assertTrue(IntArrayComparator.getInstance().compare(new int[]{1280, 720}, new int[]{1280, 960}) > 0);
        assertEquals(0, IntArrayComparator.getInstance().compare(new int[]{1280, 720}, new int[]{1280, 720}));
    }
}
