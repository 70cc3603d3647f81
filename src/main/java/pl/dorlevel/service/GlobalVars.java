/*
 * Lazily created singleton through which the screens pass state: the user, the machine in progress
 * with its document and photo bitmaps, and one picture slot with its file name and a flag saying
 * whether it is a photo. Nothing here is written to storage, so values last only while the process
 * lives and callers persist what must survive. The getters hand out the stored objects and lists
 * themselves, so changes made through them change the shared state.
 */
package pl.dorlevel.service;

import android.graphics.Bitmap;

import java.util.ArrayList;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;

/**
 * App-wide state shared by the screens: the logged-in user, the machine being registered with its
 * documents and photos, and the picture that the camera or crop screen hands on.
 */
public class GlobalVars {

    private static GlobalVars instance = null;
    /**
     * Kept on the class rather than the instance, read and written through the static accessors.
     */
    private static boolean gpsPromptClosed = false;

    private AppUser user;
    private Machine machine;
    /**
     * Null until the first addDocument or setDocuments, so getDocuments can return null.
     */
    private ArrayList<Bitmap> documents;
    /**
     * Null until the first addPhoto or setPhotos, like documents.
     */
    private ArrayList<Bitmap> photos;
    /**
     * Picture passed from the camera or crop screen to the next one; CustomCameraActivity sets it
     * for photos.
     */
    private Bitmap documentImage;
    /**
     * A bare file name, not a path; CustomCameraActivity stores only photo.getName().
     */
    private String documentFile;
    /**
     * Read by CustomCameraActivity to choose between cropping as a document and saving as a photo;
     * the default false means document.
     */
    private boolean documentImageIsPhoto;
    private String scannedUrl;

    public static GlobalVars getInstance() {
        if (instance == null) {
            instance = new GlobalVars();
        }

        return instance;
    }

    public static boolean getGpsPromptClosed() {
        return gpsPromptClosed;
    }

    public static void setGpsPromptClosed(boolean closed) {
        gpsPromptClosed = closed;
    }

    public AppUser getUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
    }

    public Machine getMachine() {
        return machine;
    }

    public void setMachine(Machine machine) {
        this.machine = machine;
    }

    public ArrayList<Bitmap> getDocuments() {
        return documents;
    }

    public void setDocuments(ArrayList<Bitmap> documents) {
        this.documents = documents;
    }

    /**
     * Creates the list on first use, so adding needs no prior setDocuments.
     */
    public void addDocument(Bitmap document) {
        if (documents == null) {
            documents = new ArrayList<>();
        }

        documents.add(document);
    }

    public ArrayList<Bitmap> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Bitmap> photos) {
        this.photos = photos;
    }

    /**
     * Same lazy creation as addDocument.
     */
    public void addPhoto(Bitmap photo) {
        if (photos == null) {
            photos = new ArrayList<>();
        }

        photos.add(photo);
    }

    public Bitmap getDocumentImage() {
        return documentImage;
    }

    public void setDocumentImage(Bitmap documentImage) {
        this.documentImage = documentImage;
    }

    public String getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(String documentFile) {
        this.documentFile = documentFile;
    }

    public boolean getDocumentImageIsPhoto() {
        return documentImageIsPhoto;
    }

    public void setDocumentImageIsPhoto(boolean documentImageIsPhoto) {
        this.documentImageIsPhoto = documentImageIsPhoto;
    }

    public String getScannedUrl() {
        return scannedUrl;
    }

    public void setScannedUrl(String scannedUrl) {
        this.scannedUrl = scannedUrl;
    }

}
