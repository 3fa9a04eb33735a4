// Stand-in for OpenCV's org.opencv.android.Utils: the Bitmap <-> Mat copy done in Java, because the
// JNI functions behind the library's class exist only in OpenCV's Android builds.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Bitmap (ARGB_8888 or RGB_565) to a CV_8UC4 RGBA Mat of the same size; mat is reallocated. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, j = 0; i < px.length; i++) {
            int c = px[i];
            rgba[j++] = (byte) (c >> 16);
            rgba[j++] = (byte) (c >> 8);
            rgba[j++] = (byte) c;
            rgba[j++] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat into a Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int type = mat.type();
        if (mat.cols() != w || mat.rows() != h
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            throw new CvException("matToBitmap: " + mat + " does not fit a " + w + "x" + h + " bitmap");
        }
        int cn = mat.channels();
        byte[] src = new byte[w * h * cn];
        mat.get(0, 0, src);
        int[] px = new int[w * h];
        for (int i = 0, j = 0; i < px.length; i++, j += cn) {
            int r = src[j] & 0xff;
            int g = cn == 1 ? r : src[j + 1] & 0xff;
            int b = cn == 1 ? r : src[j + 2] & 0xff;
            int a = cn == 4 ? src[j + 3] & 0xff : 0xff;
            px[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
