/*
 * Saves the machine collected in the earlier steps to the local tables and, when online, uploads
 * it to the server as one form-encoded POST on a background thread. onCreate first hides the
 * result views. It then stores a machine whose id is 0, together with its document and photo
 * bitmaps, using the new row id from the machines table. If connected, a worker thread writes the
 * account and machine fields, then each encrypted document file read through readFile, then each
 * photo, updating the progress text through runOnUiThread. The response code then picks the final
 * screen state and the change to the local tables. Offline, the machine simply stays on the device
 * unsynced.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Document;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Entity.Photo;
import pl.dorlevel.service.Helper.ApiManager;
import pl.dorlevel.service.Model.DocumentsTable;
import pl.dorlevel.service.Model.MachinesTable;
import pl.dorlevel.service.Model.PhotosTable;
import pl.dorlevel.service.Util.Image;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class StepFourResultActivity extends AppActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permit-all thread policy lets this activity do disk and network work on the main
        // thread without StrictMode penalties, although the upload itself runs on a separate
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_step_four_result);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        Button home = findViewById(R.id.home_button);

        TextView successText1 = findViewById(R.id.successText1);
        TextView successText2 = findViewById(R.id.successText2);

        TextView sendingText = findViewById(R.id.sendingText);
        TextView progressText = findViewById(R.id.progressText);

        ImageButton checkImg = findViewById(R.id.checked);
        ProgressBar progressBar = findViewById(R.id.pBar);

        // The success texts, home button and check mark start hidden, so only the sending text and
        // progress bar show until the outcome is known.
        successText1.setVisibility(View.GONE);
        successText2.setVisibility(View.GONE);

        home.setVisibility(View.GONE);
        checkImg.setVisibility(View.GONE);

        ArrayList<Bitmap> documents = GlobalVars.getInstance().getDocuments();
        ArrayList<Bitmap> photos = GlobalVars.getInstance().getPhotos();

        // A null list from GlobalVars counts as zero items, so the loops below are skipped and
        // zero is sent as the count.
        int documentsCount = documents != null ? documents.size() : 0;
        int photosCount = photos != null ? photos.size() : 0;

        MachinesTable machinesTable = new MachinesTable(this);
        DocumentsTable documentsTable = new DocumentsTable(this);
        PhotosTable photosTable = new PhotosTable(this);

        Machine machine = GlobalVars.getInstance().getMachine();

        // Only a machine with id 0 is inserted. A machine that already carries a nonzero id skips
        // the local insert, and its documents and photos are not added again.
        if (machine != null && machine.getId() == 0) {

            // The returned row id becomes the machine id, so each Document and Photo row below
            // points at this machine through setMachineId.
            long machineId = machinesTable.add(machine);
            // The created date is two-digit day, two-digit month and four-digit year, separated by
            // dots.
            SimpleDateFormat createdFormat = new SimpleDateFormat("dd.MM.yyyy");

            machine.setId(machineId);
            // Marking the machine unsynced makes the worker thread choose the save endpoint rather
            // than update.
            machine.setSynced(false);
            machine.setCreated(createdFormat.format(new Date()));

            // The machine is written back because the worker thread reads it from GlobalVars again
            // and must see the new id and flags.
            GlobalVars.getInstance().setMachine(machine);

            if (documentsCount > 0) {
                for (Bitmap doc : documents) {
                    Document document = new Document();
                    document.setMachineId(machine.getId());
                    document.setImage(doc);

                    documentsTable.add(document);
                }
            }

            if (photosCount > 0) {
                for (Bitmap photo : photos) {
                    Photo photoEntity = new Photo();
                    photoEntity.setMachineId(machine.getId());
                    photoEntity.setImage(photo);

                    photosTable.add(photoEntity);
                }
            }

        }

        // Go home
        home.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivities(new Intent[]{intent});
        });

        if (appHelper.isConnected()) {

            // The counts are fixed here from the bitmap lists. They are sent as documents_count
            // and photos_count before any image, and they form the "of N" part of the progress
            // messages.
            final int finalDocumentsCount = documentsCount;
            final int finalPhotosCount = photosCount;

            // A failed upload ends the progress and lets the user go home
            Runnable showError = () -> {
                sendingText.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                successText1.setText("Błąd podczas przesyłania maszyny.");
                successText1.setVisibility(View.VISIBLE);
                home.setVisibility(View.VISIBLE);
            };

            // Network I/O runs off the main thread. Every view change inside this thread goes
            // through runOnUiThread, and showError is posted the same way.
            new Thread (() -> {
                try {
                    Machine machineForSync = GlobalVars.getInstance().getMachine();

                    String mainUrl = ApiManager.getApiUrl();
                    // A synced machine goes to the update endpoint and any other machine to save.
                    // A machine just inserted above was set unsynced, so it always goes to save.
                    String url = machineForSync.getSynced() ?
                            mainUrl + "/machines/update" :
                            mainUrl + "/machines/save";

                    URL endpoint = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();

                    // Chunked streaming in 4096-byte chunks sends the body without buffering it
                    // all or knowing its length first. This matters because the body carries every
                    // document and photo.
                    conn.setChunkedStreamingMode(1024 * 4);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");

                    conn.setDoOutput(true);

                    AppUser user = GlobalVars.getInstance().getUser();

                    // The fields in this map are written first as one encoded string. The image
                    // fields are then appended after it as further &name=value pairs on the same
                    // stream.
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("email", user.getEmail());
                    parameters.put("password", user.getPassword());
                    parameters.put("app_key", ApiManager.getApiKey());
                    // The version combines AppConstants.APP_VERSION with the OS release, for
                    // example APP_VERSION followed by " (Android 13)".
                    parameters.put("app_version", AppConstants.APP_VERSION + " (Android " + Build.VERSION.RELEASE + ")");

                    parameters.put("number", machineForSync.getNumber());
                    parameters.put("name", machineForSync.getName());
                    parameters.put("type", machineForSync.getType());
                    parameters.put("model", machineForSync.getModel());
                    parameters.put("year", machineForSync.getYear());
                    parameters.put("location", machineForSync.getLocation());

                    parameters.put("documents_count", String.valueOf(finalDocumentsCount));
                    parameters.put("photos_count", String.valueOf(finalPhotosCount));

                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.writeBytes(ParameterStringBuilder.getParamsString(parameters));

                    runOnUiThread(() -> {
                        progressText.setText("Przesyłanie danych");
                    });

                    if (finalDocumentsCount > 0) {

                        // Documents are read from files in the "encrypted" folder under the app's
                        // files directory, in the order the draft lists them, not from the bitmaps
                        // in GlobalVars.
                        File storage = new File(getApplicationContext().getFilesDir(), "encrypted");
                        int j = 1;

                        for (String fileName : getDraftManager().load().encrypted) {
                            File document = new File(storage, fileName);
                            String contentRaw = readFile(document);

                            // Keys are numbered from 1, giving document1, document2 and so on. The
                            // file content is written exactly as read, without the URL encoding
                            // applied to photos.
                            out.writeBytes("&document" + j + "=");
                            out.writeBytes(contentRaw);
                            // Flushing after each item pushes it into the chunked stream before
                            // the progress text reports that item as done.
                            out.flush();

                            int finalJ = j;
                            runOnUiThread(() -> {
                                progressText.setText("Przesyłanie dokumentu " + finalJ + " z " + finalDocumentsCount + " zakończone");
                            });

                            j++;
                        }

                    }



                    if (finalPhotosCount > 0) {
                        int i = 1;
                        // Photos come from the list captured in onCreate. Each one is converted to
                        // a string and URL-encoded as UTF-8, so its characters cannot be read as
                        // form separators, and keys run photo1, photo2 and so on.
                        for (Bitmap photo : photos) {
                            String enc = Image.convert(photo);

                            out.writeBytes("&photo" + i + "=");
                            out.writeBytes(URLEncoder.encode(enc, "UTF-8"));
                            out.flush();

                            int finalI = i;
                            runOnUiThread(() -> {
                                progressText.setText("Przesyłanie zdjęcia " + finalI + " z " + finalPhotosCount + " zakończone");
                            });

                            i++;
                        }
                    }

                    // Closing the stream ends the request body. getResponseCode then waits for the
                    // server's status.
                    out.close();

                    int responseCode = conn.getResponseCode();

                    // HttpURLConnection.getInputStream throws for status 400 or above. Such
                    // responses therefore end in the IOException handler rather than in the final
                    // else below.
                    try(BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine.trim());
                        }
                        Log.i("response", response.toString());
                    }

                    runOnUiThread(() -> {
                        progressText.setVisibility(View.GONE);
                    });

                    // Status 200 is treated as "machine number already registered". The local
                    // machine row is deleted and the draft removed, with an error report.
                    if (responseCode == 200) {
                        runOnUiThread(() -> {
                            sendingText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                            successText1.setText("Maszyna o tym numerze jest już zarejestrowana!");
                            successText1.setVisibility(View.VISIBLE);

                            home.setVisibility(View.VISIBLE);
                            checkImg.setVisibility(View.GONE);
                        });


                        // These table and draft calls run on the worker thread, not the UI thread.
                        machinesTable.deleteMachine(GlobalVars.getInstance().getMachine());
                        getDraftManager().remove();

                        reportError("Maszyna o tym numerze jest już zarejestrowana!");

                    } else if (responseCode == 201) {
                        runOnUiThread(() -> {
                            sendingText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                            successText1.setVisibility(View.VISIBLE);
                            successText2.setVisibility(View.VISIBLE);

                            home.setVisibility(View.VISIBLE);
                            checkImg.setVisibility(View.VISIBLE);
                        });

                        // Status 201 means the machine was created. It is marked synced and
                        // updated locally, so a later send would target the update endpoint.
                        Machine registeredMachine = GlobalVars.getInstance().getMachine();
                        registeredMachine.setSynced(true);

                        machinesTable.updateMachine(registeredMachine);
                        getDraftManager().remove();

                        reportInfo("Maszyna zarejestrowana poprawnie");

                    } else {
                        // Any other status under 400 lands here, for example 204. The local row
                        // and the draft are kept, so the machine stays on the device.
                        reportError("Błąd podczas przesyłania maszyny, serwer zwrócił status " + responseCode);
                        runOnUiThread(showError);
                    }

                    // The shared machine, documents and photos are reset after any response
                    // handled above, including an unknown status. If an exception is thrown they
                    // are left as they were.
                    GlobalVars.getInstance().setMachine(new Machine());
                    GlobalVars.getInstance().setDocuments(new ArrayList<>());
                    GlobalVars.getInstance().setPhotos(new ArrayList<>());

                } catch (IOException e) {
                    reportError("Błąd podczas przesyłania maszyny: " + e.getMessage());
                    runOnUiThread(showError);
                    e.printStackTrace();
                } catch (Exception e) {
                    reportError("Błąd podczas przesyłania maszyny: " + e.getMessage());
                    runOnUiThread(showError);
                    e.printStackTrace();
                }

            }).start();

        } else {
            // Offline, the machine was already stored locally as unsynced above, so only the
            // message and the home button are shown.
            sendingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            reportError("Brak połączenia z internetem. Maszyna zapisana na urządzeniu.");

            successText1.setText("Brak połączenia z internetem. Maszyna zapisana na urządzeniu.");
            successText1.setVisibility(View.VISIBLE);

            home.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the whole file as text in 10-char chunks and returns it trimmed. On any error it logs
     * and returns an empty string, which the caller still sends as that document's value.
     */
    private String readFile(File encryptedDocument) {
        try {
            String line;
            BufferedReader encryptedBf = new BufferedReader(new FileReader(encryptedDocument));
            StringBuilder encryptedFilesBuilder = new StringBuilder();
            char[] buff = new char[10];
            while (true) {
                if ((encryptedBf.read(buff) == -1)) break;
                line = new String(buff);
                encryptedFilesBuilder.append(line);
                // A fresh zero-filled buffer each pass means a short final read leaves null chars
                // in the unused slots. For example, a 23-char file is read as 10, 10 and 3 chars,
                // and the last chunk carries 7 null chars, which trim() removes because they are
                // at most a space.
                buff = new char[10];
            }
            encryptedBf.close();
            return encryptedFilesBuilder.toString().trim();
        } catch (Exception e) {
            Log.e("@DraftManager", "file read error " + e.getMessage());
        }
        return "";
    }

}
