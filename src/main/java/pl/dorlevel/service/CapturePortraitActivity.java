/*
 * Subclass of the barcode library's CaptureActivity that adds no behavior of its own.
 */
package pl.dorlevel.service;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CapturePortraitActivity extends CaptureActivity {

}
