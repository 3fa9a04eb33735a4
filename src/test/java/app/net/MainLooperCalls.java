package app.net;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;

/** Test aid: the app's HTTP calls run on the main looper, where their callbacks run on a device. */
public final class MainLooperCalls {
    private MainLooperCalls() { }

    public static void install() {
        Handler main = new Handler(Looper.getMainLooper());
        HttpClientFactory.okHttpClient = HttpClientFactory.getHttpClient().newBuilder().dispatcher(new Dispatcher(new AbstractExecutorService() {
            @Override public void execute(Runnable r) { main.post(r); }
            @Override public void shutdown() { }
            @Override public List<Runnable> shutdownNow() { return null; }
            @Override public boolean isShutdown() { return false; }
            @Override public boolean isTerminated() { return false; }
            @Override public boolean awaitTermination(long t, TimeUnit u) { return false; }
        })).build();
        RetrofitFactory.retrofit = null;
    }

    public static void uninstall() {
        HttpClientFactory.okHttpClient = null;
        RetrofitFactory.retrofit = null;
    }
}
