package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.net.RetrofitFactory;

import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.car_certificate.CarCertificateActivity;
import com.garvorix.max_library.interfaces.ResultListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * The vehicle and document screens as a host starts them: by Intent with the facade's listener set,
 * a camera frame showing a code (what the stand-in server reads), the result at the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrVehicleScreensTest {

    private final StubServer server = new StubServer();
    private final AtomicReference<String> result = new AtomicReference<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onSuccess(String data) {
            result.set(data);
        }

        @Override
        public void onError(int code, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        GarvoRixMax.INSTANCE.setToken(login("13800000011"));
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A login token from the stand-in server (SMS code read from its log). */
    private String login(String phone) throws Exception {
        OkHttpClient http = new OkHttpClient();
        http.newCall(new Request.Builder().url(server.baseUrl() + "app/login/get_verify_code.json")
                .post(new FormBody.Builder().add("userName", phone).build()).build()).execute().close();
        String body = http.newCall(new Request.Builder().url(server.baseUrl() + "app/login/login_in_verifyCode.json")
                .post(new FormBody.Builder().add("userName", phone).add("verifyCode", server.lastSms(phone)).build()).build())
                .execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().get("data").getAsString();
    }

    /** A 640x480 RGBA camera frame, white, with a QR code holding text in its middle. */
    static Mat frameWithCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        int w = 640, h = 480;
        byte[] px = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x - (w - 300) / 2, cy = y - (h - 300) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                int i = (y * w + x) * 4;
                px[i] = px[i + 1] = px[i + 2] = (byte) (black ? 0 : 255);
                px[i + 3] = (byte) 255;
            }
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC4);
        mat.put(0, 0, px);
        return mat;
    }

    /** Hands frame to the camera view's listener, as the camera thread would. */
    static void deliverFrame(View camera, Mat frame) throws Exception {
        Field f = CameraBridgeViewBase.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((CameraBridgeViewBase.CvCameraViewListener2) f.get(camera)).onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return frame;
            }

            @Override
            public Mat gray() {
                return frame;
            }
        });
    }

    /** Runs the main looper until the listener has a result (or 20 s pass). */
    private JsonObject awaitResult() throws InterruptedException {
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no result", result.get() != null);
        return JsonParser.parseString(result.get()).getAsJsonObject();
    }

    private <A extends Activity> A start(Class<A> screen) {
        ActivityController<A> c = Robolectric.buildActivity(screen, new Intent(ApplicationProvider.getApplicationContext(), screen));
        return c.setup().get();
    }

    @Test
    public void certificate_captureIsRecognisedAndReturnedWithItsImage() throws Exception {
        GarvoRixMax.INSTANCE.setCarCertificateLinstener(listener);
        CarCertificateActivity a = start(CarCertificateActivity.class);
        a.findViewById(R.id.iv_capt).performClick();
        deliverFrame(a.findViewById(R.id.camera), frameWithCode("vin=LSVAU2180N2183294;certNo=WAC1234"));
        JsonObject json = awaitResult();
        assertEquals("LSVAU2180N2183294", json.get("vin").getAsString());
        assertTrue(new java.io.File(json.get("imgPath").getAsString()).isFile());
        assertTrue(a.isFinishing());
    }
}
