/*
 * Opens every activity the app's manifest declares under Robolectric and checks that each puts a
 * layout into its content frame. Before that, setUp calls AppRun.reset, and the test signs a user
 * in through GlobalVars, sets an empty Machine and stores a small picture in ScannerConstants, so
 * that screens reading these when they start find them set.
 */
package pl.dorlevel.service;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.labters.documentscanner.helpers.ScannerConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @Test
    public void everyManifestActivityOpensWithItsLayout() throws Exception {
        AppUser user = new AppUser("jan@example.com", "secret");
        user.setFirst_name("Jan");
        user.setLast_name("Nowak");
        GlobalVars.getInstance().setUser(user);
        GlobalVars.getInstance().setMachine(new Machine());
        ScannerConstants.selectedImageBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count, so that a short list from the package manager fails here instead
        // of letting the loop check too few screens.
        assertTrue(activities.length >= 22);

        for (ActivityInfo info : activities) {
            // asSubclass throws if a manifest entry is not an Activity, which fails the test.
            Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so a layout set in
            // onCreate is in place before the check.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The camera screen shows none of its own: it hands over to the phone's camera app
            assertTrue(info.name, content.getChildCount() > 0 || activity instanceof CustomCameraActivity);
        }
    }
}
