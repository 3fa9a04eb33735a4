/*
 * Robolectric tests of the home screen, each run against a StubServer that the @Before method
 * starts on a free port and signs PHONE in on, with Retrofit pointed at it and MainLooperCalls
 * installed until @After. The tests cover the consent dialog and the double back press, the
 * permission path of the scan and form buttons and the payment dialog once the count runs out, the
 * token refresh timer after the screen is destroyed, and the tab pager reacting to an EventBus
 * scan result. inWindows searches every window, dialogs and popups included, and awaitScreen polls
 * for the next started screen, because some screens only start after a server reply.
 */
package com.mirorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Home shell, signed in on the stand-in server: tabs, agreement, back, scan and form buttons, results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same number signs in and later gets its remaining count set to zero, so the count change
     * applies to the signed-in user.
     */
    static final String PHONE = "13800000005";
    /**
     * A new server per test instance; it is started in signIn and stopped in restore.
     */
    final StubServer server = new StubServer();

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the system pick a free port, so baseUrl is read only after start to get the
        // real one.
        server.start(0);
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // Installed before StartScreen.signIn makes its calls, and uninstalled in restore before
        // the server stops.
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
        // Idling first lets posted work show its dialogs or popups before the windows are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        View found = null;
        for (View root : StartScreen.windows()) {
            // A later match in the window list overwrites an earlier one, so the last shown root
            // holding the id wins; the result is null when no shown window has it.
            if (root.isShown() && find(root, id) != null) found = find(root, id);
        }
        return found;
    }

    /** findViewById stops at a nested window decor (a popup's); this goes on into it. */
    private static View find(View view, int id) {
        if (view.getId() == id) return view;
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once;
        // the search is depth first and returns the first match in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The next screen started (the system's permission request is skipped). */
    static String awaitScreen(MainActivity main) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] name = {null};
        MainLooperCalls.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            // Each poll takes one Intent off the queue; one without a component counts as nothing,
            // so it is dropped and the polling goes on.
            name[0] = next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
            return name[0] != null;
        });
        return name[0];
    }

    @Test
    public void agreeingStoresTheKeyTheCheckReadsAndBackTwiceExits() throws Exception {
        // First launch: the consent dialog shows, and its confirm button is pressed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        inWindows(R.id.btn_yes).performClick();
        // Confirming leaves the key behind isAgreeServer false while setting the splash consent
        // key, the one the check on the next launch reads.
        assertFalse(PrefKeys.Companion.isAgreeServer());
        assertTrue(PrefKeys.Companion.isSplashAgreed());
        main.finish();

        // Second launch with consent stored: no dialog appears.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, inWindows(R.id.btn_yes));
        // The first back press only sets the toast text and keeps the screen; the second, right
        // after it, finishes it.
        main.onBackPressed();
        assertEquals("再返回一次退出", CustomToast.toastText.getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void scanAndFormButtonsAskPermissionsFetchOcrParamsAndOfferPaymentWhenUsedUp() throws Exception {
        // The same false agree-server value is stored before the screen is built here and in the
        // two later tests.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        // An empty SDKBean, so a non-empty token at the end can only have come from the server
        // fetch.
        MainActivity.Companion.setSdkInfo(new SDKBean());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CAMERA must stay at index 2, which the assertion on the requested permissions reads.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        main.findViewById(R.id.iv_camera).performClick();
        // With nothing granted yet, the camera tap opens an explanation dialog, and its centre
        // button leads to the system request.
        inWindows(R.id.tv_center).performClick();           // the explanation, then the system's request
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[2]);
        // Granting on the application's shadow makes later permission checks pass, then the result
        // is delivered with request code 100 as the system would.
        shadowOf(main.getApplication()).grantPermissions(permissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(100, permissions, new int[]{granted, granted, granted});
        assertEquals(ReceiptSacnSingleActivity.class.getName(), awaitScreen(main));
        assertTrue(MainActivity.Companion.getSdkInfo().getToken().length() > 0);

        // The permissions are now granted, so the form button goes straight to its screen.
        main.findViewById(R.id.iv_export).performClick();   // granted now: no explanation
        assertEquals(InvoiceBXInputActivity.class.getName(), awaitScreen(main));

        // A count of zero for this phone makes the next scan tap answer with a dialog instead of
        // opening the scan screen.
        server.setTimes(PHONE, 0);
        Thread.sleep(1000);                                  // the buttons ignore a second tap within 1 s
        main.findViewById(R.id.iv_camera).performClick();
        // The dialog appears only after a server reply, so this polls until the latest dialog has
        // that title; its confirm button then opens payment.
        MainLooperCalls.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
                && "次数不足".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertEquals(UserPayActivity.class.getName(), awaitScreen(main));
    }

    @Test
    public void tokenRefreshStopsWhenTheScreenIsDestroyedUnderTheScanPage() throws Exception {
        // The computation scheduler becomes a TestScheduler, so timers fire only when it is
        // advanced, and io work runs at once on the calling thread.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            // Granted beforehand, so the camera tap skips the explanation dialog and the system
            // request.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            main.findViewById(R.id.iv_camera).performClick();
            assertEquals(ReceiptSacnSingleActivity.class.getName(), awaitScreen(main));
            // The activity is driven through pause, stop and destroy while the started scan screen
            // would be on top.
            screen.pause().stop().destroy();                 // gone while the scan page is on top

            // The SDK info is reset only after destroy, so any token seen afterwards could only
            // come from a refresh.
            MainActivity.Companion.setSdkInfo(new SDKBean());
            // Twenty minutes of scheduler time pass instantly, then the main looper runs anything
            // they posted.
            clock.advanceTimeBy(20, TimeUnit.MINUTES);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, MainActivity.Companion.getSdkInfo().getToken());   // no refresh fetched
        } finally {
            // Resetting in finally restores the default schedulers even when an assertion fails,
            // so other tests are not affected.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void tabsSwitchPagesAndScanResultOpensItsDetails() {
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getAgreeServerKey(), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MViewPager pager = main.findViewById(R.id.vp_content);
        main.findViewById(R.id.iv_me).performClick();
        // The profile tab selects page 2.
        assertEquals(2, pager.getCurrentItem());

        InvoiceContentBean2 content = new InvoiceContentBean2();
        content.actionId = "act-7";
        InvoiceResultBean2 result = new InvoiceResultBean2();
        result.contentBean = content;
        // A type 3 event holding one result whose content carries the action id "act-7".
        EventBusResultBean2 event = new EventBusResultBean2();
        event.type = 3;
        event.dataList = new ArrayList<>();
        event.dataList.add(result);
        EventBus.getDefault().post(event);

        // The started Intent is read straight after post, with no looper idle in between; it must
        // open the details screen with that action id and bring the pager back to page 0.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpReceiptDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("act-7", next.getStringExtra("actionId"));
        assertEquals(0, pager.getCurrentItem());
    }
}
