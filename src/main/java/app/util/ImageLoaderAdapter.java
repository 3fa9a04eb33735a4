package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class ImageLoaderAdapter implements b.m.a.d.a {

    /**
     * Shares its option chain with b below: the placeholder, and resize passed twice. This request
     * is typed to Bitmap, b's to GifDrawable.
     */
    @Override
    public void a(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        b.d.a.q.f_2 options = new b.d.a.q.f_2()
                .d()
                .a(placeholder)
                .a(resize, resize);
        b.d.a.h_2<Bitmap> fullRequest = b.d.a.b_2.d(context)
                .c();
        fullRequest.a(uri);
        fullRequest.a(options).a(imageView);
    }

    @Override
    public void b(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        b.d.a.q.f_2 options = new b.d.a.q.f_2()
                .d()
                .a(placeholder)
                .a(resize, resize);
        b.d.a.h_2<GifDrawable> fullRequest = b.d.a.b_2.d(context)
                .e();
        fullRequest.a(uri);
        fullRequest.a(options).a(imageView);
    }

    /**
     * Both int-size variants pass resize and maxSize plus HIGH instead of a placeholder; this one
     * is typed to GifDrawable.
     */
    @Override
    public void a(Context context, int resize, int maxSize, ImageView imageView, Uri uri) {
        b.d.a.q.f_2 options = new b.d.a.q.f_2()
                .a(b.d.a.f_2.HIGH)
                .a(resize, maxSize)
                .f();
        b.d.a.h_2<GifDrawable> fullRequest = b.d.a.b_2.d(context)
                .e();
        fullRequest.a(uri);
        fullRequest.a(options).a(imageView);
    }

    @Override
    public void b(Context context, int resize, int maxSize, ImageView imageView, Uri uri) {
        b.d.a.q.f_2 options = new b.d.a.q.f_2()
                .a(resize, maxSize)
                .a(b.d.a.f_2.HIGH)
                .f();

        b.d.a.b_2.d(context).a(uri).a(options).a(imageView);
    }

}
