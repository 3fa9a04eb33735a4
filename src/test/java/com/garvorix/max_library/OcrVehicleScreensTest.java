/*
 * Drives the library's OCR screens under Robolectric with native graphics and real OpenCV,
 * checking each one end to end against a local StubServer. setUp starts the server, points
 * RetrofitFactory at it, logs in to store a token on GarvoRixMax and grants the camera permission.
 * Each test then registers the shared listener on the facade, starts a screen, builds camera
 * frames or gallery pictures that carry QR codes, and runs the main looper until a result or a
 * message dialog appears. The result reference is the state the listener and the helpers share,
 * and take clears it so that a second screen in the same test starts clean.
 */
package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.image.BitmapUtils;
import app.net.RetrofitFactory;
import app.util.PrefKeys;

import com.garvorix.max_library.bank_receipt.BankFragment;
import com.garvorix.max_library.bank_receipt.BankReciptBean;
import com.garvorix.max_library.bank_receipt.BankReciptDisplayActivity;
import com.garvorix.max_library.bank_receipt.BankReciptScanActivity;
import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.business_license.BusinessLicenseActivity;
import com.garvorix.max_library.businessconnect.BusinessConnectActivity;
import com.garvorix.max_library.car_certificate.CarCertificateActivity;
import com.garvorix.max_library.car_driver.CarDriverActivity;
import com.garvorix.max_library.car_plate.CarPlateActivity;
import com.garvorix.max_library.car_vin.CarVinActivity;
import com.garvorix.max_library.driving.CarDrivingActivity;
import com.garvorix.max_library.interfaces.BankLinstener;
import com.garvorix.max_library.interfaces.ResultListener;
import com.garvorix.max_library.view.TextJavaCamerView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import lib.ocr.core.presenter.BankPresenter;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The vehicle and document screens as a host starts them: by Intent with the facade's listener set,
 * camera frames showing a document with a code (what the stand-in server reads), the result at the
 * listener; each on two documents and once on a mistake the screen checks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // one sandbox with the other OpenCV tests: the native library loads once per JVM
