/*
 * Singleton offering two executors: a main-thread Executor that posts each task to a Handler on
 * the main Looper, and one scheduler thread for delayed or repeated work. Scheduled tasks run one
 * at a time off the main thread, so any UI change from them must go through mainThread().
 */
package com.valmeza.mno.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 主线程与定时任务的线程池
 */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Method reference: execute(r) calls mainHandler.post(r) and drops its boolean result.
     */
    private final Executor mainThread = mainHandler::post;
    private final ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor mainThread() {
        return mainThread;
    }

    public ScheduledExecutorService schedule() {
        return schedule;
    }
}
