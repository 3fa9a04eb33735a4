// Stand-in for Matisse's SelectionCreator, written for this project (the library is not served here).
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.Set;

/**
 * Opens the system's document picker (ACTION_OPEN_DOCUMENT) for the chosen types. That picker draws
 * its own screen, so the settings for a gallery's look (countable, orientation, thumbnail scale, image
 * engine) are taken and have no effect. It has no camera entry either: capture is taken and not offered.
 */
public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> types;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> types) {
        this.matisse = matisse;
        this.types = types;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy strategy) {
        return this;
    }

    /** More than one lets the picker return several documents (it cannot cap their number). */
    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine engine) {
        return this;
    }

    public void forResult(int requestCode) {
        String[] mimeTypes = new String[types.size()];
        boolean images = true;
        int i = 0;
        for (MimeType t : types) {
            mimeTypes[i++] = t.mimeType;
            images &= t.mimeType.startsWith("image/");
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(images ? "image/*" : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}
