/*
 * Process-wide singleton that holds an optional session id and a thread pool created on first use.
 * The first executorService call builds the pool with a size based on the processor count, and
 * every later caller gets that same pool. getTIWLogDir builds a path for each app under external
 * storage from the package name.
 */
package com.tencent.taisdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TAIManager {

    private ExecutorService mThreadPool;

    private static TAIManager instance = new TAIManager();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors there are 5 core threads and a maximum of 9. The LinkedBlockingQueue has
     * no capacity bound, so extra tasks wait in the queue rather than start threads beyond the
     * core count.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final long KEEP_ALIVE = 3; //second

    private String sessionId = null;

    private TAIManager() {}
    public static TAIManager getInstance() {
        return instance;
    }
    public void initConfig(String secretId, Context context) {}

    public static String getVersion() {
        return "1.2.3.92";

    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each build their own
     * pool.
     */
    public synchronized ExecutorService executorService() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return mThreadPool;
    }

    public static String getTIWLogDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent" + File.separator + context.getPackageName();
    }

}
