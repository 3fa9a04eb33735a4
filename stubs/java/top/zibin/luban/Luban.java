// Stand-in for Luban, written for this project (the library is not served here): JPEG compression with android.graphics.
package top.zibin.luban;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Luban.with(context).load(uri)...launch(): on a background thread, decodes the image scaled down by
 * powers of two until its long side is under 2560 px, turns it upright by its EXIF orientation, and writes it
 * as a JPEG into a new file in the target directory.
 */
public final class Luban {
    private static final int MAX_SIDE = 2560;
    /**
     * The library's own engine writes its JPEGs at quality 60, while this stub uses 75.
     */
    private static final int QUALITY = 75;

    private final Context context;
    private Uri uri;
    /**
     * This starts at 0 here, so every image is compressed unless ignoreBy is called, whereas the
     * library's builder defaults this threshold to 100 KB.
     */
    private int ignoreKb;
    private String targetDir;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** Images of at most this many KB are copied unchanged; 0 or less compresses every image. */
    public Luban ignoreBy(int kb) {
        ignoreKb = kb;
        return this;
    }

    /** Defaults to the app's cache directory. */
    public Luban setTargetDir(String dir) {
        targetDir = dir;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) listener.onStart();
        new Thread(() -> {
            try {
                File out = compress();
                main.post(() -> {
                    if (listener != null) listener.onSuccess(out);
                });
            } catch (Exception | OutOfMemoryError e) {
                main.post(() -> {
                    if (listener != null) listener.onError(e);
                });
            }
        }, "Luban").start();
    }

    private File compress() throws IOException {
        if (uri == null) throw new IOException("no image given");
        ContentResolver resolver = context.getContentResolver();
        File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        if (ignoreKb > 0) {
            try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
                long size = fd != null ? fd.getLength() : -1;
                if (size >= 0 && size <= ignoreKb * 1024L) {
                    File out = File.createTempFile("luban_", ".jpg", dir);
                    try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    }
                    return out;
                }
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new IOException("not an image: " + uri);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample >= MAX_SIDE) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) throw new IOException("cannot decode " + uri);
        int degrees;
        try (InputStream in = resolver.openInputStream(uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees != 0 || bitmap.hasAlpha()) {
            // JPEG has no transparency: draw onto white, turned upright
            Matrix m = new Matrix();
            m.postRotate(degrees);
            RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            m.mapRect(r);
            m.postTranslate(-r.left, -r.top);
            Bitmap upright = Bitmap.createBitmap(Math.round(r.width()), Math.round(r.height()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(upright);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
            bitmap.recycle();
            bitmap = upright;
        }
        File out = File.createTempFile("luban_", ".jpg", dir);
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) throw new IOException("cannot write " + out);
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
