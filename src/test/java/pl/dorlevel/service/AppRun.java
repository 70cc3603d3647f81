package pl.dorlevel.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;
import pl.dorlevel.service.Helper.ApiManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper that plays the host: starts the screens that the app asks for, as a phone would,
 * and gives each test a fresh process (the app's singletons are reset).
 */
public class AppRun {

    public static void reset() throws Exception {
        for (String[] field : new String[][]{
                {"pl.dorlevel.service.GlobalVars", "instance"},
                {"pl.dorlevel.service.Helper.DraftManager", "instance"},
                {"pl.dorlevel.service.Helper.ReportManager", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        GlobalVars.setGpsPromptClosed(false);
        // FileProvider keeps the files dir of the first process it served
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // No run reaches the URLs in AppConstants: without a started stand-in, a closed local port
        System.setProperty(ApiManager.API_URL_PROPERTY, "http://127.0.0.1:9/api");
    }

    /** Starts the stand-in API on a free local port and points the app at it. */
    public static ApiServer startApi() throws Exception {
        ApiServer server = new ApiServer(ApiManager.getApiKey(), Paths.get("stubs/apiserver/api-data.txt"));
        System.setProperty(ApiManager.API_URL_PROPERTY, server.start(0));
        return server;
    }

    /** Plays a slow server: the stand-in answers no machines list for the given time. */
    public static void slowMachinesList(ApiServer server, long millis) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server.machines()) {
                held.countDown();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // released early
                }
            }
        }).start();
        held.await();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Presses a button of the dialog on screen, e.g. AlertDialog.BUTTON_POSITIVE. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent()).setup().get();
    }

    /** Starts the next screen that the activity asked for; fails when it asked for none. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = nextIntent(from);
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The class name of the screen that the activity asked for, without opening it; null for none. */
    public static String nextScreen(Activity from) {
        Intent next = nextIntent(from);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The next screen asked for; the system's permission dialog is not one of the app's screens. */
    private static Intent nextIntent(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for work that other threads post back. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
