package com.mirorix.activity.home;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.net.RetrofitFactory;
import app.ui.dialog.MsgDialog;
import app.util.CustomToast;
import app.util.PrefKeys;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirorix.MainActivity;
import com.mirorix.R;
import com.mirorix.activity.home.export.ExportActivity;
import com.mirorix.activity.home.export.ExportEmailActivity;
import com.mirorix.bean.ItemBXBean;
import com.mirorix.camera.ReceiptCaptureActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The home area's screens against the stand-in app server, signed in as one user. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    static final String PHONE = "13800000001";
    final StubServer server = new StubServer();
    final String month = new SimpleDateFormat("yyyy-MM").format(new Date());

    @Before
    public void signIn() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // On a device Retrofit calls back on the main thread; under the JVM it would call back on OkHttp's.
        Handler main = new Handler(Looper.getMainLooper());
        RetrofitFactory.retrofit = RetrofitFactory.getRetrofit().newBuilder().callbackExecutor(main::post).build();
        call("app/login/get_verify_code.json", "userName", PHONE);
        String token = call("app/login/login_in_verifyCode.json", "userName", PHONE, "verifyCode", server.lastSms(PHONE)).getAsString();
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void reimbursementFormNeedsPersonAndVoucherThenCreatesItAndOpensCapture() throws Exception {
        InvoiceBXInputActivity form = Robolectric.buildActivity(InvoiceBXInputActivity.class).setup().get();
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入报销人", CustomToast.toastText.getText().toString());
        ((EditText) form.findViewById(R.id.et_name)).setText("张三");
        form.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入凭证号", CustomToast.toastText.getText().toString());
        assertTrue(server.log().stream().noneMatch(l -> l.startsWith("reimbursement")));

        ((EditText) form.findViewById(R.id.et_voucher_number)).setText("V-1");
        form.findViewById(R.id.btn_next).performClick();
        waitFor(form::isFinishing);
        assertEquals(ReceiptCaptureActivity.class.getName(), nextScreen(form).getComponent().getClassName());
        assertTrue(server.log().contains("reimbursement " + MainActivity.Companion.getToken() + " created by " + PHONE));
    }

    @Test
    public void reimbursementDetailsSumInvoicesAndSubmitAfterConfirming() throws Exception {
        String reim = call("app/reimbursement/upload_info.json", "name", "张三", "voucherNumber", "V-1").getAsString();
        record("12345678", "100.50", reim);
        record("12345679", "20.00", reim);
        Activity details = start(ReceipleBXDetailsActivity.class, "reimbursementId", reim);
        waitFor(() -> text(details, R.id.tv_totle_number).equals("2"));
        assertEquals("120.50", text(details, R.id.tv_totle));

        details.findViewById(R.id.iv_cobmit).performClick();
        dialogButton(R.id.tv_yes).performClick();
        waitFor(details::isFinishing);
        assertTrue(server.log().contains("reimbursement " + reim + " submitted"));
    }

    @Test
    public void monthListShowsTodaysRecordsAndOpensOnesDetails() throws Exception {
        String first = record("52345678", "1.00", "");
        record("52345679", "2.00", "");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AllFragment page = AllFragment.Companion.create();
        page.setUserVisibleHint(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);   // the month header and two records, newest first
        assertTrue(text(list.getChildAt(2), R.id.tv_time).startsWith("今天"));
        list.getChildAt(2).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, next.getStringExtra("id"));
    }

    @Test
    public void scanResultShowsTheRecordAndVerifiesIt() throws Exception {
        Activity result = start(UpReceiptDetailsActivity.class, "actionId", record("62345678", "3.00", ""));
        waitFor(() -> ((ViewGroup) result.findViewById(R.id.ll_content)).getChildCount() > 0);
        result.findViewById(R.id.tv_verification).performClick();
        dialogButton(R.id.tv_center).performClick();
        waitFor(() -> result.findViewById(R.id.tv_repeat_check).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchListsSubmittedReimbursementsOfTheMonthMatchingTheText() throws Exception {
        for (String name : new String[]{"张三", "李四"}) {
            String reim = call("app/reimbursement/upload_info.json", "name", name, "voucherNumber", "V").getAsString();
            record(name.equals("张三") ? "22345678" : "22345679", "1.00", reim);
            call("app/reimbursement/confirm_reimbursement.json", "reimbursementId", reim);
        }
        Activity search = start(BXSearchActivity.class, "selectTime", month);
        EditText text = search.findViewById(R.id.et_search);
        text.setText("李");
        assertTrue(search.findViewById(R.id.tv_search).isEnabled());
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) search.findViewById(R.id.rv)).getAdapter();
        waitFor(() -> adapter.getData().size() == 1 && ((ItemBXBean.ListBean) adapter.getData().get(0)).name.equals("李四"));
    }

    @Test
    public void recordDetailsShowTheInvoiceAndSendFeedback() throws Exception {
        String id = record("32345678", "8.00", "");
        Activity details = start(ReceiptDetailsActivity.class, "id", id);
        waitFor(() -> text(details, R.id.tv_duplicate_number).equals("0"));   // no other record has its number
        assertTrue(((ViewGroup) details.findViewById(R.id.ll_content)).getChildCount() > 0);

        details.findViewById(R.id.tv_doubt).performClick();
        ((EditText) details.findViewById(R.id.et_doubt)).setText("金额不对");
        details.findViewById(R.id.btn_submit).performClick();
        dialogButton(R.id.tv_center).performClick();
        waitFor(details::isFinishing);
        assertTrue(server.log().contains("feedback on record " + id + ": 金额不对"));
    }

    @Test
    public void exportSendsTheCheckedRecordsToAValidAddress() throws Exception {
        String a = record("42345678", "1.00", ""), b = record("42345679", "2.00", "");
        Activity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        RecyclerView list = export.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        export.findViewById(R.id.cb_all).performClick();
        export.findViewById(R.id.btn_next_button).performClick();
        Intent next = nextScreen(export);
        assertEquals(ExportEmailActivity.class.getName(), next.getComponent().getClassName());

        Activity email = Robolectric.buildActivity(ExportEmailActivity.class, next).setup().get();
        ((EditText) email.findViewById(R.id.et_email)).setText("not-an-address");
        email.findViewById(R.id.btn_send_email).performClick();
        assertEquals("请填写正确的邮箱", CustomToast.toastText.getText().toString());
        ((EditText) email.findViewById(R.id.et_email)).setText("me@example.com");
        Thread.sleep(1000);   // the button ignores a second tap within a second
        email.findViewById(R.id.btn_send_email).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);   // 发送成功
        try (Stream<java.nio.file.Path> sent = Files.list(server.outbox())) {
            String csv = Files.readString(sent.findFirst().get());
            assertTrue(csv.contains("\n" + a + ",") && csv.contains("\n" + b + ","));
        }
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // also runs the drawing frames
            Thread.sleep(10);
        }
    }

    /** A button of the dialog on screen, once its views are filled (MsgDialog fills them in a posted task). */
    static View dialogButton(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Activity start(Class<? extends Activity> screen, String key, String value) {
        Intent intent = new Intent().putExtra(key, value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Form POST straight to the server (as the signed-in user); the reply's data. */
    JsonElement call(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return post(path, "application/x-www-form-urlencoded", form.toString().getBytes(UTF_8));
    }

    JsonElement post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.setRequestProperty("token", PrefKeys.Companion.getToken());
        c.getOutputStream().write(body);
        try (Reader reply = new InputStreamReader(c.getInputStream(), UTF_8)) {
            return JsonParser.parseReader(reply).getAsJsonObject().get("data");
        }
    }

    /** A record made by uploading an image of an invoice's QR code (in a reimbursement when reim is not empty). */
    String record(String number, String amount, String reim) throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        BitMatrix code = new QRCodeWriter().encode("01,10,044001900111," + number + "," + amount + "," + today + ",12345678901234567890,",
                BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String b = "----home";
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"reimbursementId\"\r\n\r\n" + reim + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"imagePath\"; filename=\"i.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(UTF_8));
        ImageIO.write(image, "png", body);
        body.write(("\r\n--" + b + "--\r\n").getBytes(UTF_8));
        return post("app/verify/invoice_identify.json", "multipart/form-data; boundary=" + b, body.toByteArray())
                .getAsJsonObject().get("actionId").getAsString();
    }
}
