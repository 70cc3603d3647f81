/*
 * Runs the home screen shown after login, built around the user held in the shared `GlobalVars`
 * singleton. With a user present it fills the greeting and profile texts and asks once per app run
 * about GPS being off. It also flags unsynced machines, shows the machine count and wires the
 * navigation and logout buttons. The add-machine button stays disabled until
 * `onRequestPermissionsResult` finds location and camera access granted. Both the add and load
 * buttons clear the shared machine, photo and document state, may restore a saved draft from
 * app-private storage, and then open `ChecklistActivity`.
 */
package pl.dorlevel.service;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Document;
import pl.dorlevel.service.Entity.Draft;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Entity.Photo;
import pl.dorlevel.service.Helper.AppUpdater;
import pl.dorlevel.service.Model.MachinesTable;

public class HomeActivity extends AppActivity {

    /**
     * Kept as a field so `onRequestPermissionsResult` can enable it later; that callback looks the
     * view up itself when this is still null, for example when no user was logged in and
     * `onCreate` skipped the assignment.
     */
    private ImageButton addMachineButton;
    private Button loadMachineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Without a connection an offline marker is drawn into the header; the rest of the screen
        // is still built as usual.
        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        // Runs on every creation of this screen, before the permission request and the user check.
        AppUpdater appUpdater = new AppUpdater(this);
        appUpdater.checkForUpdates();

