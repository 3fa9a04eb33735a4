/*
 * Runs the library's identity screens under Robolectric against a local StubServer: bank card,
 * business card, vehicle registration certificate, ID card, liveness and identity checks, and the
 * input and web steps of identity verification. Pictures are built from QR codes whose text
 * carries the document's fields, drawn into OpenCV Mats or bitmaps and fed through
 * OcrVehicleScreensTest.deliverFrame. Tests set a listener on the facade, start a screen, then
 * poll the main looper with await or awaitResult until a dialog, a private flag, a started Intent
 * or the listener's result appears. holdPool blocks the app's fixed pool so a test can count
 * queued work or overwrite a frame's buffer after handing it over.
 */
package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.image.BitmapUtils;
import app.net.RetrofitFactory;
import app.util.AppExecutors;
import app.util.CustomToast;
import app.util.PermissionHelper;

import com.garvorix.max_library.bank_card.BankCardActivity;
import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.card.CardActivity;
import com.garvorix.max_library.carverify.CarDengjiContentFragment;
import com.garvorix.max_library.carverify.CarIdScanActivity;
import com.garvorix.max_library.common.SuccessActivity;
import com.garvorix.max_library.idcard.IdCardActivity;
import com.garvorix.max_library.idverifyFromh5.IdInputInfoActivity;
import com.garvorix.max_library.idverifyFromh5.IdInputInfoDetialsActivity;
import com.garvorix.max_library.idverifyFromh5.IdVerifyWebActivity;
import com.garvorix.max_library.interfaces.ResultListener;
import com.garvorix.max_library.livecheck.LiveCheckActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The identity screens as a host starts them: by Intent with the facade's listener set, a picture
 * showing a code (what the stand-in server reads), the result at the listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrIdScreensTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final StubServer server = new StubServer();
    /**
     * Shared by the listener and the polling loops; null means nothing has arrived yet, so tests
     * reset it before each new screen.
     */
    private final AtomicReference<String> result = new AtomicReference<>();
    /**
     * Errors go into the same field as text, code then message, so a test can check an error with
     * a single assertEquals on result.
     */
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onSuccess(String data) {
            result.set(data);
        }

        @Override
        public void onError(int code, String msg) {
            result.set("error " + code + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // The login helper returns the session token, which the facade needs before any screen
        // calls the server.
        GarvoRixMax.INSTANCE.setToken(OcrVehicleScreensTest.login(server, "13800000012"));
        Application app = ApplicationProvider.getApplicationContext();
        // Camera plus both storage permissions are granted so the screens neither ask for them nor
        // close.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /** ARGB pixels of a white w x h picture with a 200 px QR code holding text in its middle. */
    private static int[] pixelsWithCode(String text, int w, int h) throws Exception {
        // The code is a fixed 200x200 and encoded as UTF-8 so the Chinese field names and values
        // survive.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // cx and cy shift the code to the middle: for 640x480 it covers columns 220 to 419
                // and rows 140 to 339.
                int cx = x - (w - 200) / 2, cy = y - (h - 200) / 2;
                // Anything outside the code's square stays white.
                boolean black = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                px[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return px;
    }

    /** A 640x480 RGBA camera frame showing the code. */
    private static Mat frameWithCode(String text) throws Exception {
        return frameWithCode(text, false);
    }

    /** The same, green outside the middle 240 px square when greenRim (a registration certificate's corners). */
    private static Mat frameWithCode(String text, boolean greenRim) throws Exception {
        int[] argb = pixelsWithCode(text, 640, 480);
        byte[] px = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            // Casting the ARGB int to byte keeps its lowest byte, 0x00 for black and 0xFF for
            // white, written into the first three channels.
            px[i * 4] = px[i * 4 + 1] = px[i * 4 + 2] = (byte) argb[i];
            // i % 640 is the column and i / 640 the row; pixels more than 120 from the centre
            // (320, 240) in either direction turn green, and the 200 px code lies within the
            // untouched middle.
            if (greenRim && (Math.abs(i % 640 - 320) > 120 || Math.abs(i / 640 - 240) > 120)) {
                // Channels 0 and 2 are zeroed and channel 1 set to 200, green in either RGB or BGR
                // order.
                px[i * 4] = px[i * 4 + 2] = 0;
                px[i * 4 + 1] = (byte) 200;
            }
            px[i * 4 + 3] = (byte) 255;
        }
        // Rows come first, so this is 640 wide by 480 high, matching the pixel order above.
        Mat mat = new Mat(480, 640, CvType.CV_8UC4);
        mat.put(0, 0, px);
        return mat;
    }

    /** Runs the main looper until the listener has a result (or 20 s pass). */
    private String awaitResult() throws InterruptedException {
        // 400 rounds of 50 ms sleep give about 20 s, plus the time spent idling.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no result", result.get() != null);
        return result.get();
    }

    private <A extends Activity> A start(Class<A> screen) {
        // setup takes the screen through create, start and resume, so its camera view exists for
        // the caller.
        return Robolectric.buildActivity(screen, new Intent(ApplicationProvider.getApplicationContext(), screen)).setup().get();
    }

    /** Starts screen, taps its capture button and hands its camera one frame showing code. */
    private <A extends Activity> A shoot(Class<A> screen, int button, int camera, String code) throws Exception {
        A a = start(screen);
        // The capture tap comes first so the frame delivered next is the one taken.
        a.findViewById(button).performClick();
        OcrVehicleScreensTest.deliverFrame(a.findViewById(camera), frameWithCode(code));
        return a;
    }

    /** Holds every worker of the app's pool until the latch is counted down; work handed meanwhile waits in its queue. */
    private static CountDownLatch holdPool() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppExecutors.getInstance().fixedPool;
        CountDownLatch hold = new CountDownLatch(1);
        // One blocking task per possible worker; once all run and the queue is empty, any later
        // task must wait in the queue.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            pool.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the worker thread can see it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // If workers are already busy with other work the blockers queue up and this wait fails
        // after 20 s.
        await("pool held", () -> pool.getActiveCount() == pool.getMaximumPoolSize() && pool.getQueue().isEmpty());
        return hold;
    }

    /** Hands frame to the camera view while the pool is held, then writes next into its buffer, as the camera does with its next frame. */
    private static void deliverThenReuse(View camera, Mat frame, Mat next) throws Exception {
        CountDownLatch hold = holdPool();
        // The screen gets the frame while no worker can run, so whatever it handed off is still
        // queued.
        OcrVehicleScreensTest.deliverFrame(camera, frame);
        // copyTo overwrites the very Mat just delivered; a result showing the first frame's
        // content means the screen copied it at delivery.
        next.copyTo(frame);
        // Releasing the blockers lets the queued recognition run.
        hold.countDown();
    }

    @Test
    public void bankCard_tappedFrameIsReadAndReturnedWithItsImage() throws Exception {
        GarvoRixMax.INSTANCE.setBankCardLinstener(listener);
        // A number failing the server's Luhn check first: the error dialog offers a retry.
        BankCardActivity a = shoot(BankCardActivity.class, R.id.iv_capt, R.id.camera, "card_no=6222020200112233445;bank_name=工商银行");
        // The first capture must end at an error dialog without any listener result.
        await("error shown", () -> ShadowDialog.getLatestDialog() instanceof app.ui.dialog.MsgDialog && ShadowDialog.getLatestDialog().isShowing());
        assertNull(result.get());
        // tv_yes on the error dialog keeps the screen open, so capture can be tapped again below.
        ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_yes).performClick();
        a.findViewById(R.id.iv_capt).performClick();
        deliverThenReuse(a.findViewById(R.id.camera), frameWithCode("card_no=6222020200112233446;bank_name=工商银行;valid_date=12/30"),
                frameWithCode("card_no=4111111111111111;bank_name=建设银行"));        // the tapped frame is the one read
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("6222020200112233446", json.get("card_no").getAsString());
        assertEquals("工商银行", json.get("bank_name").getAsString());
        // imgPath must name a file that exists on disk.
        assertTrue(new File(json.get("imgPath").getAsString()).isFile());
        assertTrue(a.isFinishing());

        // A second, new screen reads another number, so nothing from the first screen carries
        // over.
        result.set(null);
        shoot(BankCardActivity.class, R.id.iv_capt, R.id.camera, "card_no=4111111111111111;bank_name=建设银行");
        assertEquals("4111111111111111", JsonParser.parseString(awaitResult()).getAsJsonObject().get("card_no").getAsString());
    }

    @Test
    public void bankCard_aCancelledCameraRequestOrTheSettingsOfferLeftWithBackClosesTheScreen() throws Exception {
        // Camera permission is withdrawn so the screens get refusals from the permission flow.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).denyPermissions(Manifest.permission.CAMERA);
        PermissionHelper.instance = null;   // as at a start: a refusal for good offers the settings
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        BankCardActivity cancelled = start(BankCardActivity.class);
        // Empty permission and result arrays, request code 100, as when the request is cancelled;
        // the screen must close.
        cancelled.onRequestPermissionsResult(100, new String[0], new int[0]);   // the system cancelled the request
        assertTrue(cancelled.isFinishing());

        BankCardActivity refused = start(BankCardActivity.class);
        // A denied CAMERA result shows a dialog offering the settings.
        refused.onRequestPermissionsResult(100, camera, denied);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Back on the offer must close the screen; idling runs what the dialog's dismissal posts.
        offer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        // The next screen refused gets an offer of its own.
        BankCardActivity next = start(BankCardActivity.class);
        next.onRequestPermissionsResult(100, camera, denied);
        // The check is by identity: a new dialog, not the earlier one shown again.
        assertTrue(ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void businessCard_vCardIsReadIntoItsFields_aPictureWithoutOneGetsTheErrorDialog() throws Exception {
        GarvoRixMax.INSTANCE.setCardLinstener(listener);
        // The first code's text is no vCard, so no result may arrive.
        CardActivity a = shoot(CardActivity.class, R.id.tv_capt, R.id.camera, "no card here");
        // 40 rounds of 50 ms, about 2 s, for recognition to finish before checking that nothing
        // came back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(result.get());
        // With no card found the screen stays open and shows a dialog.
        assertTrue(!a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.tv_capt).performClick();
        // A vCard is read; the frame is overwritten with the card-less text once handed over.
        deliverThenReuse(a.findViewById(R.id.camera), frameWithCode(
                "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nORG:示例科技;研发部\nTITLE:工程师\nTEL;TYPE=CELL:13800000000\nEMAIL:zs@example.com\nEND:VCARD"),
                frameWithCode("no card here"));
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("张三", json.get("name").getAsString());
        // company is an array whose first entry is the first part of ORG; tel_cell collects the
        // TEL entries typed CELL.
        assertEquals("示例科技", json.getAsJsonArray("company").get(0).getAsString());
        assertEquals("13800000000", json.getAsJsonArray("tel_cell").get(0).getAsString());
    }

    @Test
    public void registrationCertificate_captureIsReadIntoItsRows() throws Exception {
        GarvoRixMax.INSTANCE.setMVRC(listener);
        // Two numbers in turn, each on a new screen with result reset.
        for (String no : new String[]{"440012345678", "330098765432"}) {
            result.set(null);
            shoot(CarIdScanActivity.class, R.id.tv_capture, R.id.cameraview, "机动车登记证书编号:" + no + ";车辆品牌:示例牌");
            JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
            // res holds the fields keyed by the names used in the code text; imagePath must be an
            // existing file.
            assertEquals(no, json.getAsJsonObject("res").get("机动车登记证书编号").getAsString());
            assertTrue(new File(json.get("imagePath").getAsString()).isFile());
        }
    }

    @Test
    public void registrationCertificate_greenCornersInViewAreCapturedWithoutTheButton() throws Exception {
        GarvoRixMax.INSTANCE.setMVRC(listener);
        CarIdScanActivity a = start(CarIdScanActivity.class);
        Mat frame = frameWithCode("机动车登记证书编号:440012345678;车辆品牌:示例牌", true);
        // Frames are only fed once the screen's private ocrRunning flag reads true.
        await("model loaded", () -> flag(a, "ocrRunning"));
        CountDownLatch hold = holdPool();
        // Eight frames while the pool is held; the queue size then counts how many recognitions
        // the screen handed off.
        for (int i = 0; i < 8; i++) {
            OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.cameraview), frame);
        }
        // The queue is read before the pool is released, while the handed-off work still waits in
        // it.
        int queued = ((ThreadPoolExecutor) AppExecutors.getInstance().fixedPool).getQueue().size();
        hold.countDown();
        // A single queued task after eight frames means the screen starts no new recognition while
        // one is pending.
        assertEquals("one recognition at a time", 1, queued);
        // After the release, frames keep coming without any tap until the listener gets a result.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.cameraview), frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("440012345678", json.getAsJsonObject("res").get("机动车登记证书编号").getAsString());
    }

    @Test
    public void registrationCertificate_errorsReachTheListenerAsNumbers_aNonNumericCodeAsMinusOne() throws Exception {
        GarvoRixMax.INSTANCE.setMVRC(listener);
        // The code lacks the certificate number field, so the screen shows an error dialog.
        CarIdScanActivity a = shoot(CarIdScanActivity.class, R.id.tv_capture, R.id.cameraview, "车辆品牌:示例牌");
        await("error shown", () -> ShadowDialog.getLatestDialog() instanceof app.ui.dialog.MsgDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_yes).performClick();
        // Confirming the dialog passes the error on with the numeric code 201 and closes the
        // screen.
        assertEquals("error 201 未识别到机动车登记证书", awaitResult());
        assertTrue(a.isFinishing());

        result.set(null);
        CarIdScanActivity b = start(CarIdScanActivity.class);
        // showError with a code that is not a number reaches the listener as -1, once tv_yes is
        // tapped.
        b.showError("DATA_NULL", "数据为空");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_yes).performClick();
        assertEquals("error -1 数据为空", awaitResult());
    }

    @Test
    public void identityCheck_faceMatchingTheGivenPersonEndsAtTheSuccessScreen() throws Exception {
        GarvoRixMax.INSTANCE.setAuthentication(listener);
        Application app = ApplicationProvider.getApplicationContext();
        GarvoRixMax.INSTANCE.init(app);
        // The person to match is passed as the name and idno extras.
        LiveCheckActivity a = Robolectric.buildActivity(LiveCheckActivity.class, new Intent(app, LiveCheckActivity.class)
                .putExtra("name", "李四").putExtra("idno", "11010519491231002X")).setup().get();
        Bitmap face = Bitmap.createBitmap(pixelsWithCode("name=李四;id_no=11010519491231002X", 400, 400),
                400, 400, Bitmap.Config.ARGB_8888);
        // verifyIdentity is called directly with the bitmap, so no camera frame is involved.
        a.getP().verifyIdentity(face, "11010519491231002X", "李四");
        Intent next = null;
        // Up to 200 rounds of 50 ms, about 10 s, polling for the next started activity.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        SuccessActivity done = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
        // Leaving the success screen with text_back is what hands the result to the listener.
        done.findViewById(R.id.text_back).performClick();
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("李四", json.get("name").getAsString());
        assertTrue(new File(json.get("image").getAsString()).isFile());
    }
    /** Draws a QR code holding text over the whole of region (a CV_8UC4 Mat). */
    private static void drawCode(Mat region, String text) throws Exception {
        // The code is encoded at the region's size, one bit per pixel; four bytes per pixel are
        // written, so region must be CV_8UC4.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, region.cols(), region.rows(),
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] px = new byte[region.cols() * region.rows() * 4];
        for (int i = 0; i < px.length / 4; i++) {
            // i % cols is the column and i / cols the row; set bits become black, others white.
            byte v = code.get(i % region.cols(), i / region.cols()) ? 0 : (byte) 255;
            px[i * 4] = px[i * 4 + 1] = px[i * 4 + 2] = v;
            px[i * 4 + 3] = (byte) 255;
        }
        Mat m = new Mat(region.rows(), region.cols(), CvType.CV_8UC4);
        m.put(0, 0, px);
        // region is usually a submat, so copyTo writes into the picture it was cut from.
        m.copyTo(region);
    }

    /** Waits until check holds, running the main looper (20 s at most). */
    private static void await(String what, java.util.function.BooleanSupplier check) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s; the check is evaluated once more for the
        // assertion.
        for (int i = 0; i < 400 && !check.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, check.getAsBoolean());
    }

    /**
     * Reads a private boolean field of the screen by reflection; a missing field turns into an
     * AssertionError.
     */
    private static boolean flag(Object screen, String field) {
        try {
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getBoolean(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The back camera's frame of a white card on grey, set inside the screen's guide frame, its code
     * where the portrait is (front: right) or the emblem (back: upper left).
     */
    private static Mat idCardFrame(IdCardActivity a, String text, boolean front) throws Exception {
        // Upright picture, 720 wide and 1280 high, grey 60.
        Mat upright = new Mat(1280, 720, CvType.CV_8UC4, new Scalar(60, 60, 60, 255));
        // g is the guide rectangle that BitmapUtils.getCenterPreviewRect returns for the camera
        // view and iv_round on this picture.
        Rect g = BitmapUtils.getCenterPreviewRect(a.findViewById(R.id.camera), a.findViewById(R.id.iv_round), upright);
        // The card sits 14% inside g on each side and is 72% of its size: for a g 500 px wide, x
        // offset 70 and width 360.
        Rect card = new Rect(g.x + g.width * 14 / 100, g.y + g.height * 14 / 100, g.width * 72 / 100, g.height * 72 / 100);
        upright.submat(card).setTo(new Scalar(255, 255, 255, 255));
        // The code square is three fifths of the card height, e.g. 180 px for a 300 px card.
        int side = card.height * 3 / 5;
        // Front: against the right edge less one twentieth of the width and centred vertically;
        // back: one twentieth in from the left and top.
        int x = front ? card.x + card.width - side - card.width / 20 : card.x + card.width / 20;
        int y = front ? card.y + (card.height - side) / 2 : card.y + card.height / 20;
        drawCode(upright.submat(new Rect(x, y, side, side)), text);
        Mat frame = new Mat();
        // Turned 90 degrees counterclockwise, the same orientation the other back-camera frames
        // here use.
        Core.rotate(upright, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        return frame;
    }

    /** n copies of frame, as a camera hands them (a screen may release the one it got). */
    private static void frames(View camera, Mat frame, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each delivery gets its own clone, so a screen releasing its frame does not spoil the
            // next one.
            OcrVehicleScreensTest.deliverFrame(camera, frame.clone());
        }
    }

    @Test
    public void idCard_aBackShownFirstIsIgnored_frontThenBackGiveOneResult_birthAndGenderFromTheNumber() throws Exception {
        GarvoRixMax.INSTANCE.setIdcard(listener);
        IdCardActivity a = start(IdCardActivity.class);
        View camera = a.findViewById(R.id.camera);
        // Frames are only fed once the private modelLoaded flag reads true.
        await("model loaded", () -> flag(a, "modelLoaded"));
        Mat back = idCardFrame(a, "签发机关=北京市公安局;有效期限=2010.01.01-2030.01.01", false);

        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) app.util.AppExecutors.getInstance().fixedPool;
        // The completed count before the back frames, so the wait below knows at least one task
        // has run since.
        long looked = pool.getCompletedTaskCount();
        frames(camera, back, 10);
        // Done when more tasks have completed than before and the pool is idle with nothing
        // queued.
        await("back looked at", () -> pool.getCompletedTaskCount() > looked && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // A back shown before any front is looked at but not kept: its image path stays empty.
        assertEquals("", a.getBackImagePath());

        Mat front = idCardFrame(a, "姓名=李四;公民身份号码=11010519491231002X;民族=汉;住址=北京市", true);
        frames(camera, front, 9);
        // The last front frame is handed over while the pool is held and then overwritten with
        // grey; the front still being kept shows it was copied at delivery.
        deliverThenReuse(camera, front.clone(), new Mat(front.size(), front.type(), new Scalar(60, 60, 60, 255)));
        await("front kept", () -> !a.getFrontImagePath().isEmpty());
        // Once the front is kept, the prompt text asks for the back side.
        await("back side asked", () -> "请将身份证反面与边框对齐".equals(((TextView) a.findViewById(R.id.tv_msg_text)).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the front's 1 s animation
        // The back is only taken once neither the front nor its animation is still pending.
        await("front done", () -> !a.getFrontPending() && !a.getAnimating());
        frames(camera, back, 10);
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("李四", json.get("name").getAsString());
        // Gender and birth come from the number: its digits 7 to 14 give 19491231, and its 17th
        // digit, 2, is even, read as female.
        assertEquals("女", json.get("gender").getAsString());
        assertEquals("1949年12月31日", json.get("birth").getAsString());
        assertEquals("北京市公安局", json.get("issued_by").getAsString());
        assertTrue(a.isFinishing());
        // The details screen takes the listener's JSON as its data extra and shows issued_by from
        // it.
        Activity shown = Robolectric.buildActivity(com.garvorix.max_library.idcard.IdCardDetails.class,
                new Intent(a, com.garvorix.max_library.idcard.IdCardDetails.class).putExtra("data", result.get())).setup().get();
        assertEquals("北京市公安局", ((TextView) shown.findViewById(R.id.text_issued_by)).getText().toString());
    }

    /** A front-camera frame whose upright picture is a light face on dark, in the guide circle, mouth open or shut. */
    private static Mat faceFrame(LiveCheckActivity a, boolean open) {
        // Upright 720 wide by 1280 high, dark grey 40.
        Mat upright = new Mat(1280, 720, CvType.CV_8UC4, new Scalar(40, 40, 40, 255));
        // g is the guide region BitmapUtils.getCropRegion returns for the camera view and
        // roundView.
        Rect g = BitmapUtils.getCropRegion(a.findViewById(R.id.cameraview), a.findViewById(R.id.roundView), upright);
        Point c = new Point(g.x + g.width / 2.0, g.y + g.height / 2.0);
        // A filled light ellipse (thickness -1) of 30% by 32% of g, centred in it, as the face.
        Imgproc.ellipse(upright, c, new Size(g.width * 0.30, g.height * 0.32), 0, 0, 360, new Scalar(200, 200, 200, 255), -1);
        double mw = g.width * 0.12;
        // The mouth sits 14% of g's height below the centre; its height is 0.8 of its width when
        // open and 0.12 when shut.
        Imgproc.ellipse(upright, new Point(c.x, c.y + g.height * 0.14), new Size(mw, mw * (open ? 0.8 : 0.12)), 0, 0, 360,
                new Scalar(20, 20, 20, 255), -1);
        Mat mirrored = new Mat(), frame = new Mat();
        // Flip code 1 mirrors left to right; the clockwise turn then gives the front camera's
        // frame, unlike the back camera's counterclockwise one.
        Core.flip(upright, mirrored, 1);
        Core.rotate(mirrored, frame, Core.ROTATE_90_CLOCKWISE);
        return frame;
    }

    /** Four frames (the screen looks at every fourth), then waits for that look to end. */
    private static void look(LiveCheckActivity a, Mat frame) throws Exception {
        frames(a.findViewById(R.id.cameraview), frame, 4);
        // Done when neither a liveness check is pending nor a face held as stable.
        await("detection done", () -> !a.getLivenessPending() && !a.getFaceStable());
    }

    /** Waits for the liveness screen to start the next screen (10 s at most); null if it did not. */
    private static Intent nextScreen(Application app) throws InterruptedException {
        Intent next = null;
        // Up to 200 rounds of 50 ms, about 10 s.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void liveness_timeoutAndAFailedChargeOfferRetry_eachStartNeedsTheMouthOpenedTwiceAndShut() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        GarvoRixMax.INSTANCE.init(app);
        GarvoRixMax.INSTANCE.setLiveListener(listener);
        LiveCheckActivity a = start(LiveCheckActivity.class);
        await("models ready", () -> flag(a, "detectionEnabled"));

        // 121 s of looper time pass the screen's timeout, so the retry dialog with its hint shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("正对手机更容易成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_yes).performClick();
        // After the retry tap a countdown shows; 4 s of looper time let it run out before frames
        // are fed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_countdown).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // A frame of plain dark grey, 1280 wide by 720 high, holds no face.
        look(a, new Mat(720, 1280, CvType.CV_8UC4, new Scalar(40, 40, 40, 255)));
        assertEquals("未检测到人脸", ((com.garvorix.max_library.livecheck.view.RoundView) a.findViewById(R.id.roundView)).getMsg());
        View round = a.findViewById(R.id.roundView);
        Bitmap shown = Bitmap.createBitmap(round.getWidth(), round.getHeight(), Bitmap.Config.ARGB_8888);
        round.draw(new Canvas(shown));
        // Pixel (2, 2) lies in roundView's corner outside the circle, white by itself, so a red
        // value below 200 means the banner covers it.
        assertTrue("the banner is drawn over the white outside", Color.red(shown.getPixel(2, 2)) < 200);
        // With no uses left the server refuses the charge when the check completes.
        server.setTimes("13800000012", 0);
        look(a, faceFrame(a, true));
        look(a, faceFrame(a, false));
        // Open then shut is not yet enough to start the next screen; the second open below is.
        assertNull(shadowOf(app).peekNextStartedActivity());
        frames(a.findViewById(R.id.cameraview), faceFrame(a, true), 4);
        await("charge refused", () -> ShadowDialog.getLatestDialog() instanceof app.ui.dialog.MsgDialog && ((TextView) ShadowDialog
                .getLatestDialog().findViewById(com.mirorix.R.id.tv_message)).getText().toString().contains("剩余次数不足"));
        // Confirming the refusal starts a retry; uses are restored before it counts down.
        ShadowDialog.getLatestDialog().findViewById(com.mirorix.R.id.tv_yes).performClick();
        server.setTimes("13800000012", 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(114));   // past the first retry's 120 s, short of this one's
        assertFalse("the first retry's timer was cancelled", ShadowDialog.getLatestDialog().isShowing());

        // After the retry shut then open is still not enough, so the earlier openings do not count
        // towards this start.
        look(a, faceFrame(a, false));
        look(a, faceFrame(a, true));
        assertNull("a retry counts afresh", nextScreen(app));
        // One more opening completes the sequence and the success screen starts.
        frames(a.findViewById(R.id.cameraview), faceFrame(a, true), 4);
        Intent next = nextScreen(app);
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SuccessActivity.class, next).setup().get().findViewById(R.id.text_back).performClick();
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        // Leaving the success screen hands the listener success true and an existing image file.
        assertTrue(json.get("success").getAsBoolean());
        assertTrue(new File(json.get("image").getAsString()).isFile());
    }

    @Test
    public void identityCheck_aNameWithoutAnIdNumberIsRefusedByTheServer() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        GarvoRixMax.INSTANCE.init(app);
        // Only a name is passed, no idno extra.
        LiveCheckActivity a = Robolectric.buildActivity(LiveCheckActivity.class, new Intent(app, LiveCheckActivity.class)
                .putExtra("name", "李四")).setup().get();
        await("models ready", () -> flag(a, "detectionEnabled"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        look(a, faceFrame(a, true));
        look(a, faceFrame(a, false));
        // The same open, shut, open sequence as above, this time ending at the server's refusal
        // dialog.
        frames(a.findViewById(R.id.cameraview), faceFrame(a, true), 4);
        await("refused", () -> ShadowDialog.getLatestDialog() instanceof app.ui.dialog.MsgDialog && ((TextView) ShadowDialog
                .getLatestDialog().findViewById(com.mirorix.R.id.tv_message)).getText().toString().contains("身份证号码无效"));
    }

    @Test
    public void registrationRows_shownFromTheData_noDataShowsTheEmptyText() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CarDengjiContentFragment none = new CarDengjiContentFragment();
        // commitNow attaches the fragment at once, so requireView works on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, none).commitNow();
        // Without arguments the fragment shows its empty text.
        assertEquals(View.VISIBLE, none.requireView().findViewById(R.id.tv_empty).getVisibility());

        CarDengjiContentFragment rows = new CarDengjiContentFragment();
        Bundle args = new Bundle();
        // The data argument is the listener's JSON, whose res fields fill the rows.
        args.putString("data", "{\"res\":{\"机动车登记证书编号\":\"440012345678\",\"车辆品牌\":\"示例牌\"}}");
        rows.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, rows).commitNow();
        assertEquals("440012345678", ((TextView) rows.requireView().findViewById(R.id.et_jdcdjzsbh)).getText().toString());
        assertEquals(View.GONE, rows.requireView().findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * Fills the name and id fields and taps next, which runs the screen's checks.
     */
    private static void type(Activity a, String name, String idNo) {
        ((EditText) a.findViewById(R.id.edit_name)).setText(name);
        ((EditText) a.findViewById(R.id.edit_idno)).setText(idNo);
        a.findViewById(R.id.btn_next).performClick();
    }

    @Test
    public void identity_nameAndIdAreChecked_thenShownMasked_andPassedOnWhole() {
        Application app = ApplicationProvider.getApplicationContext();
        GarvoRixMax.INSTANCE.init(app);
        GarvoRixMax.INSTANCE.startIdVerify();
        Activity input = Robolectric.buildActivity(IdInputInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // A one-character name is refused before the id is looked at; then a 16-digit id is
        // refused.
        type(input, "李", "11010519491231002X");
        assertEquals("姓名格式错误", CustomToast.toastText.getText().toString());
        type(input, "李四", "1101051949123100");
        assertEquals("身份证号格式错误", CustomToast.toastText.getText().toString());
        type(input, "李四", "11010519491231002X");
        assertTrue(input.isFinishing());

        Activity details = Robolectric.buildActivity(IdInputInfoDetialsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The name keeps only its last character; the 18-character id keeps its first two and last
        // two, with 14 stars between.
        assertEquals("*四, 11**************2X", ((TextView) details.findViewById(R.id.tv_name_mubner)).getText().toString());
        details.findViewById(R.id.btn_next).performClick();
        // The details screen passes the whole name and id, unmasked, to the liveness screen.
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveCheckActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("李四", live.getStringExtra("name"));
        assertEquals("11010519491231002X", live.getStringExtra("idno"));
    }

    @Test
    public void identityH5_pageOpensWithTheSessionForTheSignedFields_aBadIdNumberClosesIt() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // With isH5 set, next starts the web page for a result instead of the details screen.
        Activity input = Robolectric.buildActivity(IdInputInfoActivity.class,
                new Intent(app, IdInputInfoActivity.class).putExtra("isH5", true)).setup().get();
        type(input, "Li Si", "11010519491231002X");
        Intent web = shadowOf(input).getNextStartedActivityForResult().intent;
        IdVerifyWebActivity page = Robolectric.buildActivity(IdVerifyWebActivity.class, web).setup().get();
        android.webkit.WebView view = page.findViewById(R.id.webview);
        await("page loaded", () -> shadowOf(view).getLastLoadedUrl() != null);
        // The loaded URL must carry a session value, source=android and the finishCurrentPage
        // callback in its params_url.
        assertTrue(shadowOf(view).getLastLoadedUrl(),
                shadowOf(view).getLastLoadedUrl().matches("https://.*/publish_identity/#/\\?params_url=session=\\w+&source=android&callback=finishCurrentPage"));
        // The web page's RESULT_OK coming back closes the input screen.
        shadowOf(input).receiveResult(web, Activity.RESULT_OK, null);
        assertTrue(input.isFinishing());

        // This id number must make the page close before any URL is loaded.
        IdVerifyWebActivity bad = Robolectric.buildActivity(IdVerifyWebActivity.class, new Intent(app, IdVerifyWebActivity.class)
                .putExtra("name", "Li Si").putExtra("idno", "110105194912310021")).setup().get();
        await("closed", bad::isFinishing);
        assertNull(shadowOf((android.webkit.WebView) bad.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
