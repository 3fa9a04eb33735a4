/*
 * Bridges Android views, bitmaps and OpenCV Mats for image capture and upload. getDisplayRect,
 * getCenterPreviewRect and getCropRegion turn laid-out view sizes and screen positions into
 * rectangles in Mat pixels. Other methods encode a bitmap as Base64 JPEG, write JPEG files, build
 * an image-picking intent and copy the picked content to a file. saveBitmap and getPath both write
 * into the saveimg folder under the external cache directory. isBlurred scores sharpness from a
 * Laplacian of the grey image.
 */
package app.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import app.util.Logger;

import com.mirorix.MyApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap帮助类
 *
 */
public class BitmapUtils {

    public static String TAG = "BitmapUtils";

    /**
     * 计算Mat按比例缩放后在View中的显示区域
     *
     * @param view 显示用的View
     * @param mat  图像数据
     * @return 显示区域
     */
    public static Rect getDisplayRect(View view, Mat mat) {
        // Returns a rect at the origin in mat pixels, shaped like the view and scaled by the
        // smaller mat/view ratio. Example: view 1000x500 and mat 2000x1500 give scales 2 and 3;
        // the minimum, 2, sets the height to 500*2 = 1000, so the rect is 2000x1000.
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int matWidth = mat.width();
        int matHeight = mat.height();
        float widthScale = matWidth * 1.0F / viewWidth;
        float heightScale = matHeight * 1.0F / viewHeight;
        if (viewWidth <= 0 || viewHeight <= 0 || matWidth <= 0 || matHeight <= 0) {
            Logger.debug("view 没有初始化完成", "view 没有初始化完成");
            throw new IllegalArgumentException("View没有初始化成功 width=" + viewWidth
                    + " height=" + viewHeight + " matWidth=" + matWidth + " matHeight=" + matHeight);
        }
        // If both mat sides are at least the view's but not both larger, the view size is
        // returned. Example: mat 1000x800 in a 1000x500 view gives 1000x500.
        if (matWidth >= viewWidth && matHeight >= viewHeight) {
            if (matWidth > viewWidth && matHeight > viewHeight) {
                if (widthScale != heightScale) {
                    float minScale = Math.min(widthScale, heightScale);
                    if (widthScale > minScale) {
                        matWidth = (int) (viewWidth * minScale);
                    }
                    if (heightScale > minScale) {
                        matHeight = (int) (viewHeight * minScale);
                    }
                }
                return new Rect(0, 0, matWidth, matHeight);
            }
            return new Rect(0, 0, viewWidth, viewHeight);
        }
        // Example: view 1000x500 and mat 800x600 give scales 0.8 and 1.2, so the width stays 800
        // and the height becomes (int)(500*0.8) = 400.
        float minScale = Math.min(widthScale, heightScale);
        int rectWidth = widthScale != minScale ? (int) (viewWidth * minScale) : matWidth;
        int rectHeight = heightScale != minScale ? (int) (viewHeight * minScale) : matHeight;
        return new Rect(0, 0, rectWidth, rectHeight);
    }