public class OcrVehicleScreensTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final StubServer server = new StubServer();
    /**
     * Holds the last success payload. A non-null value means a result has arrived: feed and take
     * read it, and take resets it to null.
     */
    private final AtomicReference<String> result = new AtomicReference<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onSuccess(String data) {
            result.set(data);
        }

        // Errors are dropped here, so a failure shows up only as a message dialog or as the result
        // staying null until feed runs out of turns.
        @Override
        public void onError(int code, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Native OpenCV must load before any Mat is built; if it does not, the test fails here
        // rather than inside a helper.
        assertTrue(OpenCVLoader.initDebug());
        // Port 0 lets the system choose a free port, which baseUrl then reports, so start must
        // come before the two baseUrl calls below.
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // The token is stored on the facade for the screens' own requests; login itself talks to
        // the server directly over OkHttp.
        GarvoRixMax.INSTANCE.setToken(login(server, "13800000011"));
        // With the camera permission granted, the screens can open their camera views without
        // asking.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A login token from the stand-in server (SMS code read from its log). */
    static String login(StubServer server, String phone) throws Exception {
        // Two POSTs in order: the first makes the server record a code for the phone, and the
        // second sends that code, read back through lastSms.
        OkHttpClient http = new OkHttpClient();
        // Only the side effect of this call matters, so its response is closed without being read.
        http.newCall(new Request.Builder().url(server.baseUrl() + "app/login/get_verify_code.json")
                .post(new FormBody.Builder().add("userName", phone).build()).build()).execute().close();
        String body = http.newCall(new Request.Builder().url(server.baseUrl() + "app/login/login_in_verifyCode.json")
                .post(new FormBody.Builder().add("userName", phone).add("verifyCode", server.lastSms(phone)).build()).build())
                .execute().body().string();
        // The token is the string in the reply's data field; if that field is absent, get returns
        // null and getAsString throws.
        return JsonParser.parseString(body).getAsJsonObject().get("data").getAsString();
    }

    /** A 640x480 RGBA camera frame, white, with a QR code (size px square) holding text in its middle. */
    static Mat frameWithCode(String text, int size) throws Exception {
        // Rows 480 and columns 640 make a landscape frame; every pixel is opaque white in RGBA
        // order.
        Mat m = new Mat(480, 640, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        paintCode(m, text, 320, 240, size);
        return m;
    }

    /** A QR code of text, about size px square, centred at (cx, cy). */
    private static void paintCode(Mat m, String text, int cx, int cy, int size) throws Exception {
        // QRCodeWriter returns a matrix at least as large as requested, with its quiet zone
        // included, so n below can exceed size.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // A QR matrix is square, so n serves as both width and height.
        int n = code.getWidth();
        byte[] px = new byte[n * n * 4];
        // Pixels are laid out row by row: i % n is x and i / n is y, so with n = 240, i = 241 is
        // the module at (1, 1); a dark module becomes black and a light one white, always at full
        // alpha.
        for (int i = 0; i < n * n; i++) {
            px[4 * i] = px[4 * i + 1] = px[4 * i + 2] = (byte) (code.get(i % n, i / n) ? 0 : 255);
            px[4 * i + 3] = (byte) 255;
        }
        // The submat shares memory with m, so put paints straight into the frame. For size 240 at
        // (320, 240) the rectangle is (200, 120, 240, 240); a rectangle outside m makes OpenCV
        // throw.
        m.submat(new Rect(cx - n / 2, cy - n / 2, n, n)).put(0, 0, px);
    }

    /**
     * A camera frame (640x480, turned as the camera gives it) of a portrait scene: grey ground, a
     * white card at the given fractions of guide (x, y, width, height), a code of text (size px)
     * in its middle when text is given, and a red seal on its left when asked.
     */
    private static Mat scene(Rect guide, double[] at, String text, int size, boolean seal) throws Exception {
        // The scene is built upright (640 rows by 480 columns) on grey 70 so that the white card
        // stands out from the ground.
        Mat m = new Mat(640, 480, CvType.CV_8UC4, new Scalar(70, 70, 70, 255));
        // Fractions scale the guide: with guide (40, 100, 400, 300) and at {0.15, 0.15, 0.7, 0.7},
        // the card is (100, 145, 280, 210). Values below 0 or above 1 push the card past the
        // guide.
        Rect card = new Rect(guide.x + (int) (at[0] * guide.width), guide.y + (int) (at[1] * guide.height),
                (int) (at[2] * guide.width), (int) (at[3] * guide.height));
        // A thickness of -1 fills the rectangle, and OpenCV clips any part that lies outside the
        // Mat.
        Imgproc.rectangle(m, card.tl(), card.br(), new Scalar(255, 255, 255, 255), -1);
        if (text != null) {
            paintCode(m, text, card.x + card.width / 2, card.y + card.height / 2, size);
        }
        if (seal) {
            // The seal sits 12% across and 25% down the card, with a radius of a tenth of the card
            // height, drawn in red in RGBA order.
            Imgproc.circle(m, new Point(card.x + card.width * 0.12, card.y + card.height * 0.25), card.height / 10,
                    new Scalar(230, 20, 20, 255), -1);
        }
        Mat frame = new Mat();
        // A counterclockwise turn gives the 480-row by 640-column landscape frame that the camera
        // delivers and the screen turns back.
        Core.rotate(m, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        return frame;
    }

    /** The guide view's area in the screen's turned (portrait, 480x640) frame, as the screen crops it. */
    private static Rect guide(Activity a, int camera, int guide) {
        // The crop is worked out against a portrait Mat of the turned frame's size, so the
        // rectangle is in the same coordinates that scene uses.
        return BitmapUtils.getCenterPreviewRect(a.findViewById(camera), a.findViewById(guide), new Mat(640, 480, CvType.CV_8UC4));
    }

    /** Hands frame to the camera view's listener, as the camera thread would. */
    static void deliverFrame(View camera, Mat frame) throws Exception {
        // mListener is private to CameraBridgeViewBase and is set by the screen; reading it
        // through reflection lets the frame reach the screen synchronously on the test thread.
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

    /**
     * Shows frame (if any) as a running camera does (every 20 ms while the view is enabled) and runs
     * the main looper, until the result (or a dialog) comes or count turns have passed; true on a result.
     */
    private boolean feed(View camera, Mat frame, int count) throws Exception {
        // mEnabled is checked so that frames arrive only while the view would be running; once a
        // screen disables its camera, the frames stop as they would on a device.
        Field enabled = CameraBridgeViewBase.class.getDeclaredField("mEnabled");
        enabled.setAccessible(true);
        // The loop ends on a result, on a message dialog or after count turns; 500 turns at 20 ms
        // each give at least ten seconds.
        for (int i = 0; i < count && result.get() == null && !dialogShown(); i++) {
            if (frame != null && enabled.getBoolean(camera)) {
                deliverFrame(camera, frame);
            }
            // idle runs work posted to the main thread, and the sleep gives worker threads time to
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get() != null;
    }

    /** Taps the capture button, shows one frame and waits for the result or a dialog. */
    private boolean capture(Activity a, int button, int camera, Mat frame) throws Exception {
        // The click comes first so that the screen is waiting to capture when the single frame
        // arrives; feed then only runs the looper, up to 1000 turns, with no further frames.
        a.findViewById(button).performClick();
        deliverFrame(a.findViewById(camera), frame);
        return feed(a.findViewById(camera), null, 1000);
    }

    /** The showing message dialog (not the loading one), or null. */
    private static Dialog messageDialog() {
        // ShadowDialog keeps every dialog shown so far. isShowing skips dismissed ones, and the
        // tv_message view tells a message dialog apart from the loading dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(com.mirorix.R.id.tv_message) != null) {
                return d;
            }
        }
        return null;
    }

    private static boolean dialogShown() {
        return messageDialog() != null;
    }

    /** The showing message dialog's text; then taps its button. */
    private static String answerDialog(int button) {
        Dialog d = messageDialog();
        assertTrue("no dialog", d != null);
        // The text is read before the click, while the dialog is still there to read from.
        String msg = ((TextView) d.findViewById(com.mirorix.R.id.tv_message)).getText().toString();
        d.findViewById(button).performClick();
        // Running the looper lets the effect of the button, such as a retry, take place before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    private JsonObject take() {
        // getAndSet(null) clears the result so the next screen's result can be told apart from
        // this one.
        assertTrue("no result", result.get() != null);
        JsonObject json = JsonParser.parseString(result.getAndSet(null)).getAsJsonObject();
        // Dialogs from this screen are dropped so that dialogShown does not end a later feed
        // early.
        ShadowDialog.reset();
        return json;
    }

    /** Runs the main looper until the file is there (the screens' model downloads). */
    private static void awaitFile(File file) throws InterruptedException {
        // Up to 400 turns of 50 ms, about twenty seconds, for the screen's download to land in its
        // external cache.
        for (int i = 0; i < 400 && !file.isFile(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(file + " not downloaded", file.isFile());
        Thread.sleep(300);                                      // the screen opens it on a worker
    }

    private <A extends Activity> A start(Class<A> screen) {
        // Dialogs from an earlier screen are dropped so that they are not taken for this screen's
        // dialogs.
        ShadowDialog.reset();
        ActivityController<A> c = Robolectric.buildActivity(screen, new Intent(ApplicationProvider.getApplicationContext(), screen));
        // setup takes the activity through create, start and resume, so its views and camera
        // listener exist when this returns.
        return c.setup().get();
    }

    @Test
    public void plate_autoCaptureIgnoresAFrameWithoutAPlate_manualCaptureReadsAnother() throws Exception {
        // The listener has to be on the facade before the screen starts, because the screen
        // reports to whatever the facade holds.
        GarvoRixMax.INSTANCE.setCarPlateLinstener(listener);
        CarPlateActivity a = start(CarPlateActivity.class);
        // The detection model is a file that the screen downloads, so frames before it arrives
        // would test nothing.
        awaitFile(new File(a.getExternalCacheDir(), "license_plate_detect.pb"));
        Rect g = guide(a, R.id.camera, R.id.iv_round);
        // A bare grey landscape frame with no card must give no result within 60 turns.
        assertFalse(feed(a.findViewById(R.id.camera), new Mat(480, 640, CvType.CV_8UC4, new Scalar(70, 70, 70, 255)), 60));
        // The card spans 15% to 85% of the guide, with a code half the guide's height, and auto
        // capture must read it within 500 turns.
        assertTrue(feed(a.findViewById(R.id.camera), scene(g, new double[]{0.15, 0.15, 0.7, 0.7}, "京A12345", g.height / 2, false), 500));
        JsonObject json = take();
        assertEquals("京A12345", json.get("plate").getAsString());
        // The auto-captured result carries type "1" and the path of a saved image.
        assertEquals("1", json.get("type").getAsString());
        assertTrue(new File(json.get("img").getAsString()).isFile());
        // The screen closes itself after handing the result over.
        assertTrue(a.isFinishing());

        CarPlateActivity b = start(CarPlateActivity.class);
        // The manual path takes an unrotated landscape frame whose code holds key=value pairs
        // separated by semicolons.
        assertTrue(capture(b, R.id.btn_capat, R.id.camera, frameWithCode("plate=粤B12345;color=蓝", 110)));
        assertEquals("粤B12345", take().get("plate").getAsString());
    }

    @Test
    public void vin_autoDetectsAPrintedVin_anUnreadableCaptureOffersRetry_thenManualCaptureReads() throws Exception {
        GarvoRixMax.INSTANCE.setCarVinLinstener(listener);
        CarVinActivity a = start(CarVinActivity.class);
        awaitFile(new File(a.getExternalCacheDir(), "vin_code_detect.pb"));
        Rect g = guide(a, R.id.camera, R.id.iv_round);
        // The STRIP card carries no code and no text, so no result may come.
        assertFalse(feed(a.findViewById(R.id.camera), scene(g, STRIP, null, 0, false), 60));   // a blank label
        assertTrue(feed(a.findViewById(R.id.camera), vinStrip(g, "LSVAU2180N2183294", true), 500));
        JsonObject json = take();
        assertEquals("LSVAU2180N2183294", json.get("code").getAsString());
        assertEquals("1", json.get("type").getAsString());

        CarVinActivity b = start(CarVinActivity.class);
        // Without a code in the middle, the capture gives no result and a message dialog instead.
        assertFalse(capture(b, R.id.btn_capat, R.id.camera, vinStrip(g, "LFV2A21K6G4051234", false)));
        assertEquals("识别失败", answerDialog(com.mirorix.R.id.tv_yes));   // 重试
        // The same screen is used again after the dialog, this time with a readable strip.
        assertTrue(capture(b, R.id.btn_capat, R.id.camera, vinStrip(g, "LFV2A21K6G4051234", true)));
        assertEquals("LFV2A21K6G4051234", take().get("code").getAsString());
    }

    /** A white label over the whole guide. */
    private static final double[] STRIP = {-0.1, -1, 1.2, 3};

    /** The VIN printed across a white label, with its code in the middle when asked. */
    private static Mat vinStrip(Rect g, String vin, boolean code) throws Exception {
        // The scene is turned back upright so that the text can be placed in guide coordinates,
        // and then turned to camera orientation at the end.
        Mat m = new Mat();
        // A small code of 62 px leaves room on both sides of the label for the printed text.
        Core.rotate(scene(g, STRIP, code ? vin : null, 62, false), m, Core.ROTATE_90_CLOCKWISE);
        // The baseline sits 8 px below the guide's middle, so the glyphs straddle the centre line.
        int y = g.y + g.height / 2 + 8;
        // The 17 characters are split: the first nine go at the guide's left edge, so
        // "LSVAU2180N2183294" prints "LSVAU2180" on the left.
        Imgproc.putText(m, vin.substring(0, 9), new Point(g.x + 10, y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, new Scalar(0, 0, 0, 255), 2);
        // The last eight, "N2183294" in the example above, start 130 px in from the guide's right
        // edge, which keeps the middle clear for the code.
        Imgproc.putText(m, vin.substring(9), new Point(g.x + g.width - 130, y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, new Scalar(0, 0, 0, 255), 2);
        // Turning in place back to landscape gives the orientation the camera delivers.
        Core.rotate(m, m, Core.ROTATE_90_COUNTERCLOCKWISE);
        return m;
    }

    @Test
    public void vehicleLicence_faceAndBackFoundOnThePreview_aCardTooFarIsAskedCloser() throws Exception {
        GarvoRixMax.INSTANCE.setCarDriving(listener);
        CarDrivingActivity a = start(CarDrivingActivity.class);
        awaitFile(new File(a.getExternalCacheDir(), "vehicle_which.pb"));
        // TextJavaCamerView exposes, through getMsg, the prompt that the screen shows on the
        // preview.
        TextJavaCamerView camera = a.findViewById(R.id.cameraview);
        Rect g = guide(a, R.id.cameraview, R.id.ll_content);
        // A card half the guide's size with a seal, to which the screen must answer with a prompt
        // rather than a result.
        Mat far = scene(g, new double[]{0.25, 0.25, 0.5, 0.5}, "side=face;plate=沪B88888;vin=LSVAU2180N2183294", 140, true);
        // Up to 50 rounds of 20 frames; feed stops only on a result or a dialog, so the prompt has
        // to be checked here.
        for (int i = 0; i < 50 && !"请靠近一点".equals(camera.getMsg()); i++) {
            feed(camera, far, 20);
        }
        assertEquals("请靠近一点", camera.getMsg());
        // A card covering 80% by 84% of the guide is large enough for the screen to read.
        double[] near = {0.1, 0.08, 0.8, 0.84};
        assertTrue(feed(camera, scene(g, near, "side=face;plate=沪B88888;vin=LSVAU2180N2183294", 200, true), 500));
        JsonObject json = take();
        assertEquals("沪B88888", json.get("plate").getAsString());
        assertTrue(new File(json.get("imgPath").getAsString()).isFile());

        CarDrivingActivity b = start(CarDrivingActivity.class);
        // The back side carries no seal and still has to be read on the preview without any
        // button.
        assertTrue(feed(b.findViewById(R.id.cameraview), scene(g, near, "side=back;record=检验有效期至2027年06月", 200, false), 500));
        assertEquals("检验有效期至2027年06月", take().get("record").getAsString());
    }

    @Test
    public void driverLicence_frontAndBack_aBackShownAsTheFrontIsRefused() throws Exception {
        GarvoRixMax.INSTANCE.setCarDriver(listener);
        CarDriverActivity a = start(CarDriverActivity.class);
        // A code marked as the back side, captured with the front button, gives no result and a
        // dialog.
        assertFalse(capture(a, R.id.btn_capt, R.id.cameraview, frameWithCode("side=1;archiveNo=110100123456", 240)));
        // On this screen the retry answer is tv_center, not tv_yes.
        answerDialog(com.mirorix.R.id.tv_center);               // 重试
        assertTrue(capture(a, R.id.btn_capt, R.id.cameraview, frameWithCode("side=0;licenseNo=110101199003070011;name=李四", 240)));
        JsonObject json = take();
        assertEquals("110101199003070011", json.get("licenseNo").getAsString());
        assertTrue(json.has("imgPath"));

        CarDriverActivity b = start(CarDriverActivity.class);
        // The back button accepts the same back-side code that the front button refused.
        assertTrue(capture(b, R.id.btn_capt_back, R.id.cameraview, frameWithCode("side=1;archiveNo=110100123456", 240)));
        assertEquals("110100123456", take().get("archiveNo").getAsString());
    }

    @Test
    public void certificateAndBusinessLicence_eachReadTwice_anUnreadableOneOffersRetry() throws Exception {
        GarvoRixMax.INSTANCE.setCarCertificateLinstener(listener);
        CarCertificateActivity a = start(CarCertificateActivity.class);
        // The first capture uses iv_capt; the second screen uses tv_capt, so both capture buttons
        // are exercised.
        assertFalse(capture(a, R.id.iv_capt, R.id.camera, frameWithCode("certNo=WAC1234", 240)));   // no VIN on it
        assertEquals("获取数据失败", answerDialog(com.mirorix.R.id.tv_yes));
        assertTrue(capture(a, R.id.iv_capt, R.id.camera, frameWithCode("vin=LSVAU2180N2183294;certNo=WAC1234", 240)));
        JsonObject json = take();
        assertEquals("LSVAU2180N2183294", json.get("vin").getAsString());
        assertTrue(new File(json.get("imgPath").getAsString()).isFile());
        CarCertificateActivity b = start(CarCertificateActivity.class);
        assertTrue(capture(b, R.id.tv_capt, R.id.camera, frameWithCode("vin=LFV2A21K6G4051234;certNo=WBD5678", 240)));
        assertEquals("WBD5678", take().get("certNo").getAsString());

        GarvoRixMax.INSTANCE.setBusinessLicenseLinstener(listener);
        BusinessLicenseActivity c = start(BusinessLicenseActivity.class);
        // A credit code of only three characters gives a message dialog and no result.
        assertFalse(capture(c, R.id.tv_capt, R.id.camera, frameWithCode("名称=测试科技有限公司;统一社会信用代码=123", 240)));
        assertEquals("获取数据失败", answerDialog(com.mirorix.R.id.tv_yes));
        assertTrue(capture(c, R.id.tv_capt, R.id.camera, frameWithCode("名称=测试科技有限公司;统一社会信用代码=91110000MA01ABCD2X;法定代表人=王五", 240)));
        json = take();
        // Business licence results come back under the keys Name and Person, not the keys in the
        // code.
        assertEquals("测试科技有限公司", json.get("Name").getAsString());
        assertEquals("王五", json.get("Person").getAsString());
        assertTrue(json.get("imgPath").getAsString().endsWith(".jpg"));
        BusinessLicenseActivity d = start(BusinessLicenseActivity.class);
        // The code can also hold a JSON object, whose keys go into the result as they are.
        assertTrue(capture(d, R.id.iv_capt, R.id.camera, frameWithCode("{\"Name\":\"某某商贸有限公司\",\"RegNum\":\"91440300MA5ABCDE1F\"}", 240)));
        assertEquals("91440300MA5ABCDE1F", take().get("RegNum").getAsString());
    }

    @Test
    public void bankReceipts_pickedAndScannedIntoTheList_submitHandsThemToTheHost() throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        // Receipts reach the host through a BankLinstener on the facade, not through the
        // ResultListener.
        BankLinstener host = got::set;
        GarvoRixMax.INSTANCE.setBankOcr(host);
        ActivityController<BankReciptDisplayActivity> c = Robolectric.buildActivity(BankReciptDisplayActivity.class).setup();
        BankReciptDisplayActivity a = c.get();
        // A readable pick adds a receipt tile in front of the add tile.
        pick(a, frameWithCode("M=88.00;RA=6333;RN=收款方", 240));
        pick(a, frameWithCode("no receipt here", 240));                    // unreadable: message, the list stays
        assertEquals("识别失败", answerDialog(com.mirorix.R.id.tv_cancel));
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());     // the receipt and the add tile
        pick(a, frameWithCode("M=66.00;RA=6444;RN=丙公司", 240));                    // deleted below

        // The scan screen is started separately, but its result still joins the list screen's
        // receipts.
        BankReciptScanActivity scan = start(BankReciptScanActivity.class);      // the scan screen opened over the list
        scan.findViewById(R.id.btn_capat).performClick();
        deliverFrame(scan.findViewById(R.id.cameraview), frameWithCode("{\"M\":\"100.50\",\"PA\":\"6222020\",\"PN\":\"甲公司\",\"RN\":\"乙公司\"}", 240));
        // Four items means three receipts plus the add tile, which shows that the scan has landed
        // in the list.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Scanning closes the scan screen, and the host hears nothing until submit.
        assertTrue(scan.isFinishing());
        assertNull(got.get());
        // Deleting a receipt that is not the selected (scanned) one: the first is shown, the only one selected.
        layOut(list).getChildAt(1).findViewById(R.id.iv_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion that the dialog's positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again so that the children match the adapter after the deletion.
        layOut(list);
        // Only tile 0 may be selected.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("tile " + i, i == 0, list.getChildAt(i).isSelected());
        }
        // The first BankFragment found holds the first receipt's editable fields.
        Fragment first = a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BankFragment).findFirst().get();
        ((EditText) first.getView().findViewById(R.id.edit_D)).setText("2026-12-01");   // corrected by the user

        // Submit hands the receipts to the host as a JSON array, with user edits included.
        a.findViewById(R.id.btn_submit).performClick();
        JsonArray receipts = JsonParser.parseString(got.get()).getAsJsonArray();
        // Two remain out of three: the first picked receipt and the scanned one, because the 66.00
        // receipt was deleted.
        assertEquals(2, receipts.size());
        assertEquals("88.00", receipts.get(0).getAsJsonObject().get("M").getAsString());
        assertEquals("2026-12-01", receipts.get(0).getAsJsonObject().get("D").getAsString());
        assertEquals("乙公司", receipts.get(1).getAsJsonObject().get("RN").getAsString());
        assertTrue(new File(receipts.get(1).getAsJsonObject().get("imgPath").getAsString()).isFile());
        // Destroying the list screen leaves the host listener registered on the facade.
        c.destroy();
        assertSame(host, GarvoRixMax.INSTANCE.getBankOcrLinstener());
    }

    /** Taps the list's add tile and answers the gallery with the picture; waits for its tile or a dialog. */
    private static void pick(BankReciptDisplayActivity a, Mat picture) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The item count before the pick is kept, so that a change shows that a tile was added.
        int tiles = list.getAdapter().getItemCount();
        // The last child is the add tile, and clicking it opens the gallery request.
        layOut(list).getChildAt(list.getChildCount() - 1).performClick();
        // nanoTime keeps each picture's file name apart from the others in the cache directory.
        File file = new File(a.getCacheDir(), "receipt" + System.nanoTime() + ".jpg");
        Imgcodecs.imwrite(file.getPath(), picture);
        // The click must have started a GET_CONTENT request for a result; receiveResult answers
        // that same request with the file's URI.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // Waits up to about twenty seconds for a new tile or a message dialog, whichever comes
        // first.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() == tiles && !dialogShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Measuring and laying out at an exact 320 by 100 makes the RecyclerView create its child
        // views, so getChildAt can return tiles.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 100);
        return list;
    }

    @Test
    public void bankErrors_theReceiptsOwnCodeAndText_elseTheReplys() {
        Gson gson = new Gson();
        // With flag true, bankError finds no error and returns null.
        assertNull(BankPresenter.bankError(gson.fromJson("{success:true,data:{flag:true,res:{M:'1.00'}}}", BankReciptBean.class)));
        // With flag false, the code and msg inside data win over the reply's error_code and
        // message.
        assertEquals(new Pair<>("301", "金额不清"), BankPresenter.bankError(gson.fromJson(
                "{success:true,error_code:'0',message:'成功',data:{flag:false,code:'301',msg:'金额不清'}}", BankReciptBean.class)));
        // With data null, the reply's own error_code and message are returned.
        assertEquals(new Pair<>("201", "识别失败"), BankPresenter.bankError(gson.fromJson(
                "{success:false,error_code:'201',message:'识别失败',data:null}", BankReciptBean.class)));
    }

    @Test
    public void businessConnect_nameMobileAndCompanyRequired_thenSentToTheServer() throws Exception {
        // The facade's token is put under the token key in preferences before the screen starts.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), GarvoRixMax.INSTANCE.getToken());
        BusinessConnectActivity a = start(BusinessConnectActivity.class);
        String[] required = {"张三", "13800000011", "某公司"};
        int[] fields = {R.id.edit_name, R.id.edit_mobile, R.id.edit_company};
        ((EditText) a.findViewById(R.id.edit_mobile)).setText("  ");                // blank counts as empty
        // Each round clicks ensure while field i is still missing, checks that the screen stays
        // open, and then fills that field: name empty, then mobile blank, then company empty.
        for (int i = 0; i < fields.length; i++) {
            a.findViewById(R.id.btn_ensure).performClick();
            assertFalse(a.isFinishing());
            ((EditText) a.findViewById(fields[i])).setText(required[i]);
        }
        // All three fields are filled now, so the form may go to the server and the screen may
        // close.
        a.findViewById(R.id.btn_ensure).performClick();
        for (int i = 0; i < 400 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(a.isFinishing());
        // Exactly one cooperation line for this phone and company must appear in the server log,
        // so the form was sent once.
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("cooperation from 13800000011") && l.contains("某公司")).count());
    }
}
