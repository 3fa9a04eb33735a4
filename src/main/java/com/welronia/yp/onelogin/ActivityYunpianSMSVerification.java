/*
 * A phone-number SMS login screen: the user requests a verification code, then trades the phone,
 * code and returned cid for a token through the QPOneLogin singleton. onCreate finds the views,
 * sets up keyboard-aware scrolling and calls bindListeners, whose text watchers gate both buttons
 * and whose click handlers call fetchToken and then fetchTokenWithParams. The cid is set only by a
 * successful code request and is read by the confirm request. A self-reposting countdown shares
 * countdownSeconds with enableGetCodeButton. Every lifecycle event is forwarded to optional
 * callbacks taken from QPOneLogin.
 */
package com.welronia.yp.onelogin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.login.auth.DeviceInfoUtils;

import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityYunpianSMSVerification extends Activity {
    public Button confirmBtn;
    public TextView getCodeTv;

    public EditText phoneEt;
    public EditText codeEt;

    public String cid;

    /**
     * Seconds left in the resend countdown; the value 60 also marks "no countdown running",
     * because enableGetCodeButton re-enables only when it equals 60.
     */
    public int countdownSeconds = 60;

    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Each run shows the remaining seconds, then decrements and reposts itself one second later;
     * starting from 60 the label reads 60, 59 … 0 over 61 runs, after which the counter resets and
     * the normal label returns.
     */
    public class CountDownTask implements Runnable {
        @Override
        public void run() {
            String template = getResources().getString(R.string.qp_get_verification_count_down);
            getCodeTv.setText(String.format(Locale.getDefault(), template, countdownSeconds));
            // Disabling on every tick keeps the button off even if the phone watcher called
            // enableGetCodeButton during the first tick, while the counter still read 60.
            disableGetCodeButton();

            if (countdownSeconds == 0) {
                // Reset before enableGetCodeButton so its countdownSeconds == 60 check can pass.
                countdownSeconds = 60;
                getCodeTv.setText(R.string.qp_get_verification);
                enableGetCodeButton();
            } else {
                countdownSeconds -= 1;
                getCodeTv.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Created lazily on the first code request and reused afterwards; onDestroy removes it from
     * the view's queue.
     */
    public CountDownTask countdownTask;

    public final void bindListeners() {
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the cid from the last successful code request with the typed code; only
                // success closes the screen, so a failed attempt leaves the user free to retry.
                QPOneLogin.getInstance().fetchTokenWithParams(cid, codeEt.getText().toString(), new QPResultCallback() {
                    @Override
                    public void onFail(String s) {
                        QPOneLogin.getInstance().getSmsCallback().onFail(s);
                    }

                    @Override
                    public void onSuccess(String s) {
                        QPOneLogin.getInstance().getSmsCallback().onSuccess(s);
                        finish();
                    }
                });
            }
        });

        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit; enableGetCodeButton still refuses while a countdown
                // is running, so typing cannot cut a countdown short.
                updateConfirmButton();

                if (isPhoneValid(s)) {
                    enableGetCodeButton();
                } else {
                    disableGetCodeButton();
                }
            }
        });
        codeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        });


        getCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start countdown
                if (countdownTask == null) {
                    countdownTask = new CountDownTask();
                }
                // Disabled at once so a second tap before the first tick cannot post the task
                // twice.
                disableGetCodeButton();
                // post runs the first tick on the UI thread, showing 60 right away.
                getCodeTv.post(countdownTask);

                // send sms
                QPOneLogin.getInstance().fetchToken(phoneEt.getText().toString(), new QPResultCallback() {
                    @Override
                    public void onFail(String s) {
                        QPOneLogin.getInstance().getSmsCallback().onFail(s);
                    }

                    @Override
                    public void onSuccess(String s) {
                        // The response must be JSON; optString yields an empty string when no cid
                        // is present, and a parse error is reported as a failure carrying the
                        // exception text, while the countdown keeps running.
                        try {
                            JSONObject root = new JSONObject(s);
                            cid = root.optString("cid");
                            QPOneLogin.getInstance().getSmsCallback().onSuccess(s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QPOneLogin.getInstance().getSmsCallback().onFail(e.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * If the touch is outside the given input box, clears its focus and hides the soft keyboard.
     */
    public final void hideKeyboardOutside(MotionEvent ev, EditText editText) {
        // The box bounds come from its window location plus its size; the comparisons are strict,
        // so a touch exactly on an edge counts as outside.
        int[] location = {0, 0};
        editText.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int bottom = editText.getHeight() + top;
        int right = editText.getWidth() + left;
        if (!(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom)) {
            editText.clearFocus();
            //Hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public final boolean isPhoneValid(Editable s) {
        // Only the length is checked: any 11 characters pass, whatever they are.
        return !TextUtils.isEmpty(s) && s.toString().length() == 11;
    }

    public final boolean isCodeValid(Editable s) {
        // Four or more characters count as a complete code.
        return !TextUtils.isEmpty(s) && s.toString().length() >= 4;
    }

    public final void enableGetCodeButton() {
        // Both conditions must hold: no countdown running and an 11-character phone number.
        if (countdownSeconds == 60 && isPhoneValid(phoneEt.getText())) {
            getCodeTv.setEnabled(true);
            getCodeTv.setText(R.string.qp_get_verification);
            getCodeTv.setTextColor(getResources().getColor(R.color.qp_text_active_color));
        }
    }

    public final void disableGetCodeButton() {
        getCodeTv.setTextColor(getResources().getColor(R.color.qp_text_inactive_color));
        getCodeTv.setEnabled(false);
    }

    public final void updateConfirmButton() {
        if (isPhoneValid(phoneEt.getText()) && isCodeValid(codeEt.getText())) {
            confirmBtn.setEnabled(true);
            confirmBtn.setBackgroundResource(R.drawable.qp_confirm_active_bg);
        } else {
            confirmBtn.setEnabled(false);
            confirmBtn.setBackgroundResource(R.drawable.qp_confirm_in_active_bg);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Handled only on ACTION_DOWN and for both boxes, so touching inside one box still
        // unfocuses the other; the event always reaches super afterwards, so nothing is consumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The guard matters before onCreate has assigned the fields.
            if (codeEt != null && phoneEt != null) {
                //Hide the keyboard when touching outside either input box
                hideKeyboardOutside(ev, codeEt);
                hideKeyboardOutside(ev, phoneEt);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void initBackButton() {
        findViewById(R.id.qp_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Gives the screen a white status bar; on API 23 and above the light flag switches the status
     * icons to dark so they stay visible on white.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void setupStatusBar() {
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.qp_white_color));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public final void notifyLoginCancelled() {
        JSONObject root = new JSONObject();
        try {
            // Cancellation is reported through onFail as a status 1001 JSON object; if building it
            // throws, nothing is reported.
            root.put("status", 1001);
            root.put("msg", "User cancels login");

            QPOneLogin.getInstance().getSmsCallback().onFail(root.toString());
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // The back icon also routes here, so both ways of leaving notify the SMS callback of
        // cancellation after the activity is finished.
        super.onBackPressed();

        notifyLoginCancelled();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yp_activity_sms_veryfication);

        initBackButton();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupStatusBar();
        }

        // May be null, hence the checks before each forwarded lifecycle call.
        lifecycleCallbacks = QPOneLogin.getInstance().getSmsLifecycleCallbacks();

        phoneEt = findViewById(R.id.qp_phone_et);
        codeEt = findViewById(R.id.qp_code_et);
        confirmBtn = findViewById(R.id.qp_confirm_btn);
        getCodeTv = findViewById(R.id.qp_get_code_tv);

        final View root = findViewById(R.id.root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keyboard height is the decor height minus the bottom of the visible frame; the
                // scroll is how far the keyboard reaches above the confirm button's bottom.
                // Example: decor 2000, visible bottom 1200 gives a keyboard of 800; a button
                // bottom of 1700 gives an offset of 300, so the root scrolls 500 plus 35dp.
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int decorViewHeight = getWindow().getDecorView().getHeight();
                int keyboardHeight = decorViewHeight - r.bottom;
                int btnOffset = decorViewHeight - confirmBtn.getBottom();

                int scroll = keyboardHeight - btnOffset;
                if (scroll > 0) {
                    root.scrollTo(0, scroll + DeviceInfoUtils.dp2px(ActivityYunpianSMSVerification.this, 35.0F));
                } else {
                    // With no overlap, which includes the keyboard closing, the root returns to
                    // its unscrolled position.
                    root.scrollTo(0, 0);
                }
            }
        });

        // The phone box starts empty, so the code request begins disabled until the watcher sees
        // 11 characters.
        disableGetCodeButton();

        bindListeners();

        if (lifecycleCallbacks != null) {
            // Forwarded only after the views and listeners are ready.
            lifecycleCallbacks.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getCodeTv != null && countdownTask != null) {
            // Stops the countdown from reposting itself and touching views after the activity is
            // gone.
            getCodeTv.removeCallbacks(countdownTask);
        }

        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityDestroyed(this);
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle method calls super first, then forwards the same event to the optional
        // callbacks.
        super.onPause();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityPaused(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityResumed(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStarted(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStopped(this);
        }
    }
}