    /**
     * 把bitmap转成Base64
     *
     */
    public static String bitmapToBase64(Bitmap bit) {
        // A null bitmap or any exception gives null; the JPEG is at quality 100, and NO_WRAP keeps
        // line breaks out of the Base64.
        ByteArrayOutputStream bos = null;
        try {
            if (null != bit) {
                bos = new ByteArrayOutputStream();
                bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still has
                // the data.
                bos.close();
                return Base64.encodeToString((bos.toByteArray()), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Logger.error("base64转换失败", e.getMessage());
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
                Logger.error("base64转换失败", e.getMessage());
            }
        }
        return null;
    }

    /**
     * 保存bitmap至文件中
     *
     */
    public static String saveBitmap(Bitmap bm, String fileName) throws IOException {

        if (MyApplication.getInstance() == null) {
            throw new IllegalArgumentException("出错了虎B,初始化Application了吗?就保存文件");
        }

        String cacheDir = MyApplication.getInstance().getExternalCacheDir().getAbsolutePath();
        String filePath = cacheDir + "/saveimg/";

        File tagDir = new File(filePath);
        if (!tagDir.exists()) {
            tagDir.mkdir();
        }
        // An existing file of this name is overwritten. Write errors below are only printed, and
        // the path is returned either way.
        File tf = new File(filePath + fileName);
        if (!tf.exists()) {
            tf.createNewFile();
        }
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tf));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tf.getAbsolutePath();

    }


    final static int cPatternCnt0 = Integer.parseInt("00000011", 2);
    final static int cPatternCnt1 = Integer.parseInt("00001111", 2);
    final static int cPatternCnt2 = Integer.parseInt("00111111", 2);
    final static int cPatternCnt3 = Integer.parseInt("11111100", 2);
    final static int cPatternCnt4 = Integer.parseInt("11110000", 2);
    final static int cPatternCnt5 = Integer.parseInt("11000000", 2);

    /**
     * 判断图片是否模糊
     *
     * @param bitmap 待检测的图片
     * @return 模糊或为空时返回true
     */
    public boolean isBlurred(Bitmap bitmap) {
        boolean blurred = true;
        if (bitmap == null) {
            return true;
        }
        int matType = CvType.CV_8UC1;
        Mat srcMat = new Mat();
        // bitmapToMat gives an RGBA Mat; the grey copy made from it is what the Laplacian reads.
        Utils.bitmapToMat(bitmap, srcMat);
        Mat grayMat = new Mat();
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        Bitmap copyBitmap = Bitmap.createBitmap(bitmap);
        Mat copyMat = new Mat();
        Utils.bitmapToMat(copyBitmap, copyMat);
        Mat laplacianMat = new Mat();
        copyMat.convertTo(laplacianMat, matType);
        // At CV_8U depth negative Laplacian responses saturate to 0 and strong ones to 255.
        // The result replaces what convertTo put in laplacianMat.
        Imgproc.Laplacian(grayMat, laplacianMat, CvType.CV_8U);
        Mat resultMat = new Mat();
        laplacianMat.convertTo(resultMat, matType);
        Bitmap resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultMat, resultBitmap);
        int pixelCount = resultBitmap.getHeight() * resultBitmap.getWidth();
        int[] pixels = new int[pixelCount];
        resultBitmap.getPixels(pixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
        // Packed opaque ARGB ints are negative, and with equal colour bytes they grow with the
        // grey level: black is Color.BLACK = -16777216 and white is -1. So maxPixel follows the
        // strongest Laplacian response, and the -3000000 test compares that brightness.
        int maxPixel = Color.BLACK;
        for (int i = 0; i < pixelCount; i++) {
            int pixel = pixels[i];
            if (pixel > maxPixel) {
                maxPixel = pixel;
            }
        }
        if (maxPixel <= -3000000) {
            Logger.debug(TAG, "是模糊的图片");
        }
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stdDev = new MatOfDouble();
        Core.meanStdDev(laplacianMat, mean, stdDev);
        mean.get(0, 0);
        double variance = Math.pow(stdDev.get(0, 0)[0], 2.0);
        // 像素最大值足够高且拉普拉斯方差不小于100时视为清晰
        if (maxPixel > -3000000 && !(variance < 100.0)) {
            blurred = false;
        }
        return blurred;
    }

    /**
     * The part of the frame under guide (a view laid over preview): the guide's bounds relative to
     * the preview, scaled to mat pixels per axis and clipped to the mat.
     */
    public static Rect getCenterPreviewRect(View preview, View guide, Mat mat) {
        // Screen coordinates let the guide's offset be measured against the preview even when the
        // two views have different parents. Example: a 1080 px wide preview over a 720-column mat
        // gives scaleX 0.667, so a guide 108 px in and 540 px wide maps to x 72 and width 360.
        int[] previewAt = new int[2];
        int[] guideAt = new int[2];
        preview.getLocationOnScreen(previewAt);
        guide.getLocationOnScreen(guideAt);
        float scaleX = mat.cols() * 1.0F / preview.getWidth();
        float scaleY = mat.rows() * 1.0F / preview.getHeight();
        // A guide that starts left of or above the preview is clamped to 0. Its width and height
        // are cut only at the mat's right and bottom edges.
        int x = Math.max(0, (int) ((guideAt[0] - previewAt[0]) * scaleX));
        int y = Math.max(0, (int) ((guideAt[1] - previewAt[1]) * scaleY));
        int width = Math.min(mat.cols() - x, (int) (guide.getWidth() * scaleX));
        int height = Math.min(mat.rows() - y, (int) (guide.getHeight() * scaleY));
        return new Rect(x, y, width, height);
    }

    /**
     * The square around the overlay's centred circle (the liveness face guide), relative to the
     * preview, in mat pixels and clipped to the mat.
     */
    public static Rect getCropRegion(View preview, com.garvorix.max_library.livecheck.view.RoundView overlay, Mat mat) {
        int[] previewAt = new int[2];
        int[] overlayAt = new int[2];
        preview.getLocationOnScreen(previewAt);
        overlay.getLocationOnScreen(overlayAt);
        // left and top are the circle's centre, measured from the preview, minus the radius.
        // Example: an overlay aligned with a 1080-wide preview, radius 300, over a 720-column mat
        // gives left 540 - 300 = 240, so x = 160 and width (int)(600*0.667) = 400.
        float radius = overlay.getRadius();
        float left = overlayAt[0] - previewAt[0] + overlay.getWidth() / 2f - radius;
        float top = overlayAt[1] - previewAt[1] + overlay.getHeight() / 2f - radius;
        float scaleX = mat.cols() * 1.0F / preview.getWidth();
        float scaleY = mat.rows() * 1.0F / preview.getHeight();
        int x = Math.max(0, (int) (left * scaleX));
        int y = Math.max(0, (int) (top * scaleY));
        // Each axis uses its own scale, so the square on screen becomes a non-square rect when the
        // preview's aspect ratio differs from the mat's.
        int width = Math.min(mat.cols() - x, (int) (2 * radius * scaleX));
        int height = Math.min(mat.rows() - y, (int) (2 * radius * scaleY));
        return new Rect(x, y, width, height);
    }

    /**
     * intent set up to pick one image (gallery or documents).
     */
    public static Intent intent(Intent intent) {
        // Modifies and returns the given intent. CATEGORY_OPENABLE limits the choice to content
        // that openInputStream can read, which is how getPath reads it.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * A file path for a picked image: its content copied to <externalCacheDir>/saveimg/; "" when
     * it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        // Returns "" when there is no uri, no external cache directory, no stream for the uri, or
        // an IOException while copying.
        if (uri == null || context.getExternalCacheDir() == null) {
            return "";
        }
        File dir = new File(context.getExternalCacheDir(), "saveimg");
        dir.mkdirs();
        // The name comes from the current time, so two picks in the same millisecond share a file.
        // The bytes are copied unchanged under a .jpg name, whatever the source format.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.error("getPath", String.valueOf(e));
            return "";
        }
    }
}
