package pl.dorlevel.service.Entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A machine's document or, as Photo, photo: a table row, or a draft's file name under the files dir.
 */
public class Document {
    private long id;
    private long machineId;
    private Bitmap image;
    private String filename;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMachineId() {
        return machineId;
    }

    public void setMachineId(long machineId) {
        this.machineId = machineId;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    // Decodes dir/filename into image; false when the file is missing or not a picture
    public boolean loadFile(File dir) {
        image = BitmapFactory.decodeFile(new File(dir, filename).getAbsolutePath());
        return image != null;
    }
}
