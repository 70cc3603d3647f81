/*
 * Stand-in for the document-scanner library, which no registry serves: the picture handed to the
 * crop screen and the texts it shows on failure.
 */
package com.labters.documentscanner.helpers;

import android.graphics.Bitmap;

public class ScannerConstants {
    public static Bitmap selectedImageBitmap;
    public static String cropError = "Nie można przyciąć zdjęcia. Zaznacz dokument jeszcze raz.";
    public static String imageError = "Nie wybrano zdjęcia. Spróbuj ponownie.";
}
