/*
 * Wraps a CaptureManager in a Runnable that, when run, passes it to the static
 * CaptureManager.runTask.
 */
package com.tencent.liteav.videoproducer.capture.tasks;

final class CaptureTask implements Runnable {
    private final CaptureManager target;

    private CaptureTask(CaptureManager captureManager) {
        this.target = captureManager;
    }

    /**
     * Each call builds a new task bound to the given manager.
     */
    public static Runnable create(CaptureManager captureManager) {
        return new CaptureTask(captureManager);
    }

    @Override
    public final void run() {
        CaptureManager.runTask(this.target);
    }
}
