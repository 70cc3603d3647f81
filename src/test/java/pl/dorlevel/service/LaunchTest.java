package pl.dorlevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import pl.dorlevel.service.Helper.ApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: starts the stand-in API on a free local port, resolves the launcher activity
 * from the manifest, starts it as the host does, pointed at the stand-in, lets the splash delay
 * pass and prints each screen reached with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @Test
    public void launcherShowsSplashThenMain() throws Exception {
        ApiServer server = AppRun.startApi();
        System.out.println("Stand-in API: " + ApiManager.getApiUrl());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(screen, launch).setup().get();
        print(splash);
        assertTrue(AppRun.visibleTexts(splash).contains("Version 1.3.0"));

        AppRun.idle(3000);
        Activity main = AppRun.follow(splash);
        print(main);
        assertEquals(MainActivity.class, main.getClass());
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + AppRun.visibleTexts(activity));
    }
}
