/*
 * start points Retrofit and VerifyApi at a StubServer, optionally signs a phone in, launches the
 * chosen activity and keeps launching the screen each finishing screen started. It then gathers
 * the shown activity's window with every dialog and popup, prints their visible texts and draws
 * them into one PNG. launch pumps the main looper for a while after each start so server replies
 * can arrive. signIn and windows are also used by MainActivityTest.
 */
package com.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.common.util.DeviceUtils;
import app.net.ApiService;
import app.net.MainLooperCalls;
import app.net.RetrofitFactory;
import app.onepass.VerifyApi;
import app.provider.ConverterProvider;
import app.util.PrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The start command (see README): starts the stand-in server, launches the manifest's launcher activity
 * (or the activity named by -Dstart.activity) under Robolectric, follows the screens it opens in its place,
 * prints the visible texts of every window and saves a screenshot to target/start-&lt;Activity&gt;.png.
 * -Dstart.phone=&lt;11 digits&gt; signs in with an SMS code through the server first (consent given).
 * Its name ends in neither Test nor Tests, so the suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        // The stub.port property fixes the port; without it port 0 lets the system choose.
        server.start(Integer.getInteger("stub.port", 0));
        RetrofitFactory.setBaseUrl(server.baseUrl());
        // Both Retrofit and VerifyApi get the same base URL, so every call the app makes reaches
        // this server.
        VerifyApi.baseUrl = server.baseUrl();
        MainLooperCalls.install();
        try {
            Context app = ApplicationProvider.getApplicationContext();
            String phone = System.getProperty("start.phone", "");
            // With no phone given there is no sign-in, and the app starts with whatever
            // preferences it already holds.
            if (!phone.isEmpty()) signIn(app, server, phone);

            String name = System.getProperty("start.activity", "");
            if (name.isEmpty()) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
                // The first match is taken; the get throws when the manifest declares no launcher
                // activity.
                name = found.get(0).activityInfo.name;
            }
            Intent intent = new Intent().setClassName(app, name);
            Activity shown = launch(intent);
            // A screen that opens another and closes (splash, login) hands over to the one it opened.
            for (Intent next; shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null; ) {
                shown = launch(next);
            }
            // The shown screen's window, then its dialogs and popups (other screens' windows are behind it).
            List<View> windows = new ArrayList<>();
            windows.add(shown.getWindow().getDecorView());
            // Only windows that are not base activity windows are added, so other activities'
            // screens are left out.
            for (View root : windows()) {
                if (((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) windows.add(root);
            }
            // The base activity window type has the lowest value, and the sort is stable, so the
            // shown activity stays first, which save relies on.
            windows.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
            System.out.println("== " + shown.getClass().getName() + " (" + windows.size() + " window(s))");
            for (View root : windows) {
                if (root.isShown()) printTexts(root);
            }
            File png = new File("target/start-" + shown.getClass().getSimpleName() + ".png");
            save(windows, png);
            System.out.println("== screenshot " + png.getAbsolutePath());
        } finally {
            MainLooperCalls.uninstall();
            server.stop();
        }
    }

    static void signIn(Context app, StubServer server, String phone) throws Exception {
        ApiService api = RetrofitFactory.getRetrofit(ConverterProvider.get()).create(ApiService.class);
        String device = DeviceUtils.INSTANCE.getDeviceId(app);
        api.getVerifyCode(phone, device).execute();
        // The code is the one the server recorded for this phone; the token is the data of the
        // login reply, and a reply without a body makes this throw.
        String token = api.loginByVerifyCode(phone, server.lastSms(phone), device).execute().body().getData();
        // Consent, token and phone are all stored, so the launch screen goes straight to the main
        // screen as in SplashActivityTest.
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getSplashAgreedKey(), true);
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getTokenKey(), token);
        PrefKeys.Companion.saveValue(PrefKeys.Companion.getUserPhoneKey(), phone);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The class comes from the Intent's component name; the cast is unchecked because the name
        // is only known at run time.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Forty rounds of 25 ms give replies about one second of real time, with the main looper
        // run after each sleep.
        for (int i = 0; i < 40; i++) {   // lets the server's replies arrive and be shown
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Every window's root view (activities, dialogs, popups). */
    @SuppressWarnings("unchecked")
    static List<View> windows() throws Exception {
        // WindowManagerGlobal is a hidden class, so its instance and mViews list are reached by
        // reflection; copying the list keeps later window changes out of the returned one.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        // getGlobalVisibleRect is false when no part of the view is on screen.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {   // not scrolled or paged away
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            // An empty EditText prints its hint in brackets, and newlines become spaces so each
            // text stays on one output line.
            if (shown.length() == 0 && view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            } else if (shown.length() > 0) {
                System.out.println("  " + shown.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion into every child; the isShown check at the top prunes hidden subtrees.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    /** Draws the windows over each other, the smaller ones centred, as a PNG. */
    private static void save(List<View> windows, File png) throws Exception {
        View base = windows.get(0);
        // Math.max(1, …) because createBitmap throws on a zero width or height, as when the base
        // window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : windows) {
            if (!root.isShown() || root.getWidth() == 0) continue;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            // A dimming window darkens everything drawn so far; a dimAmount of 0.5 gives alpha 127
            // black.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            int save = canvas.save();
            // The base is drawn at the top left; others are centred, so a 600 px wide dialog on a
            // 720 px bitmap is shifted 60 px right.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, root == base ? 0 : (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        // Creates the target directory when it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
