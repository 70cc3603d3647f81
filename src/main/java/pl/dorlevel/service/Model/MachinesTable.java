/*
 * Creates the shared app database schema and offers read and write helpers for the machines table.
 * onCreate builds three tables, machines plus documents and photos using the column names from
 * DocumentsTable and PhotosTable, with CREATE TABLE IF NOT EXISTS so repeating it does not fail.
 * add and the delete methods close the database afterwards, while the query methods close only
 * their cursor. Documents and photos refer to a machine only through its id stored as text in
 * machine_id, with no foreign keys, so removing a machine leaves its documents and photos unless
 * deleteDocuments and deletePhotos are also called.
 */
package pl.dorlevel.service.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import pl.dorlevel.service.AppConstants;
import pl.dorlevel.service.Entity.Machine;

public class MachinesTable extends SQLiteOpenHelper {

    /**
     * Same name and version as DocumentsTable and PhotosTable, so all three helpers open one
     * database file.
     */
    private static final String DB_NAME = AppConstants.DB_NAME;
    private static final int DB_VERSION = AppConstants.DB_VERSION;
    private static final String TABLE_MACHINES = "machines";
    private static final String KEY_ID = "id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MODEL = "model";
    private static final String KEY_YEAR = "year";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_CREATED = "created";
    private static final String KEY_SYNCED = "synced";


    public MachinesTable(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // synced is an INTEGER that the readers treat as true only when it equals 1.
        String CREATE_MACHINES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MACHINES + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NUMBER + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_TYPE + " TEXT,"
                + KEY_MODEL + " TEXT,"
                + KEY_YEAR + " TEXT,"
                + KEY_LOCATION + " TEXT,"
                + KEY_SYNCED + " INTEGER,"
                + KEY_CREATED + " TEXT)";

        // machine_id is TEXT here and in photos, so ids are stored as strings such as "7" and
        // readers parse them back to numbers.
        String CREATE_DOCUMENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + DocumentsTable.TABLE_DOCUMENTS + "("
                + DocumentsTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DocumentsTable.KEY_MACHINE_ID + " TEXT,"
                + DocumentsTable.KEY_CONTENT + " BLOB,"
                + DocumentsTable.KEY_CREATED + " TEXT)";

        String CREATE_PHOTOS_TABLE = "CREATE TABLE IF NOT EXISTS " + PhotosTable.TABLE_PHOTOS + "("
                + PhotosTable.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PhotosTable.KEY_MACHINE_ID + " TEXT,"
                + PhotosTable.KEY_CONTENT + " BLOB,"
                + PhotosTable.KEY_CREATED + " TEXT)";

        db.execSQL(CREATE_MACHINES_TABLE);
        db.execSQL(CREATE_DOCUMENTS_TABLE);
        db.execSQL(CREATE_PHOTOS_TABLE);
    }

