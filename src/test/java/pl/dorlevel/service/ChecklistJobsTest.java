/*
 * Drives the new-machine checklist screens under Robolectric through AppRun. It checks the field
 * checks of the manual entry form, when the save button turns on, what lands in the draft file,
 * how the location is filled, and how a registered machine opens for editing. Each test starts
 * from AppRun.reset() with a signed-in user and an empty Machine in GlobalVars. It then sets the
 * shared GlobalVars state (machine fields, documents, photos) before opening a screen, and reads
 * drafts back through DraftManager from the application's files dir.
 */
package pl.dorlevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Helper.DraftManager;
import pl.dorlevel.service.Model.MachinesTable;

/**
 * The new-machine checklist: manual entry, the save rule, the draft, the location and editing a
 * registered machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistJobsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // reset() runs first so that GlobalVars, DraftManager and ReportManager carry nothing over
        // from an earlier test, and the user and machine below are the only state a screen finds.
        AppRun.reset();
        context = RuntimeEnvironment.getApplication();
        GlobalVars.getInstance().setUser(new AppUser("jan.kowalski@example.com", "tajne1"));
        GlobalVars.getInstance().setMachine(new Machine());
    }


    /**
     * Blank 20 x 20 bitmaps: only how many there are matters to the checks below, e.g. pictures(2)
     * counts as two photos.
     */
    private static ArrayList<Bitmap> pictures(int count) {
        ArrayList<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        }
        return list;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A Location's time stays zero unless it is set, so each fix is stamped with the current
     * wall-clock time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void manualEntryWantsModelAndSerialThenShowsThemOnTheChecklist() throws Exception {
        StepOneFormActivity form = AppRun.open(StepOneFormActivity.class);

        // The model is checked before the serial, so an empty form reports the model and a form
        // with only the model reports the serial; nextScreen returning null proves neither click
        // left the form.
        AppRun.click(form, R.id.next_button);
        assertEquals("Wpisz model!", ShadowToast.getTextOfLatestToast());
        AppRun.type(form, R.id.inputModel, "Kosiarka KM-310");
        AppRun.click(form, R.id.next_button);
        assertEquals("Wpisz numer seryjny!", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextScreen(form));

        AppRun.type(form, R.id.serialNumber, "KU1234567");
        AppRun.click(form, R.id.next_button);
        // follow fails the test when the form started no screen, so this line also asserts that
        // the third click moved on; the draft read just after already holds the serial, so leaving
        // the form writes the draft.
        Activity checklist = AppRun.follow(form);
        assertEquals("Kosiarka KM-310", AppRun.text(checklist, R.id.model));
        assertEquals("KU1234567", AppRun.text(checklist, R.id.number));
        assertEquals("KU1234567", DraftManager.getInstance(context.getFilesDir()).load().machine.getNumber());

        // a scanned number stays in the form, so the model alone is typed
        StepOneActivity stepOne = AppRun.open(StepOneActivity.class);
        // The scanned text is the RAUCH_SN_URL prefix plus a serial; the checks below expect only
        // the part after the prefix, RA5550001, to reach the checklist.
        ApiJobsTest.scan(stepOne, R.id.scan_qr_code_button, AppConstants.RAUCH_SN_URL + "RA5550001");
        form = (StepOneFormActivity) AppRun.follow(stepOne);
        AppRun.type(form, R.id.inputModel, "Rozsiewacz RS-50");
        AppRun.click(form, R.id.next_button);
        assertEquals("RA5550001", AppRun.text(AppRun.follow(form), R.id.number));
    }

    @Test
    public void saveButtonWaitsForModelPicturesAndLocationAndSaveDraftWritesTheDraft() throws Exception {
        Machine machine = GlobalVars.getInstance().getMachine();
        machine.setModel("Kosiarka KM-310");
        machine.setNumber("KU1234567");
        machine.setLocation("52.1, 19.4");
        // One document and an empty photo list: with these values the save button must be off.
        GlobalVars.getInstance().setDocuments(pictures(1));
        GlobalVars.getInstance().setPhotos(new ArrayList<>());

        ChecklistActivity checklist = AppRun.open(ChecklistActivity.class);
        assertFalse(checklist.findViewById(R.id.save_button).isEnabled());

        // The open screen is refreshed by hand with updateView after the photo list changes; with
        // two photos and the rest unchanged the button turns on.
        GlobalVars.getInstance().setPhotos(pictures(2));
        checklist.updateView();
        assertTrue(checklist.findViewById(R.id.save_button).isEnabled());

        // A latitude of -52.1, with everything else as before, turns the button off on a freshly
        // opened checklist, so the save rule also looks at the location value.
        machine.setLocation("-52.1, 19.4");
        checklist = AppRun.open(ChecklistActivity.class);
        assertFalse(checklist.findViewById(R.id.save_button).isEnabled());

        // The draft button still writes the draft while save is off, as the model read back shows.
        AppRun.click(checklist, R.id.save_draft_button);
        assertEquals("Kosiarka KM-310", DraftManager.getInstance(context.getFilesDir()).load().machine.getModel());
    }

    @Test
    public void locationTakesTheLastGpsFixElseTheFallbackPoint() throws Exception {
        ChecklistActivity checklist = AppRun.open(ChecklistActivity.class);
        AppRun.click(checklist, R.id.new_location);
        // Without the permission, the first tap only asks for ACCESS_FINE_LOCATION and leaves the
        // location empty.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(checklist).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", GlobalVars.getInstance().getMachine().getLocation());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.click(checklist, R.id.new_location);
        // Granted but with no GPS fix yet, the location falls back to a fixed point; only its
        // leading digits are compared.
        assertTrue(GlobalVars.getInstance().getMachine().getLocation().startsWith("52.0695545593881"));

        // Once a GPS fix exists it wins: 50.25 and 19.5 are written as "50.25, 19.5" (latitude,
        // then longitude), saved in the draft too, and check 5 switches to the check_circle icon.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 50.25, 19.5));
        AppRun.click(checklist, R.id.new_location);
        assertEquals("50.25, 19.5", GlobalVars.getInstance().getMachine().getLocation());
        assertEquals("50.25, 19.5", DraftManager.getInstance(context.getFilesDir()).load().machine.getLocation());
        assertEquals(R.drawable.check_circle, shadowOf(((ImageButton) checklist.findViewById(R.id.check5)).getDrawable()).getCreatedFromResId());

        // a new scan has no location, so check 5 is unmet again
        ApiJobsTest.scan(checklist, R.id.scan_qr_code_button, "KU7654321");
        assertEquals(R.drawable.cancel, shadowOf(((ImageButton) checklist.findViewById(R.id.check5)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void registeredMachineOpensInEditModeAndTakesEitherPictures() throws Exception {
        // A synced machine with model, serial and location goes into MachinesTable before the list
        // opens, so the list has a row whose edit button the test presses.
        Machine registered = new Machine();
        registered.setNumber("KU1234567");
        registered.setModel("Kosiarka KM-310");
        registered.setLocation("52.1, 19.4");
        registered.setSynced(true);
        new MachinesTable(context).add(registered);

        MachinesListActivity list = AppRun.open(MachinesListActivity.class);
        AppRun.click(list, R.id.editMachineButton);
        ChecklistActivity checklist = (ChecklistActivity) AppRun.follow(list);

        // In edit mode the location, scan and code-entry buttons are hidden and the header
        // changes; save stays off until one photo is added, where the new-machine test above
        // needed two photos with one document.
        assertEquals(View.GONE, checklist.findViewById(R.id.new_location).getVisibility());
        assertEquals(View.GONE, checklist.findViewById(R.id.scan_qr_code_button).getVisibility());
        assertEquals(View.GONE, checklist.findViewById(R.id.enter_code_button).getVisibility());
        assertEquals("Edytuj maszynę", AppRun.text(checklist, R.id.header1));
        assertFalse(checklist.findViewById(R.id.save_button).isEnabled());

        GlobalVars.getInstance().setPhotos(pictures(1));
        checklist.updateView();
        assertTrue(checklist.findViewById(R.id.save_button).isEnabled());
    }
}
