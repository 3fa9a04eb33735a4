package com.garvorix.max_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.net.RetrofitFactory;

import com.garvorix.max_library.bank_card.BankCardActivity;
import com.garvorix.max_library.base.GarvoRixMax;
import com.garvorix.max_library.card.CardActivity;
import com.garvorix.max_library.carverify.CarIdScanActivity;
import com.garvorix.max_library.common.SuccessActivity;
import com.garvorix.max_library.idcard.IdCardActivity;
import com.garvorix.max_library.interfaces.ResultListener;
import com.garvorix.max_library.livecheck.LiveCheckActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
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

    private final StubServer server = new StubServer();
    private final AtomicReference<String> result = new AtomicReference<>();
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
        GarvoRixMax.INSTANCE.setToken(login("13800000012"));
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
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

    /** ARGB pixels of a white w x h picture with a 200 px QR code holding text in its middle. */
    private static int[] pixelsWithCode(String text, int w, int h) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cx = x - (w - 200) / 2, cy = y - (h - 200) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                px[y * w + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return px;
    }

    /** A 640x480 RGBA camera frame showing the code. */
    private static Mat frameWithCode(String text) throws Exception {
        int[] argb = pixelsWithCode(text, 640, 480);
        byte[] px = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            px[i * 4] = px[i * 4 + 1] = px[i * 4 + 2] = (byte) argb[i];
            px[i * 4 + 3] = (byte) 255;
        }
        Mat mat = new Mat(480, 640, CvType.CV_8UC4);
        mat.put(0, 0, px);
        return mat;
    }

    /** Runs the main looper until the listener has a result (or 20 s pass). */
    private String awaitResult() throws InterruptedException {
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no result", result.get() != null);
        return result.get();
    }

    private <A extends Activity> A start(Class<A> screen) {
        return Robolectric.buildActivity(screen, new Intent(ApplicationProvider.getApplicationContext(), screen)).setup().get();
    }

    @Test
    public void bankCard_tappedFrameIsReadAndReturnedWithItsImage() throws Exception {
        GarvoRixMax.INSTANCE.setBankCardLinstener(listener);
        BankCardActivity a = start(BankCardActivity.class);
        a.findViewById(R.id.iv_capt).performClick();
        OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.camera), frameWithCode("card_no=6222020200112233446;bank_name=工商银行;valid_date=12/30"));
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("6222020200112233446", json.get("card_no").getAsString());
        assertEquals("工商银行", json.get("bank_name").getAsString());
        assertTrue(new File(json.get("imgPath").getAsString()).isFile());
        assertTrue(a.isFinishing());
    }

    @Test
    public void businessCard_vCardIsReadIntoItsFields_aPictureWithoutOneGetsTheErrorDialog() throws Exception {
        GarvoRixMax.INSTANCE.setCardLinstener(listener);
        CardActivity a = start(CardActivity.class);
        a.findViewById(R.id.tv_capt).performClick();
        OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.camera), frameWithCode("no card here"));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(result.get());
        assertTrue(!a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.tv_capt).performClick();
        OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.camera), frameWithCode(
                "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nORG:示例科技;研发部\nTITLE:工程师\nTEL;TYPE=CELL:13800000000\nEMAIL:zs@example.com\nEND:VCARD"));
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("张三", json.get("name").getAsString());
        assertEquals("示例科技", json.getAsJsonArray("company").get(0).getAsString());
        assertEquals("13800000000", json.getAsJsonArray("tel_cell").get(0).getAsString());
    }

    @Test
    public void registrationCertificate_captureIsReadIntoItsRows() throws Exception {
        GarvoRixMax.INSTANCE.setMVRC(listener);
        CarIdScanActivity a = start(CarIdScanActivity.class);
        a.findViewById(R.id.tv_capture).performClick();
        OcrVehicleScreensTest.deliverFrame(a.findViewById(R.id.cameraview), frameWithCode("机动车登记证书编号:440012345678;车辆品牌:示例牌"));
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("440012345678", json.getAsJsonObject("res").get("机动车登记证书编号").getAsString());
        assertTrue(new File(json.get("imagePath").getAsString()).isFile());
    }

    @Test
    public void idCard_bothSidesAreReadBeforeTheResult_birthAndGenderFromTheNumber() throws Exception {
        GarvoRixMax.INSTANCE.setIdcard(listener);
        IdCardActivity a = start(IdCardActivity.class);
        Bitmap front = Bitmap.createBitmap(pixelsWithCode("姓名=李四;公民身份号码=11010519491231002X;民族=汉;住址=北京市",
                400, 300), 400, 300, Bitmap.Config.ARGB_8888);
        Bitmap back = Bitmap.createBitmap(pixelsWithCode("签发机关=北京市公安局;有效期限=2010.01.01-2030.01.01",
                400, 300), 400, 300, Bitmap.Config.ARGB_8888);
        a.getP().uploadIdCard(front, "0");
        a.getP().uploadIdCard(back, "1");
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("李四", json.get("name").getAsString());
        assertEquals("女", json.get("gender").getAsString());
        assertEquals("1949年12月31日", json.get("birth").getAsString());
        assertEquals("北京市公安局", json.get("issued_by").getAsString());
    }

    @Test
    public void identityCheck_faceMatchingTheGivenPersonEndsAtTheSuccessScreen() throws Exception {
        GarvoRixMax.INSTANCE.setAuthentication(listener);
        Application app = ApplicationProvider.getApplicationContext();
        GarvoRixMax.INSTANCE.init(app);
        LiveCheckActivity a = Robolectric.buildActivity(LiveCheckActivity.class, new Intent(app, LiveCheckActivity.class)
                .putExtra("name", "李四").putExtra("idno", "11010519491231002X")).setup().get();
        Bitmap face = Bitmap.createBitmap(pixelsWithCode("name=李四;id_no=11010519491231002X", 400, 400),
                400, 400, Bitmap.Config.ARGB_8888);
        a.getP().verifyIdentity(face, "11010519491231002X", "李四");
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        SuccessActivity done = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
        done.findViewById(R.id.text_back).performClick();
        JsonObject json = JsonParser.parseString(awaitResult()).getAsJsonObject();
        assertEquals("李四", json.get("name").getAsString());
        assertTrue(new File(json.get("image").getAsString()).isFile());
    }
}
