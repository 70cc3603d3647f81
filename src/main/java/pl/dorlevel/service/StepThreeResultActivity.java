/*
 * Shows the third step's summary: the current machine's model and serial number from GlobalVars,
 * today's date, the device location and previews of the captured documents and photos. On creation
 * it reads the last-known GPS or network location. When neither fine nor coarse access is granted,
 * it first asks for permission. If no fix is found, or permission is still pending, a
 * non-cancelable dialog asks the user to type a location. Both paths write the text into the
 * shared Machine and the coordinates view. Confirming moves to step four only once the machine
 * holds a location of at least three characters.
 */
package pl.dorlevel.service;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.dorlevel.service.Entity.Machine;

public class StepThreeResultActivity extends AppActivity {

    /**
     * gps_loc and network_loc hold each provider's last-known fix, and final_loc is the one
     * getLocation picked. latitude and longitude copy its coordinates, or become 0 when neither
     * provider had a fix.
     */
    LocationManager locationManager;
    Location gps_loc;
    Location network_loc;
    Location final_loc;
    double latitude;
    double longitude;
    TextView coordinates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_three_result);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        TextView model = findViewById(R.id.model_value);
        TextView serial_number = findViewById(R.id.number_value);
        Machine m = GlobalVars.getInstance().getMachine();
        // Without a machine the screen still builds, but an error is reported and, after 2000 ms,
        // step one opens and this activity finishes. The rest of onCreate runs in the meantime, so
        // the code below must cope with a null machine.
        if(m == null) {
            reportError("Wystąpił nieznany błąd, brak danych maszyny w kroku trzecim.");
            Toast.makeText(this, "Wystąpił błąd. Spróbuj ponownie.", Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                Intent intent = new Intent(this, StepOneActivity.class);
                startActivity(intent);
                finish();
            }, 2000);
        } else {
            model.setText(m.getModel());
            serial_number.setText(m.getNumber());
        }

        TextView date = findViewById(R.id.created_date);
        // Display only, as day.month.four-digit year; the date is not stored in the machine.
        date.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));

        coordinates = findViewById(R.id.coordinates);
        // locationManager must be set before getLocation, which reads both providers through it
        // and may open the manual-entry dialog at once.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        getLocation();

        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(view -> startActivities(new Intent[]{new Intent(getApplicationContext(), StepThreeActivity.class)}));

        Button continue_button = findViewById(R.id.confirm_button);
        continue_button.setOnClickListener(view -> {
            // m is the machine captured in onCreate. Its location comes from getLocation as "lat,
            // lon" or from the manual dialog, which enforces the same three-character minimum. A
            // null machine always falls through to the dialog.
            if(m != null && m.getLocation().length() >= 3) {
                startActivities(new Intent[]{new Intent(getApplicationContext(), StepFourActivity.class)});
            } else {
                getUserLocation();
            }
        });

        LinearLayout documentsListWrapper = findViewById(R.id.documentsList);
        // The removal handlers below change these same list objects, and an empty pair of lists
        // sends the user back to step two.
        final ArrayList<Bitmap> documents_list = GlobalVars.getInstance().getDocuments();
        final ArrayList<Bitmap> photos_list = GlobalVars.getInstance().getPhotos();

        LayoutInflater inflater = getLayoutInflater();

        if(documents_list != null) {
            // Each bitmap gets its own inflated row. Adding at index 0 shows rows in reverse list
            // order, and because photos are added after documents, photo rows end up above
            // document rows.
            for (final Bitmap bitmap : documents_list) {
                View document = inflater.inflate(R.layout.step_three_result_item, null);
                ImageView imageView = document.findViewById(R.id.preview);
                ImageButton remove = document.findViewById(R.id.removeButton);
                imageView.setImageBitmap(bitmap);
                remove.setOnClickListener(view -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage("Czy na pewno chcesz usunąć ten dokument?");
                    alertDialog.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // ArrayList.remove(Object) drops the first entry equal to this bitmap,
                            // and the matching row leaves the wrapper.
                            documents_list.remove(bitmap);
                            documentsListWrapper.removeView(document);
                            // Once no document and no photo remain, the user goes back to step two
                            // to capture again; a null photo list counts as empty.
                            if(documents_list.isEmpty() && (photos_list == null || photos_list.isEmpty())) {
                                startActivities(new Intent[]{new Intent(getApplicationContext(), StepTwoActivity.class)});
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Nie", (dialog, which) -> dialog.dismiss());
                    AlertDialog a = alertDialog.create();
                    a.show();
                });
                documentsListWrapper.addView(document, 0);
            }
        }

        if(photos_list != null) {
            for (final Bitmap bitmap : photos_list) {
                View document = inflater.inflate(R.layout.step_three_result_item, null);
                ImageView imageView = document.findViewById(R.id.preview);
                ImageButton remove = document.findViewById(R.id.removeButton);
                imageView.setImageBitmap(bitmap);
                remove.setOnClickListener(view -> {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage("Czy na pewno chcesz usunąć to zdjęcie?");
                    alertDialog.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            photos_list.remove(bitmap);
                            documentsListWrapper.removeView(document);
                            // Same check as in the document handler, with the roles swapped: a
                            // null document list counts as empty.
                            if((documents_list == null || documents_list.isEmpty()) && photos_list.isEmpty()) {
                                startActivities(new Intent[]{new Intent(getApplicationContext(), StepTwoActivity.class)});
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Nie", (dialog, which) -> dialog.dismiss());
                    AlertDialog a = alertDialog.create();
                    a.show();
                });
                documentsListWrapper.addView(document, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the one getLocation sends, is handled. permissions and grantResults
        // are parallel arrays, so index i pairs each name with its result.
        switch (requestCode) {
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    // Only a fine-location grant retries getLocation. A coarse-only grant does
                    // nothing here, although getLocation itself accepts coarse access.
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            getLocation();
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    private void getLocation() {

        // At least one of fine or coarse access is needed. When both are missing, the request is
        // sent and the manual dialog opens right away, because the answer arrives later through
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            getUserLocation();
        } else {
            try {
                // getLastKnownLocation returns a cached fix, or null when that provider has none;
                // it does not wait for a new fix.
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                reportError("Nie można pobrać lokalizacji: " + e.getMessage());
                e.printStackTrace();
            }

            // GPS wins when both fixes exist. With neither, both coordinates become 0, which the
            // check below treats as no location.
            if (gps_loc != null) {
                final_loc = gps_loc;
                latitude = final_loc.getLatitude();
                longitude = final_loc.getLongitude();
            }
            else if (network_loc != null) {
                final_loc = network_loc;
                latitude = final_loc.getLatitude();
                longitude = final_loc.getLongitude();
            }
            else {
                reportError("Nie można pobrać lokalizacji");
                latitude = 0;
                longitude = 0;
            }

            Machine m = GlobalVars.getInstance().getMachine();

            if(m != null && latitude != 0 && longitude != 0) {
                // The machine stores the raw decimal pair, for example "52.2297, 21.0122", while
                // the screen shows the degrees-minutes-seconds form.
                m.setLocation(latitude + ", " + longitude);
                coordinates.setText(convertDMS(latitude, longitude));
                enableNextButton();
            } else {
                getUserLocation();
            }

            // Writes the machine back into GlobalVars, also when it is null.
            GlobalVars.getInstance().setMachine(m);
        }
    }

    private void getUserLocation() {
        // The dialog cannot be cancelled and offers only the Save button. Input shorter than three
        // characters just shows a toast and leaves the machine and the coordinates view unchanged.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Nie można pobrać lokalizacji");
        alert.setMessage("Wpisz lokalizację poniżej:");
        alert.setCancelable(false);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setNeutralButton("Zapisz", (dialog, whichButton) -> {
            if(input.getText().toString().length() >= 3) {
                Machine m = GlobalVars.getInstance().getMachine();
                // With no machine the screen is already on its way back to step one
                if (m != null) {
                    m.setLocation(input.getText().toString());
                }
                GlobalVars.getInstance().setMachine(m);
                // The typed text is shown as entered, without conversion to degrees.
                coordinates.setText(input.getText().toString());
                dialog.dismiss();
            } else {
                Toast.makeText(this, "Wpisz lokalizację", Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void enableNextButton() {
        Button b = findViewById(R.id.confirm_button);
        b.setEnabled(true);
        b.setBackground(getResources().getDrawable(R.drawable.rounded_button));
    }

    /**
     * Truncates one coordinate to whole degrees, minutes and seconds, and drops the sign;
     * convertDMS adds the hemisphere letter. Example: for 52.2297, the degrees are 52, then
     * 0.2297×60 = 13.782 gives 13 minutes and 0.782×60 = 46.92 gives 46 seconds, so the result is
     * 52° 13' 46".
     */
    private String toDegreesMinutesAndSeconds(Double coordinates) {

        double absolute = Math.abs(coordinates);
        int degrees = (int) Math.floor(absolute);
        double degreesDecimal = absolute - degrees;
        double minutesNotTruncated = (degreesDecimal) * 60;
        int minutes = (int) Math.floor(minutesNotTruncated);
        int seconds = (int) Math.floor((minutesNotTruncated - minutes) * 60);
        return degrees + "°" + " " + minutes + "'" + " " + seconds + "\"";
    }

    /**
     * Builds two lines, latitude then longitude, choosing the letter by sign, so zero counts as N
     * or E. Example: (52.2297, -21.0122) gives 52° 13' 46" N and 21° 0' 43" W.
     */
    private String convertDMS(double latitude, double longitude) {
        return toDegreesMinutesAndSeconds(latitude) + ((latitude >= 0) ? " N" : " S") + "\n" + toDegreesMinutesAndSeconds(longitude) + ((longitude >= 0) ? " E" : " W");
    }
}
