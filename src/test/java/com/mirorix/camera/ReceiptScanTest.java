/*
 * Drives the receipt scan screens (single, capture, BX and multiple) through Robolectric with
 * native graphics and OpenCV, against a StubServer that the app's Retrofit calls are pointed at.
 * setUp logs in with the SMS code the server records, stores the token and SDK info, and
 * subscribes this test to EventBus, where the screens post their results into posted. Tests draw
 * upright 720x1280 bitmaps with ZXing QR codes, turn them to the camera's orientation and hand
 * them straight to each camera view's listener. Uploads finish on OkHttp's threads, so helpers
 * sleep and idle the main looper while polling, and MainLooperCalls.hold and release hold back
 * replies to model a slow network.
 */
package com.mirorix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garvorix.max_library.view.TextJavaCamerView;
import com.mirorix.MainActivity;
import com.mirorix.activity.ImgActivity;
import com.mirorix.bean.camear.ModelBean;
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
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.image.BitmapUtils;
import app.image.ModelDownloadHelper;
import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.ui.dialog.MsgDialog;
import app.util.PrefKeys;
import stubs.server.StubServer;

/** The scan screens' jobs, frames fed to their camera listener, uploads to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptScanTest {
    /**
     * Comma-separated invoice QR text whose field at index 3 is the number the checks look for in
     * res; SECOND swaps only "12345678," for "87654321,", since the longer run of digits further
     * on has no comma right after its eighth digit.
     */
    static final String QR = "01,10,044031900111,12345678,100.00,20240105,12345678901234567890,";
    static final String SECOND = QR.replace("12345678,", "87654321,");
    /**
     * The user name for login, and the key for the server's SMS code and for its recognition times
     * set with setTimes.
     */
    static final String PHONE = "13800138000";

    final Application app = ApplicationProvider.getApplicationContext();
    final StubServer server = new StubServer();
    /**
     * Every EventBusResultBean2 the screens post, in posting order; onResult adds to it because
     * setUp registers this instance.
     */
    final List<EventBusResultBean2> posted = new ArrayList<>();
    /**
     * Null during the first two posts in setUp, so post sends no token header until login has
     * returned one.
     */
    String token;

    @Subscribe
    public void onResult(EventBusResultBean2 bean) {
        posted.add(bean);
    }

    @Before
    public void setUp() throws Exception {
        // The native OpenCV library must load before any Mat is made in the helpers or the
        // screens.
        assertTrue(OpenCVLoader.initDebug());
        server.start(0);
        // The app's Retrofit calls are pointed at this server's address before any screen is
        // built.
        RetrofitFactory.setBaseUrl(server.baseUrl());
        MainLooperCalls.install();
        post("app/login/get_verify_code.json", "userName=" + PHONE);
        // Login takes the verify code the server recorded for PHONE; the reply's data field is the
        // session token.
        token = post("app/login/login_in_verifyCode.json",
                "userName=" + PHONE + "&verifyCode=" + server.lastSms(PHONE)).getString("data");
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
        SDKBean sdk = new SDKBean();
        sdk.token = token;
        sdk.outsideNo = "out-1";
        sdk.platformNo = "plat-1";
        MainActivity.Companion.setSdkInfo(sdk);
        // Camera and storage permissions are granted up front, so the screens' permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // EventBus's default instance outlives the test, so this instance must be unregistered or
        // later tests would keep delivering results to it.
        EventBus.getDefault().unregister(this);
        MainLooperCalls.uninstall();
        // Resets the reimbursement id that the capture-screen test saves, so it does not carry
        // into later tests.
        MainActivity.Companion.saveReimbursementId("");
        server.stop();
    }

    /**
     * Posts a form straight over HttpURLConnection, outside the app's Retrofit setup, adds the
     * token header once there is one, and parses the reply body as JSON; used to log in and to
     * create a reimbursement.
     */
    JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The camera's view of an upright 720x1280 picture: a landscape (sensor-oriented) RGBA frame. */
    static Mat sensor(Bitmap upright) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(upright, rgba);
        Mat sensor = new Mat();
        // A 720-wide, 1280-tall bitmap becomes a Mat of 720 rows by 1280 columns.
        Core.rotate(rgba, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        return sensor;
    }

    /**
     * Writes a size-by-size QR code into the bitmap at (left, top): pixel i goes to column i %
     * size and row i / size, so with size 360, i = 361 is column 1, row 1, matching setPixels with
     * a stride of size.
     */
    static void drawQr(Bitmap b, String qr, int left, int top, int size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size, size);
        int[] px = new int[size * size];
        for (int i = 0; i < px.length; i++) {
            px[i] = m.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
        }
        b.setPixels(px, 0, size, left, top, size, size);
    }

    /** Upright, a white page filling the view with the invoice QR code near the top (a blank page for null). */
    static Mat frame(String qr) throws Exception {
        Bitmap upright = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.WHITE);
        if (qr != null) {
            // A 360-pixel code from x 180 to 540 sits centred across the 720-pixel width, starting
            // 200 pixels down.
            drawQr(upright, qr, 180, 200, 360);
        }
        return sensor(upright);
    }

    /** Upright, a white invoice sheet with its QR code on a dark desk. */
    static Bitmap sheetPicture(String qr, int left, int top, int right, int bottom) throws Exception {
        Bitmap upright = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.rgb(60, 60, 60));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(upright).drawRect(left, top, right, bottom, white);
        // The code is the sheet's shorter side less 80, centred on the sheet; for sheet() the 560
        // by 380 sheet gives a 300-pixel code at (210, 290), leaving 40 pixels of white above and
        // below it.
        int size = Math.min(right - left, bottom - top) - 80;
        drawQr(upright, qr, (left + right - size) / 2, (top + bottom - size) / 2, size);
        return upright;
    }

    /** A landscape invoice well framed in the view (the detector's "完成"). */
    static Mat sheet(String qr) throws Exception {
        return sensor(sheetPicture(qr, 80, 250, 640, 630));
    }

    /**
     * The listener is read by reflection from CameraBridgeViewBase's private mListener field, so a
     * rename of that field in the library breaks every frame-feeding test.
     */
    static CameraBridgeViewBase.CvCameraViewListener2 listenerOf(CameraBridgeViewBase view) throws Exception {
        Field f = CameraBridgeViewBase.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (CameraBridgeViewBase.CvCameraViewListener2) f.get(view);
    }

    /**
     * Calls the screen's onCameraFrame directly with a frame whose rgba is the given Mat and whose
     * gray is null, and returns the Mat the listener hands back for the preview.
     */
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
        // Up to 1000 rounds of 10 ms, about ten seconds; the assertion wants the exact count, so
        // an extra post fails as well as a missing one.
        for (int i = 0; i < 1000 && posted.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, posted.size());
    }


    /** Runs the main looper a while, so replies already in reach the screen. */
    static void settle() throws InterruptedException {
        // Thirty rounds of 10 ms with no condition to wait for, about 300 ms.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MsgDialog latestMsgDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first and skips dialogs already closed, so a dismissed capture dialog is
        // never returned; null when no MsgDialog is showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MsgDialog && shown.get(i).isShowing()) {
                return (MsgDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * Feeds the frame until the model (listed, downloaded, opened) captures it; the capture dialog.
     * A frame goes only while the screen's detector is idle (and its last reply shown), as the camera
     * stops once a capture disables its view.
     */
    static MsgDialog autoCapture(CameraBridgeViewBase camera, Mat frame, BooleanSupplier detectorIdle) throws Exception {
        // Up to 1500 rounds of 10 ms, about fifteen seconds, which also has to cover listing,
        // downloading and opening the model.
        for (int i = 0; i < 1500; i++) {
            Thread.sleep(10);
            // Idleness is read before the looper runs; if that run brings up a dialog it is
            // returned and no further frame is fed.
            boolean idle = detectorIdle.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            MsgDialog d = latestMsgDialog();
            if (d != null) {
                return d;
            }
            if (idle) {
                deliver(camera, frame);
            }
        }
        throw new AssertionError("no auto-capture");
    }

    /** Feeds the frame until the camera view shows the hint. */
    static void awaitHint(TextJavaCamerView camera, Mat frame, String hint) throws Exception {
        // Feeds a frame each round until the hint matches, for up to 1500 rounds; the final
        // assertion shows the last hint when it never does.
        for (int i = 0; i < 1500 && !hint.equals(camera.getMsg()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            deliver(camera, frame);
        }
        assertEquals(hint, camera.getMsg());
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the caller looks at dialogs or
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int identified() {
        // Counts server log lines recording a recognition, that is, how many uploads the server
        // identified.
        return (int) server.log().stream().filter(l -> l.contains("identified record")).count();
    }

    @Test
    public void singleScanUploadsTheTappedFrameAndPostsEachInvoiceAsType3() throws Exception {
        // Each QR gets its own screen, and after each only the newest post is checked.
        for (String qr : new String[]{QR, SECOND}) {
            ReceiptSacnSingleActivity activity = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
            CameraBridgeViewBase camera = activity.findViewById(com.mirorix.R.id.cameraview);
            Mat untouched = frame(qr);
            assertEquals(untouched, deliver(camera, untouched));   // no tap: the frame only goes back to the preview
            // Marking a capture pending makes the next delivered frame the one that is uploaded.
            activity.setCapturePending(true);
            Mat buffer = frame(qr);
            deliver(camera, buffer);
            frame(qr.equals(QR) ? SECOND : QR).copyTo(buffer);   // the camera reuses its buffer for the next frame
            // The other QR is already written into the delivered Mat, so the check on res below
            // only holds if the capture did not keep reading that buffer.
            awaitPosted(posted.size() + 1);

            EventBusResultBean2 result = posted.get(posted.size() - 1);
            // Single-scan results are posted as type 3 with one invoice, code 200 on success.
            assertEquals(3, result.getType());
            InvoiceResultBean2 invoice = result.getDataList().get(0);
            assertEquals(200, invoice.getCode());
            // Field 3 of the QR is the invoice number, 12345678 or 87654321, and the reply's res
            // must contain it.
            assertTrue(invoice.getContentBean().res.contains(qr.split(",")[3]));
            assertTrue(new File(invoice.getImgPath()).isFile());
            assertTrue(server.log().toString().contains("identified record " + invoice.getContentBean().actionId));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void singleScanReportsAnUnreadablePageAndClosesWithAMessageWhenTheUploadFails() throws Exception {
        ReceiptSacnSingleActivity blank = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
        blank.setCapturePending(true);
        // A blank page has no code to read, so the result is code 201 with the parse-failure
        // message.
        deliver(blank.findViewById(com.mirorix.R.id.cameraview), frame(null));
        awaitPosted(1);
        assertEquals(201, posted.get(0).getDataList().get(0).getCode());
        assertEquals("图片解析失败", posted.get(0).getDataList().get(0).getErrorMesager());

        server.stop();   // the upload finds no server
        ReceiptSacnSingleActivity offline = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
        offline.setCapturePending(true);
        deliver(offline.findViewById(com.mirorix.R.id.cameraview), frame(QR));
        // Polls for up to about ten seconds for the screen to finish after the failed upload.
        for (int i = 0; i < 1000 && !offline.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(offline.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Still one post: the failed upload ends with a toast and a finished screen, not a result.
        assertEquals(1, posted.size());
    }

    /** A manual capture on the capture screen (the file name is the time in milliseconds). */
    static void capture(ReceiptCaptureActivity activity, Mat frame) throws Exception {
        // Capture files are named by the time in milliseconds, so waiting 5 ms keeps two captures
        // from sharing a name.
        Thread.sleep(5);
        activity.findViewById(com.mirorix.R.id.iv_capture).performClick();
        deliver(activity.findViewById(com.mirorix.R.id.cameraview), frame);
    }

    @Test
    public void captureScreenSendsEachKeptCaptureOnceAndPostsEveryReplyInCaptureOrderAsType1() throws Exception {
        // The server allows PHONE two recognitions, so the last upload below is refused.
        server.setTimes(PHONE, 2);
        // The reimbursement created here is saved as the app's current one; the server log later
        // notes that 87654321 is not in it.
        String reimbursement = post("app/reimbursement/upload_info.json", "name=Li").getString("data");
        MainActivity.Companion.saveReimbursementId(reimbursement);   // as the new reimbursement form does
        ReceiptCaptureActivity activity = Robolectric.buildActivity(ReceiptCaptureActivity.class).setup().get();
        capture(activity, frame(QR));
        MainLooperCalls.hold();             // the first's reply is still on its way through the retake
        capture(activity, frame(SECOND));   // sends the first
        // iv_last opens the last capture, SECOND, in ImgActivity, built here from the intent the
        // capture screen started.
        activity.findViewById(com.mirorix.R.id.iv_last).performClick();
        ImgActivity viewer = Robolectric.buildActivity(ImgActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        viewer.findViewById(com.mirorix.R.id.tv_right).performClick();   // "重拍" drops the second
        capture(activity, frame(null));
        MainLooperCalls.release();
        capture(activity, frame(SECOND));   // sends the blank page
        capture(activity, frame(QR));       // sends SECOND, the last of the user's times
        settle();

        activity.findViewById(com.mirorix.R.id.tv_over).performClick();   // sends the last: 425
        awaitPosted(1);
        List<InvoiceResultBean2> results = posted.get(0).getDataList();
        assertEquals(1, posted.get(0).getType());
        // Four kept captures in order: QR read, blank page failed, SECOND read, and the final QR
        // refused with 201 because both recognitions were used.
        assertEquals(4, results.size());
        // The first result keeps the path of the first capture, so results follow capture order.
        assertEquals(activity.getCapturedPaths().get(0), results.get(0).getImgPath());
        assertTrue(results.get(0).getContentBean().res.contains("12345678"));
        assertEquals("图片解析失败", results.get(1).getErrorMesager());
        assertTrue(results.get(2).getContentBean().res.contains("87654321"));
        assertEquals(201, results.get(3).getCode());
        assertEquals("识别次数不足", results.get(3).getErrorMesager());
        // Only the two successful reads were recorded as identified.
        assertEquals(2, identified());
        assertTrue(server.log().toString().contains("no 87654321 in reimbursement " + reimbursement));
    }

    @Test
    public void bxScanHintsFollowTheSheetInView() throws Exception {
        TextJavaCamerView camera = bxScan(1).get().findViewById(com.mirorix.R.id.cameraview);
        awaitHint(camera, frame(QR), "未发现发票");                                    // no sheet edge
        awaitHint(camera, sensor(sheetPicture(QR, 210, 400, 510, 600)), "请靠近一些");  // a small sheet
        awaitHint(camera, sensor(sheetPicture(QR, 0, 250, 560, 630)), "请保持发票完整"); // cut off at the edge
        awaitHint(camera, sensor(sheetPicture(QR, 30, 250, 690, 560)), "请远离一些");   // too wide for the view
    }

    ActivityController<ReceiptSacnBXActivity> bxScan(int quota) {
        // The quota reaches the screen as the maxNumber extra.
        Intent intent = new Intent(app, ReceiptSacnBXActivity.class).putExtra("maxNumber", quota);
        return Robolectric.buildActivity(ReceiptSacnBXActivity.class, intent).setup();
    }

    @Test
    public void bxScanCapturesInvoicesUpToItsQuotaPostsThemAsType1AndFreesItsModelThread() throws Exception {
        ActivityController<ReceiptSacnBXActivity> controller = bxScan(2);
        ReceiptSacnBXActivity activity = controller.get();
        CameraBridgeViewBase camera = activity.findViewById(com.mirorix.R.id.cameraview);
        // Each capture opens a dialog whose tv_yes ("下一张") keeps and sends it and goes back to
        // scanning, while getReady tells autoCapture when to feed the next frame.
        click(autoCapture(camera, sheet(QR), activity::getReady), com.mirorix.R.id.tv_yes);        // "下一张": sent
        click(autoCapture(camera, sheet(SECOND), activity::getReady), com.mirorix.R.id.tv_yes);
        // Lets both replies arrive before the third capture, so the quota check sees two finished
        // uploads.
        settle();
        click(autoCapture(camera, sheet(QR), activity::getReady), com.mirorix.R.id.tv_cancel);     // "完成": the quota is used up
        MsgDialog quota = latestMsgDialog();
        assertEquals("剩余次数不足", ((TextView) quota.findViewById(com.mirorix.R.id.tv_title)).getText().toString());
        // Confirming the quota dialog ends the scan and posts the two kept results; the third
        // capture is not among them.
        click(quota, com.mirorix.R.id.tv_yes);

        awaitPosted(1);
        List<InvoiceResultBean2> results = posted.get(0).getDataList();
        assertEquals(1, posted.get(0).getType());
        assertEquals(2, results.size());
        assertTrue(results.get(0).getContentBean().res.contains("12345678"));
        assertTrue(results.get(1).getContentBean().res.contains("87654321"));

        // The handler is kept across destroy so that a post to it can show whether the model
        // thread's looper quit, as Handler.post returns false once it has.
        Handler model = activity.getHandler();
        controller.destroy();
        assertFalse(model.post(() -> { }));   // its loop has ended, and with it its thread
    }

    /** Quota 1: a second capture while the first upload awaits its reply meets the quota, and one result is posted. */
    void quotaCountsTheUploadAwaitingItsReply(CameraBridgeViewBase camera, BooleanSupplier detectorIdle) throws Exception {
        MsgDialog first = autoCapture(camera, sheet(QR), detectorIdle);
        MainLooperCalls.hold();   // a slow network: the first reply is still on its way
        click(first, com.mirorix.R.id.tv_yes);   // "下一张": sent
        // With the first reply held, the second capture's 下一张 already meets the quota of 1 and
        // opens the quota dialog, so the upload still in flight counts.
        click(autoCapture(camera, sheet(SECOND), detectorIdle), com.mirorix.R.id.tv_yes);
        MsgDialog quota = latestMsgDialog();
        assertNotNull(quota);
        assertEquals("剩余次数不足", ((TextView) quota.findViewById(com.mirorix.R.id.tv_title)).getText().toString());
        MainLooperCalls.release();
        // Replies flow again before confirming, so the single held reply can be posted as the only
        // result.
        click(quota, com.mirorix.R.id.tv_yes);
        awaitPosted(1);
        assertEquals(1, posted.get(0).getDataList().size());
        assertEquals(1, identified());
    }

    @Test
    public void bxScanCountsAnUploadAwaitingItsReplyTowardItsQuota() throws Exception {
        ReceiptSacnBXActivity activity = bxScan(1).get();
        // The BX screen reports its detector idle through getReady.
        quotaCountsTheUploadAwaitingItsReply(activity.findViewById(com.mirorix.R.id.cameraview), activity::getReady);
    }

    @Test
    public void multipleScanCountsAnUploadAwaitingItsReplyTowardItsLimit() throws Exception {
        ReceiptSacnMultipleActivity activity = multipleScan(1).get();
        // The multiple-scan screen reports idleness through getRecognitionEnabled instead.
        quotaCountsTheUploadAwaitingItsReply(activity.findViewById(com.mirorix.R.id.cameraview), activity::getRecognitionEnabled);
    }

    ActivityController<ReceiptSacnMultipleActivity> multipleScan(int limit) {
        Intent intent = new Intent(app, ReceiptSacnMultipleActivity.class).putExtra("maxNumber", limit);
        return Robolectric.buildActivity(ReceiptSacnMultipleActivity.class, intent).setup();
    }

    @Test
    public void multipleScanAutoCapturesFramedInvoicesWithTheDownloadedModelAndPostsThemAsType2() throws Exception {
        ReceiptSacnMultipleActivity activity = multipleScan(3).get();
        TextJavaCamerView camera = activity.findViewById(com.mirorix.R.id.cameraview);

        // A limit of 3 leaves room for both captures; the first is kept with 下一张.
        click(autoCapture(camera, sheet(QR), activity::getRecognitionEnabled), com.mirorix.R.id.tv_yes);   // "下一张"
        MsgDialog captured = autoCapture(camera, sheet(SECOND), activity::getRecognitionEnabled);
        // The camera view's hint for a well-framed sheet at the moment of capture.
        assertEquals("完成", camera.getMsg());
        // The detection model was downloaded into the external cache directory under its model
        // code.
        assertTrue(new File(activity.getExternalCacheDir(), "invoice_detect.pb").isFile());

        click(captured, com.mirorix.R.id.tv_cancel);   // "完成"
        awaitPosted(1);
        EventBusResultBean2 result = posted.get(0);
        // Multiple-scan results are posted as type 2, and the second result's image is the
        // screen's current path.
        assertEquals(2, result.getType());
        assertEquals(activity.getCurrentImgPath(), result.getDataList().get(1).getImgPath());
        assertTrue(result.getDataList().get(1).getContentBean().res.contains("87654321"));
    }

    @Test
    public void multipleScanFinishesWithAFailedUploadAndFreesItsRecognitionThread() throws Exception {
        ActivityController<ReceiptSacnMultipleActivity> controller = multipleScan(3);
        ReceiptSacnMultipleActivity activity = controller.get();
        MsgDialog captured = autoCapture(activity.findViewById(com.mirorix.R.id.cameraview), sheet(QR),
                activity::getRecognitionEnabled);
        // Stopping the server after the capture leaves the upload that 完成 starts with nowhere to
        // go.
        server.stop();   // the upload finds no server

        click(captured, com.mirorix.R.id.tv_cancel);
        awaitPosted(1);
        // A failed upload still posts a result, as code 201.
        assertEquals(201, posted.get(0).getDataList().get(0).getCode());

        Handler recognition = activity.getRecognitionHandler();
        controller.destroy();
        assertFalse(recognition.post(() -> { }));   // its loop has ended, and with it its thread
    }

    @Test
    public void scansOpenedAfterClosedOnesStillGetTheirRecognitionThread() throws Exception {
        for (int i = 0; i < 11; i++) {   // more screens than the shared pool has threads
            ActivityController<ReceiptSacnMultipleActivity> controller = multipleScan(3);
            // Waits for each screen's recognition handler before destroying it, so every screen's
            // thread has been taken from the pool.
            MainLooperCalls.waitFor(() -> controller.get().getRecognitionHandler() != null);
            controller.destroy();
        }
    }

    @Test
    public void displayRectIsTheViewsShapeInFramePixels() {
        View view = new View(app);
        view.layout(0, 0, 400, 500);
        // A 400 by 500 view on a 720-column, 1280-row frame keeps the frame's width, 720, and
        // scales the height by 500/400 to 900; a square view on a 500-column frame gives 500 by
        // 500; an empty view is rejected.
        assertEquals(new Rect(0, 0, 720, 900), BitmapUtils.getDisplayRect(view, new Mat(1280, 720, CvType.CV_8UC4)));
        view.layout(0, 0, 1000, 1000);
        assertEquals(new Rect(0, 0, 500, 500), BitmapUtils.getDisplayRect(view, new Mat(800, 500, CvType.CV_8UC4)));
        view.layout(0, 0, 0, 0);
        assertThrows(IllegalArgumentException.class, () -> BitmapUtils.getDisplayRect(view, new Mat(800, 500, CvType.CV_8UC4)));
    }

    @Test
    public void blurCheckPassesOnlyPicturesWithSharpDetail() throws Exception {
        Bitmap sharp = sheetPicture(QR, 80, 250, 640, 630);
        Mat soft = new Mat();
        // A 31-pixel Gaussian blur takes the fine detail out of the same picture, turned to camera
        // orientation.
        Imgproc.GaussianBlur(sensor(sharp), soft, new Size(31, 31), 0);
        Bitmap blurred = Bitmap.createBitmap(soft.cols(), soft.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(soft, blurred);
        Bitmap blank = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);

        assertFalse(new BitmapUtils().isBlurred(sharp));
        assertTrue(new BitmapUtils().isBlurred(blurred));
        // A plain white page counts as blurred too, as it has no detail at all.
        assertTrue(new BitmapUtils().isBlurred(blank));
    }

    @Test
    public void modelHelperDownloadsAModelOnceAndAgainWhenItsVersionChanges() throws Exception {
        ModelBean.ModelDataBean model = new ModelBean.ModelDataBean();
        model.modelCode = "invoice_detect";
        model.url = server.baseUrl() + "gauss/sdk/models/invoice_detect.pb";
        model.version = "1";
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // The callback's first argument is the model file's path; these downloads feed done, and
        // no screen is given.
        ModelDownloadHelper helper = new ModelDownloadHelper((path, code) -> done.add(path), null);

        helper.downloadModels(List.of(model));
        File file = new File(done.poll(20, TimeUnit.SECONDS));
        // The body the server serves for this model.
        assertEquals("stand-in model invoice_detect\n", Files.readString(file.toPath()));
        // Overwriting the file marks it, so a later download can be told from a fresh fetch.
        Files.writeString(file.toPath(), "kept");
        helper.downloadModels(List.of(model));           // same version: the cached file, at once
        // poll without a timeout: the cached path must already be in done when downloadModels
        // returns.
        assertEquals(file.getPath(), done.poll());
        assertEquals("kept", Files.readString(file.toPath()));

        model.version = "2";
        helper.downloadModels(List.of(model));
        // A new version fetches again, and the marked content is replaced by the server's.
        assertEquals(file.getPath(), done.poll(20, TimeUnit.SECONDS));
        assertEquals("stand-in model invoice_detect\n", Files.readString(file.toPath()));

        // An address without its server: the screen's loading dialog closes again.
        ReceiptSacnSingleActivity screen = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
        ModelBean.ModelDataBean lost = new ModelBean.ModelDataBean();
        lost.modelCode = "plate_detect";
        // A URL with no scheme or host cannot be fetched; the screen's loading dialog shows, then
        // closes, and no path is delivered.
        lost.url = "gauss/sdk/models/plate_detect.pb";
        lost.version = "1";
        new ModelDownloadHelper((path, code) -> done.add(path), screen).downloadModels(List.of(lost));
        assertTrue(screen.loadingDialog.isShowing());
        MainLooperCalls.waitFor(() -> !screen.loadingDialog.isShowing());
        assertTrue(done.isEmpty());
    }

    @Test
    public void singleScanFlashIconTurnsWithTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ReceiptSacnSingleActivity activity = Robolectric.buildActivity(ReceiptSacnSingleActivity.class).setup().get();
        View flash = activity.findViewById(com.mirorix.R.id.iv_flash);
        for (float[] gravity : new float[][]{{-9.8f, 0, 0}, {0, -9.8f, 0}}) {   // turned to 270, then on to 180
            // Gravity along negative x means the device is turned to 270 degrees, along negative y
            // to 180.
            float angle = gravity[0] < 0 ? 270f : 180f;
            SensorEvent reading = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build();
            // The helper takes one reading a second, and the icon turns in 300 ms.
            MainLooperCalls.waitFor(() -> {
                // The reading is sent again on each poll, so one lands when the helper next
                // samples.
                shadowOf(sensors).sendSensorEventToListeners(reading);
                return Math.abs(flash.getRotation() - angle) < 0.5f;
            });
        }
    }
}
