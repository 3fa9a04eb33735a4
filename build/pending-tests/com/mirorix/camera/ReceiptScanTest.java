package com.mirorix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garvorix.max_library.view.TextJavaCamerView;
import com.mirorix.MainActivity;
import com.mirorix.bean.SDKBean;
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.net.RetrofitFactory;
import app.ui.dialog.MsgDialog;
import app.util.PrefKeys;
import stubs.server.StubServer;

/** The scan screens' jobs, frames fed to their camera listener, uploads to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptScanTest {
    static final String QR = "01,10,044031900111,12345678,100.00,20240105,12345678901234567890,";

    final Application app = ApplicationProvider.getApplicationContext();
    final StubServer server = new StubServer();
    final List<EventBusResultBean2> posted = new ArrayList<>();

    @Subscribe
    public void onResult(EventBusResultBean2 bean) {
        posted.add(bean);
    }

    @Before
    public void setUp() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        String phone = "13800138000";
        post("app/login/get_verify_code.json", "userName=" + phone);
        String token = post("app/login/login_in_verifyCode.json",
                "userName=" + phone + "&verifyCode=" + server.lastSms(phone)).getString("data");
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
        SDKBean sdk = new SDKBean();
        sdk.token = token;
        sdk.outsideNo = "out-1";
        sdk.platformNo = "plat-1";
        MainActivity.Companion.setSdkInfo(sdk);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A sensor-oriented (landscape) RGBA frame: upright, it is a sheet with the invoice QR code near the top. */
    static Mat frame(String qr) throws Exception {
        Bitmap upright = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.WHITE);
        if (qr != null) {
            BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 360, 360);
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 360; x++) {
                    upright.setPixel(180 + x, 200 + y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        Mat rgba = new Mat();
        Utils.bitmapToMat(upright, rgba);
        Mat sensor = new Mat();
        Core.rotate(rgba, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        return sensor;
    }

    static CameraBridgeViewBase.CvCameraViewListener2 listenerOf(CameraBridgeViewBase view) throws Exception {
        Field f = CameraBridgeViewBase.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (CameraBridgeViewBase.CvCameraViewListener2) f.get(view);
    }

    static Mat deliver(CameraBridgeViewBase view, Mat frame) throws Exception {
        return listenerOf(view).onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return frame;
            }

            @Override
            public Mat gray() {
                return null;
            }
        });
    }

    /** Runs the main looper until {@code count} results were posted (uploads run on OkHttp's threads). */
    void awaitPosted(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && posted.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, posted.size());
    }

    @Test
    public void singleScanUploadsTheTappedFrameAndPostsTheInvoiceAsType3() throws Exception {
        ReceiptSacnSingleActivity activity = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
        CameraBridgeViewBase camera = activity.findViewById(com.mirorix.R.id.cameraview);

        Mat untouched = frame(QR);
        assertEquals(untouched, deliver(camera, untouched));   // no tap: the frame only goes back to the preview
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.isEmpty());

        activity.setCapturePending(true);
        deliver(camera, frame(QR));
        awaitPosted(1);

        EventBusResultBean2 result = posted.get(0);
        assertEquals(3, result.getType());
        InvoiceResultBean2 invoice = result.getDataList().get(0);
        assertEquals(200, invoice.getCode());
        assertTrue(invoice.getContentBean().success);
        assertTrue(new File(invoice.getImgPath()).isFile());
        assertTrue(server.log().toString().contains("identified record " + invoice.getContentBean().actionId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureScreenUploadsEveryCaptureAndPostsThemInCaptureOrderAsType1() throws Exception {
        ReceiptCaptureActivity activity = Robolectric.buildActivity(ReceiptCaptureActivity.class).setup().get();
        CameraBridgeViewBase camera = activity.findViewById(com.mirorix.R.id.cameraview);
        String second = QR.replace("12345678,", "87654321,");

        activity.findViewById(com.mirorix.R.id.iv_capture).performClick();
        deliver(camera, frame(QR));
        Thread.sleep(5);   // the file name is the time in milliseconds
        activity.findViewById(com.mirorix.R.id.iv_capture).performClick();
        deliver(camera, frame(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getCapturedPaths().size());

        activity.findViewById(com.mirorix.R.id.tv_over).performClick();
        awaitPosted(1);

        EventBusResultBean2 result = posted.get(0);
        assertEquals(1, result.getType());
        assertEquals(activity.getCapturedPaths().get(0), result.getDataList().get(0).getImgPath());
        assertTrue(result.getDataList().get(0).getContentBean().res.contains("12345678"));
        assertTrue(result.getDataList().get(1).getContentBean().res.contains("87654321"));
        assertTrue(activity.isFinishing());
    }

    /** Upright, a white invoice sheet (landscape, with its QR code) on a dark desk. */
    static Mat sheetFrame() {
        Bitmap upright = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.rgb(60, 60, 60));
        for (int y = 250; y < 630; y++) {
            for (int x = 80; x < 640; x++) {
                upright.setPixel(x, y, Color.WHITE);
            }
        }
        try {
            BitMatrix m = new QRCodeWriter().encode(QR, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    upright.setPixel(210 + x, 290 + y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Mat rgba = new Mat();
        Utils.bitmapToMat(upright, rgba);
        Mat sensor = new Mat();
        Core.rotate(rgba, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        return sensor;
    }

    @Test
    public void multipleScanAutoCapturesAFramedInvoiceWithTheDownloadedModelAndPostsItAsType2() throws Exception {
        Intent intent = new Intent(app, ReceiptSacnMultipleActivity.class).putExtra("maxNumber", 3);
        ReceiptSacnMultipleActivity activity = Robolectric.buildActivity(ReceiptSacnMultipleActivity.class, intent).setup().get();
        CameraBridgeViewBase camera = activity.findViewById(com.mirorix.R.id.cameraview);

        // the model list, then the model file, then the session opened on it
        Dialog captured = null;
        for (int i = 0; i < 1500 && captured == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            deliver(camera, sheetFrame());
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof MsgDialog && d.isShowing()) {
                captured = d;
            }
        }
        assertTrue("no auto-capture", captured != null);
        assertEquals("完成", camera instanceof TextJavaCamerView ? ((TextJavaCamerView) camera).getMsg() : "");
        assertTrue(new File(activity.getExternalCacheDir(), "invoice_detect.pb").isFile());

        captured.findViewById(com.mirorix.R.id.tv_cancel).performClick();   // "完成"
        awaitPosted(1);
        EventBusResultBean2 result = posted.get(0);
        assertEquals(2, result.getType());
        assertEquals(activity.getCurrentImgPath(), result.getDataList().get(0).getImgPath());
        assertTrue(result.getDataList().get(0).getContentBean().success);
    }
}
