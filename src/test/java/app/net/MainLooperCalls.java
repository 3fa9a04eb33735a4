package app.net;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.junit.Assert;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Test aid: the app's HTTP calls run on the main looper, where their callbacks run on a device. */
public final class MainLooperCalls {
    private MainLooperCalls() { }

    private static List<Runnable> held;

    public static void install() {
        Handler main = new Handler(Looper.getMainLooper());
        HttpClientFactory.okHttpClient = HttpClientFactory.getHttpClient().newBuilder().dispatcher(new Dispatcher(new AbstractExecutorService() {
            @Override public void execute(Runnable r) { if (held != null) held.add(r); else main.post(r); }
            @Override public void shutdown() { }
            @Override public List<Runnable> shutdownNow() { return null; }
            @Override public boolean isShutdown() { return false; }
            @Override public boolean isTerminated() { return false; }
            @Override public boolean awaitTermination(long t, TimeUnit u) { return false; }
        })).build();
        RetrofitFactory.retrofit = null;
    }

    /** A slow network: calls made from now on wait until {@link #release()}. */
    public static void hold() {
        held = new ArrayList<>();
    }

    /** The held calls go on, on the main looper in the order they were made. */
    public static void release() {
        List<Runnable> calls = held;
        held = null;
        calls.forEach(new Handler(Looper.getMainLooper())::post);
    }

    public static void uninstall() {
        held = null;
        HttpClientFactory.okHttpClient = null;
        RetrofitFactory.retrofit = null;
    }

    /** Runs the main looper (and its clock) until done, for at most 20 s (replies from other threads too). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            Assert.assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), System.nanoTime() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // also runs the drawing frames
            Thread.sleep(10);
        }
    }
}
