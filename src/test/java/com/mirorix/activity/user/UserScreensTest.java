/*
 * Exercises the user centre screens reached from MainActivity's "me" tab under Robolectric,
 * against a StubServer on a free port. setUp logs in through ApiService with the SMS code read
 * back from the server, then stores the token, device id and phone in PrefKeys. Helpers open the
 * tab, start whichever activity a click's intent names, answer document pickers with generated PNG
 * files, press a dialog's centre button, and poll with waitFor while idling the main looper. The
 * tests cover profile, about, cooperation, company verification, invoicing, WeChat and Alipay
 * payment, and feedback, and check views, toasts and the server log.
 */
package com.mirorix.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ApiService;
import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.util.CustomToast;
import app.util.PrefKeys;

import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mirorix.MainActivity;
import com.mirorix.R;
import com.mirorix.activity.login.LoginActivity;
import com.mirorix.activity.user.pay.UserPayActivity;
import com.mirorix.bean.PayOrderDetails;
import com.mirorix.bean.UserDetailsBean;
import com.mirorix.utils.WebViewActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The user centre's jobs from MainActivity's "me" tab against the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * This number is both the login account and the phone expected in the server's log lines.
     */
    static final String PHONE = "13912345678";
    final StubServer server = new StubServer();
    /**
     * A direct client used to prepare and inspect server state without going through the screens.
     */
    ApiService api;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        MainLooperCalls.install();
        api = RetrofitFactory.createService(ApiService.class);
        // Requesting a code first gives server.lastSms(PHONE) a code to return on the next line.
        api.getVerifyCode(PHONE, "dev-1").execute();
        String token = api.loginByVerifyCode(PHONE, server.lastSms(PHONE), "dev-1").execute().body().data;
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getDeviceIdKey(), "dev-1");
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getUserPhoneKey(), PHONE);
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
    }

    @After
    public void tearDown() {
        server.stop();
        MainLooperCalls.uninstall();
        // Resets PayTask's test answer so the paid answer set by the Alipay test does not leak
        // into later tests.
        PayTask.answerPaidForTest(false);
    }

    /** MainActivity showing the "me" tab, its user info loaded; storage may be read (for the image pickers). */
    private static MainActivity meTab() throws InterruptedException {
        // Storage permissions are granted before the activity is built so the image pickers can
        // read the generated cache files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_me).performClick();
        // The count label gets this prefix only once the user info has loaded, which can take up
        // to 20 s.
        waitFor(() -> text(centre(main), R.id.tv_vip_time).startsWith("核验次数："));
        // Intents started while setting up are dropped, so open() reads only the intent from the
        // next click.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static View centre(MainActivity main) {
        // Returns the view of the first attached UserFragment that has one, and fails the test
        // with an AssertionError when there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no user centre");
    }

    /** Clicks the view and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, View view) throws Exception {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The new activity is built from the started intent itself, so its extras reach the
        // screen. For example, clicking ll_pay yields UserPayActivity.
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    /** Clicks the view, answers the picker it opens with the file, as the document picker would. */
    private static void pick(Activity screen, int viewId, File file) {
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is delivered against the picker's own request intent so the activity can
        // match its request code.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // A second idle runs the screen's result handling before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG in the cache folder: white, with a QR code of text when text is not null. */
    private static File png(String name, String text) throws Exception {
        int size = 300;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Index i maps to x = i % 300 and y = i / 300; for example, i = 301 gives pixel (1, 1). A
        // pixel is black where the matrix bit is set and white otherwise, so a null text gives an
        // all-white image.
        for (int i = 0; i < size * size; i++) {
            image.setRGB(i % size, i / size, code != null && code.get(i % size, i / size) ? 0 : 0xFFFFFF);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void dialogCenter() {
        // The first idle lets the dialog show; the second runs the centre button's handler.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {   // up to 20 s: a loaded machine is slow
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The final idle and assertion turn a timeout into a test failure rather than letting the
        // test continue.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** The user centre's buy screen, its VIP offers and the new user's count shown. */
    private static UserPayActivity payScreen() throws Exception {
        MainActivity main = meTab();
        UserPayActivity pay = open(main, centre(main).findViewById(R.id.ll_pay));
        View root = pay.getWindow().getDecorView();
        // Waits for both the two VIP offers and the new user's count of 10 before returning the
        // screen.
        waitFor(() -> ((RecyclerView) pay.findViewById(R.id.rv)).getAdapter().getItemCount() == 2
                && text(root, R.id.tv_number).equals("核验次数：10次"));
        return pay;
    }

    private UserDetailsBean me() throws Exception {
        // Reads the user record straight from the server, independent of what the screens show.
        return api.getUserDetails("dev-1", PrefKeys.Companion.getToken()).execute().body().data;
    }

    /** Buys a times package (price id priceId) and has the provider mark it paid. */
    private void paidOrder(String priceId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "alipay");
        params.put("priceId", priceId);
        params.put("orderSource", "3");
        // Creates the order through the API with the stored token, then has the server mark it
        // paid; markPaid must return true.
        PayOrderDetails order = api.getOrderNo("dev-1", PrefKeys.Companion.getToken(), params).execute().body().data;
        assertTrue(server.markPaid(order.orderNo));
    }

    @Test
    public void centreShowsNicknameCountAndNoBadgeThenReloadsOnNotice() throws Exception {
        // The nickname is set on the server before the tab opens, so the centre's first load shows
        // it.
        api.editUser("dev-1", PrefKeys.Companion.getToken(), Map.of("nickName", "小王")).execute();
        MainActivity main = meTab();
        View centre = centre(main);
        assertEquals("小王", text(centre, R.id.tv_user_name));
        assertEquals("核验次数：10次", text(centre, R.id.tv_vip_time));
        assertNotEquals(View.VISIBLE, centre.findViewById(R.id.iv_company_permit).getVisibility());   // companyId is null

        api.editUser("dev-1", PrefKeys.Companion.getToken(), Map.of("nickName", "老王")).execute();
        // An unrelated event string leaves the old name in place; only the notify-user-data key at
        // the next post triggers a reload.
        EventBus.getDefault().post("other notice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小王", text(centre, R.id.tv_user_name));
        EventBus.getDefault().post(app.util.OrderKeys.Companion.getNotifyUserDataKey());
        waitFor(() -> text(centre, R.id.tv_user_name).equals("老王"));
    }

    @Test
    public void profileSavesNicknameAndAvatarThenLogoutClosesEveryScreen() throws Exception {
        MainActivity main = meTab();
        UserUpDataActivity up = open(main, centre(main).findViewById(R.id.iv_head_img));
        // The phone is masked to its first three and last four digits: 13912345678 becomes
        // 139****5678.
        assertEquals("139****5678", text(up.getWindow().getDecorView(), R.id.tv_phone));
        up.findViewById(R.id.right_layout).performClick();   // nothing changed yet
        assertEquals("暂无可提交内容", CustomToast.toastText.getText().toString());

        up.findViewById(R.id.ll_head_img).performClick();
        dialogCenter();   // the permission notice
        shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png("avatar.png", null))));
        waitFor(() -> !up.getHeadPortraitUrl().isEmpty());   // compressed off the main thread
        ((EditText) up.findViewById(R.id.et_nick_name)).setText("新昵称");
        up.findViewById(R.id.right_layout).performClick();
        waitFor(up::isFinishing);
        assertEquals("新昵称", me().nickName);
        // headPortrait holds Base64 image bytes, and ImageIO returning an image proves they decode
        // to a real picture.
        assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(me().headPortrait))) != null);
        waitFor(() -> text(centre(main), R.id.tv_user_name).equals("新昵称"));

        // A second profile screen is built directly to show that sign-out finishes it and
        // MainActivity together, opens login and clears the token.
        UserUpDataActivity again = Robolectric.buildActivity(UserUpDataActivity.class).setup().get();
        again.findViewById(R.id.btn_sing_out).performClick();
        assertTrue(main.isFinishing() && again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PrefKeys.Companion.getToken());
    }

    @Test
    public void aboutLinksAndCancellationThenCooperationNeedsItsFields() throws Exception {
        MainActivity main = meTab();
        AboutActivity about = open(main, centre(main).findViewById(R.id.ll_about));
        assertEquals("1.0.0", text(about.getWindow().getDecorView(), R.id.tv_edition));
        for (int id : new int[]{R.id.tv_user_server, R.id.tv_privacy_policy}) {
            about.findViewById(id).performClick();
            assertEquals(WebViewActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        }
        about.findViewById(R.id.ll_cancellation).performClick();
        // Confirming the cancellation dialog leads to the feedback screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserFeedbackActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        UserCooperationActivity co = open(main, centre(main).findViewById(R.id.ll_cooperation));
        ((EditText) co.findViewById(R.id.et_xm)).setText("张三");
        ((EditText) co.findViewById(R.id.et_sjhm)).setText(PHONE);
        // The saved dialog lets the test prove that a missing company name shows only a toast and
        // opens no confirmation dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        co.findViewById(R.id.btn_submit).performClick();   // company missing
        assertEquals("请输入您的企业名称", CustomToast.toastText.getText().toString());
        assertSame(before, ShadowDialog.getLatestDialog());
        ((EditText) co.findViewById(R.id.et_qymc)).setText("测试公司");
        co.findViewById(R.id.btn_submit).performClick();
        dialogCenter();
        waitFor(co::isFinishing);
        // The server logs cooperation requests with the sender's phone and the company entered.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("cooperation from " + PHONE) && l.contains("测试公司")));
    }

    @Test
    public void companyVerifiedFromLicenceAndIdCardShowsTheBadge() throws Exception {
        MainActivity main = meTab();
        UserCompanyActivity c = open(main, centre(main).findViewById(R.id.ll_company));
        View root = c.getWindow().getDecorView();
        File big = new File(c.getCacheDir(), "big.png");
        // An 8 MiB sparse file is over the 7M limit named in the toast, so its contents never
        // matter.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(8 * 1024 * 1024);
        }
        pick(c, R.id.iv_company, big);
        assertEquals("文件不能大于7M", CustomToast.toastText.getText().toString());
        // The company details section stays hidden after the rejected pick.
        assertNotEquals(View.VISIBLE, c.findViewById(R.id.ll_company).getVisibility());

        // The licence image carries its fields as QR text; the name, person and number asserted
        // below come back from it.
        pick(c, R.id.iv_company, png("licence.png", "名称=杭州测试科技有限公司;法定代表人=李四;统一社会信用代码=91330100MA2TEST01X"));
        waitFor(() -> text(root, R.id.tv_person).equals("李四"));
        assertEquals("识别中请稍后", c.loadingDialog.messageView.getText().toString());   // the text it was shown with
        assertEquals("杭州测试科技有限公司", text(root, R.id.tv_company_name));
        assertEquals("91330100MA2TEST01X", text(root, R.id.tv_regNum));
        pick(c, R.id.iv_idcard, png("idcard.png", null));

        EditText phone = c.findViewById(R.id.et_phone);
        // Ten digits leave the code button disabled, and eleven enable it.
        phone.setText("1381234567");
        assertFalse(c.findViewById(R.id.tv_code).isEnabled());
        phone.setText("13812345678");
        assertTrue(c.findViewById(R.id.tv_code).isEnabled());
        ((EditText) c.findViewById(R.id.tv_person)).setText("王五");   // not the licence's person
        c.findViewById(R.id.tv_code).performClick();
        // The error shows because the person entered differs from the licence's person.
        waitFor(() -> c.findViewById(R.id.tv_person_error).getVisibility() == View.VISIBLE);
        ((EditText) c.findViewById(R.id.tv_person)).setText("李四");
        Thread.sleep(1600);   // the code button takes one click per 1.5 s
        c.findViewById(R.id.tv_code).performClick();
        // The countdown label shows that the code was sent, and it also enables the next button.
        waitFor(() -> text(root, R.id.tv_code).endsWith("秒后重新发送"));
        assertTrue(c.findViewById(R.id.btn_next).isEnabled());

        ((EditText) c.findViewById(R.id.et_verifyCode)).setText(server.lastSms("13812345678"));
        c.findViewById(R.id.btn_next).performClick();
        dialogCenter();
        assertTrue(c.isFinishing());
        waitFor(() -> centre(main).findViewById(R.id.iv_company_permit).getVisibility() == View.VISIBLE);
        assertEquals("杭州测试科技有限公司", server.log().stream().filter(l -> l.contains(" joined company "))
                .findFirst().get().replaceAll(".* joined company \\d+ ", ""));
    }

    @Test
    public void paidOrdersAreInvoicedForTheirTotalThenTheListReloads() throws Exception {
        // These two paid orders make up the two rows in both lists and the 49.80 total shown after
        // selecting them.
        paidOrder("1");
        paidOrder("2");
        MainActivity main = meTab();
        OrdeListActivity orders = open(main, centre(main).findViewById(R.id.ll_order_list));
        RecyclerView all = orders.findViewById(R.id.rv);
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 2);
        OrderInvoiceListActivity list = open(orders, orders.findViewById(R.id.right_layout));
        RecyclerView rv = list.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rv.getAdapter();
        // Clicking both rows selects them, giving a count of 2 and their summed total.
        adapter.getOnItemClickListener().onItemClick(adapter, rv, 0);
        adapter.getOnItemClickListener().onItemClick(adapter, rv, 1);
        View listRoot = list.getWindow().getDecorView();
        assertEquals("49.80", text(listRoot, R.id.tv_totle_money));
        assertEquals("2", text(listRoot, R.id.tv_select_number));

        InvoiceIssueActivity issue = open(list, list.findViewById(R.id.btn_next));
        assertEquals("49.80", text(issue.getWindow().getDecorView(), R.id.tv_totle_money));
        // Chooses the personal invoice type, which the written request later shows as its label.
        issue.findViewById(R.id.rb_personal).performClick();
        ((EditText) issue.findViewById(R.id.et_companyName)).setText("张三");
        ((EditText) issue.findViewById(R.id.et_email)).setText("a@b");
        issue.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写正确的邮箱", CustomToast.toastText.getText().toString());

        issue.findViewById(R.id.ll_other).performClick();
        // The extra-info screen is started for a result; it is built from that intent, and its
        // result is fed back to the issue screen by hand.
        Intent otherIntent = shadowOf(issue).getNextStartedActivityForResult().intent;
        InvoiceOtherActivity other = Robolectric.buildActivity(InvoiceOtherActivity.class, otherIntent).setup().get();
        ((EditText) other.findViewById(R.id.et_companyAddress)).setText("杭州市西湖区");
        ((EditText) other.findViewById(R.id.et_other)).setText("备注一");
        other.findViewById(R.id.btn_submit).performClick();
        shadowOf(issue).receiveResult(otherIntent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        assertEquals("备注一", text(issue.getWindow().getDecorView(), R.id.tv_other));

        ((EditText) issue.findViewById(R.id.et_email)).setText("a@b.cn");
        issue.findViewById(R.id.btn_submit).performClick();
        waitFor(issue::isFinishing);
        waitFor(() -> ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().isEmpty());   // the list reloads: nothing left to invoice
        // The server writes the invoice request to a file and logs the path after this prefix, so
        // the test reads the file back.
        String written = server.log().stream().filter(l -> l.startsWith("order invoice request written to ")).findFirst().get();
        String request = Files.readString(Paths.get(written.substring("order invoice request written to ".length())));
        assertTrue(request.contains("个人/非企业单位") && request.contains("杭州市西湖区") && request.contains("\"total\":\"49.80\""));
    }

    @Test
    public void weChatPaymentRaisesTheCountOnlyOnceTheServerHasItPaid() throws Exception {
        UserPayActivity pay = payScreen();
        RecyclerView rv = pay.findViewById(R.id.rv);
        TextView number = pay.findViewById(R.id.tv_number);
        TabLayout tabs = pay.findViewById(R.id.tabLayout);
        // The second tab lists the three count packages; the test then returns to the VIP tab for
        // the purchase.
        tabs.getTabAt(1).select();
        assertEquals(3, rv.getAdapter().getItemCount());   // count packages
        tabs.getTabAt(0).select();

        pay.findViewById(R.id.btn_pay).performClick();   // WeChat is the default; the first VIP item is selected
        waitFor(() -> pay.payObservable != null);   // WeChat can answer only once the screen has its order
        String orderNo = pay.payObservable.orderNo;
        // The log line shows that the first VIP offer was ordered: 98.00 for 300 times over
        // WeChat.
        assertTrue(server.log().contains("order " + orderNo + " created: 98.00 for 300 times, wechat_app"));

        PayResp resp = new PayResp();
        resp.errCode = 0;
        EventBus.getDefault().post(resp);   // what WXPayEntryActivity posts; the server has no payment yet
        waitFor(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));   // after the screen's retries
        // With the order still unpaid on the server, a success response from WeChat does not
        // change the count.
        assertEquals("核验次数：10次", number.getText().toString());

        assertTrue(server.markPaid(orderNo));
        EventBus.getDefault().post(resp);
        // Once paid, the same response raises the count by the offer's 300 times: 10 + 300 = 310.
        waitFor(() -> number.getText().toString().equals("核验次数：310次"));
    }

    @Test
    public void aliPayLeftUnpaidQueriesNoOrderAndPaidRaisesTheCount() throws Exception {
        UserPayActivity pay = payScreen();
        RecyclerView rv = pay.findViewById(R.id.rv);
        TextView number = pay.findViewById(R.id.tv_number);
        ((TabLayout) pay.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitFor(() -> rv.getAdapter().getItemCount() == 3);   // the counts tab; its first offer is selected
        // Switches the payment method from the WeChat default to Alipay.
        pay.findViewById(R.id.ll_ali_select).performClick();

        pay.findViewById(R.id.btn_pay).performClick();   // Alipay answers that the user left the payment
        // Waits until PayTask has received order info that contains the screen's new order number.
        waitFor(() -> pay.payObservable != null && String.valueOf(PayTask.lastOrderInfo).contains(pay.payObservable.orderNo));
        String left = pay.payObservable.orderNo;
        assertTrue(server.log().contains("order " + left + " created: 9.90 for 10 times, alipay"));
        assertEquals("核验次数：10次", number.getText().toString());

        // From now on PayTask reports the payment as completed.
        PayTask.answerPaidForTest(true);
        pay.findViewById(R.id.btn_pay).performClick();
        // The second click creates a new order, distinct from the one the user left.
        waitFor(() -> !pay.payObservable.orderNo.equals(left));
        assertTrue(server.markPaid(pay.payObservable.orderNo));   // the payment notice; the screen retries its query
        // The 10-times package adds 10 to the starting 10, giving 20.
        waitFor(() -> number.getText().toString().equals("20次"));   // the counts tab shows the bare count
        // The order the user left was never queried on the server.
        assertFalse(server.log().contains("order " + left + " queried"));
    }

    @Test
    public void feedbackNeedsANameAndIsSentAfterConfirming() throws Exception {
        UserFeedbackActivity a = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        a.findViewById(R.id.btn_submit).performClick();
        // With no name entered, submitting opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) a.findViewById(R.id.et_name)).setText("张三");
        ((EditText) a.findViewById(R.id.et_problem)).setText("无法导出");
        a.findViewById(R.id.btn_submit).performClick();
        dialogCenter();
        waitFor(a::isFinishing);
        // The server logs feedback with the sender's phone and the problem text.
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("feedback from " + PHONE) && l.contains("无法导出")));
    }
}
