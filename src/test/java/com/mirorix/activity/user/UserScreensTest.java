package com.mirorix.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.net.ApiService;
import app.net.RetrofitFactory;
import app.provider.ConverterProvider;
import app.util.PrefKeys;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mirorix.R;
import com.mirorix.bean.PayOrderDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** The user centre's jobs against the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    static final String PHONE = "13912345678";
    final StubServer server = new StubServer();
    ApiService api;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // On a device Retrofit answers on the main thread; under the JVM it would answer on OkHttp's.
        RetrofitFactory.retrofit = RetrofitFactory.getRetrofit(ConverterProvider.getConverterFactory()).newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
        api = RetrofitFactory.createService(ApiService.class);
        api.getVerifyCode(PHONE, "dev-1").execute();
        String token = api.loginByVerifyCode(PHONE, server.lastSms(PHONE), "dev-1").execute().body().data;
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getDeviceIdKey(), "dev-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Buys a times package (price id priceId) and has the provider mark it paid. */
    private void paidOrder(String priceId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "alipay");
        params.put("priceId", priceId);
        params.put("orderSource", "3");
        PayOrderDetails order = api.getOrderNo("dev-1", PrefKeys.Companion.getToken(), params).execute().body().data;
        assertTrue(server.markPaid(order.orderNo));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void selectedOrdersAreInvoicedForTheirTotal() throws Exception {
        paidOrder("1");
        paidOrder("2");
        OrderInvoiceListActivity list = Robolectric.buildActivity(OrderInvoiceListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rv.getAdapter();
        adapter.getOnItemClickListener().onItemClick(adapter, rv, 0);
        adapter.getOnItemClickListener().onItemClick(adapter, rv, 1);
        TextView total = list.findViewById(R.id.tv_totle_money);
        assertEquals("49.80", total.getText().toString());
        assertEquals("2", ((TextView) list.findViewById(R.id.tv_select_number)).getText().toString());

        list.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(InvoiceIssueActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(total.getText().toString(), next.getStringExtra("totleMoney"));

        InvoiceIssueActivity issue = Robolectric.buildActivity(InvoiceIssueActivity.class, next).setup().get();
        ((EditText) issue.findViewById(R.id.et_companyName)).setText("测试公司");
        ((EditText) issue.findViewById(R.id.et_companyNo)).setText("91330000TEST");
        ((EditText) issue.findViewById(R.id.et_email)).setText("a@b.cn");
        issue.findViewById(R.id.btn_submit).performClick();
        waitFor(issue::isFinishing);
        assertEquals(0, api.getInvoiceList("dev-1", PrefKeys.Companion.getToken(), new HashMap<>()).execute()
                .body().data.totalRow);
    }

    @Test
    public void feedbackNeedsANameAndIsSentAfterConfirming() throws Exception {
        UserFeedbackActivity a = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        a.findViewById(R.id.btn_submit).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) a.findViewById(R.id.et_name)).setText("张三");
        ((EditText) a.findViewById(R.id.et_problem)).setText("无法导出");
        a.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.tv_center).performClick();
        waitFor(a::isFinishing);
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("feedback from " + PHONE) && l.contains("无法导出")));
    }
}
