// Stand-in for the vendor's model runtime (com.shargoodata.tf): it runs no TensorFlow graph. The
// document models (type 8 invoice, type 4 vehicle licence) are answered by an OpenCV document
// finder in their reply format "score,x1,y1,x2,y2,x3,y3,x4,y4" (corners top-left, top-right,
// bottom-left, bottom-right as fractions of the input image); the ID card side (type 0), the face
// (type 5) and the mouth keypoints (type 6) are worked out from the picture too (see their
// methods). The plate detector (type 2) is the same finder answering "x1,y1,...,x4,y4,score"
// (clockwise from top-left); the VIN detector (type 3) scores a line of print across its strip
// ("score,x"); the vehicle-licence side (type 7) is told by its red seal (one-hot
// "face,back,car,blank"); a corner of the registration certificate (type 1) scores its green
// ("score0,score1"). Other model types have no counterpart here and answer "", which every
// caller drops by its field count.
package com.shargoodata.tf;

import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class TensorflowUtils {

    private volatile String session;

    /** 0 when the model file exists (the session is "open"), -1 otherwise. */
    public int openSession(String modelPath) {
        if (modelPath == null || !new File(modelPath).isFile()) {
            return -1;
        }
        session = modelPath;
        return 0;
    }

    public int closeSession() {
        session = null;
        return 0;
    }

    /** input: Base64 of the JPEG the caller scaled to the model's size. "" on any failure. */
    public String runSession(String input, int modelType) {
        if (session == null || input == null || modelType < 0 || modelType > 8) {   // types 0-8 are answered below
            return "";
        }
        byte[] jpeg;
        try {
            jpeg = Base64.decode(input, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return "";
        }
        Mat gray = Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_GRAYSCALE);
        if (gray.empty()) {
            return "";
        }
        switch (modelType) {
            case 0: return idCardSide(gray);
            case 1: return greenCorner(Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR));
            case 2:
                String[] v = findDocument(gray).split(",");
                return String.join(",", v[1], v[2], v[3], v[4], v[7], v[8], v[5], v[6], v[0]);
            case 3: return printLine(gray);
            case 5: return face(gray);
            case 6: return mouth(gray);
            case 7: return licenceSide(Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR));
            default: return findDocument(gray);   // 8 (invoice) and 4 (vehicle licence)
        }
    }

    /**
     * Type 1, a corner of the registration certificate: "score0,score1", score1 the share of green
     * in it (twice over, at most 1): the certificate's green corner is in view.
     */
    private static String greenCorner(Mat bgr) {
        Mat green = new Mat();
        Core.inRange(bgr, new Scalar(0, 120, 0), new Scalar(100, 255, 100), green);
        double s = Math.min(1, 2.0 * Core.countNonZero(green) / green.total());
        return String.format(Locale.ROOT, "%.4f,%.4f", 1 - s, s);
    }

    /**
     * VIN strip: "score,x", x the middle of the print. Print is what is darker than the middle of the
     * strip's range (none when the range is under 60 levels); the score grows with how much of the
     * strip's width the print spans, from 0 at 40% to 1 at 80%.
     */
    private static String printLine(Mat gray) {
        Core.MinMaxLocResult range = Core.minMaxLoc(gray);
        int first = -1, last = -1;
        if (range.maxVal - range.minVal >= 60) {
            Mat ink = new Mat(), cols = new Mat();
            Imgproc.threshold(gray, ink, (range.maxVal + range.minVal) / 2, 255, Imgproc.THRESH_BINARY_INV);
            Core.reduce(ink, cols, 0, Core.REDUCE_MAX);
            for (int x = 0; x < cols.cols(); x++) {
                if (cols.get(0, x)[0] > 0) {
                    last = x;
                    first = first < 0 ? x : first;
                }
            }
        }
        double extent = first < 0 ? 0 : (last - first + 1.0) / gray.cols();
        return String.format(Locale.ROOT, "%.4f,%.4f", clamp((extent - 0.4) / 0.4),
                first < 0 ? 0.5 : (first + last) / 2.0 / gray.cols());
    }

    /**
     * Vehicle licence side, one-hot "face,back,car,blank": the face carries the issuing office's red
     * seal (at least 0.3% strongly red pixels), other print is the back. A photo of the car and a
     * blank side are not told apart here (the detector, type 4, already wants print on the sheet).
     */
    private static String licenceSide(Mat bgr) {
        Mat red = new Mat();
        Core.inRange(bgr, new Scalar(0, 0, 150), new Scalar(90, 90, 255), red);
        int side = Core.countNonZero(red) >= 0.003 * red.total() ? 0 : 1;
        String[] oneHot = {"0", "0", "0", "0"};
        oneHot[side] = "1";
        return String.join(",", oneHot);
    }

    /**
     * Type 0: five class scores, then the card's corners as type 8 gives them. The card is the
     * document findDocument finds; its side is told by where its dark print lies: mostly in its
     * right part (the portrait) is the front, class 3; in its upper left (the emblem) the back,
     * class 4; anything else class 0.
     */
    private static String idCardSide(Mat gray) {
        String[] doc = findDocument(gray).split(",", 2);
        String[] c = doc[1].split(",");
        int w = gray.cols(), h = gray.rows();
        int left = (int) (Math.min(Double.parseDouble(c[0]), Double.parseDouble(c[4])) * w);
        int top = (int) (Math.min(Double.parseDouble(c[1]), Double.parseDouble(c[3])) * h);
        int right = (int) (Math.max(Double.parseDouble(c[2]), Double.parseDouble(c[6])) * w);
        int bottom = (int) (Math.max(Double.parseDouble(c[5]), Double.parseDouble(c[7])) * h);
        double score = Double.parseDouble(doc[0]);
        int side = 0;
        if (score > 0.5 && right - left > 20 && bottom - top > 20) {
            int mx = (right - left) / 10, my = (bottom - top) / 10;
            Mat dark = new Mat();
            Imgproc.threshold(gray.submat(top + my, bottom - my, left + mx, right - mx), dark, 100, 255, Imgproc.THRESH_BINARY_INV);
            org.opencv.imgproc.Moments m = Imgproc.moments(dark, true);
            if (m.m00 > 0.01 * dark.total()) {
                double cx = m.m10 / m.m00 / dark.cols(), cy = m.m01 / m.m00 / dark.rows();
                side = cx > 0.55 ? 3 : cx < 0.45 && cy < 0.5 ? 4 : 0;
            }
            dark.release();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(String.format(Locale.ROOT, "%.4f,", i != side ? 0 : side == 0 ? 1 - score : score));
        }
        return sb.append(doc[1]).toString();
    }

    /**
     * Type 5: "prob,x,y,w,h", the face box (top-left, size) as fractions of the input. The face is
     * the largest region brighter than its background; prob is how closely it fills the ellipse
     * inside its box (1 from 95% up, 0 at 80% or less).
     */
    private static String face(Mat gray) {
        Mat bin = new Mat();
        Imgproc.threshold(gray, bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bin, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        bin.release();
        MatOfPoint best = null;
        for (MatOfPoint c : contours) {
            if (best == null || Imgproc.contourArea(c) > Imgproc.contourArea(best)) {
                best = c;
            }
        }
        if (best == null || Imgproc.contourArea(best) < 0.02 * gray.total()) {
            return "0,0,0,0,0";
        }
        org.opencv.core.Rect r = Imgproc.boundingRect(best);
        double area = Imgproc.contourArea(best), ellipse = Math.PI / 4 * r.width * r.height;
        double prob = clamp((Math.min(area, ellipse) / Math.max(area, ellipse) - 0.80) / 0.15);
        return String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%.4f", prob, (double) r.x / gray.cols(),
                (double) r.y / gray.rows(), (double) r.width / gray.cols(), (double) r.height / gray.rows());
    }

    /**
     * Type 6 (input: the face box): 12 keypoints x,y as fractions of the input. Only the mouth is
     * located, as the largest dark region in the lower half that does not touch the edge (the
     * background outside the face does): point 8 its left end, 9 its bottom, 10 its right end, 11
     * its top. Points 0-7 (eyes and nose, which no caller reads) are not looked for: they are given
     * as the mouth's centre. "" when no mouth is found.
     */
    private static String mouth(Mat gray) {
        int w = gray.cols(), h = gray.rows();
        Mat dark = new Mat();
        Imgproc.threshold(gray, dark, 80, 255, Imgproc.THRESH_BINARY_INV);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(dark, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        dark.release();
        org.opencv.core.Rect m = null;
        for (MatOfPoint c : contours) {
            org.opencv.core.Rect r = Imgproc.boundingRect(c);
            boolean inside = r.x > 0 && r.y > 0 && r.x + r.width < w && r.y + r.height < h;
            if (inside && r.y + r.height / 2.0 > h / 2.0 && (m == null || r.area() > m.area())) {
                m = r;
            }
        }
        if (m == null) {
            return "";
        }
        double cx = (m.x + m.width / 2.0) / w, cy = (m.y + m.height / 2.0) / h;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(String.format(Locale.ROOT, "%.4f,", i % 2 == 0 ? cx : cy));
        }
        return sb.append(String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f",
                (double) m.x / w, cy, cx, (double) (m.y + m.height) / h,
                (double) (m.x + m.width) / w, cy, cx, (double) m.y / h)).toString();
    }

    /**
     * The largest bright region, fitted with a quadrilateral. The score is the product of three
     * factors, each saturating at 1: how well the quadrilateral covers the region, how much
     * brighter it is than its surroundings, and how much detail (print) it holds; a sheet cut
     * off by the frame edge is scored at most 0.94 (the callers' "incomplete" band).
     */
    private static String findDocument(Mat gray) {
        int w = gray.cols(), h = gray.rows();
        Mat blur = new Mat(), bin = new Mat();
        Imgproc.GaussianBlur(gray, blur, new Size(5, 5), 0);
        Imgproc.threshold(blur, bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.morphologyEx(bin, bin, Imgproc.MORPH_CLOSE,
                Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bin, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint best = null;
        double bestArea = 0;
        for (MatOfPoint c : contours) {
            double a = Imgproc.contourArea(c);
            if (a > bestArea) {
                bestArea = a;
                best = c;
            }
        }
        if (best == null || bestArea < 0.02 * w * h) {
            return format(0, new Point[]{new Point(0, 0), new Point(w, 0), new Point(0, h), new Point(w, h)}, w, h);
        }
        Point[] quad = quadrilateral(best);
        double quadArea = Imgproc.contourArea(new MatOfPoint(quad));
        double fit = Math.min(bestArea, quadArea) / Math.max(bestArea, quadArea);

        Mat inside = Mat.zeros(h, w, CvType.CV_8UC1);
        Imgproc.fillConvexPoly(inside, new MatOfPoint(quad), new Scalar(255));
        Mat outside = new Mat();
        Core.bitwise_not(inside, outside);
        double contrast = Core.countNonZero(outside) < 0.01 * w * h ? 0
                : Core.mean(gray, inside).val[0] - Core.mean(gray, outside).val[0];

        // detail: variance of the Laplacian over the sheet less a 4-pixel rim (its own edge)
        Mat lap = new Mat(), core = new Mat();
        Imgproc.Laplacian(gray, lap, CvType.CV_64F);
        Imgproc.erode(inside, core, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9)));
        MatOfDouble mean = new MatOfDouble(), std = new MatOfDouble();
        Core.meanStdDev(lap, mean, std, core);
        double detail = std.get(0, 0)[0] * std.get(0, 0)[0];
        for (Mat m : new Mat[]{blur, bin, inside, outside, lap, core}) {
            m.release();
        }

        double score = clamp((fit - 0.85) / 0.10) * clamp(contrast / 50) * clamp(detail / 150);
        double mx = 0.01 * w, my = 0.01 * h;
        for (Point p : quad) {
            if (p.x <= mx || p.y <= my || p.x >= w - 1 - mx || p.y >= h - 1 - my) {
                score = Math.min(score, 0.94);
            }
        }
        // order: top-left (least x+y), top-right (least y-x), bottom-left (most y-x), bottom-right (most x+y)
        Point tl = quad[0], tr = quad[0], bl = quad[0], br = quad[0];
        for (Point p : quad) {
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.y - p.x < tr.y - tr.x) tr = p;
            if (p.y - p.x > bl.y - bl.x) bl = p;
        }
        return format(score, new Point[]{tl, tr, bl, br}, w, h);
    }

    /** Four corners: the convex hull simplified to 4 points, or else its minimum-area rectangle. */
    private static Point[] quadrilateral(MatOfPoint contour) {
        MatOfInt idx = new MatOfInt();
        Imgproc.convexHull(contour, idx);
        Point[] pts = contour.toArray();
        int[] ix = idx.toArray();
        Point[] hullPts = new Point[ix.length];
        for (int i = 0; i < ix.length; i++) {
            hullPts[i] = pts[ix[i]];
        }
        MatOfPoint2f hull = new MatOfPoint2f(hullPts), approx = new MatOfPoint2f();
        Imgproc.approxPolyDP(hull, approx, 0.02 * Imgproc.arcLength(hull, true), true);
        if (approx.rows() == 4) {
            return approx.toArray();
        }
        Point[] box = new Point[4];
        Imgproc.minAreaRect(hull).points(box);
        return box;
    }

    private static String format(double score, Point[] p, int w, int h) {
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "%.4f", score));
        for (Point q : p) {
            sb.append(String.format(Locale.ROOT, ",%.4f,%.4f", clamp(q.x / w), clamp(q.y / h)));
        }
        return sb.toString();
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
