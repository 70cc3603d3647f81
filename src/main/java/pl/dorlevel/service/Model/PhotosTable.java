/*
 * Stores photo images as blobs in the photos table of the shared app database and reads them back
 * for one machine at a time. Unlike DocumentsTable it creates its own table in onCreate, using the
 * same layout MachinesTable declares for photos, and IF NOT EXISTS keeps the two definitions from
 * clashing. add encodes a bitmap through Image into a row; getAllPhotos decodes each stored blob
 * back into a Photo.
 */
package pl.dorlevel.service.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pl.dorlevel.service.AppConstants;
import pl.dorlevel.service.Entity.Photo;
import pl.dorlevel.service.Util.Image;

public class PhotosTable extends SQLiteOpenHelper {

    public static final String DB_NAME = AppConstants.DB_NAME;
    private static final int DB_VERSION = AppConstants.DB_VERSION;
    public static final String TABLE_PHOTOS = "photos";
    public static final String KEY_ID = "id";
    public static final String KEY_MACHINE_ID = "machine_id";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CREATED = "created";


    public PhotosTable(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column definitions must match CREATE_PHOTOS_TABLE in MachinesTable, because either
        // helper's onCreate may be the one that builds the table.
        String CREATE_PHOTOS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PHOTOS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_MACHINE_ID + " TEXT,"
                + KEY_CONTENT + " BLOB,"
                + KEY_CREATED + " TEXT)";

        db.execSQL(CREATE_PHOTOS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only creates the photos table if missing; existing rows and columns are kept.
        onCreate(db);
    }

    // Adding new photo
    public long add(Photo photo) {
        // Stores the encoded bitmap and machine id; created is not set and stays null. Returns the
        // new row id, or -1 when insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        byte[] bytes = Image.getBitmapAsByteArray(photo.getImage());

        ContentValues values = new ContentValues();
        values.put(KEY_MACHINE_ID, photo.getMachineId());
        values.put(KEY_CONTENT, bytes);

        // Inserting row
        long insertId = db.insert(TABLE_PHOTOS, null, values);
        db.close();

        // return id
        return insertId;
    }

    // Getting all photos of a machine
    public List<Photo> getAllPhotos(long machineId) {
        List<Photo> photosList = new ArrayList<Photo>();

        // Increase cursor window size
        try {
            // Same process-wide reflection change to a 104857600-byte CursorWindow as in
            // DocumentsTable, with the same fallback of printing the error and keeping the default
            // size.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);

            field.set(null, 100 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Select photos of the machine
        SQLiteDatabase db = this.getWritableDatabase();
        // machineId is passed as its decimal string, matching the TEXT machine_id column.
        Cursor cursor = db.query(TABLE_PHOTOS, new String[]{
                KEY_ID,
                KEY_MACHINE_ID,
                KEY_CONTENT,
                KEY_CREATED
        }, KEY_MACHINE_ID + "=?", new String[]{String.valueOf(machineId)}, null, null, null, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Photo photo = new Photo();
                photo.setId(cursor.getLong(0));
                // machine_id is stored as TEXT, so it is parsed back to long here.
                photo.setMachineId(Long.parseLong(cursor.getString(1)));

                byte[] imageBytes = cursor.getBlob(2);

                // Rows with a null blob are skipped, so the list can be shorter than the number of
                // matching rows.
                if (imageBytes != null) {
                    photo.setImage(Image.getBitmapFromByteArray(imageBytes));

                    // Adding photo to list
                    photosList.add(photo);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return photo list
        return photosList;
    }

}
