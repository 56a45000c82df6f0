/*
 * shutdown and then awaitTermination wait for the queued capture task, so the read that follows
 * sees its result: [1280, 960] for these sizes, as CaptureManagerTest expects.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part: gives the supported sizes, starts the manager on an executor, prints the
 * chosen capture size.
 */
public class CaptureExample {
    @Test
    public void run() throws Exception {
        CaptureManager manager = new CaptureManager(Arrays.asList(new int[]{640, 480}, new int[]{1280, 720}, new int[]{1280, 960}));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        manager.start(executor);
        executor.shutdown();
        // If the task is not done within 5 seconds, the size may still be null and the line prints
        // null.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        System.out.println("capture size: " + Arrays.toString(manager.getCaptureSize()));
    }
}
