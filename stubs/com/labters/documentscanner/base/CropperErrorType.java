/*
 * Stand-in for the document-scanner library, which no registry serves: the crop error types that
 * the app's crop screen tells apart.
 */
package com.labters.documentscanner.base;

public enum CropperErrorType {
    CROP_ERROR
}
