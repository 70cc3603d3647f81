/*
 * Asks the device camera app for a shot as soon as the activity is created, reads the shot back
 * from a temp JPEG in the app's private "camera" folder in onActivityResult, and deletes that
 * file. The decoded picture is shrunk to at most 1500 pixels on its longer side. GlobalVars'
 * documentImageIsPhoto flag then picks the route: a document goes to ImageCropActivity through
 * ScannerConstants.selectedImageBitmap, and a photo is written as JPEG into "photos" and handed to
 * StepTwoResultActivity through GlobalVars. Every path ends in finish, so the activity closes once
 * it has passed the picture on.
 */
package pl.dorlevel.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.labters.documentscanner.helpers.ScannerConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.dorlevel.service.Util.Image;

/**
 * Takes a picture with the phone's camera app, then hands it on by GlobalVars' documentImageIsPhoto:
 * a document goes to the crop screen, a photo is saved under "photos" and previewed.
 */
public class CustomCameraActivity extends AppActivity {

    /**
     * Request code checked in onActivityResult, so a result from any other request counts as a
     * cancel.
     */
    private static final int CAMERA_CAPTURE = 1;

    /**
     * Set in onCreate before the camera starts, then read and deleted in onActivityResult.
     */
    private File pictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            File dir = new File(getApplicationContext().getFilesDir(), "camera");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // createTempFile adds a unique part between prefix and suffix, so two captures in the
            // same millisecond still get separate files.
            pictureFile = File.createTempFile("camera" + System.currentTimeMillis(), ".jpg", dir);

            // The camera app runs in another process, so it gets a content URI with write
            // permission instead of a raw path; the authority must match a FileProvider registered
            // as package name plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pictureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_CAPTURE);
        } catch (IOException | ActivityNotFoundException e) {
            // Both a failed temp-file creation and a device with no camera app land here, and the
            // activity closes without waiting for a result.
            reportError("Urządzenie nie pozwala na robienie zdjęć: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The file is decoded before any check and deleted right after, so the temp copy never
        // outlives this call; a file the camera never wrote is still empty and decodes to null.
        Bitmap originalBitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
        pictureFile.delete();
        // A foreign request code, a non-OK result or an undecodable file are all handled as a
        // cancel.
        if (requestCode != CAMERA_CAPTURE || resultCode != RESULT_OK || originalBitmap == null) {
            reportInfo("Anulowano robienie zdjęcia");
            finish();
            return;
        }

        // Example: a 4000x3000 shot becomes 1500x1125, while a 1200x900 one is kept as is.
        Bitmap bitmap = Image.resizeImage(originalBitmap, 1500, false);
        GlobalVars vars = GlobalVars.getInstance();

        if (!vars.getDocumentImageIsPhoto()) {
            // The crop screen gets the picture through the scanner library's static field, not
            // through the intent.
            ScannerConstants.selectedImageBitmap = bitmap;
            startActivities(new Intent[]{new Intent(getApplicationContext(), ImageCropActivity.class)});
        } else {
            File dir = new File(getApplicationContext().getFilesDir(), "photos");
            if (!dir.exists()) {
                dir.mkdir();
            }

            try {
                File photo = File.createTempFile("photo" + System.currentTimeMillis(), ".jpg", dir);
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    // JPEG at quality 80; GlobalVars is only updated after the stream closes, so a
                    // failed write leaves the document image and file name as they were.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                vars.setDocumentImage(bitmap);
                // Only the bare name is stored, as the draft loading in HomeActivity reads it
                vars.setDocumentFile(photo.getName());
                startActivities(new Intent[]{new Intent(getApplicationContext(), StepTwoResultActivity.class)});
            } catch (IOException e) {
                Log.e("@photo", e.getMessage());
                reportError("Błąd zapisu zdjęcia: " + e.getMessage());
            }
        }

        // Reached after both routes, including a failed save.
        finish();
    }
}