    /**
     * Drops nothing and alters no columns; it only creates tables still missing, so existing rows
     * survive a version bump.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    // Adding new machine
    public long add(Machine machine) {
        // id is left out so AUTOINCREMENT assigns it, and created comes from the machine rather
        // than the database. Returns the new id, or -1 when insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, machine.getName());
        values.put(KEY_NUMBER, machine.getNumber());
        values.put(KEY_TYPE, machine.getType());
        values.put(KEY_MODEL, machine.getModel());
        values.put(KEY_YEAR, machine.getYear());
        values.put(KEY_CREATED, machine.getCreated());
        values.put(KEY_LOCATION, machine.getLocation());
        values.put(KEY_SYNCED, machine.getSynced());

        // Inserting row
        long insertId = db.insert(TABLE_MACHINES, null, values);
        db.close();

        return insertId;
    }

    // Getting single machine by number
    public Machine getMachine(String number) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The indexes read below follow this projection, not the table's column order, so the two
        // must change together; the same projection is repeated in the other getMachine and in
        // getAllMachines.
        Cursor cursor = db.query(TABLE_MACHINES, new String[]{
                KEY_ID,
                KEY_NUMBER,
                KEY_TYPE,
                KEY_MODEL,
                KEY_YEAR,
                KEY_CREATED,
                KEY_LOCATION,
                KEY_SYNCED,
                KEY_NAME
        }, KEY_NUMBER + "=?",
                new String[]{number}, null, null, null, null);

        // number is not unique in the schema; if several rows share it, the first row returned is
        // used, and no match gives null.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();

            Machine machine = new Machine();
            machine.setId(cursor.getInt(0));
            machine.setNumber(cursor.getString(1));
            machine.setType(cursor.getString(2));
            machine.setModel(cursor.getString(3));
            machine.setYear(cursor.getString(4));
            machine.setCreated(cursor.getString(5));
            machine.setLocation(cursor.getString(6));
            // Only a stored 1 reads as synced; any other value reads as false.
            machine.setSynced(cursor.getInt(7) == 1);
            machine.setName(cursor.getString(8));
            cursor.close();

            // return machine
            return machine;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    // Getting single machine
    public Machine getMachine(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_MACHINES, new String[]{
                KEY_ID,
                KEY_NUMBER,
                KEY_TYPE,
                KEY_MODEL,
                KEY_YEAR,
                KEY_CREATED,
                KEY_LOCATION,
                KEY_SYNCED,
                KEY_NAME
        }, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        // moveToFirst in this condition also positions the cursor on the matching row used below;
        // no matching id gives null.
        if (cursor != null && !cursor.moveToFirst()) {
            // No machine with this id
            cursor.close();
            return null;
        }

        Machine machine = new Machine();
        // The id comes from the argument; it equals the row's id because the query matched on it.
        machine.setId(id);
        machine.setNumber(cursor.getString(1));
        machine.setType(cursor.getString(2));
        machine.setModel(cursor.getString(3));
        machine.setYear(cursor.getString(4));
        machine.setCreated(cursor.getString(5));
        machine.setLocation(cursor.getString(6));
        machine.setSynced(cursor.getInt(7) == 1);
        machine.setName(cursor.getString(8));
        cursor.close();

        // return machine
        return machine;
    }

    // Getting All machines
    public List<Machine> getAllMachines() {
        List<Machine> machinesList = new ArrayList<Machine>();

        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        // No selection and no ordering, so every row comes back in whatever order SQLite yields.
        Cursor cursor = db.query(TABLE_MACHINES, new String[]{
                KEY_ID,
                KEY_NUMBER,
                KEY_TYPE,
                KEY_MODEL,
                KEY_YEAR,
                KEY_CREATED,
                KEY_LOCATION,
                KEY_SYNCED,
                KEY_NAME
        }, null, null, null, null, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Machine machine = new Machine();
                // The id is read as text and parsed, which round-trips any integer id.
                machine.setId(Integer.parseInt(cursor.getString(0)));
                machine.setNumber(cursor.getString(1));
                machine.setType(cursor.getString(2));
                machine.setModel(cursor.getString(3));
                machine.setYear(cursor.getString(4));
                machine.setCreated(cursor.getString(5));
                machine.setLocation(cursor.getString(6));
                machine.setSynced(cursor.getInt(7) == 1);
                machine.setName(cursor.getString(8));

                // Adding machine to list
                machinesList.add(machine);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return machine list
        return machinesList;
    }

    // Updating single machine
    public int updateMachine(Machine machine) {
        // Overwrites every column except id on the row whose id matches, and returns the number of
        // rows changed, 0 when no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, machine.getName());
        values.put(KEY_NUMBER, machine.getNumber());
        values.put(KEY_TYPE, machine.getType());
        values.put(KEY_MODEL, machine.getModel());
        values.put(KEY_YEAR, machine.getYear());
        values.put(KEY_CREATED, machine.getCreated());
        values.put(KEY_LOCATION, machine.getLocation());
        values.put(KEY_SYNCED, machine.getSynced());

        // updating row
        return db.update(TABLE_MACHINES, values, KEY_ID + " = ?",
                new String[]{String.valueOf(machine.getId())});
    }

    // Deleting single machine
    public void deleteMachine(Machine machine) {
        // Deletes only the machines row with this id; nothing cascades to documents or photos.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MACHINES, KEY_ID + " = ?",
                new String[]{String.valueOf(machine.getId())});
        db.close();
    }

    // Deleting documents of a machine
    public void deleteDocuments(Machine machine) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every documents row whose machine_id equals this machine's id given as a decimal
        // string.
        db.delete(DocumentsTable.TABLE_DOCUMENTS, DocumentsTable.KEY_MACHINE_ID + " = ?",
                new String[]{String.valueOf(machine.getId())});
        db.close();
    }

    // Deleting photos of a machine
    public void deletePhotos(Machine machine) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every photos row whose machine_id equals this machine's id given as a decimal
        // string.
        db.delete(PhotosTable.TABLE_PHOTOS, PhotosTable.KEY_MACHINE_ID + " = ?",
                new String[]{String.valueOf(machine.getId())});
        db.close();
    }

    // Get machines count
    public int getMachinesCount() {
        // Counts by fetching every row and asking the cursor for its size rather than running
        // COUNT(*).
        String countQuery = "SELECT  * FROM " + TABLE_MACHINES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();

        cursor.close();

        // return count
        return count;
    }
}
