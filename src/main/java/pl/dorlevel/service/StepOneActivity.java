/*
 * Entry screen of the machine flow, where the user either skips to manual entry or scans a code
 * with the ZXing integration. onCreate wires the back, skip and scan buttons. onActivityResult
 * turns a scan into a new Machine in GlobalVars and opens StepOneFormActivity.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import pl.dorlevel.service.Entity.Machine;

public class StepOneActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout.
        setContentView(R.layout.activity_step_one);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        // Back button event.
        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivities(new Intent[]{intent});
        });


        // Skip button event
        Button skip = findViewById(R.id.skip_button);
        skip.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), StepOneFormActivity.class);
            startActivities(new Intent[]{intent});
        });

        // Scan button event.
        Button scanQr = findViewById(R.id.scan_qr_code_button);
        scanQr.setOnClickListener(v -> {
            // The scanner accepts all code types, uses camera 0 and the portrait capture activity,
            // and has beep and barcode-image saving off. Its answer comes back through
            // onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("Scan");
            integrator.setCameraId(0);
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(false);
            integrator.setCaptureActivity(CapturePortraitActivity.class);
            integrator.initiateScan();
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed on to super.
        IntentResult result= IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {

           // Null contents means the scan was cancelled, so no machine is created and the user
           // stays on this screen.
           if (result.getContents() == null) {

                Log.e("Scan*******", "Cancelled scan");
                reportError("Anulowano skanowanie dokumentu");

            } else {

                Log.e("Scan", "Scanned");

                GlobalVars globalVars = GlobalVars.getInstance();

                String contents = result.getContents();

                Machine machine = new Machine();

                // Every occurrence of the two URL prefixes from AppConstants is removed, so a code
                // holding a link leaves only the serial number. For example, prefix plus "123"
                // gives "123", while plain codes pass through unchanged.
                String serialNumber = contents.replace(AppConstants.KUHN_SN_URL, "").replace(AppConstants.RAUCH_SN_URL, "");

                machine.setNumber(serialNumber);

                globalVars.setScannedUrl(serialNumber);
                // A new Machine replaces whatever machine GlobalVars held, so values entered
                // earlier are dropped.
                globalVars.setMachine(machine);

                Intent intent = new Intent(getApplicationContext(), StepOneFormActivity.class);
                startActivities(new Intent[]{intent});

           }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
