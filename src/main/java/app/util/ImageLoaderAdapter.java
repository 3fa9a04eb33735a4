/*
 * Serves the Matisse image picker's loading calls through Glide. The two thumbnail methods crop
 * each image to a resize-by-resize square shown behind a placeholder, while the two full-image
 * methods fit the image inside resize by maxSize at high priority. Each call starts its own Glide
 * request bound to the given context and target view.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class ImageLoaderAdapter implements ImageEngine {

    /**
     * Shares its option chain with loadGifThumbnail below: the placeholder, and resize passed twice.
     * This request is typed to Bitmap, loadGifThumbnail's to GifDrawable.
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(placeholder)
                .override(resize, resize);
        Glide.with(context).asBitmap().load(uri).apply(options).into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(placeholder)
                .override(resize, resize);
        Glide.with(context).asGif().load(uri).apply(options).into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resize, int maxSize, ImageView imageView, Uri uri) {
        // override takes width then height, so resize bounds the width and maxSize the height;
        // fitCenter scales the image down to fit both without cropping.
        RequestOptions options = new RequestOptions()
                .priority(Priority.HIGH)
                .override(resize, maxSize)
                .fitCenter();
        Glide.with(context).asGif().load(uri).apply(options).into(imageView);
    }

    @Override
    public void loadImage(Context context, int resize, int maxSize, ImageView imageView, Uri uri) {
        RequestOptions options = new RequestOptions()
                .override(resize, maxSize)
                .priority(Priority.HIGH)
                .fitCenter();

        // Without asBitmap or asGif, Glide picks the decoded type itself, so animated images can
        // also load through this method.
        Glide.with(context).load(uri).apply(options).into(imageView);
    }

}
