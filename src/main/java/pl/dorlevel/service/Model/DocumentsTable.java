/*
 * Stores document images as blobs in the documents table of the shared app database, one row per
 * image tagged with a machine id. It uses the same DB_NAME and DB_VERSION as MachinesTable and
 * PhotosTable; since SQLiteOpenHelper runs onCreate only for a new database file, the table exists
 * only if MachinesTable's onCreate was the one that ran. getAllDocuments decodes each stored blob
 * back into a bitmap on the Document.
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
import pl.dorlevel.service.Entity.Document;
import pl.dorlevel.service.Util.Image;

public class DocumentsTable extends SQLiteOpenHelper {

    public static final String DB_NAME = AppConstants.DB_NAME;
    private static final int DB_VERSION = AppConstants.DB_VERSION;
    public static final String TABLE_DOCUMENTS = "documents";
    public static final String KEY_ID = "id";
    public static final String KEY_MACHINE_ID = "machine_id";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CREATED = "created";


    public DocumentsTable(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // The documents table is created by MachinesTable
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Calls the empty onCreate, so a version bump first handled by this helper changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    // Adding new document
    public long add(Document document) {
        // Encodes the bitmap with Image and stores it with the machine id; created is not set and
        // stays null. Returns the new row id, or -1 when insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        byte[] bytes = Image.getBitmapAsByteArray(document.getImage());

        ContentValues values = new ContentValues();
        values.put(KEY_MACHINE_ID, document.getMachineId());
        values.put(KEY_CONTENT, bytes);

        // Inserting row
        long insertId = db.insert(TABLE_DOCUMENTS, null, values);
        db.close();

        return insertId;
    }

    // Getting all documents of a machine
    public List<Document> getAllDocuments(long machineId) {
        List<Document> documentsList = new ArrayList<Document>();

        // Increase cursor window size
        try {
            // Raises the process-wide CursorWindow size by reflection to 100 * 1024 * 1024 =
            // 104857600 bytes so rows holding large blobs fit in one window; if the hidden field
            // is missing or blocked, the stack trace is printed and the default size stays. The
            // change persists after this method returns.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);

            field.set(null, 100 * 1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Select documents of the machine
        SQLiteDatabase db = this.getWritableDatabase();
        // machineId is passed as its decimal string, the same text form the TEXT machine_id column
        // holds.
        Cursor cursor = db.query(TABLE_DOCUMENTS, new String[]{
                KEY_ID,
                KEY_MACHINE_ID,
                KEY_CONTENT,
                KEY_CREATED
        }, KEY_MACHINE_ID + "=?", new String[]{String.valueOf(machineId)}, null, null, null, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Document document = new Document();
                document.setId(cursor.getLong(0));
                // machine_id is a TEXT column, so it is read as a string and parsed back to long.
                document.setMachineId(Long.parseLong(cursor.getString(1)));

                byte[] imageBytes = cursor.getBlob(2);

                // Rows with a null blob are skipped, so the list can be shorter than the number of
                // matching rows.
                if (imageBytes != null) {
                    document.setImage(Image.getBitmapFromByteArray(imageBytes));

                    // Adding document to list
                    documentsList.add(document);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return document list
        return documentsList;
    }

}
