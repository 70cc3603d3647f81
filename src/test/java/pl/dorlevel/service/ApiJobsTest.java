/*
 * Robolectric tests that drive the app's screens through AppRun helpers against an ApiServer
 * started for each test, then check what reached the server, the preferences, MachinesTable,
 * drafts, GlobalVars and toasts. setUp calls AppRun.reset before starting the server, and tearDown
 * stops it. The jobs finish asynchronously, so after a click the tests wait with AppRun.idleUntil
 * for a visible effect instead of asserting at once. Several tests slow the server's machine list
 * to check the state while a job is still running.
 */
package pl.dorlevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import apiserver.ApiServer;
import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Helper.DraftManager;
import pl.dorlevel.service.Model.MachinesTable;

/**
 * The jobs that talk to the company's API, run from their screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

    /**
     * The account every test logs in as; the server keys its accounts and machine owners by this
     * email.
     */
    private static final String JAN = "jan.kowalski@example.com";

    private ApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        server = AppRun.startApi();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, Context.MODE_PRIVATE);
    }

    /**
     * Gives the server account a known password and puts a matching user into GlobalVars, as a
     * completed login would, without using the login screen.
     */
    private AppUser loggedInJan() {
        server.account(JAN).password = "tajne1";
        AppUser user = new AppUser(JAN, "tajne1");
        user.setFirst_name("Jan");
        GlobalVars.getInstance().setUser(user);
        return user;
    }

    /**
     * Puts a machine owned by the test account into the server's store, keyed by its number, as if
     * it had been registered earlier.
     */
    private void serverMachine(String number, String model) {
        ApiServer.StoredMachine machine = new ApiServer.StoredMachine();
        machine.owner = JAN;
        machine.created = "01.12.2026";
        machine.fields.put("number", number);
        machine.fields.put("model", model);
        server.machines().put(number, machine);
    }

    /**
     * Builds a machine not yet stored (id 0); synced decides whether the splash sync treats it as
     * a server copy or as a device-only one.
     */
    private static Machine localMachine(String number, boolean synced) {
        Machine machine = new Machine();
        machine.setNumber(number);
        machine.setModel("Kosiarka KM-310");
        machine.setSynced(synced);
        return machine;
    }

    /**
     * Makes ConnectivityManager report a connected Wi-Fi network, or no active network at all for
     * offline; static so other tests can call it.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A 60x40 bitmap filled with one colour, enough for the compress and upload paths.
     */
    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }


    /**
     * Fills all four fields of the register screen and clicks register; callers check the outcome
     * through toasts, prefs and server requests.
     */
    private RegisterActivity register(String email, String password, String repeat, String code) {
        RegisterActivity screen = AppRun.open(RegisterActivity.class);
        AppRun.type(screen, R.id.email_input, email);
        AppRun.type(screen, R.id.password_input, password);
        AppRun.type(screen, R.id.password_repeat_input, repeat);
        AppRun.type(screen, R.id.activation_code_input, code);
        AppRun.click(screen, R.id.register_button);
        return screen;
    }

    @Test
    public void registerWithSeededCodeOpensLogin() throws Exception {
        RegisterActivity screen = register(JAN, "tajne1", "tajne1", "AKT-1001");

        // The seeded activation code is accepted, so the registered flag is stored and the server
        // keeps the chosen password.
        assertTrue(prefs().getBoolean("registered", false));
        assertEquals("tajne1", server.account(JAN).password);
        assertEquals(LoginActivity.class, AppRun.follow(screen).getClass());
    }

    @Test
    public void registerRefusesWrongCodeAndDifferentPasswords() {
        // A code the server does not know gets an error toast and no registered flag.
        register("anna.nowak@example.com", "haslo", "haslo", "AKT-9999");
        assertEquals("Nieprawidłowy kod aktywacyjny", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("registered", false));

        // The request log is cleared first, so the next assert shows that mismatched passwords are
        // refused on the device, with no call to the register endpoint.
        server.requests().clear();
        register("anna.nowak@example.com", "haslo", "inne", "AKT-2002");
        assertEquals("Wpisane hasła nie są identyczne!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests().contains("/app_users/register"));
    }

    private LoginActivity login(String password) {
        LoginActivity screen = AppRun.open(LoginActivity.class);
        AppRun.type(screen, R.id.email_input, JAN);
        AppRun.type(screen, R.id.password_input, password);
        AppRun.click(screen, R.id.login_button);
        return screen;
    }

    @Test
    public void loginSavesUserDownloadsMachinesAndOpensHome() throws Exception {
        server.account(JAN).password = "tajne1";
        serverMachine("KU1234567", "Kosiarka KM-310");
        // The slowed list keeps the login job running, so the screen can be checked before it
        // moves on.
        AppRun.slowMachinesList(server, 2000);

        LoginActivity screen = login("tajne1");
        // the click returns while the server is still busy
        assertNull(shadowOf(screen).peekNextStartedActivity());
        AppRun.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        // The last name was never typed; it comes from the server's account data, so reading it
        // from prefs shows the login stored the server's user.
        AppUser saved = new Gson().fromJson(prefs().getString("user", ""), AppUser.class);
        assertEquals("Kowalski", saved.getLast_name());
        assertEquals("Jan", GlobalVars.getInstance().getUser().getFirst_name());
        // The server's machine must be in the local table after login, so the machine list is
        // downloaded as part of it.
        assertEquals("Kosiarka KM-310", new MachinesTable(context).getMachine("KU1234567").getModel());
        assertEquals(HomeActivity.class, AppRun.follow(screen).getClass());
    }

    @Test
    public void loginWithWrongPasswordShowsError() throws Exception {
        server.account(JAN).password = "tajne1";

        LoginActivity screen = login("zle");

        // The test waits for the error toast, then checks that no user was saved and no screen was
        // opened.
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Błędny adres email lub hasło", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("user", ""));
        assertNull(AppRun.nextScreen(screen));
    }

    @Test
    public void resetPasswordForKnownAndUnknownEmail() throws Exception {
        ResetPasswordActivity screen = AppRun.open(ResetPasswordActivity.class);
        AppRun.type(screen, R.id.email_input, "nikt@example.com");
        AppRun.click(screen, R.id.reset_password_button);
        assertEquals("Błędny adres email", ShadowToast.getTextOfLatestToast());

        // The same screen is reused for a known email; on success the info text changes and the
        // server account holds a password.
        AppRun.type(screen, R.id.email_input, JAN);
        AppRun.click(screen, R.id.reset_password_button);
        assertEquals("Nowe hasło zostało wysłane na podany adres email.", AppRun.text(screen, R.id.info_text));
        assertNotNull(server.account(JAN).password);

        // The move to LoginActivity comes only after a delay, so the clock is advanced before
        // following it.
        AppRun.idle(3000);
        assertEquals(LoginActivity.class, AppRun.follow(screen).getClass());
    }

    @Test
    public void splashWithSavedUserSyncsMachinesThenOpensMain() throws Exception {
        AppUser user = loggedInJan();
        // commit writes at once, so the splash finds the saved user when it starts.
        prefs().edit().putString("user", new Gson().toJson(user)).commit();
        serverMachine("KU1234567", "Kosiarka KM-310");
        MachinesTable table = new MachinesTable(context);
        // Of the two local rows, the synced one is expected to be replaced by the server's list
        // and the device-only one kept, as the asserts below check.
        table.add(localMachine("OLD-SYNCED", true));
        table.add(localMachine("LOCAL-ONLY", false));
        AppRun.slowMachinesList(server, 2000);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        // the splash shows its progress while the server is still busy
        assertEquals(View.VISIBLE, splash.findViewById(R.id.pBar).getVisibility());
        // While the slowed list is pending, the server's machine is not yet in the table.
        assertNull(table.getMachine("KU1234567"));
        // The splash's handler is set once the sync is over, which is the sign waited for here.
        AppRun.idleUntil(() -> splash.handler != null);
        assertNotNull(table.getMachine("KU1234567"));
        assertNull(table.getMachine("OLD-SYNCED"));
        assertNotNull(table.getMachine("LOCAL-ONLY"));
        // The splash opens MainActivity only after a further delay, so time is advanced before
        // following it.
        AppRun.idle(3000);
        assertEquals(MainActivity.class, AppRun.follow(splash).getClass());
    }

    /** Clicks the screen's scan button and hands back what the QR reader would. */
    static void scan(Activity screen, int button, String contents) {
        AppRun.click(screen, button);
        Intent request = shadowOf(screen).getNextStartedActivity();
        Intent result = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(screen).receiveResult(request, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void qrCodeOnChecklistLooksUpTheModel() throws Exception {
        loggedInJan();
        GlobalVars.getInstance().setMachine(new Machine());
        ChecklistActivity screen = AppRun.open(ChecklistActivity.class);

        // A number behind the first serial URL prefix is known to the server, so the model is
        // looked up, the number is filled in and a draft is saved.
        scan(screen, R.id.scan_qr_code_button, AppConstants.KUHN_SN_URL + "KU1234567");
        AppRun.idleUntil(() -> AppRun.text(screen, R.id.model).equals("Kosiarka KM-310"));
        assertEquals("KU1234567", AppRun.text(screen, R.id.number));
        assertEquals("KU1234567", DraftManager.getInstance(context.getFilesDir()).load().machine.getNumber());

        // A number the lookup cannot resolve leaves the model for manual entry and shows a toast,
        // but the number is still put on the machine.
        scan(screen, R.id.scan_qr_code_button, AppConstants.RAUCH_SN_URL + "XX0000000");
        AppRun.idleUntil(() -> "Nie można pobrać modelu - wpisz ręcznie.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("XX0000000", GlobalVars.getInstance().getMachine().getNumber());
    }

    /** Sends the machine in GlobalVars from StepFourResultActivity and waits for the result text. */
    private StepFourResultActivity send() throws Exception {
        StepFourResultActivity screen = AppRun.open(StepFourResultActivity.class);
        AppRun.idleUntil(() -> screen.findViewById(R.id.successText1).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** A new machine with one document saved through StepTwoResultActivity (encrypted copy) and one photo. */
    private void newMachineWithPictures(String number) throws Exception {
        GlobalVars vars = GlobalVars.getInstance();
        vars.setMachine(localMachine(number, false));
        vars.getMachine().setLocation("52.1, 19.4");
        vars.setDocuments(new java.util.ArrayList<>());
        vars.setPhotos(new java.util.ArrayList<>());
        vars.setDocumentImage(picture(Color.WHITE));
        // false sends the picture down the document path, so saving on the result screen adds it
        // to the documents.
        vars.setDocumentImageIsPhoto(false);
        vars.setDocumentFile("document1.jpg");
        StepTwoResultActivity result = AppRun.open(StepTwoResultActivity.class);
        AppRun.click(result, R.id.save_button);
        // Waiting for the next screen shows the save has finished before the photo is added.
        AppRun.idleUntil(() -> shadowOf(result).getNextStartedActivity() != null);
        // The photo does not go through the result screen; it is put straight into GlobalVars.
        vars.addPhoto(picture(Color.BLUE));
    }

    @Test
    public void sendNewMachineSavesSyncsAndRefusesItsNumberAgain() throws Exception {
        loggedInJan();
        MachinesTable table = new MachinesTable(context);
        newMachineWithPictures("KU1234567");

        StepFourResultActivity screen = send();

        assertEquals("Maszyna zarejestrowana poprawnie.", AppRun.text(screen, R.id.successText1));
        ApiServer.StoredMachine stored = server.machines().get("KU1234567");
        assertEquals(1, stored.documents.size());
        // Lowercase hex of at least 32 characters, the form bytesToHex gives to 16 or more bytes,
        // e.g. one AES block.
        assertTrue(stored.documents.get(0).matches("[0-9a-f]{32,}"));
        assertEquals(1, stored.photos.size());
        AppRun.idleUntil(() -> table.getMachine("KU1234567").getSynced());
        // A successful send also deletes the saved draft.
        assertFalse(new java.io.File(context.getFilesDir(), "drafts/draft").exists());
        // the upload ends by clearing the machine and pictures for the next registration
        AppRun.idleUntil(() -> GlobalVars.getInstance().getPhotos().isEmpty());

        // The same number again: the server refuses it, and the table still holds one row, so the
        // refused machine adds none.
        newMachineWithPictures("KU1234567");
        screen = send();

        assertEquals("Maszyna o tym numerze jest już zarejestrowana!", AppRun.text(screen, R.id.successText1));
        AppRun.idleUntil(() -> table.getAllMachines().size() == 1);
    }

    @Test
    public void editedRegisteredMachineGoesToUpdateWithItsNewPhoto() throws Exception {
        loggedInJan();
        serverMachine("KU1234567", "Kosiarka KM-310");
        // A synced machine stored with its row id counts as registered, so sending it is expected
        // to use the update call.
        Machine registered = localMachine("KU1234567", true);
        registered.setId(new MachinesTable(context).add(registered));
        GlobalVars.getInstance().setMachine(registered);
        GlobalVars.getInstance().addPhoto(picture(Color.GREEN));

        // a server error ends the progress and offers the way home
        server.machines().remove("KU1234567");
        StepFourResultActivity failed = send();
        assertEquals("Błąd podczas przesyłania maszyny.", AppRun.text(failed, R.id.successText1));
        // After the failure the progress bar is hidden and the home button shown.
        assertEquals(View.GONE, failed.findViewById(R.id.pBar).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.home_button).getVisibility());

        // With the server copy restored, the same machine is sent again and this time reaches the
        // update endpoint with its one photo.
        serverMachine("KU1234567", "Kosiarka KM-310");
        StepFourResultActivity screen = send();

        assertEquals("Maszyna zarejestrowana poprawnie.", AppRun.text(screen, R.id.successText1));
        assertEquals(1, server.machines().get("KU1234567").photos.size());
        assertTrue(server.requests().contains("/machines/update"));
    }

    @Test
    public void offlineMachineIsSavedOnDeviceThenUploadedFromTheList() throws Exception {
        loggedInJan();
        MachinesTable table = new MachinesTable(context);
        newMachineWithPictures("KU7654321");
        GlobalVars.getInstance().getMachine().setName("Kosiarka polowa");
        // Offline at send time, the machine is kept on the device unsynced and nothing reaches the
        // server.
        setOnline(false);

        StepFourResultActivity offline = send();

        assertEquals("Brak połączenia z internetem. Maszyna zapisana na urządzeniu.", AppRun.text(offline, R.id.successText1));
        assertFalse(table.getMachine("KU7654321").getSynced());
        assertTrue(server.machines().isEmpty());

        // Back online, the list's upload button sends the stored machine, including the name set
        // before going offline.
        setOnline(true);
        MachinesListActivity list = AppRun.open(MachinesListActivity.class);
        LinearLayout items = list.findViewById(R.id.machines_list);
        assertEquals("Niezarejestrowana", AppRun.text(list, R.id.statusText));
        items.findViewById(R.id.uploadMachineButton).performClick();
        AppRun.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Activity upload = AppRun.follow(list);
        AppRun.idleUntil(() -> upload.findViewById(R.id.successText1).getVisibility() == View.VISIBLE);

        List<String> documents = server.machines().get("KU7654321").documents;
        assertEquals(1, documents.size());
        assertEquals("Kosiarka polowa", server.machines().get("KU7654321").fields.get("name"));
        // After the upload the row turns synced and the list shows the machine as registered.
        AppRun.idleUntil(() -> table.getMachine("KU7654321").getSynced());
        assertNull(table.getMachine(12345));
        assertEquals("Zarejestrowana", AppRun.text(AppRun.open(MachinesListActivity.class), R.id.statusText));
    }

    @Test
    public void errorReportedOnlinePostsTheDaysLog() throws Exception {
        loggedInJan();
        // an earlier line, so the day's log is no whole number of ten-character reads
        File logs = new File(context.getFilesDir(), "logs");
        logs.mkdir();
        // The log file is named after today's date, in the form log-yyyy-MM-dd.
        Files.write(new File(logs, "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).toPath(), "test\n".getBytes());
        StepOneActivity screen = AppRun.open(StepOneActivity.class);

        // A cancelled scan on step one is logged as an error, and while online the day's log is
        // posted to the server.
        scan(screen, R.id.scan_qr_code_button, null);

        assertFalse(server.logs().isEmpty());
        String content = server.logs().get(server.logs().size() - 1).get("content");
        assertTrue(content.startsWith("test\n") && content.contains("[error] Anulowano skanowanie dokumentu"));
        // No NUL characters, so the last, shorter read is sent without filler.
        assertFalse(content.contains("\0"));
    }
}
