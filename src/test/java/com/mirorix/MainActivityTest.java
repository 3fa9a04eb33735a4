package com.mirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.util.CustomToast;
import app.util.PrefKeys;

import com.mirorix.activity.home.InvoiceBXInputActivity;
import com.mirorix.activity.home.UpReceiptDetailsActivity;
import com.mirorix.activity.user.pay.UserPayActivity;
import com.mirorix.bean.SDKBean;
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceContentBean2;
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2;
import com.mirorix.camera.ReceiptSacnSingleActivity;
import com.mirorix.view.MViewPager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Home shell, signed in on the stand-in server: tabs, agreement, back, scan and form buttons, results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PHONE = "13800000005";
    final StubServer server = new StubServer();

    @Before
    public void signIn() throws Exception {
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        MainLooperCalls.install();
        StartScreen.signIn(ApplicationProvider.getApplicationContext(), server, PHONE);
    }

    @After
    public void restore() {
        MainLooperCalls.uninstall();
        server.stop();
    }

    /** The view with this id in the topmost window holding one (dialogs and popups included). */
    static View inWindows(int id) throws Exception {
        for (int i = 0; i < 20; i++) {    // the popup shows once its screen's window is attached
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View found = null;
        for (View root : StartScreen.windows()) {
            if (root.isShown() && root.findViewById(id) != null) found = root.findViewById(id);
        }
        return found;
    }

    @Test
    public void agreeingStoresTheKeyTheCheckReadsAndBackTwiceExits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        inWindows(R.id.btn_yes).performClick();
        assertFalse(PrefKeys.Companion.isAgreeServer());
        assertTrue(PrefKeys.Companion.isSplashAgreed());
        main.finish();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, inWindows(R.id.btn_yes));
        main.onBackPressed();
        assertEquals("再返回一次退出", CustomToast.toastText.getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanAndFormButtonsAskPermissionsFetchOcrParamsAndOfferPaymentWhenUsedUp() throws Exception {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        MainActivity.Companion.setSdkInfo(new SDKBean());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        main.findViewById(R.id.iv_camera).performClick();
        inWindows(R.id.tv_center).performClick();           // the explanation, then the system's request
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[2]);
        shadowOf(main.getApplication()).grantPermissions(permissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(100, permissions, new int[]{granted, granted, granted});
        MainLooperCalls.waitFor(() -> MainActivity.Companion.getSdkInfo().getToken() != null);
        assertEquals(ReceiptSacnSingleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.iv_export).performClick();   // granted now: no explanation
        MainLooperCalls.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(InvoiceBXInputActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        server.setTimes(PHONE, 0);
        Thread.sleep(1000);                                  // the buttons ignore a second tap within 1 s
        main.findViewById(R.id.iv_camera).performClick();
        MainLooperCalls.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
                && "次数不足".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null && !next.getComponent().getClassName().equals(UserPayActivity.class.getName())) {
            assertNotEquals(ReceiptSacnSingleActivity.class.getName(), next.getComponent().getClassName());
        }
        assertEquals(UserPayActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tabsSwitchPagesAndScanResultOpensItsDetails() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MViewPager pager = main.findViewById(R.id.vp_content);
        main.findViewById(R.id.iv_me).performClick();
        assertEquals(2, pager.getCurrentItem());

        InvoiceContentBean2 content = new InvoiceContentBean2();
        content.actionId = "act-7";
        InvoiceResultBean2 result = new InvoiceResultBean2();
        result.contentBean = content;
        EventBusResultBean2 event = new EventBusResultBean2();
        event.type = 3;
        event.dataList = new ArrayList<>();
        event.dataList.add(result);
        EventBus.getDefault().post(event);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("act-7", next.getStringExtra("actionId"));
        assertEquals(0, pager.getCurrentItem());
    }
}
