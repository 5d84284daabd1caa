/*
 * Runs background tasks on one shared fixed pool with one thread per processor and never fewer
 * than two; tasks wait in its queue while every thread is busy.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池，所有后台任务共用一个固定大小的线程池。
 */
public class ThreadPool {

    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
