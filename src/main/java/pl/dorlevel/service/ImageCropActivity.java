/*
 * Shows a document photo for cropping and saves the cropped result as a JPEG in app-private
 * storage. The input bitmap comes from `ScannerConstants.selectedImageBitmap`; the inherited
 * cropping routines read the working bitmap and views back through the overridden getters. Crop
 * and rotate run their bitmap work on an IO thread, then finish on the main thread, sharing the
 * `cropImage` field between those threads. A saved crop is handed on through `GlobalVars` as an
 * image plus a file name, and `StepTwoResultActivity` is opened.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.labters.documentscanner.base.CropperErrorType;
import com.labters.documentscanner.helpers.ScannerConstants;
import com.labters.documentscanner.libraries.PolygonView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class ImageCropActivity extends CustomDocumentScanActivity
{
    private FrameLayout holderImageCrop;
    private ImageView imageView;
    private PolygonView polygonView;

    /**
     * Working bitmap handed to the cropper by `getBitmapImage`. It starts as the selected picture
     * and is replaced by rotation, reset and cropping.
     */
    private Bitmap cropImage;

    private View.OnClickListener onCropClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressBar();
            // The callable's return value is ignored; the cropped bitmap reaches the subscriber
            // through `cropImage`.
            disposable.add(Observable.fromCallable(() -> {
                cropImage = getCroppedImage();
                return false;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        hideProgressBar();
                        // A null crop result ends here silently: the progress call runs and the
                        // screen stays as it is.
                        if (cropImage != null) {
                            // The selected bitmap is overwritten with the crop, so any later code
                            // reading it sees the cropped picture.
                            ScannerConstants.selectedImageBitmap = cropImage;

                            File dir = new File(getApplicationContext().getFilesDir(), "documents");
                            // `mkdir` creates only the last folder; if the folder is still
                            // missing, `createTempFile` throws and the error handler below runs.
                            if (!dir.exists()) {
                                dir.mkdir();
                            }

                            // The temp-file naming adds generated characters between the prefix
                            // and ".jpg", so two crops in the same millisecond still get different
                            // files.
                            File doc = File.createTempFile("document" + System.currentTimeMillis(), ".jpg", dir);

                            try (FileOutputStream out = new FileOutputStream(doc)) {
                                // JPEG at quality 80. A failed write goes on to the error handler
                                // below, so no name is stored for it.
                                ScannerConstants.selectedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            } catch (IOException e) {
                                Log.e("@document", e.getMessage());
                                e.printStackTrace();
                                // Rethrown after logging so the subscriber's error handler reports
                                // it and restarts cropping.
                                throw e;
                            }

                            // Only the bare file name is stored, relative to the `documents`
                            // folder, the same form `HomeActivity` resolves against that folder
                            // when restoring a draft.
                            GlobalVars.getInstance().setDocumentImage(ScannerConstants.selectedImageBitmap);
                            GlobalVars.getInstance().setDocumentFile(doc.getName());

                            setResult(RESULT_OK);
                            startActivities(new Intent[] { new Intent(getApplicationContext(), StepTwoResultActivity.class) });
                        }
                    }, error -> {
                        // Storage or crop failures end here instead of crashing the app; the
                        // picture held now is shown again for a new selection
                        hideProgressBar();
                        reportError("Błąd zapisu dokumentu: " + error.getMessage());
                        showError(CropperErrorType.CROP_ERROR);
                        startCropping();
                    }));
        }
    };

    private View.OnClickListener btnRebase = v -> {
        // Resets the working bitmap to a mutable copy of the selected picture, so later rotations
        // do not touch the shared bitmap itself.
        cropImage = ScannerConstants.selectedImageBitmap.copy(ScannerConstants.selectedImageBitmap.getConfig(), true);
        startCropping();
    };

    private View.OnClickListener onRotateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageCropActivity.this.showProgressBar();
            disposable.add(Observable.fromCallable(new Callable<Boolean>() {

                        @Override
                        public Boolean call() {
                            // Each tap turns the current working bitmap by 90 degrees, so four
                            // taps return the original orientation; the polygon is then rebuilt on
                            // the turned image.
                            cropImage = rotateBitmap(cropImage, 90.0f);
                            return false;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        ImageCropActivity.this.hideProgressBar();
                        startCropping();
                    }));
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_crop);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        // Set before the null check; with no picture a toast appears and the activity finishes,
        // though the back button below is still wired.
        cropImage = ScannerConstants.selectedImageBitmap;
        if (ScannerConstants.selectedImageBitmap != null) {
            initView();
        } else {
            Toast.makeText(this, ScannerConstants.imageError, Toast.LENGTH_LONG).show();
            finish();
        }

        Button backButton = findViewById(R.id.back_button);
        // Back starts a new `ChecklistActivity` instead of finishing this screen.
        backButton.setOnClickListener((v) -> startActivities(new Intent[] { new Intent(getApplicationContext(), ChecklistActivity.class) }));

    }

    /**
     * Both progress hooks are empty, so the show and hide calls in the handlers have no visible
     * effect.
     */
    @Override
    protected void showProgressBar() {

    }

    @Override
    protected void hideProgressBar() {

    }

    /**
     * Returns the view stored by `initView`; it is null until that runs.
     */
    @Override
    protected FrameLayout getHolderImageCrop() {
        return holderImageCrop;
    }

    @Override
    protected ImageView getImageView() {
        return imageView;
    }

    @Override
    protected PolygonView getPolygonView() {
        return polygonView;
    }

    @Override
    protected void showError(CropperErrorType errorType) {
        // Only `CROP_ERROR` shows a message; any other error type passes without feedback.
        switch (errorType) {
            case CROP_ERROR:
                Toast.makeText(this, ScannerConstants.cropError, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected Bitmap getBitmapImage() {
        return cropImage;
    }

    private void initView() {
        Button btnImageCrop = findViewById(R.id.btnImageCrop);
        Button btnRotate = findViewById(R.id.btnImageRotate);

        // The views must be assigned before `startCropping`, which reaches them through the
        // getters above.
        holderImageCrop = findViewById(R.id.holderImageCrop);
        imageView = findViewById(R.id.imageView);
        polygonView = findViewById(R.id.polygonView);

        btnImageCrop.setOnClickListener(onCropClick);
        btnRotate.setOnClickListener(onRotateClick);

        startCropping();
    }
}
