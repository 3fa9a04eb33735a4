/*
 * Runs the three receipt-scan activities end to end under Robolectric against a local StubServer.
 * setUp loads OpenCV, creates the file provider that sets up the library, logs in by SMS code and
 * copies the server's SDK parameters into GarvoRixMax. Each test sets the matching listener,
 * starts a screen, feeds it camera frames built from white pages with a ZXing QR code, answers the
 * dialog that follows and parses the JSON string handed to the listener. The field result is
 * shared by the listener and every polling loop, which stop as soon as it is non-null, so it must
 * be reset before each scan.
 */
package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.net.HttpClientFactory;
import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.util.AppExecutors;
import app.util.PrefKeys;

import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.interfaces.ResultListener;
import com.garvorix.max_library.receipt.ReceiptSacnActivity;
import com.garvorix.max_library.receipt_bx.ReceiptSacnBXActivity;
import com.garvorix.max_library.receipt_multiple.ReceiptSacnMultipleActivity;
import com.garvorix.max_library.util.GarvoRixFileProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.server.StubServer;

/**
 * The library's invoice scans as a host uses them: started by Intent with the SDK parameters from the
 * stand-in server, one captured camera frame showing an invoice's QR code, the result to the listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceScanTest {
    /**
     * The results report the fourth comma-separated field of this text as details.number; SECOND
     * differs from it only in that field and the one after it.
     */
    private static final String QR = "01,04,044031900111,12345678,100.00,20240105,12345678901234567890,";
    private static final String SECOND = QR.replace("12345678,100.00", "87654321,56.50");
    private StubServer server;
    private String loginToken;
    /**
     * Last string passed to onSuccess; null means no result yet, and every wait loop below uses
     * that as its condition to keep going.
     */
    private String result;

    @Before
    public void setUp() throws Exception {
        // initDebug loads the native OpenCV library; every Mat built later depends on it, so the
        // test stops here if it fails.
        assertTrue(OpenCVLoader.initDebug());
        // As at process start: the manifest's provider initialises the library.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.mirorix.garvorix.fileprovider";
        provider.grantUriPermissions = true;
        // Creating the provider is what makes GarvoRixMax.getApp non-null, which the single-scan
        // test checks after starting its screen.
        Robolectric.buildContentProvider(GarvoRixFileProvider.class).create(provider);
        server = new StubServer();
        // Port 0 lets the server choose a free port; baseUrl then gives the real address, used
        // both by the app's Retrofit and by the post helper below.
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        String phone = "13900000001";
        // Login takes two requests: ask for a code, then read that code back from the server's
        // record of sent SMS and exchange it for the login token found under data.
        post("app/login/get_verify_code.json", null, "userName", phone);
        loginToken = post("app/login/login_in_verifyCode.json", null, "userName", phone,
                "verifyCode", server.lastSms(phone)).get("data").getAsString();
        // With the login token as a header the server returns the SDK token, outsideNo and
        // platformNo, which are set on the library before any scan starts.
        JsonObject sdk = post("app/verify/get_ocr_request_param.json", loginToken).getAsJsonObject("data");
        GarvoRixMax.INSTANCE.setToken(sdk.get("token").getAsString());
        GarvoRixMax.INSTANCE.setOutsideNo(sdk.get("outsideNo").getAsString());
        GarvoRixMax.INSTANCE.setPlatformNo(sdk.get("platformNo").getAsString());
        Application app = ApplicationProvider.getApplicationContext();
        // Camera permission is granted up front so the screens open their preview without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        result = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void singleScanReturnsTheInvoiceAndItsCheck() throws Exception {
        // The single-scan Intent carries no token extra, unlike hostIntent, so the login token is
        // stored in PrefKeys before the screen starts.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), loginToken);
        GarvoRixMax.INSTANCE.setReceiptLinstener(listener());
        // Two rounds, each on a new activity with a different code; only the first round starts
        // with a blank, unreadable photo.
        for (String qr : new String[]{QR, SECOND}) {
            result = null;
            Activity activity = Robolectric.buildActivity(ReceiptSacnActivity.class,
                    new Intent(ApplicationProvider.getApplicationContext(), ReceiptSacnActivity.class)).setup().get();
            assertNotNull("the library is initialised by its file provider", GarvoRixMax.INSTANCE.getApp());
            // Comparing references works here because on the first round qr is the very QR
            // constant taken from the array.
            if (qr == QR) {
                // An unreadable photo first: its error dialog offers a retry ("重试"), and nothing is returned.
                capture(activity, blankPage(), com.mirorix.R.id.tv_yes);
                assertNull(result);
            }

            // tv_center ends the scan, so capture waits here until the listener has a result and
            // the screen is finishing.
            capture(activity, invoicePage(qr), com.mirorix.R.id.tv_center);

            JsonObject json = JsonParser.parseString(result).getAsJsonObject();
            JsonObject details = json.getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonObject("details");
            // For QR the expected number is 12345678, its field at index 3; for SECOND it is
            // 87654321.
            assertEquals(qr.split(",")[3], details.get("number").getAsString());
            assertEquals("查验一致", json.get("chaeck_receipt_state").getAsString());
            // imgPath is the stored photo's path; only its .jpg ending is checked.
            assertTrue(json.get("imgPath").getAsString().endsWith(".jpg"));
        }
    }

    @Test
    public void reimbursementScanReturnsOneResultPerPhoto() throws Exception {
        GarvoRixMax.INSTANCE.setReceiptBXLinstener(listener());
        // The reimbursement screen gets token and device id from the Intent, plus a maxNumber of
        // 5, more than the two photos taken here.
        ActivityController<ReceiptSacnBXActivity> screen = Robolectric.buildActivity(ReceiptSacnBXActivity.class,
                hostIntent(ReceiptSacnBXActivity.class).putExtra("maxNumber", 5)).setup();
        Activity activity = screen.get();

        // tv_yes makes capture return straight after the tap with the screen still open; the
        // second photo's tv_center closes the batch and waits for the result.
        capture(activity, invoicePage(QR), com.mirorix.R.id.tv_yes);
        capture(activity, invoicePage(SECOND), com.mirorix.R.id.tv_center);

        // The result is a JSON array of strings, each a JSON object of its own, in the order the
        // photos were taken; the loop parses each one again.
        JsonArray list = JsonParser.parseString(result).getAsJsonArray();
        assertEquals(2, list.size());
        for (int i = 0; i < 2; i++) {
            JsonObject one = JsonParser.parseString(list.get(i).getAsString()).getAsJsonObject();
            assertEquals(200, one.get("code").getAsInt());
            assertEquals(i == 0 ? "12345678" : "87654321", one.getAsJsonArray("result").get(0).getAsJsonObject()
                    .getAsJsonObject("details").get("number").getAsString());
        }
        // After the screen is destroyed, its model Handler must refuse new work; this screen
        // exposes it as getModelHandler, the multiple screen as getHandler.
        destroyEndsItsModelThread(screen, screen.get().getModelHandler());
    }

    @Test
    public void multipleScanReportsAnUnreadablePhotoAsFailed() throws Exception {
        GarvoRixMax.INSTANCE.setReceiptMultipleLinstener(listener());
        ActivityController<ReceiptSacnMultipleActivity> screen = Robolectric.buildActivity(ReceiptSacnMultipleActivity.class,
                hostIntent(ReceiptSacnMultipleActivity.class)).setup();
        Activity activity = screen.get();

        // Two readable pages are kept with tv_yes, then a blank page ends the batch with
        // tv_center.
        capture(activity, invoicePage(QR), com.mirorix.R.id.tv_yes);
        capture(activity, invoicePage(SECOND), com.mirorix.R.id.tv_yes);
        capture(activity, blankPage(), com.mirorix.R.id.tv_center);

        JsonArray list = JsonParser.parseString(result).getAsJsonArray();
        assertEquals(3, list.size());
        for (int i = 0; i < 2; i++) {
            JsonObject one = JsonParser.parseString(list.get(i).getAsString()).getAsJsonObject();
            assertEquals(200, one.get("code").getAsInt());
            assertEquals((i == 0 ? QR : SECOND).split(",")[3], one.getAsJsonArray("result").get(0).getAsJsonObject()
                    .getAsJsonObject("details").get("number").getAsString());
        }
        JsonObject last = JsonParser.parseString(list.get(2).getAsString()).getAsJsonObject();
        // The unreadable photo keeps its place in the list as the third entry, with code 201 and
        // an error message instead of a result array.
        assertEquals(201, last.get("code").getAsInt());
        assertEquals("图片解析失败", last.get("errorMesager").getAsString());
        destroyEndsItsModelThread(screen, screen.get().getHandler());
    }

    @Test
    public void singleScanFindsTheInvoiceByItselfAndSendsItOnce() throws Exception {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), loginToken);
        GarvoRixMax.INSTANCE.setReceiptLinstener(listener());
        // Workers already busy before this screen opens; the final wait compares with this count
        // so it does not wait on work left over from elsewhere.
        int busy = pool().getActiveCount();
        Activity activity = Robolectric.buildActivity(ReceiptSacnActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ReceiptSacnActivity.class)).setup().get();
        CameraBridgeViewBase camera = activity.findViewById(R.id.cameraview);
        Mat frame = new Mat();
        // The page is turned 90 degrees counterclockwise, as capture does, so it reaches the
        // screen in the same orientation as a captured frame.
        Core.rotate(sheetPage(SECOND), frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        // Reflection reaches CameraBridgeViewBase's private lock and enabled flag so the loop can
        // deliver frames under the same lock, and only while the view is enabled.
        Field sync = CameraBridgeViewBase.class.getDeclaredField("mSyncObject");
        Field enabled = CameraBridgeViewBase.class.getDeclaredField("mEnabled");
        sync.setAccessible(true);
        enabled.setAccessible(true);
        // A fast camera: frames one after another while the preview runs (disableView waits for the frame in hand).
        long end = System.currentTimeMillis() + 20000;
        // No capture tap here: frames keep coming until the screen finds the invoice by itself and
        // the listener gets a result, or 20 s pass.
        while (result == null && System.currentTimeMillis() < end) {
            synchronized (sync.get(camera)) {
                if (enabled.getBoolean(camera)) {
                    OcrVehicleScreensTest.deliverFrame(camera, frame);
                }
            }
            // Idling the main looper between frames runs the callbacks the screen posts, including
            // the one that delivers the result.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("result delivered", result);
        // Every detection started has ended and its upload has been answered.
        MainLooperCalls.waitFor(() -> pool().getActiveCount() <= busy
                && HttpClientFactory.getHttpClient().dispatcher().runningCallsCount() == 0
                && HttpClientFactory.getHttpClient().dispatcher().queuedCallsCount() == 0);
        // Many frames showed the code, yet the server log must hold exactly one identification
        // record, so the found invoice was uploaded once.
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("identified record")).count());
        assertEquals(SECOND.split(",")[3], JsonParser.parseString(result).getAsJsonObject().getAsJsonArray("result")
                .get(0).getAsJsonObject().getAsJsonObject("details").get("number").getAsString());
    }

    @Test
    public void reimbursementAndMultipleScansWithoutTokenOrDeviceSayWhyAndClose() {
        // Both screens are started with a token but without the device_id extra.
        for (Class<? extends Activity> screen : java.util.List.of(ReceiptSacnBXActivity.class, ReceiptSacnMultipleActivity.class)) {
            Intent noDevice = new Intent(ApplicationProvider.getApplicationContext(), screen).putExtra("token", loginToken);
            // Only create is run; the screen must already be finishing by then, with the toast's
            // text naming the missing token or device id.
            org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, noDevice).create();
            assertTrue(screen.getSimpleName(), c.get().isFinishing());
            assertEquals("Token或者设备id不能为空", app.util.CustomToast.toastText.getText().toString());
            // Each controller is destroyed before the next screen is built.
            c.destroy();
        }
    }

    /**
     * onError does nothing, so an error leaves result null; the wait loops then run out their 20 s
     * and fail on assertNotNull.
     */
    private ResultListener listener() {
        return new ResultListener() {
            @Override
            public void onSuccess(String data) {
                result = data;
            }

            @Override
            public void onError(int code, String msg) {
            }
        };
    }

    /**
     * Intent with both the token and device_id extras that the reimbursement and multiple screens
     * read.
     */
    private Intent hostIntent(Class<?> screen) {
        return new Intent(ApplicationProvider.getApplicationContext(), screen)
                .putExtra("token", loginToken).putExtra("device_id", "test-device");
    }

    /**
     * Taps capture, hands the camera listener one frame of page (upright), then taps button on the
     * dialog that follows: tv_center ends the scan and waits for the result, another returns at once.
     */
    private void capture(Activity activity, Mat page, int button) throws Exception {
        // The tap arms the screen to take the next frame that reaches the camera listener.
        activity.findViewById(R.id.ll_capt).performClick();
        Mat frame = new Mat();
        Core.rotate(page, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
        OcrVehicleScreensTest.deliverFrame(activity.findViewById(R.id.cameraview), frame);
        long end = System.currentTimeMillis() + 20000;
        boolean finished = false;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first MsgDialog that shows is answered; finished keeps later passes from
            // tapping it again.
            if (!finished && ShadowDialog.getLatestDialog() instanceof app.ui.dialog.MsgDialog && ShadowDialog.getLatestDialog().isShowing()) {
                ShadowDialog.getLatestDialog().findViewById(button).performClick();
                finished = true;
                // For any button but tv_center the method returns here, before the result and
                // finishing checks that only hold once the scan has ended.
                if (button != com.mirorix.R.id.tv_center) {
                    return;
                }
            }
            // The short sleep gives the background workers time between looper idles.
            Thread.sleep(50);
        }
        assertNotNull("result delivered", result);
        assertTrue(activity.isFinishing());
    }

    private static ThreadPoolExecutor pool() {
        // fixedPool is cast to ThreadPoolExecutor only to read its active count.
        return (ThreadPoolExecutor) AppExecutors.getInstance().fixedPool;
    }

    /** Destroys the closed screen: its model thread's loop has ended, so it takes no more work. */
    private static void destroyEndsItsModelThread(ActivityController<?> screen, Handler model) {
        screen.destroy();
        // Handler.post returns false once its Looper is quitting or has quit, so false shows
        // destroy stopped the model thread's loop.
        assertFalse(model.post(() -> { }));
    }

    /** A white upright page (720x1280) with nothing on it: an unreadable photo. */
    private static Mat blankPage() {
        // Mat rows come first: 1280 rows by 720 columns, four channels all at 255.
        return new Mat(1280, 720, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
    }

    /** A white upright page (720x1280) with the invoice's QR code near its top. */
    private static Mat invoicePage(String qrText) throws Exception {
        // The code fills a 400x400 square at x 160, y 200, so it spans columns 160 to 559 of the
        // 720.
        return withCode(blankPage(), qrText, new Rect(160, 200, 400, 400));
    }

    /** Upright (720x1280), a white invoice sheet with its QR code on a dark desk, well framed. */
    private static Mat sheetPage(String qrText) throws Exception {
        // Grey 60 desk; the white sheet covers x 80 to 639 and y 250 to 629, and the 300 px code
        // at (210, 290) ends at x 510, y 590, inside the sheet.
        Mat page = new Mat(1280, 720, CvType.CV_8UC4, new Scalar(60, 60, 60, 255));
        page.submat(new Rect(80, 250, 560, 380)).setTo(new Scalar(255, 255, 255, 255));
        return withCode(page, qrText, new Rect(210, 290, 300, 300));
    }

    private static Mat withCode(Mat page, String qrText, Rect where) throws Exception {
        // The code is encoded at the region's own width and height, so each bit maps to one pixel
        // of the region.
        BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, where.width, where.height);
        // submat shares its data with page, so writes to code land on page, which is what is
        // returned.
        Mat code = page.submat(where);
        for (int y = 0; y < where.height; y++) {
            for (int x = 0; x < where.width; x++) {
                if (qr.get(x, y)) {
                    // Only set bits are written, as opaque black in all four channels; unset bits
                    // keep whatever the page had, white in both callers.
                    code.put(y, x, new byte[]{0, 0, 0, (byte) 255});
                }
            }
        }
        return page;
    }

    /**
     * form holds alternating names and values; an odd count would throw on form[i + 1].
     */
    private JsonObject post(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).post(body.build());
        if (token != null) {
            request.header("token", token);
        }
        // A separate OkHttpClient from the app's own; try-with-resources closes the response after
        // its body is read.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
