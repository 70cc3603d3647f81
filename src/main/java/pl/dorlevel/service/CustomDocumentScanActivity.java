/*
 * Base for a crop screen: subclasses supply the views, the progress and error display and the
 * bitmap, while this class shows the bitmap and cuts out the area the user marks. startCropping
 * must run first, so the polygon is sized to the bitmap before its corners are read.
 * getCroppedImage then maps the four corners onto an upright rectangle with a perspective matrix
 * and draws the source into it. A shared CompositeDisposable gathers subclass subscriptions and is
 * disposed in onDestroy.
 */
package pl.dorlevel.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.labters.documentscanner.base.CropperErrorType;
import com.labters.documentscanner.libraries.PolygonView;

import io.reactivex.disposables.CompositeDisposable;

import pl.dorlevel.service.Util.Image;

import java.util.Map;

/**
 * Base of the crop screen: shows the picture with the polygon's four corners on it, and cuts out
 * and straightens what lies inside them.
 */
public abstract class CustomDocumentScanActivity extends AppActivity {

    /**
     * Subclasses add their Rx subscriptions here; disposing them in onDestroy stops callbacks from
     * reaching a destroyed screen.
     */
    protected CompositeDisposable disposable = new CompositeDisposable();

    protected abstract FrameLayout getHolderImageCrop();

    protected abstract ImageView getImageView();

    protected abstract PolygonView getPolygonView();

    protected abstract void showProgressBar();

    protected abstract void hideProgressBar();

    protected abstract void showError(CropperErrorType errorType);

    protected abstract Bitmap getBitmapImage();

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    // Shows the picture and puts the polygon's points on its corners
    protected void startCropping() {
        Bitmap bitmap = getBitmapImage();
        getImageView().setImageBitmap(bitmap);
        // getCroppedImage uses the points directly as bitmap pixels, so the polygon is given the
        // bitmap's own size, not the view's.
        getPolygonView().setPicture(bitmap.getWidth(), bitmap.getHeight());
    }

    // The picture inside the four points, straightened to a rectangle; null for an invalid shape
    protected Bitmap getCroppedImage() {
        Map<Integer, PointF> points = getPolygonView().getPoints();

        if (!getPolygonView().isValidShape(points)) {
            // runOnUiThread lets the error show even when this runs off the main thread; the
            // caller gets null and must handle it.
            runOnUiThread(() -> showError(CropperErrorType.CROP_ERROR));
            return null;
        }

        PointF tl = points.get(PolygonView.TOP_LEFT);
        PointF tr = points.get(PolygonView.TOP_RIGHT);
        PointF bl = points.get(PolygonView.BOTTOM_LEFT);
        PointF br = points.get(PolygonView.BOTTOM_RIGHT);

        // Each side takes the longer of its two opposite edges, so nothing is squeezed; e.g. a top
        // edge of 300 and a bottom edge of 320 give width 320.
        int width = Math.round(Math.max(distance(tl, tr), distance(bl, br)));
        int height = Math.round(Math.max(distance(tl, bl), distance(tr, br)));

        Matrix matrix = new Matrix();
        // Corners go in the order tl, tr, br, bl onto the rectangle's corners in the same order;
        // four point pairs give a full perspective transform that also straightens a tilted shot.
        matrix.setPolyToPoly(
                new float[]{tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y}, 0,
                new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the resampling; getBitmapImage is called again here, so it must return
        // the same picture the points were placed on.
        new Canvas(cropped).drawBitmap(getBitmapImage(), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        return cropped;
    }

    private static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    protected Bitmap rotateBitmap(Bitmap source, float angle) {
        // The angle is rounded to whole degrees first, e.g. 89.6 becomes 90.
        return Image.rotateImage(source, Math.round(angle));
    }

}
