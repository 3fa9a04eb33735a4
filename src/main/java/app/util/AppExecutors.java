/*
 * Provides one process-wide ExecutorService of ten worker threads, which getInstance creates on
 * its first call, plus a main-thread Executor that posts runnables to the main Looper. Pool
 * threads come from NamedThreadFactory, so they are named fixed-1-Thread, fixed-2-Thread and so
 * on, and each creation is logged through Logger.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Lazily created holder of the app's fixed thread pool.
 */
public class AppExecutors {
    public static AppExecutors instance;
    public static Object lock = new Object();
    public ExecutorService fixedPool;

    public AppExecutors() {
        // At most ten threads run tasks at once; further tasks wait in the pool's queue until a
        // thread is free.
        fixedPool = Executors.newFixedThreadPool(10, new NamedThreadFactory("fixed"));
    }

    public static AppExecutors getInstance() {

        // Checked again inside the lock so two threads that both saw null create only one pool
        // between them.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    public ExecutorService getFixedPool() {
        return fixedPool;
    }

    /**
     * 进行主线程handler处理
     */
    public static class MainThreadExecutor implements Executor {
        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }


    public static class NamedThreadFactory implements ThreadFactory {
        public final String namePrefix;
        public int threadCount = 0;

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Incremented before naming, so the first thread gets number 1.
            threadCount++;
            Thread t = new Thread(r, namePrefix + "-" +threadCount + "-Thread");
            Logger.debug("AppExecutors","开启新的线程: " +t.getName());
            return t ;
        }
    }

}
