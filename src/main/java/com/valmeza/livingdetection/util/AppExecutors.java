/*
 * Singleton with one single-thread executor: disk work submitted from anywhere runs one task at a
 * time, in submission order.
 */
package com.valmeza.livingdetection.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 磁盘 IO 线程
 */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();

    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor diskIO() {
        return diskIO;
    }
}
