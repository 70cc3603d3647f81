/*
 * Checks the routing and plain screens by opening them under Robolectric and reading, through
 * AppRun, which screen each one starts next. Each test first sets the shared state a screen reads
 * as it opens: the saved user in the user preferences, the user and machine in GlobalVars, granted
 * permissions, the GPS provider, or the update manager's availability. AppRun.nextScreen and
 * follow take the started intent off the activity's queue, so each check sees only what was
 * started since the one before. That lets a null result prove a screen started nothing more. Some
 * paths use helpers from ApiJobsTest and PictureJobsTest.
 */
package pl.dorlevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Model.MachinesTable;

/**
 * Routing, Home, profile, update check and the step screens, run from their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Context context;
    private AppUser jan;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        context = RuntimeEnvironment.getApplication();
        // jan carries the names and phone that Home and the profile screen show below; it is not
        // put into GlobalVars here, each test does that when it needs a signed-in user.
        jan = new AppUser("jan.kowalski@example.com", "tajne1");
        jan.setFirst_name("Jan");
        jan.setLast_name("Kowalski");
        jan.setPhone("600100200");
    }


    /**
     * commit writes synchronously, so the next screen opened reads the new values; a null user is
     * stored as "" instead of being removed, with the registered flag beside it.
     */
    private void saveUser(AppUser user, boolean registered) {
        context.getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, Context.MODE_PRIVATE).edit()
                .putString("user", user == null ? "" : new Gson().toJson(user)).putBoolean("registered", registered).commit();
    }

    @Test
    public void mainRoutesByConnectionAndSavedUser() throws Exception {
        // Offline, main goes to OfflineActivity; there the online button only shows a toast while
        // still offline, and the offline button goes to Login when no user is saved.
        ApiJobsTest.setOnline(false);
        MainActivity main = AppRun.open(MainActivity.class);
        assertTrue(main.findViewById(R.id.header).getBackground() != null);
        Activity offline = AppRun.follow(main);
        assertEquals(OfflineActivity.class, offline.getClass());
        AppRun.click(offline, R.id.online_button);
        assertEquals("Brak połączenia z internetem. Spróbuj ponownie.", ShadowToast.getTextOfLatestToast());
        AppRun.click(offline, R.id.offline_button);
        assertEquals(LoginActivity.class, AppRun.follow(offline).getClass());
        // a saved user gets the offline screen alone, and from it Home
        saveUser(jan, true);
        main = AppRun.open(MainActivity.class);
        offline = AppRun.follow(main);
        assertNull(AppRun.nextScreen(main));
        AppRun.click(offline, R.id.offline_button);
        assertEquals(HomeActivity.class, AppRun.follow(offline).getClass());

        // Back online, the online button moves on to Home for the saved user.
        ApiJobsTest.setOnline(true);
        AppRun.click(offline, R.id.online_button);
        assertEquals(HomeActivity.class, AppRun.follow(offline).getClass());

        saveUser(jan, true);
        assertEquals(HomeActivity.class, AppRun.follow(AppRun.open(MainActivity.class)).getClass());
        // Saved states: a user leads to Home, no user but registered leads to Login, and neither
        // starts no screen, so main stays with its register button.
        saveUser(null, true);
        assertEquals(LoginActivity.class, AppRun.follow(AppRun.open(MainActivity.class)).getClass());
        saveUser(null, false);
        main = AppRun.open(MainActivity.class);
        assertNull(AppRun.nextScreen(main));
        AppRun.click(main, R.id.view_register_button);
        assertEquals(RegisterActivity.class, AppRun.follow(main).getClass());
    }

    @Test
    public void homeShowsTheUserAndGatesTheAddButton() throws Exception {
        GlobalVars.getInstance().setUser(jan);
        MachinesTable table = new MachinesTable(context);
        Machine unsynced = new Machine();
        unsynced.setNumber("KU1234567");
        // One machine stored without sync: the counter reads 1 and the not-synced note shows.
        table.add(unsynced);
        // The GPS provider is off, so opening Home raises the GPS alert checked below.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        HomeActivity home = AppRun.open(HomeActivity.class);

        assertEquals("Witaj Jan", AppRun.text(home, R.id.welcomeText));
        assertEquals("Jan Kowalski", AppRun.text(home, R.id.fullnameText));
        assertEquals("jan.kowalski@example.com", AppRun.text(home, R.id.emailText));
        assertEquals("1", AppRun.text(home, R.id.machinesCounter));
        assertTrue(home.findViewById(R.id.notSyncedText).isShown());
        AlertDialog gpsAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS wyłączony", shadowOf(gpsAlert).getTitle().toString());
        ImageButton add = home.findViewById(R.id.add_machine_button);
        // Until permissions are granted the add button is off with image alpha 75 of 255; granting
        // them turns it on at full alpha.
        assertFalse(add.isEnabled());
        assertEquals(75, add.getImageAlpha());

        PictureJobsTest.grantHomePermissions(home);
        assertTrue(add.isEnabled());
        assertEquals(255, add.getImageAlpha());
        // Opening Home a second time raises no new GPS alert: the latest dialog is still the first
        // one.
        AppRun.open(HomeActivity.class);
        assertSame(gpsAlert, ShadowAlertDialog.getLatestAlertDialog());

        // Logout opens Login, clears GlobalVars' user, finishes Home and stores "" as the saved
        // user.
        AppRun.click(home, R.id.logout_button);
        assertEquals(LoginActivity.class, AppRun.follow(home).getClass());
        assertNull(GlobalVars.getInstance().getUser());
        assertTrue(home.isFinishing());
        assertEquals("", context.getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, 0).getString("user", null));

        // A Home opened with no user goes straight to Login.
        GlobalVars.getInstance().setUser(null);
        assertEquals(LoginActivity.class, AppRun.follow(AppRun.open(HomeActivity.class)).getClass());
    }

    @Test
    public void updateCheckStartsTheImmediateFlowOnlyWhenOffered() {
        GlobalVars.getInstance().setUser(jan);
        // The manager's availability is set by hand and its started flows are recorded; the list
        // is emptied first so only flows started in this test count.
        AppUpdateManager store = AppUpdateManagerFactory.create(context);
        store.getStartedFlows().clear();
        store.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        AppRun.open(HomeActivity.class);
        assertTrue(store.getStartedFlows().isEmpty());

        // Only UPDATE_AVAILABLE starts a flow, and exactly one, of type IMMEDIATE.
        store.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        AppRun.open(HomeActivity.class);
        assertEquals(Collections.singletonList(AppUpdateType.IMMEDIATE), store.getStartedFlows());
    }

    @Test
    public void editProfileChangesWhatHomeShowsAndTheSavedUser() throws Exception {
        GlobalVars.getInstance().setUser(jan);
        HomeActivity home = AppRun.open(HomeActivity.class);
        AppRun.click(home, R.id.edit_user_button);
        Activity edit = AppRun.follow(home);
        // The edit screen is filled from the signed-in user, e.g. the phone 600100200.
        assertEquals("600100200", ((EditText) edit.findViewById(R.id.phone_input)).getText().toString());

        AppRun.type(edit, R.id.first_name_input, "Janusz");
        AppRun.type(edit, R.id.last_name_input, "Nowak");
        AppRun.type(edit, R.id.phone_input, "700800900");
        AppRun.click(edit, R.id.save_button);

        // Saving returns to Home with the new full name and writes the changed user as JSON to the
        // saved user preference.
        assertEquals("Janusz Nowak", AppRun.text(AppRun.follow(edit), R.id.fullnameText));
        AppUser saved = new Gson().fromJson(context.getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, 0).getString("user", ""), AppUser.class);
        assertEquals("700800900", saved.getPhone());
    }

    @Test
    public void stepOneScanSetsTheNumberAndStepScreensMoveOn() throws Exception {
        StepOneActivity stepOne = AppRun.open(StepOneActivity.class);
        // The test expects the text after RAUCH_SN_URL to become the machine number and the form
        // to be the next screen.
        ApiJobsTest.scan(stepOne, R.id.scan_qr_code_button, AppConstants.RAUCH_SN_URL + "RA5550001");
        assertEquals("RA5550001", GlobalVars.getInstance().getMachine().getNumber());
        assertEquals(StepOneFormActivity.class.getName(), AppRun.nextScreen(stepOne));
        // A null scan result is logged as a cancelled scan with an [error] tag in the first file
        // under files/logs.
        ApiJobsTest.scan(stepOne, R.id.scan_qr_code_button, null);
        String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "logs").listFiles()[0].toPath()));
        assertTrue(log.contains("[error] Anulowano skanowanie dokumentu"));
        AppRun.click(stepOne, R.id.skip_button);
        assertEquals(StepOneFormActivity.class.getName(), AppRun.nextScreen(stepOne));
        AppRun.click(stepOne, R.id.back_button);
        assertEquals(HomeActivity.class.getName(), AppRun.nextScreen(stepOne));

        GlobalVars.getInstance().getMachine().setModel("Rozsiewacz RS-50");
        Activity result = AppRun.open(StepOneResultActivity.class);
        assertEquals("Rozsiewacz RS-50", AppRun.text(result, R.id.model_value));
        assertEquals("RA5550001", AppRun.text(result, R.id.number_value));
        AppRun.click(result, R.id.next_button);
        Activity stepTwo = AppRun.follow(result);
        AppRun.click(stepTwo, R.id.take_photo_button);
        // Both picture buttons open CustomCameraActivity; only the isPhoto flag in GlobalVars
        // tells the two apart.
        assertTrue(GlobalVars.getInstance().getDocumentImageIsPhoto());
        assertEquals(CustomCameraActivity.class.getName(), AppRun.nextScreen(stepTwo));
        AppRun.click(stepTwo, R.id.scan_document_button);
        assertFalse(GlobalVars.getInstance().getDocumentImageIsPhoto());
        assertEquals(CustomCameraActivity.class.getName(), AppRun.nextScreen(stepTwo));

        Activity stepThree = AppRun.open(StepThreeActivity.class);
        AppRun.click(stepThree, R.id.confirm_button);
        assertEquals(StepThreeResultActivity.class.getName(), AppRun.nextScreen(stepThree));

        // Step four's back button returns to step three and its send button goes to
        // StepFourResultActivity.
        Activity stepFour = AppRun.open(StepFourActivity.class);
        AppRun.click(stepFour, R.id.back_button);
        assertEquals(StepThreeActivity.class.getName(), AppRun.nextScreen(stepFour));
        AppRun.click(stepFour, R.id.send_button);
        assertEquals(StepFourResultActivity.class.getName(), AppRun.nextScreen(stepFour));

        // With no machine, the return to step one is seen only after idling the main looper for
        // 2000 ms.
        GlobalVars.getInstance().setMachine(null);
        Activity noMachine = AppRun.open(StepOneResultActivity.class);
        AppRun.idle(2000);
        assertEquals(StepOneActivity.class.getName(), AppRun.nextScreen(noMachine));
    }

    /**
     * One blank bitmap per call, so documents and photos each get their own list.
     */
    private static ArrayList<Bitmap> pictures() {
        ArrayList<Bitmap> list = new ArrayList<>();
        list.add(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        return list;
    }

    @Test
    public void stepThreeResultShowsTheSummaryRemovesPicturesAndContinues() throws Exception {
        Machine machine = new Machine();
        machine.setModel("Kosiarka KM-310");
        machine.setNumber("KU1234567");
        GlobalVars.getInstance().setMachine(machine);
        GlobalVars.getInstance().setDocuments(pictures());
        GlobalVars.getInstance().setPhotos(pictures());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix at 52.2297, -21.0122 with the fine permission granted feeds the summary's
        // coordinates.
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(-21.0122);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Activity summary = AppRun.open(StepThreeResultActivity.class);

        assertEquals("Kosiarka KM-310", AppRun.text(summary, R.id.model_value));
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()), AppRun.text(summary, R.id.created_date));
        // Degrees, minutes and seconds with seconds cut, not rounded: 0.2297 * 60 = 13.782 gives
        // 13', 0.782 * 60 = 46.92 gives 46"; the negative longitude is written W, with 0.0122 * 60
        // = 0.732 giving 0' and 0.732 * 60 = 43.92 giving 43".
        assertEquals("52° 13' 46\" N\n21° 0' 43\" W", AppRun.text(summary, R.id.coordinates));
        LinearLayout pictures = summary.findViewById(R.id.documentsList);
        // One document and one photo give two rows; removing row 0 after confirming empties the
        // photo list, so the photo row comes first.
        assertEquals(2, pictures.getChildCount());
        pictures.getChildAt(0).findViewById(R.id.removeButton).performClick();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, pictures.getChildCount());
        assertTrue(GlobalVars.getInstance().getPhotos().isEmpty());
        // With one picture left, confirm goes on to step four; removing that last picture sends
        // the user back to step two.
        AppRun.click(summary, R.id.confirm_button);
        assertEquals(StepFourActivity.class.getName(), AppRun.nextScreen(summary));
        pictures.getChildAt(0).findViewById(R.id.removeButton).performClick();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(StepTwoActivity.class.getName(), AppRun.nextScreen(summary));

        // photos only, no documents list
        GlobalVars.getInstance().setDocuments(null);
        // With documents null the list holds only the photo row, and removing it also returns to
        // step two.
        GlobalVars.getInstance().setPhotos(pictures());
        Activity photosOnly = AppRun.open(StepThreeResultActivity.class);
        ((LinearLayout) photosOnly.findViewById(R.id.documentsList)).getChildAt(0).findViewById(R.id.removeButton).performClick();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(StepTwoActivity.class.getName(), AppRun.nextScreen(photosOnly));
    }

    @Test
    public void stepThreeResultWithoutLocationAsksForThreeCharacters() throws Exception {
        // A machine with no location and no fix makes the summary open a dialog whose view is an
        // EditText.
        GlobalVars.getInstance().setMachine(new Machine());
        Activity summary = AppRun.open(StepThreeResultActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();

        // "ab" is refused with a toast and confirm then starts nothing; a new dialog appears, and
        // "Kraków" is accepted, shown in place of coordinates, after which confirm goes to step
        // four.
        input.setText("ab");
        AppRun.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Wpisz lokalizację", ShadowToast.getTextOfLatestToast());
        AppRun.click(summary, R.id.confirm_button);
        assertNull(AppRun.nextScreen(summary));

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Kraków");
        AppRun.answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Kraków", AppRun.text(summary, R.id.coordinates));
        AppRun.click(summary, R.id.confirm_button);
        assertEquals(StepFourActivity.class.getName(), AppRun.nextScreen(summary));
    }
}