        // Requestowanie dostępu do GPS i aparatu
        ActivityCompat.requestPermissions(HomeActivity.this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA
        }, 1);

        // Looked up before the user check, but only written when a user is present.
        TextView notSyncedText = findViewById(R.id.notSyncedText);
        TextView welcomeText = findViewById(R.id.welcomeText);
        TextView fullnameText = findViewById(R.id.fullnameText);
        TextView emailText = findViewById(R.id.emailText);
        TextView machinesCounter = findViewById(R.id.machinesCounter);

        // A null user sends the flow to the login redirect in the else branch at the end of this
        // method.
        AppUser user = GlobalVars.getInstance().getUser();
        if (user != null) {
            welcomeText.setText(getString(R.string.welcome) + " " +  user.getFirst_name());
            fullnameText.setText(user.getFirst_name() + " " + user.getLast_name());
            emailText.setText(user.getEmail());

            // Comes after the normal greeting, so in test mode the welcome text is overwritten.
            if (AppConstants.TEST_MODE) {
                reportInfo("Tryb testowy aktywny");
                welcomeText.setText("[TRYB TESTOWY]");
            }

            // Jeśli GPS nie włączony w ustawieniach telefonu, wyświetl alert (tylko raz).
            if (!GlobalVars.getGpsPromptClosed()) {
                // The flag is set before the provider is checked, so the alert is offered at most
                // once while the flag stays set, even if the check below throws.
                GlobalVars.setGpsPromptClosed(true);
                LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                // Any exception from the GPS check is only logged as an error; the screen goes on
                // loading.
                try {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        reportError("GPS nieaktywny, wyświetlono alert");
                        gpsAlert();
                    }
                } catch(Exception ex) {reportError("Błąd aktywacji GPS");}
            }

            // The loop stops at the first machine with `getSynced()` false. With an empty list or
            // every machine synced the text is left as the layout defines it.
            MachinesTable table = new MachinesTable(this);
            List<Machine> machines = table.getAllMachines();
            for (Machine machine : machines) {
                if (!machine.getSynced()) {
                    notSyncedText.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Taken from a separate count query; a count of zero leaves the counter's layout text
            // unchanged.
            int count = table.getMachinesCount();
            if (count > 0) {
                machinesCounter.setText(Integer.toString(count));
            }

            addMachineButton = findViewById(R.id.add_machine_button);
            // Image alpha runs from 0 to 255, so 75 dims the button; it is re-enabled at full 255
            // only once all three permissions are confirmed.
            addMachineButton.setEnabled(false);
            addMachineButton.setImageAlpha(75);
            addMachineButton.setOnClickListener(v -> {
                // The shared machine, documents and photos are reset before any draft question, so
                // declining or having no draft starts from an empty machine.
                GlobalVars.getInstance().setMachine(new Machine());
                GlobalVars.getInstance().setDocuments(new ArrayList<>());
                GlobalVars.getInstance().setPhotos(new ArrayList<>());

                // With a saved draft the user must choose: "Tak" restores it, "Nie" deletes it;
                // both then open the checklist.
                if (getDraftManager().exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage("Czy chcesz wczytać zapisany szkic? Jeśli nie szkic zostanie usunięty!");
                    builder.setPositiveButton("Tak", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // A draft whose machine is null counts as a failed load. An error is
                            // reported, but the checklist still opens with the empty machine set
                            // above.
                            Draft draft = getDraftManager().load();
                            if (draft.machine != null) {
                                Log.e("@draft", draft.machine.getModel());
                                Log.e("@draft", draft.machine.getNumber());

                                GlobalVars vars = GlobalVars.getInstance();
                                vars.setMachine(draft.machine);

                                // Draft photos and documents are stored as bare file names,
                                // resolved against the `photos` and `documents` folders under the
                                // app files directory.
                                File photoDir = new File(getApplicationContext().getFilesDir(), "photos");
                                File docDir = new File(getApplicationContext().getFilesDir(), "documents");
                                Photo photo;
                                Document doc;

                                if (draft.photos != null) {
                                    for (String filename : draft.photos) {
                                        photo = new Photo();
                                        photo.setFilename(filename);
                                        // A file that fails to load is logged and skipped, so the
                                        // restored list can be shorter than the draft's list.
                                        if (photo.loadFile(photoDir)) {
                                            // What is added is the loaded image, not the file
                                            // name.
                                            vars.addPhoto(photo.getImage());
                                        } else {
                                            Log.e("@img", "Nie można załadować pliku");
                                        }
                                    }
                                }
                                if (draft.documents != null) {
                                    for (String filename : draft.documents) {
                                        doc = new Document();
                                        doc.setFilename(filename);
                                        if (doc.loadFile(docDir)) {
                                            vars.addDocument(doc.getImage());
                                        } else {
                                            Log.e("@img", "Nie można załadować pliku");
                                        }
                                    }
                                }

                                reportInfo("Wczytano szkic");
                            }
                            else {
                                Log.e("@draft", "Błąd wczytywania szkicu");
                                reportError("Błąd wczytywania szkicu");
                            }

                            startActivities(new Intent[] { new Intent(getApplicationContext(), ChecklistActivity.class) });
                        }
                    });

                    builder.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Removing the draft before the checklist opens means the fresh
                            // machine cannot be mixed with the old draft later.
                            getDraftManager().remove();
                            reportInfo("Odrzucono szkic");
                            startActivities(new Intent[] { new Intent(getApplicationContext(), ChecklistActivity.class) });
                        }
                    });

                    builder.create().show();
                }
                else {
                    reportInfo("Szkic nie istnieje, utworzenie nowej maszyny");
                    startActivities(new Intent[] { new Intent(getApplicationContext(), ChecklistActivity.class) });
                }
            });

            loadMachineButton = findViewById(R.id.load_draft_button);
            // The load button's state is decided once, here; a draft saved or removed later does
            // not change it until the screen is created again.
            if (!getDraftManager().exists()) {
                loadMachineButton.setEnabled(false);
                loadMachineButton.setAlpha(0.5f);
            }
            // Restores the draft the same way as the "Tak" branch above, without asking first.
            loadMachineButton.setOnClickListener((v) -> {
                GlobalVars.getInstance().setMachine(new Machine());
                GlobalVars.getInstance().setDocuments(new ArrayList<>());
                GlobalVars.getInstance().setPhotos(new ArrayList<>());

                Draft draft = getDraftManager().load();
                if (draft.machine != null) {
                    Log.e("@draft", draft.machine.getModel());
                    Log.e("@draft", draft.machine.getNumber());

                    GlobalVars vars = GlobalVars.getInstance();
                    vars.setMachine(draft.machine);

                    File photoDir = new File(getApplicationContext().getFilesDir(), "photos");
                    File docDir = new File(getApplicationContext().getFilesDir(), "documents");
                    Photo photo;
                    Document doc;

                    if (draft.photos != null) {
                        for (String filename : draft.photos) {
                            photo = new Photo();
                            photo.setFilename(filename);
                            if (photo.loadFile(photoDir)) {
                                vars.addPhoto(photo.getImage());
                            } else {
                                Log.e("@img", "Nie można załadować pliku");
                            }
                        }
                    }
                    if (draft.documents != null) {
                        for (String filename : draft.documents) {
                            doc = new Document();
                            doc.setFilename(filename);
                            if (doc.loadFile(docDir)) {
                                vars.addDocument(doc.getImage());
                            } else {
                                Log.e("@img", "Nie można załadować pliku");
                            }
                        }
                    }

                    reportInfo("Wczytano szkic");
                }
                else {
                    Log.e("@draft", "Błąd wczytywania szkicu");
                    reportError("Błąd wczytywania szkicu");
                }

                startActivities(new Intent[] { new Intent(getApplicationContext(), ChecklistActivity.class) });
            });

            ImageButton editUserButton = findViewById(R.id.edit_user_button);
            editUserButton.setOnClickListener((v) -> startActivities(new Intent[] { new Intent(getApplicationContext(), EditUserActivity.class) }));

            ImageButton machinesButton = findViewById(R.id.machines_button);
            machinesButton.setOnClickListener((v) -> startActivities(new Intent[] { new Intent(getApplicationContext(), MachinesListActivity.class) }));

            ImageButton logoutButton = findViewById(R.id.logout_button);
            logoutButton.setOnClickListener((v) -> {
                // An empty string under "user" in the user preferences marks the logged-out state;
                // `apply()` writes it asynchronously.
                SharedPreferences.Editor editor = getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, MODE_PRIVATE).edit();
                editor.putString("user", "");
                editor.apply();
                reportInfo("Użytkownik się wylogował");
                GlobalVars.getInstance().setUser(null);
                startActivities(new Intent[] { new Intent(getApplicationContext(), LoginActivity.class) });
                // Finishing removes the home screen, so going back from login does not return to
                // it.
                finish();
            });
        }
        else {
            // Reached when `GlobalVars` holds no user; the login screen is started and this screen
            // keeps only the views set before the check.
            reportError("Użytkownik niezalogowany - przekierowanie do logowania.");
            startActivities(new Intent [] { new Intent(getApplicationContext(), LoginActivity.class) });
        }
    }

    // Alert do wyswietlenia przy braku wlaczonego GPS
    private void gpsAlert() {
        // The dialog cannot be cancelled; "OK" only closes it and does not open the location
        // settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        reportInfo("Alert: GPS wyłączony. Włącz lokalizację w ustawieniach telefonu");
        builder.setTitle("GPS wyłączony");
        builder.setMessage("Włącz lokalizację w ustawieniach telefonu");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, id) -> { });

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current grant state of all three permissions instead of reading
        // `grantResults` or `requestCode`, so any call of this callback re-evaluates all three.
        if ((ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            reportInfo("Uprawnienia prawidłowe");
            // The view may not have been looked up yet when `onCreate` skipped the user branch, so
            // it is fetched here.
            if (addMachineButton == null) {
                addMachineButton = findViewById(R.id.add_machine_button);
            }
            addMachineButton.setEnabled(true);
            addMachineButton.setImageAlpha(255);
        }
        else  {
            // When any permission is missing the add button stays disabled and only an explanatory
            // dialog is shown.
            reportInfo("Prośba o dostęp do GPS i aparatu");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage("Do prawidłowej obsługi aplikacji wymagane jest włączenie w telefonie dostępu do aparatu i lokalizacji");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
