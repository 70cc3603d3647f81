/*
 * Offers the second step's two capture choices: scan a document or take a photo. Each one sets the
 * document-image-is-photo flag in GlobalVars and then opens CustomCameraActivity, so later screens
 * can tell the two kinds apart. onActivityResult handles three request codes. A captured document
 * is decoded from currentPhotoPath, resized and passed to ImageCropActivity through
 * ScannerConstants. A captured photo goes straight to StepTwoResultActivity, and a crop result
 * replaces the stored image before that same screen opens.
 */
package pl.dorlevel.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;

import com.labters.documentscanner.helpers.ScannerConstants;

import pl.dorlevel.service.Util.Image;

public class StepTwoActivity extends AppActivity {

    /**
     * Request codes matched in onActivityResult; they must stay distinct.
     */
    private static final int CAMERA_CAPTURE_DOCUMENT = 1;
    private static final int CAMERA_CAPTURE_PHOTO = 2;
    private static final int REQUEST_CROP = 3;
    /**
     * File path that both capture branches decode the image from.
     */
    String currentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_two);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> startActivities(new Intent[]{new Intent(getApplicationContext(), StepOneActivity.class)}));

        Button scan_doc_button = findViewById(R.id.scan_document_button);
        scan_doc_button.setOnClickListener(view -> {
            try {
                // The flag has to be set before launching, because the camera intent carries no
                // extras.
                GlobalVars.getInstance().setDocumentImageIsPhoto(false);
                startActivities(new Intent[]{new Intent(getApplicationContext(), CustomCameraActivity.class)});
            } catch (final ActivityNotFoundException anfe) {
                // Only reports the error; the user stays on this screen.
                reportError("Urządzenie nie pozwala na robienie zdjęć.");
            }
        });

        Button take_photo_button = findViewById(R.id.take_photo_button);
        take_photo_button.setOnClickListener(view -> {
            try {
                GlobalVars.getInstance().setDocumentImageIsPhoto(true);
                startActivities(new Intent[]{new Intent(getApplicationContext(), CustomCameraActivity.class)});
            } catch (final ActivityNotFoundException anfe) {
                reportError("Urządzenie nie pozwala na robienie zdjęć.");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancel, is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_DOCUMENT) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap originalBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
                // Both capture branches call resizeImage with 1500 and false, so documents and
                // photos are scaled the same way before they are stored.
                Bitmap bitmap = Image.resizeImage(originalBitmap, 1500, false);
                GlobalVars.getInstance().setDocumentImage(bitmap);
                GlobalVars.getInstance().setDocumentImageIsPhoto(false);
                // The bitmap is shared through this static field, and the REQUEST_CROP branch
                // reads the cropped result back from it.
                ScannerConstants.selectedImageBitmap = bitmap;
                Intent i = new Intent(getApplicationContext(), ImageCropActivity.class);
                startActivities(new Intent[]{i});
            } else if (requestCode == CAMERA_CAPTURE_PHOTO) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap originalBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
                Bitmap bitmap = Image.resizeImage(originalBitmap, 1500, false);
                GlobalVars.getInstance().setDocumentImage(bitmap);
                GlobalVars.getInstance().setDocumentImageIsPhoto(true);
                startActivities(new Intent[]{new Intent(getApplicationContext(), StepTwoResultActivity.class)});
            }
            else if (requestCode == REQUEST_CROP) {
                // A null field keeps the uncropped image already stored, and the result screen
                // still opens.
                if (ScannerConstants.selectedImageBitmap != null) {
                    GlobalVars.getInstance().setDocumentImage(ScannerConstants.selectedImageBitmap);
                }
                startActivities(new Intent[]{new Intent(getApplicationContext(), StepTwoResultActivity.class)});
            }
        }
    }
}
