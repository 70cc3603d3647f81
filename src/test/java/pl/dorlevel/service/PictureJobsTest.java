/*
 * Runs the checklist's picture flows under Robolectric with native graphics, so bitmaps hold real
 * pixels that can be compressed, rotated and read back. takePicture acts as the camera app: it
 * takes the capture intent the screen started, writes a JPEG into the file the app made under
 * files/camera, delivers RESULT_OK and follows to the next screen. The tests cover the crop
 * screen's rotate, corner drags and crop, the saved and encrypted document, the photo path through
 * the preview screen, removing a picture, and loading or deleting the draft from Home.
 * photoOnChecklist, paper, takePicture and grantHomePermissions are package-level so other test
 * classes can use them.
 */
package pl.dorlevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.labters.documentscanner.helpers.ScannerConstants;
import com.labters.documentscanner.libraries.PolygonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Draft;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Helper.DraftManager;

/**
 * Pictures taken on the checklist: the camera app's picture is played by a JPEG written where the
 * app asked, with RESULT_OK delivered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Every test starts with cleared singletons, a signed-in user and an empty Machine; the
        // draft test below calls reset() a second time partway through.
        AppRun.reset();
        context = RuntimeEnvironment.getApplication();
        GlobalVars.getInstance().setUser(new AppUser("jan.kowalski@example.com", "tajne1"));
        GlobalVars.getInstance().setMachine(new Machine());
    }

    /** 300 x 200 white, with a black square from (100, 50) to (200, 150). */
    static Bitmap paper() {
        // The picture is wider than tall, so after one rotate its size reads 200 x 300, which the
        // crop test waits for.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(100, 50, 200, 150, black);
        return bitmap;
    }

    /** Plays the camera app: writes the JPEG into the file the app asked for and returns RESULT_OK. */
    static Activity takePicture(Activity camera, Bitmap picture) throws Exception {
        // The next started intent must be the capture request; taking it off the queue here means
        // the follow below sees only the screen started after the result.
        Intent request = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // Precondition: the screen has created its output file under files/camera before asking;
        // listFiles gives null if the folder is missing and files[0] needs one entry, and with
        // several the first listed gets the JPEG.
        File[] files = new File(camera.getFilesDir(), "camera").listFiles();
        try (FileOutputStream out = new FileOutputStream(files[0])) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // RESULT_OK is delivered with no data intent, as a camera app does when it wrote to a file
        // it was given.
        shadowOf(camera).receiveResult(request, Activity.RESULT_OK, null);
        return AppRun.follow(camera);
    }

    private static void drag(View view, PointF from, PointF to) {
        // One gesture: down at from, a move to to 10 ms later and up at to 20 ms later, all with
        // the same down time and meta state 0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to.x, to.y, 0));
    }

    /** Where a picture point shows on the polygon view (the picture drawn fit-centre). */
    private static PointF onView(PolygonView view, Bitmap picture, float x, float y) {
        // Fit-centre: the scale is the smaller of the two ratios and leftover space is split
        // evenly. Example: a 600 x 600 view and a 200 x 300 picture give scale min(3, 2) = 2, x
        // offset (600 - 400) / 2 = 100, y offset 0, so picture point (50, 100) lands at (200,
        // 200).
        float scale = Math.min((float) view.getWidth() / picture.getWidth(), (float) view.getHeight() / picture.getHeight());
        return new PointF((view.getWidth() - picture.getWidth() * scale) / 2 + x * scale,
                (view.getHeight() - picture.getHeight() * scale) / 2 + y * scale);
    }

    @Test
    public void documentIsCroppedSavedEncryptedAndShownInTheGrid() throws Exception {
        ChecklistActivity checklist = AppRun.open(ChecklistActivity.class);
        AppRun.click(checklist, R.id.scan_document_button);
        Activity crop = takePicture(AppRun.follow(checklist), paper());
        assertEquals(ImageCropActivity.class, crop.getClass());

        // rotate: the 300 x 200 picture stands 200 x 300, the black square now at (50..150, 100..200)
        AppRun.click(crop, R.id.btnImageRotate);
        // idleUntil polls while idling the main looper, and the bottom-right corner reading (200,
        // 300) shows the rotated picture is in place before any drag.
        PolygonView polygon = crop.findViewById(R.id.polygonView);
        AppRun.idleUntil(() -> polygon.getPoints().get(PolygonView.BOTTOM_RIGHT).equals(200f, 300f));

        // Only its size is used: onView needs the rotated picture's dimensions to map picture
        // points onto the view.
        Bitmap rotated = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        // Each row is fromX, fromY, toX, toY in picture pixels: the corners top-left, top-right,
        // bottom-left and bottom-right of the whole picture, each dragged onto the matching corner
        // of the black square.
        float[][] moves = {{0, 0, 50, 100}, {200, 0, 150, 100}, {0, 300, 50, 200}, {200, 300, 150, 200}};
        for (float[] m : moves) {
            drag(polygon, onView(polygon, rotated, m[0], m[1]), onView(polygon, rotated, m[2], m[3]));
        }
        // storage that takes no file: the crop screen says so and stays
        File documents = new File(context.getFilesDir(), "documents");
        // A plain file named documents takes the place of the folder the crop writes into, so the
        // save fails; the file is deleted afterwards so the second crop can succeed.
        documents.createNewFile();
        AppRun.click(crop, R.id.btnImageCrop);
        AppRun.idleUntil(() -> ScannerConstants.cropError.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(crop).peekNextStartedActivity());
        documents.delete();

        AppRun.click(crop, R.id.btnImageCrop);
        // A finished crop starts the next screen, so a queued intent marks completion; peek leaves
        // it in place for the follow below.
        AppRun.idleUntil(() -> shadowOf(crop).peekNextStartedActivity() != null);
        Bitmap cropped = GlobalVars.getInstance().getDocumentImage();
        // The crop covers the square alone: about 100 x 100 within 2 pixels per side, and pixels
        // sampled 10 in from the edges are opaque and dark, with red below 60.
        assertEquals(100, cropped.getWidth(), 2);
        assertEquals(100, cropped.getHeight(), 2);
        for (int[] p : new int[][]{{10, 10}, {90, 90}}) {
            int pixel = cropped.getPixel(p[0], p[1]);
            assertTrue(Color.alpha(pixel) == 255 && Color.red(pixel) < 60);
        }
        String documentFile = GlobalVars.getInstance().getDocumentFile();
        assertTrue(new File(context.getFilesDir(), "documents/" + documentFile).exists());

        Activity result = AppRun.follow(crop);
        AppRun.click(result, R.id.save_button);
        AppRun.idleUntil(() -> shadowOf(result).peekNextStartedActivity() != null);

        // Saving writes the draft: its first document is the file name kept in GlobalVars, and its
        // first encrypted entry names a file under files/encrypted whose text is lowercase hex of
        // at least 64 characters.
        Draft draft = DraftManager.getInstance(context.getFilesDir()).load();
        assertEquals(documentFile, draft.documents.get(0));
        String hex = new String(Files.readAllBytes(new File(context.getFilesDir(), "encrypted/" + draft.encrypted.get(0)).toPath()), StandardCharsets.UTF_8);
        assertTrue(hex.matches("[0-9a-f]{64,}"));
        GridView grid = AppRun.follow(result).findViewById(R.id.documents_grid);
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** Takes a photo from the checklist and saves it; returns the checklist it comes back to. */
    static ChecklistActivity photoOnChecklist(ChecklistActivity checklist) throws Exception {
        // The same camera step as above, but the photo button leads through StepTwoResultActivity,
        // whose save returns to the checklist.
        AppRun.click(checklist, R.id.take_photo_button);
        Activity preview = takePicture(AppRun.follow(checklist), paper());
        assertEquals(StepTwoResultActivity.class, preview.getClass());
        AppRun.click(preview, R.id.save_button);
        return (ChecklistActivity) AppRun.follow(preview);
    }

    @Test
    public void photoIsSavedIntoTheGridAndTheDraft() throws Exception {
        ChecklistActivity checklist = photoOnChecklist(AppRun.open(ChecklistActivity.class));

        // After a photo the file name is read through getDocumentFile as well; it lies under
        // files/photos and is the draft's first photo.
        String photoFile = GlobalVars.getInstance().getDocumentFile();
        assertTrue(new File(context.getFilesDir(), "photos/" + photoFile).exists());
        assertEquals(photoFile, DraftManager.getInstance(context.getFilesDir()).load().photos.get(0));
        assertEquals(1, GlobalVars.getInstance().getPhotos().size());
        GridView grid = checklist.findViewById(R.id.photos_grid);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void removingAPictureAfterConfirmingTakesItOutEverywhere() throws Exception {
        ChecklistActivity checklist = photoOnChecklist(AppRun.open(ChecklistActivity.class));
        GridView grid = checklist.findViewById(R.id.photos_grid);

        // The cell is built straight from the adapter rather than from the laid-out grid; its
        // remove button asks first, and only the positive answer takes the photo out of the grid,
        // GlobalVars and the draft.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.removeButton).performClick();
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, grid.getAdapter().getCount());
        assertTrue(GlobalVars.getInstance().getPhotos().isEmpty());
        assertTrue(DraftManager.getInstance(context.getFilesDir()).load().photos.isEmpty());
    }

    /** Grants what Home asks for, as the permission dialog would. */
    static void grantHomePermissions(HomeActivity home) {
        // The shadow grant comes first so permission checks inside the callback pass; the callback
        // gets request code 1 and result 0, which is PackageManager.PERMISSION_GRANTED, for each
        // of the three.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        home.onRequestPermissionsResult(1, permissions, new int[]{0, 0, 0});
    }

    @Test
    public void draftIsOfferedLoadedOrDeletedFromHome() throws Exception {
        HomeActivity home = AppRun.open(HomeActivity.class);
        // With no draft on disk the load button is off.
        assertFalse(home.findViewById(R.id.load_draft_button).isEnabled());

        Machine machine = GlobalVars.getInstance().getMachine();
        machine.setNumber("KU1234567");
        machine.setModel("Kosiarka KM-310");
        ChecklistActivity checklist = photoOnChecklist(AppRun.open(ChecklistActivity.class));
        AppRun.click(checklist, R.id.save_draft_button);

        // The second reset acts as a restart: singletons are cleared but the draft file in the
        // files dir stays, so the user has to be set again.
        AppRun.reset();
        GlobalVars.getInstance().setUser(new AppUser("jan.kowalski@example.com", "tajne1"));
        home = AppRun.open(HomeActivity.class);
        grantHomePermissions(home);
        // With a draft on disk load is on, and add asks first: the positive answer loads the draft
        // into GlobalVars (serial and one photo) and opens the checklist with the saved model.
        assertTrue(home.findViewById(R.id.load_draft_button).isEnabled());
        AppRun.click(home, R.id.add_machine_button);
        AppRun.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("KU1234567", GlobalVars.getInstance().getMachine().getNumber());
        assertEquals(1, GlobalVars.getInstance().getPhotos().size());
        ChecklistActivity loaded = (ChecklistActivity) AppRun.follow(home);
        assertEquals("Kosiarka KM-310", AppRun.text(loaded, R.id.model));

        // The load button loads the draft with no question and opens the checklist again.
        AppRun.click(home, R.id.load_draft_button);
        assertEquals(1, GlobalVars.getInstance().getPhotos().size());
        assertEquals(ChecklistActivity.class, AppRun.follow(home).getClass());

        // The negative answer to add deletes the draft file and starts from an empty machine,
        // whose number reads "".
        AppRun.click(home, R.id.add_machine_button);
        AppRun.answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(DraftManager.getInstance(context.getFilesDir()).exists());
        assertEquals("", GlobalVars.getInstance().getMachine().getNumber());
    }
}
