/*
 * Checks how the shared response callback treats each server code: data on 200 goes to onSuccess,
 * an empty 200 and other codes show toasts, a network failure shows a timeout message, 415 and 425
 * lead to the purchase screen, and 403 opens login and closes the open screen. NetErrorActivity
 * serves as the host screen, and for 425 without an activity it is also the screen that shows the
 * purchase prompt.
 */
package com.mirorix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import app.net.BaseResponseCallback;

import com.mirorix.R;
import com.mirorix.activity.login.LoginActivity;
import com.mirorix.activity.user.pay.UserPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Server codes the shared callback handles itself: session expiry and used-up checks. */
@RunWith(RobolectricTestRunner.class)
public class BaseResponseCallbackTest {

    /**
     * Builds a reply with only a code and the message "m", which the toast for an unhandled code
     * shows.
     */
    private static BaseResponseModel<String> reply(String code) {
        BaseResponseModel<String> model = new BaseResponseModel<>();
        model.code = code;
        model.message = "m";
        return model;
    }

    /**
     * Shared across tests and cleared only by the first, which is the only one that checks it.
     */
    private static final java.util.List<String> succeeded = new java.util.ArrayList<>();

    /**
     * onStart does nothing and onSuccess only records the data, so the base class's own handling
     * shows in toasts, dialogs and started screens.
     */
    private static BaseResponseCallback<String> callback(android.content.Context context) {
        return new BaseResponseCallback<String>(context) {
            @Override public void onStart() { }

            @Override public void onSuccess(String response, String code) { succeeded.add(response); }
        };
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dataReachesOnSuccessOtherRepliesShowAMessageAndUsedUpInAScreenOffersPurchase() {
        succeeded.clear();
        NetErrorActivity screen = Robolectric.buildActivity(NetErrorActivity.class).setup().get();
        BaseResponseModel<String> ok = reply("200");
        ok.data = "d";
        callback(screen).handleResponse(ok);
        assertEquals(java.util.List.of("d"), succeeded);
        // A 200 reply without data does not reach onSuccess; the callback shows 数据为空 instead.
        callback(screen).handleResponse(reply("200"));
        assertEquals("数据为空", ShadowToast.getTextOfLatestToast());
        callback(screen).handleResponse(reply("500"));
        assertEquals("m", ShadowToast.getTextOfLatestToast());
        // A Call that is never executed, needed only as the onFailure argument.
        retrofit2.Call unsent = app.net.RetrofitFactory.createService(app.net.ApiService.class).getOcrRequestParams();
        callback(screen).onFailure(unsent, new java.net.ConnectException());
        assertEquals("网络请求超时", ShadowToast.getTextOfLatestToast());
        // Only the reply with data reached onSuccess.
        assertEquals(1, succeeded.size());

        // Code 415 from a screen shows the quota dialog once the main looper runs, and its confirm
        // button starts UserPayActivity.
        callback(screen).handleResponse(reply("415"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("剩余次数不足", ((android.widget.TextView) offer.findViewById(R.id.tv_title)).getText().toString());
        offer.findViewById(R.id.tv_yes).performClick();
        assertEquals(UserPayActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredSessionOpensLoginAndClosesOpenScreens() {
        NetErrorActivity open = Robolectric.buildActivity(NetErrorActivity.class).setup().get();
        // Code 403 starts LoginActivity and finishes the screen that was open.
        callback(open).handleResponse(reply("403"));
        Intent next = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(open.isFinishing());
    }

    @Test
    public void usedUpWithoutActivityOpensPurchasePromptScreen() {
        Application app = ApplicationProvider.getApplicationContext();
        // With only the application context there is no screen for a dialog, so 425 starts
        // NetErrorActivity carrying the code as errorCode.
        callback(app).handleResponse(reply("425"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NetErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("425", next.getStringExtra("errorCode"));

        // That screen, built from the same intent, shows the dialog; confirming starts
        // UserPayActivity and finishes the prompt.
        NetErrorActivity prompt = Robolectric.buildActivity(NetErrorActivity.class, next).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertEquals(UserPayActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prompt.isFinishing());
    }
}
