package com.seltevo.qosapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltevo.qosapplication.activity.MainActivity;
import com.seltevo.qosapplication.activity.SplashActivity;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import qos.stub.QosStandIn;

/**
 * Runs the app as the device does: from the launcher intent, with the main looper run as time
 * passes and the permissions that a user grants granted.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static QosStandIn standIn(boolean guests) throws IOException {
        return QosStandIn.start(guests);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Lets time pass, on the main looper's clock as on the real one, until the condition holds.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The speed test's samplers log every pass, and Robolectric keeps each log line in memory.
            ShadowLog.clear();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Starts SplashActivity from the launcher intent and returns the activity it ends with:
     * MainActivity, or the splash itself when it starts nothing.
     */
    public static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent[] next = new Intent[1];
        if (!runUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 20000)) {
            return splash.get();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        runUntil(() -> true, 0);
        return main;
    }

    /**
     * The main screen as the user sees it once the terms are accepted and the welcome closed.
     */
    public static MainActivity mainScreen() {
        MainActivity main = (MainActivity) launch();
        for (Dialog dialog : shownDialogs()) {
            View accept = dialog.findViewById(R.id.btn_accept);
            if (accept != null) {
                accept.performClick();
            } else {
                ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        runUntil(() -> true, 0);
        return main;
    }

    public static StoreAdapter store() {
        StoreAdapter store = new StoreAdapter();
        store.init(app());
        return store;
    }

    /**
     * The alert on screen with that message, or null.
     */
    public static android.app.AlertDialog alert(int message) {
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        boolean shown = alert != null && alert.isShowing()
                && app().getString(message).contentEquals(shadowOf(alert).getMessage());
        return shown ? alert : null;
    }

    /**
     * What the service keeps for the stored user, asked as the app asks it.
     */
    public static JsonObject history() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.URL_GET_HISTORY + "/"
                + store().getValueByKey(Constants.USER_NAME)).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + store().getValueByKey(Constants.TOKEN));
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static JsonArray records() {
        try {
            return history().getAsJsonArray("result");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The texts shown in the activity and its dialogs, one a line.
     */
    public static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : shownDialogs()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static List<Dialog> shownDialogs() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        dialogs.removeIf(dialog -> !dialog.isShowing());
        return dialogs;
    }

    /**
     * The window as the device's renderer draws it.
     */
    private static Bitmap copy(Window window) {
        View decor = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(window, bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /**
     * Draws the activity with its dialogs over it, centred, into a PNG.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        Bitmap bitmap = copy(activity.getWindow());
        Canvas canvas = new Canvas(bitmap);
        for (Dialog dialog : shownDialogs()) {
            Bitmap window = copy(dialog.getWindow());
            canvas.drawBitmap(window, (bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f, null);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
