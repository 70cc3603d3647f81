/*
 * Shows every machine stored in MachinesTable as a row that reports whether it is synced with the
 * server. Each row for an unsynced machine gets an upload action that runs on a background thread.
 * That thread loads the machine, its documents and its photos into GlobalVars, writes each
 * document image to an encrypted hex file registered with the draft manager, and then opens
 * StepFourResultActivity. The edit action resets GlobalVars and the draft for the chosen machine
 * and opens ChecklistActivity, and the back button returns to Home.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import pl.dorlevel.service.Entity.Document;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Entity.Photo;
import pl.dorlevel.service.Helper.DraftManager;
import pl.dorlevel.service.Model.DocumentsTable;
import pl.dorlevel.service.Model.MachinesTable;
import pl.dorlevel.service.Model.PhotosTable;
import pl.dorlevel.service.Util.Image;
import pl.dorlevel.service.Util.MCrypt;

public class MachinesListActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_machines_list);

        if (!appHelper.isConnected()) {
            View header = findViewById(R.id.header);
            drawOfflineIcon(header);
        }

        LinearLayout machinesList = findViewById(R.id.machines_list);
        TextView statusText = findViewById(R.id.status);
        ProgressBar pBar = findViewById(R.id.pBar);

        // The status text and progress bar stay hidden until an upload starts, which swaps them in
        // for the list.
        statusText.setVisibility(View.GONE);
        pBar.setVisibility(View.GONE);

        MachinesTable mTable = new MachinesTable(this);
        DocumentsTable dTable = new DocumentsTable(this);
        PhotosTable pTable = new PhotosTable(this);

        // Each row is inserted at index 0 further down, so the screen shows machines in reverse of
        // the order the table returns: [A, B, C] is displayed C, B, A.
        Iterator<Machine> iterator = mTable.getAllMachines().iterator();
        LayoutInflater inflater = getLayoutInflater();
        while (iterator.hasNext()) {

            Machine machine = iterator.next();

            View itemLayout = inflater.inflate(R.layout.machines_list_item, null);
            TextView tvModel = itemLayout.findViewById(R.id.machineModel);
            TextView tvNumber = itemLayout.findViewById(R.id.machineNumber);
            TextView tvDate = itemLayout.findViewById(R.id.dateText);
            TextView tvStatus = itemLayout.findViewById(R.id.statusText);

            ImageButton uploadButton = itemLayout.findViewById(R.id.uploadMachineButton);
            ImageButton editButton = itemLayout.findViewById(R.id.editMachineButton);

            tvModel.setText(machine.getModel());
            tvNumber.setText(machine.getNumber());
            tvDate.setText(machine.getCreated());

            // The synced flag alone decides the label, the colours, whether upload is possible and
            // whether edit is visible.
            boolean status = machine.getSynced();
            tvStatus.setText(status ? "Zarejestrowana" : "Niezarejestrowana");
            tvStatus.setPadding(15, 10, 15, 10);

            // A synced machine gets a disabled check button and no upload listener, so it cannot
            // be uploaded again from here.
            if(status) {
                tvStatus.setTextColor(getResources().getColor(R.color.colorSuccess));
                tvStatus.setBackground(getResources().getDrawable(R.drawable.rounded_bordered_button_success));
                uploadButton.setBackground(getResources().getDrawable(R.drawable.round_button_success));
                uploadButton.setImageResource(R.drawable.check);
                uploadButton.setEnabled(false);
            } else {
                tvStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                tvStatus.setBackground(getResources().getDrawable(R.drawable.rounded_bordered_button));
                uploadButton.setBackground(getResources().getDrawable(R.drawable.round_button));
                uploadButton.setImageResource(R.drawable.upload);
                // INVISIBLE hides the edit button while keeping its space in the row, so rows stay
                // aligned; the edit listener below is still attached to it.
                editButton.setVisibility(View.INVISIBLE);

                // Dodaj listener tylko dla niezarejestrowanych
                uploadButton.setOnClickListener((View v) -> {

                    // The first step posts the switch to the progress view on the UI thread; the
                    // rest of the work stays on this background thread.
                    new Thread(() -> {
                        runOnUiThread(()-> {
                            statusText.setVisibility(View.VISIBLE);
                            pBar.setVisibility(View.VISIBLE);
                            machinesList.setVisibility(View.GONE);
                            reportInfo("Przesyłanie maszyny zapisanej offline");
                        });

                        try {

                            // Encrypted files go into an "encrypted" folder under the app's
                            // private files directory, which is created if it is absent.
                            File dir = new File(getApplicationContext().getFilesDir(), "encrypted");

                            if(!dir.exists()) {
                                dir.mkdir();
                            }

                            // The draft manager's remove is called before any encrypted file names
                            // are added to it with addEncrypted further down.
                            getDraftManager().remove();

                            GlobalVars globals = GlobalVars.getInstance();
                            globals.setMachine(machine);

                            // Fresh lists are set so the addDocument and addPhoto calls below hold
                            // only this machine's images.
                            globals.setDocuments(new ArrayList<>());
                            globals.setPhotos(new ArrayList<>());

                            Iterator<Document> documentsIterator = dTable.getAllDocuments(machine.getId()).iterator();
                            runOnUiThread(() -> statusText.setText("Przetwarzanie dokumentów"));

                            String image;

                            MCrypt mcrypt = new MCrypt();

                            // Szyfruj i zapisuj pliki

                            while (documentsIterator.hasNext()) {

                                // Each document bitmap goes into GlobalVars, is turned into a
                                // string by Image.convert, encrypted with MCrypt, and hex-encoded
                                // before it is written.
                                Bitmap document = documentsIterator.next().getImage();
                                globals.addDocument(document);
                                image = Image.convert(document);


                                // createTempFile adds its own unique part to the prefix, so two
                                // documents in the same millisecond still get different files;
                                // these files are not deleted here.
                                File file = File.createTempFile("encrypted" + System.currentTimeMillis(), ".enc", dir);

                                byte[] encrypted_image = mcrypt.encrypt(image);

                                String encrypted_image_hex = MCrypt.bytesToHex(encrypted_image);

                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(encrypted_image_hex.getBytes(StandardCharsets.UTF_8));
                                    // The file name is registered with the draft manager only
                                    // after the write succeeds.
                                    getDraftManager().addEncrypted(file.getName());
                                    reportInfo("Zakończono szyfrowanie dokumentu");
                                } catch (IOException ex) {
                                    Log.e("@encrypted", ex.getMessage());
                                    ex.printStackTrace();
                                    // Rethrowing sends control to the outer catch; files already
                                    // written for earlier documents stay on disk and stay
                                    // registered in the draft.
                                    throw ex;
                                }
                            }

                            Iterator<Photo> photosIterator = pTable.getAllPhotos(machine.getId()).iterator();
                            runOnUiThread(() -> statusText.setText("Przetwarzanie zdjęć"));

                            // Photos are only collected into GlobalVars; unlike documents, they
                            // are not encrypted or written to disk.
                            while (photosIterator.hasNext()) {
                                Bitmap photo = photosIterator.next().getImage();
                                globals.addPhoto(photo);
                            }

                            // The result screen is started only after every document and photo has
                            // been processed without an exception.
                            startActivities(new Intent[]{new Intent(getApplicationContext(), StepFourResultActivity.class)});

                        } catch (Exception ex) {
                            // Catching Exception also covers failures inside MCrypt and
                            // Image.convert, not just file I/O.
                            reportError("Błąd szyfrowania pliku: " + ex.getMessage());
                            ex.printStackTrace();
                            // Back to the list, so the upload can be tried again
                            runOnUiThread(() -> {
                                statusText.setVisibility(View.GONE);
                                pBar.setVisibility(View.GONE);
                                machinesList.setVisibility(View.VISIBLE);
                            });
                        }

                    }).start();

                });
            }

            // Editing resets GlobalVars for this machine, clears the draft, then stores the
            // machine in it with updateMachine before the checklist opens.
            editButton.setOnClickListener((View v) -> {

                GlobalVars globalVars = GlobalVars.getInstance();
                globalVars.setMachine(machine);
                globalVars.setDocuments(new ArrayList<>());
                globalVars.setPhotos(new ArrayList<>());

                DraftManager draftManager = getDraftManager();
                draftManager.remove();
                draftManager.updateMachine(machine);

                startActivities(new Intent[] {new Intent(getApplicationContext(), ChecklistActivity.class)});

            });

            // Dodaj na początek listy
            machinesList.addView(itemLayout, 0);
        }

        Button backBtn = findViewById(R.id.back_button);
        // The back button starts Home explicitly rather than finishing this screen.
        backBtn.setOnClickListener((v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)}));
    }
}
