/*
 * Persists one in-progress draft as JSON in a file named draft inside a drafts subfolder of the
 * directory passed on first use. A process-wide singleton holds that file; every mutator loads the
 * whole draft, changes one field or list, and writes the whole draft back, so each call is a
 * read-modify-write with no locking between callers. remove deletes the draft file and, only when
 * that succeeds, empties the photos, documents and encrypted folders beside drafts.
 */
package pl.dorlevel.service.Helper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import pl.dorlevel.service.Entity.Draft;
import pl.dorlevel.service.Entity.Machine;

public class DraftManager {

    private static DraftManager instance = null;
    private static File dir;
    private File file;

    /**
     * fileDir is used only on the first call; later calls return the existing instance and ignore
     * their argument.
     */
    public static DraftManager getInstance(File fileDir) {
        if(instance == null) {
            dir = fileDir;
            instance = new DraftManager();
        }

        return instance;
    }

    /**
     * Depends on getInstance having set dir first; mkdir creates only the last level, so dir
     * itself must already exist.
     */
    private DraftManager() {
        File draftsDir = new File(dir, "drafts");

        if (!draftsDir.exists()) {
            draftsDir.mkdir();
        }

        try {
            // Only builds the path; the file appears on disk at the first save.
            this.file = new File(draftsDir, "draft");
        } catch (Exception e) {
            Log.e("@DraftManager", "file create " + e.getMessage());
        }
    }

    // Load draft file content into Draft object
    public Draft load() {
        // If the file is missing or unreadable the error is logged and this empty Draft, with
        // every field null, is returned instead.
        Draft draft = new Draft();
        // Lenient mode lets Gson accept slightly malformed JSON instead of throwing.
        Gson gson = new GsonBuilder().setLenient().create();

        try (BufferedReader reader = new BufferedReader(new FileReader(this.file))) {
            draft = gson.fromJson(reader, Draft.class);
        } catch (Exception e) {
            Log.e("@DraftManager", "file read error " + e.getMessage());
        }

        return draft;
    }

    private String readFile() {
        String draftContent = "";

        try {
            BufferedReader br = new BufferedReader(new FileReader(this.file));

            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[10];

            while(br.read(buffer) != -1) {
                sb.append(new String(buffer));
                buffer = new char[10];
            }

            br.close();
            draftContent = sb.toString().trim();
        } catch (Exception e) {
            Log.e("@DraftManager", "file read error " + e.getMessage());
        }

        return draftContent;
    }

    /**
     * A null machine leaves both the draft and the file untouched.
     */
    public void updateMachine(Machine machine) {
        Draft draft = this.load();

        if (machine != null) {
            draft.machine = machine;
            this.save(draft);
        }
    }

    /**
     * The path is appended even if already listed, so duplicates are kept in insertion order.
     */
    public void addPhoto(String path) {
        Draft draft = this.load();

        // Lists are null in a fresh or partly filled draft, so the list is created before the
        // first append.
        if (draft.photos == null) {
            draft.photos = new ArrayList<>();
        }

        draft.photos.add(path);
        this.save(draft);
    }

    public void addDocument(String path) {
        Draft draft = this.load();

        if (draft.documents == null) {
            draft.documents = new ArrayList<>();
        }

        draft.documents.add(path);
        this.save(draft);
    }

    /**
     * Same load, create-if-null, append and save sequence as addPhoto, for the encrypted list.
     */
    public void addEncrypted(String path) {
        Draft draft = this.load();

        if (draft.encrypted == null) {
            draft.encrypted = new ArrayList<>();
        }

        draft.encrypted.add(path);
        this.save(draft);
    }


    /**
     * Replaces the file contents (append is false) with the whole draft as JSON; Gson's default
     * settings leave null fields out. A write failure is only logged, so callers cannot tell it
     * happened.
     */
    public void save(Draft draft) {
        try {
            Gson gson = new Gson();
            String draftJsonContent = gson.toJson(draft);

            FileWriter fwriter = new FileWriter(this.file, false);
            fwriter.append(draftJsonContent);

            fwriter.flush();
            fwriter.close();
        } catch (Exception e) {
            Log.e("@DraftManager", "file write error " + e.getMessage());
        }
    }

    public boolean remove() {
        // The folders are emptied only after the draft file is deleted; if it is absent or cannot
        // be deleted, nothing is cleared and false is returned.
        if (this.file.exists() && this.file.delete()) {
            File photosDir = new File(dir, "photos");
            File documentsDir = new File(dir, "documents");
            File encryptedDir = new File(dir, "encrypted");

            // Clear photos folder
            if (photosDir.exists()) {
                // Only entries directly inside each folder are deleted; the folders themselves
                // stay.
                for (File file : photosDir.listFiles()) {
                    file.delete();
                }
            }

            // Clear documents folder
            if (documentsDir.exists()) {
                for (File file : documentsDir.listFiles()) {
                    file.delete();
                }
            }

            // Clear encrypted folder
            if (encryptedDir.exists()) {
                for (File file : encryptedDir.listFiles()) {
                    file.delete();
                }
            }

            return true;
        } else {
            Log.e("@DraftManager", "file delete error");
        }

        return false;
    }

    public boolean exists() {
        return this.file.exists();
    }

}
