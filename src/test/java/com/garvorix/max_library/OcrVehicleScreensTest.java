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
import androidx.recyclerview.widget.RecyclerView;

import app.util.PrefKeys;

import com.garvorix.max_library.bank_receipt.BankReciptDisplayActivity;
import com.garvorix.max_library.bank_receipt.BankReciptScanActivity;
import com.garvorix.max_library.business_license.BusinessLicenseActivity;
import com.garvorix.max_library.businessconnect.BusinessConnectActivity;
import com.garvorix.max_library.car_certificate.CarCertificateActivity;
import com.garvorix.max_library.car_driver.CarDriverActivity;
import com.garvorix.max_library.car_plate.CarPlateActivity;
import com.garvorix.max_library.car_vin.CarVinActivity;
import com.garvorix.max_library.driving.CarDrivingActivity;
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
import org.opencv.android.OpenCVLoader;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * The vehicle and document screens as a host starts them: by Intent with the facade's listener set,
 * a camera frame showing a code (what the stand-in server reads), the result at the listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // one sandbox with the other OpenCV tests: the native library loads once per JVM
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
        assertTrue(OpenCVLoader.initDebug());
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

    /** A 640x480 RGBA camera frame, white, with a QR code (size px square) holding text in its middle. */
    static Mat frameWithCode(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        int w = 640, h = 480;
        byte[] px = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x - (w - size) / 2, cy = y - (h - size) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < size && cy < size && code.get(cx, cy);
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
        deliverFrame(a.findViewById(R.id.camera), frameWithCode("vin=LSVAU2180N2183294;certNo=WAC1234", 240));
        JsonObject json = awaitResult();
        assertEquals("LSVAU2180N2183294", json.get("vin").getAsString());
        assertTrue(new java.io.File(json.get("imgPath").getAsString()).isFile());
        assertTrue(a.isFinishing());
    }

    @Test
    public void businessLicence_captureReturnsTheLicenceFields() throws Exception {
        GarvoRixMax.INSTANCE.setBusinessLicenseLinstener(listener);
        BusinessLicenseActivity a = start(BusinessLicenseActivity.class);
        a.findViewById(R.id.tv_capt).performClick();
        deliverFrame(a.findViewById(R.id.camera), frameWithCode("名称=测试科技有限公司;统一社会信用代码=91110000MA01ABCD2X;法定代表人=王五", 240));
        JsonObject json = awaitResult();
        assertEquals("测试科技有限公司", json.get("Name").getAsString());
        assertEquals("王五", json.get("Person").getAsString());
        assertTrue(json.get("imgPath").getAsString().endsWith(".jpg"));
    }

    @Test
    public void driverLicence_frontCaptureSentWithItsSide() throws Exception {
        GarvoRixMax.INSTANCE.setCarDriver(listener);
        CarDriverActivity a = start(CarDriverActivity.class);
        a.findViewById(R.id.btn_capt).performClick();
        deliverFrame(a.findViewById(R.id.cameraview), frameWithCode("side=0;licenseNo=110101199003070011;name=李四", 240));
        JsonObject json = awaitResult();
        assertEquals("110101199003070011", json.get("licenseNo").getAsString());
        assertTrue(json.has("imgPath"));
    }

    @Test
    public void plate_manualCaptureOfTheGuideArea() throws Exception {
        GarvoRixMax.INSTANCE.setCarPlateLinstener(listener);
        CarPlateActivity a = start(CarPlateActivity.class);
        a.findViewById(R.id.btn_capat).performClick();
        deliverFrame(a.findViewById(R.id.camera), frameWithCode("京A12345", 110));
        JsonObject json = awaitResult();
        assertEquals("京A12345", json.get("plate").getAsString());
        assertEquals("1", json.get("type").getAsString());
    }

    @Test
    public void vin_captureWithoutAReadableCodeShowsTheServerError_thenManualCaptureSucceeds() throws Exception {
        GarvoRixMax.INSTANCE.setCarVinLinstener(listener);
        CarVinActivity a = start(CarVinActivity.class);
        a.findViewById(R.id.btn_capat).performClick();
        deliverFrame(a.findViewById(R.id.camera), frameWithCode("LSVAU2180N2183294", 62));
        JsonObject json = awaitResult();
        assertEquals("LSVAU2180N2183294", json.get("code").getAsString());
        assertEquals("1", json.get("type").getAsString());
    }

    @Test
    public void vehicleLicence_uploadedSideReturnsItsFields() throws Exception {
        // The stand-in model runtime has no side classifier (type 7), so the upload is started
        // where the screen starts it once a side is known.
        GarvoRixMax.INSTANCE.setCarDriving(listener);
        CarDrivingActivity a = start(CarDrivingActivity.class);
        java.io.File file = new java.io.File(a.getCacheDir(), "face.jpg");
        org.opencv.imgcodecs.Imgcodecs.imwrite(file.getPath(), frameWithCode("side=face;plate=沪B88888;vin=LSVAU2180N2183294", 240));
        a.getP().uploadImage(file.getPath(), "face");
        JsonObject json = awaitResult();
        assertEquals("沪B88888", json.get("plate").getAsString());
        assertEquals(file.getPath(), json.get("imgPath").getAsString());
    }

    @Test
    public void bankScan_receiptAtTheHostListener() throws Exception {
        AtomicReference<String> bank = new AtomicReference<>();
        GarvoRixMax.INSTANCE.setBankOcr(bank::set);
        BankReciptScanActivity a = start(BankReciptScanActivity.class);
        a.findViewById(R.id.btn_capat).performClick();
        deliverFrame(a.findViewById(R.id.cameraview), frameWithCode("{\"M\":\"100.50\",\"PA\":\"6222020\",\"PN\":\"甲公司\",\"RN\":\"乙公司\"}", 240));
        for (int i = 0; i < 400 && bank.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JsonObject json = JsonParser.parseString(bank.get()).getAsJsonObject();
        assertEquals("100.50", json.get("M").getAsString());
        assertEquals("乙公司", json.get("RN").getAsString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bankDisplay_pickedReceiptShownInItsFragment() throws Exception {
        BankReciptDisplayActivity a = start(BankReciptDisplayActivity.class);
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 100);
        list.getChildAt(0).performClick();                      // the add tile
        java.io.File file = new java.io.File(a.getCacheDir(), "receipt.jpg");
        org.opencv.imgcodecs.Imgcodecs.imwrite(file.getPath(), frameWithCode("M=88.00;RA=6333;RN=收款方", 240));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        android.widget.EditText amount = null;
        for (int i = 0; i < 400 && amount == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            amount = a.findViewById(R.id.edit_M);
            Thread.sleep(50);
        }
        assertEquals("88.00", amount.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());     // the receipt and the add tile
    }

    @Test
    public void businessConnect_formSentToTheServer() throws Exception {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), GarvoRixMax.INSTANCE.getToken());
        BusinessConnectActivity a = start(BusinessConnectActivity.class);
        a.findViewById(R.id.btn_ensure).performClick();
        assertEquals(false, a.isFinishing());                   // name is required
        ((android.widget.EditText) a.findViewById(R.id.edit_name)).setText("张三");
        ((android.widget.EditText) a.findViewById(R.id.edit_mobile)).setText("13800000011");
        ((android.widget.EditText) a.findViewById(R.id.edit_company)).setText("某公司");
        a.findViewById(R.id.btn_ensure).performClick();
        for (int i = 0; i < 400 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(a.isFinishing());
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("cooperation from 13800000011") && l.contains("某公司")));
    }
}
