/*
 * Previews the image held in GlobalVars and lets the user rotate it or save it into the current
 * draft. A photo joins the photo list and the draft, and then the checklist opens. A document is
 * added the same way, after which the controls are hidden behind a progress indicator. A
 * background thread then converts the image with Image.convert, encrypts it with MCrypt and writes
 * hex text to a new file under the app's encrypted directory. The draft records that file's name,
 * and the checklist opens when the thread ends, whether or not encryption succeeded.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import pl.dorlevel.service.Util.Image;
import pl.dorlevel.service.Util.MCrypt;

public class StepTwoResultActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_two_result);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        ImageView imageView = findViewById(R.id.documentPreview);
        imageView.setImageBitmap(GlobalVars.getInstance().getDocumentImage());

        Button rotate = findViewById(R.id.rotate_button);
        TextView status = findViewById(R.id.status);
        ProgressBar progressBar = findViewById(R.id.pBar);
        // Status text and progress bar stay hidden except while a document is being encrypted.
        status.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> {
            // Going back does not save the image.
            startActivities(new Intent[]{new Intent(getApplicationContext(), ChecklistActivity.class)});
        });

        Button save = findViewById(R.id.save_button);
        save.setOnClickListener(view -> {
            // The flag set when capture started in step two decides which list the image joins.
            if(GlobalVars.getInstance().getDocumentImageIsPhoto()) {
                GlobalVars.getInstance().addPhoto(GlobalVars.getInstance().getDocumentImage());
                // The in-memory list gets the bitmap, while the draft gets the document file from
                // GlobalVars.
                getDraftManager().addPhoto(GlobalVars.getInstance().getDocumentFile());
                Toast.makeText(this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
                reportInfo("Zapisano szkic");
                startActivities(new Intent[]{new Intent(getApplicationContext(), ChecklistActivity.class)});
            } else {
                GlobalVars.getInstance().addDocument(GlobalVars.getInstance().getDocumentImage());
                getDraftManager().addDocument(GlobalVars.getInstance().getDocumentFile());

                Toast.makeText(this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
                reportInfo("Zapisano szkic");

                // Hiding the preview and the save and rotate buttons stops a second save or a
                // rotation while the thread reads the image.
                imageView.setVisibility(View.GONE);
                save.setVisibility(View.GONE);
                rotate.setVisibility(View.GONE);
                status.setText("Szyfrowanie obrazu...");
                status.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                new Thread(() -> {
                    // mkdir creates only this one level, which is enough because getFilesDir
                    // returns an existing directory.
                    File dir = new File(getApplicationContext().getFilesDir(), "encrypted");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    String filename = "encrypted" + System.currentTimeMillis();
                    try {
                        // createTempFile inserts a generated string between the prefix and the
                        // .enc suffix, so each save gets a new file, even when two saves share a
                        // millisecond.
                        File encryptionFile = File.createTempFile(filename, ".enc", dir);
                        String entry = Image.convert(GlobalVars.getInstance().getDocumentImage());
                        MCrypt mcrypt = new MCrypt();
                        // The file holds the encrypted bytes written as hex text, not the raw
                        // bytes, and the draft keeps only the file's name.
                        String encryptedHex =  MCrypt.bytesToHex(mcrypt.encrypt(entry));
                        try (FileOutputStream fos = new FileOutputStream(encryptionFile)) {
                            fos.write(encryptedHex.getBytes(StandardCharsets.UTF_8));
                            getDraftManager().addEncrypted(encryptionFile.getName());
                            reportInfo("Zakończono szyfrowanie dokumentu");
                        } catch (IOException e) {
                            Log.e("@encrypted", e.getMessage());
                            reportError("Błąd zapisu pliku: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        reportError("Błąd szyfrowania pliku: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // View changes must run on the UI thread, so hiding the indicator is posted
                    // there.
                    runOnUiThread(() -> {
                        status.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        reportInfo("Zakończono szyfrowanie dokumentu");
                    });
                    startActivities(new Intent[]{new Intent(getApplicationContext(), ChecklistActivity.class)});
                }).start();
            }
        });

        rotate.setOnClickListener(view -> {
            // Each tap rotates the stored image a further 90 degrees and writes it back. Four taps
            // restore the starting orientation, and a later save uses the rotated image.
            Bitmap bitmap = Image.rotateImage(GlobalVars.getInstance().getDocumentImage(), 90);
            GlobalVars.getInstance().setDocumentImage(bitmap);
            ImageView preview = findViewById(R.id.documentPreview);
            preview.setImageBitmap(bitmap);
        });
    }
}
