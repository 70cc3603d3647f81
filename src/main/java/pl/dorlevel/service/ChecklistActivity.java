/*
 * Drives the machine checklist screen. It takes a machine from the shared GlobalVars object or,
 * failing that, from the saved draft. updateView turns the machine's number, model and location,
 * plus the shared photo and document lists, into five check marks and an enabled or disabled save
 * button. Location comes from the device's last known fix or from dragging the map marker, and a
 * QR scan starts a new machine whose model is fetched by a background POST. Each change of number,
 * model or location is written to the draft through getDraftManager before the screen is redrawn.
 */
package pl.dorlevel.service;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Helper.ApiManager;
import pl.dorlevel.service.Helper.DraftManager;
import pl.dorlevel.service.UI.WorkaroundMapFragment;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class ChecklistActivity extends AppActivity implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

	private static final int REQUEST_CROP = 3;
	private static final int CAMERA_CAPTURE_DOCUMENT = 1;
	private static final int CAMERA_CAPTURE_PHOTO = 2;
	private static final int SCAN_QR_CODE = 4;

	Button enterCodeButton;
	Button qrButton;
	Button photoButton;
	Button documentButton;
	Button locationButton;
	TextView createdDateText;
	TextView numberText;
	TextView modelText;
	NestedScrollView scrollView;
	TextView header1;
	TextView header2;
	TextView location;
	ImageButton check1;
	ImageButton check2;
	ImageButton check3;
	ImageButton check4;
	ImageButton check5;
	ImageButton saveButton;
	SupportMapFragment mapFragment;

	/**
	 * Created on the first onMapReady and moved on later calls, so the map keeps a single machine
	 * marker.
	 */
	Marker marker;
	/**
	 * Position shown on the map. It is null when the machine has no stored location, and it must
	 * be set before getMapAsync is called because onMapReady reads it.
	 */
	LatLng latLng;
	GridView photosGrid;
	GridView documentsGrid;


	LocationManager locationManager;
	Location gps_loc;
	Location network_loc;
	Location final_loc;
	/**
	 * Last parsed or fetched coordinates, shared between updateView and getLocation.
	 */
	double latitude ;
	double longitude ;

	String currentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checklist);
		location = findViewById(R.id.location);
		locationButton = findViewById(R.id.new_location);
		createdDateText = findViewById(R.id.created_date);
		enterCodeButton = findViewById(R.id.enter_code_button);
		qrButton = findViewById(R.id.scan_qr_code_button);
		modelText = findViewById(R.id.model);
		numberText = findViewById(R.id.number);
		documentButton = findViewById(R.id.scan_document_button);
		photoButton = findViewById(R.id.take_photo_button);
		scrollView = findViewById(R.id.scrollView);
		header1 = findViewById(R.id.header1);
		header2 = findViewById(R.id.header2);
		check1 = findViewById(R.id.check1);
		check2 = findViewById(R.id.check2);
		check3 = findViewById(R.id.check3);
		check4 = findViewById(R.id.check4);
		check5 = findViewById(R.id.check5);
		photosGrid = findViewById(R.id.photos_grid);
		documentsGrid = findViewById(R.id.documents_grid);
		saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(v -> {
			startActivities(new Intent[]{new Intent(getApplicationContext(), StepFourResultActivity.class)});
		});

		mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
			@Override
			public void onTouch() {
				// While a finger is on the map, the enclosing scroll view is told not to take over
				// the touch, so drags pan the map instead of scrolling the page.
				scrollView.requestDisallowInterceptTouchEvent(true);
			}
		});

		locationButton.setOnClickListener(view -> {
			getLocation();
		});

		updateView();

		enterCodeButton.setOnClickListener(view -> {
			reportInfo("Wpisanie kodu ręcznie");
			startActivities(new Intent[]{new Intent(getApplicationContext(), StepOneFormActivity.class)});
		});

		qrButton.setOnClickListener(view -> {

			reportInfo("Skanowanie kodu QR");

			// Scans any barcode format with camera id 0 in a portrait capture screen, without a
			// beep or saved image; the result comes back through onActivityResult.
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

		documentButton.setOnClickListener(view -> {
			try {
				// The GlobalVars flag marks the next capture as a document (false) or a photo
				// (true); both buttons open the same camera screen.
				GlobalVars.getInstance().setDocumentImageIsPhoto(false);
				startActivities(new Intent[]{new Intent(getApplicationContext(), CustomCameraActivity.class)});
			}
			catch (ActivityNotFoundException e) {
				reportError("Urządzenie nie pozwala na robienie zdjęć.");
			}
		});

		photoButton.setOnClickListener(view -> {
			try {
				GlobalVars.getInstance().setDocumentImageIsPhoto(true);
				startActivities(new Intent[]{new Intent(getApplicationContext(), CustomCameraActivity.class)});
			}
			catch (ActivityNotFoundException e) {
				reportError("Urządzenie nie pozwala na robienie zdjęć.");
			}
		});

		Button backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(view -> {
			startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)});
		});

		Button saveDraftButton = findViewById(R.id.save_draft_button);
		saveDraftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves whatever machine GlobalVars currently holds as the draft, without checking
				// it first.
				Machine m = GlobalVars.getInstance().getMachine();
				DraftManager draftManager = getDraftManager();
				draftManager.updateMachine(m);
				Toast.makeText(ChecklistActivity.this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
				reportInfo("Zapisano szkic");
			}
		});
	}

	/**
	 * Sets the grid's height so that all rows fit. It measures the first cell with no constraints
	 * and multiplies its height by the row count. With 7 items and 3 columns, rows is ceil(7 /
	 * 3.0) = 3, so the height becomes 3 times the cell height; with 3 or fewer items one cell's
	 * height is used. No adapter, no items or no first view leaves the layout unchanged.
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int items = listAdapter.getCount();
		if (items == 0) {
			return;
		}
		int rows = 0;

		// Only the first cell is measured, so every row is taken to be as tall as it.
		View view = listAdapter.getView(0, null, gridView);
		if (view != null) {
			view.measure(0, 0);
			totalHeight = view.getMeasuredHeight();
		}
		else {
			return;
		}

		if (items > columns) {

			rows = (int) Math.ceil(items / (double)columns);
			Log.e("@ceil", String.valueOf((double)items / (double)columns));

			totalHeight *= rows;

		}

		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight;
		gridView.setLayoutParams(params);
	}

	/**
	 * Prefers the in-memory machine and falls back to the saved draft. An empty creation date is
	 * filled with today's date as day.month.four-digit year on that same object, so later calls
	 * see the same date.
	 */
	private Machine getMachine() {
		GlobalVars vars = GlobalVars.getInstance();
		Machine machine = vars.getMachine();
		if (machine == null) {
			machine = getDraftManager().load().machine;
		}
		if (machine.getCreated().length() == 0) {
			machine.setCreated(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
		}
		return machine;
	}

	/**
	 * Recomputes the whole screen from getMachine and the GlobalVars photo and document lists;
	 * CustomAdapter also calls it after a removal. A non-zero id marks an existing machine: its
	 * location, code-entry and QR buttons are hidden, and one kind of attachment is enough.
	 */
	public void updateView() {
		Machine machine = getMachine();
		createdDateText.setText(machine.getCreated());
		GlobalVars vars = GlobalVars.getInstance();

		if (machine.getId() != 0) {
			locationButton.setVisibility(View.GONE);
			header1.setText("Edytuj maszynę");
			header2.setText("Dodaj zdjęcie i/lub dokumenty");
		}

		if (machine.getLocation().length() > 0) {
			// The stored location has the form "latitude, longitude", as written by getLocation
			// and onMarkerDragEnd; "52.1, 19.4" parses to 52.1 and 19.4. A string with fewer than
			// two parts or a non-numeric part throws here.
			String[] locParts = machine.getLocation().split(",");
			latitude = Double.parseDouble(locParts[0].trim());
			longitude = Double.parseDouble(locParts[1].trim());
			latLng = new LatLng(latitude, longitude);
			// The marker and the coordinate text are updated later, once the map is ready.
			mapFragment.getMapAsync(this);
		}
		else {
			// A machine without a location, e.g. a new scan, leaves no earlier point behind
			latLng = null;
		}

		if (machine.getNumber().length() > 0) {
			numberText.setText(machine.getNumber());
			numberText.setVisibility(View.VISIBLE);
		}
		else {
			numberText.setVisibility(View.GONE);
		}

		if (machine.getModel().length() > 0) {
			modelText.setText(machine.getModel());
			modelText.setVisibility(View.VISIBLE);
		}
		else {
			modelText.setVisibility(View.GONE);
		}

		Boolean modelIsOk = false;

		// The first check is always shown as done.
		check1.setBackground(getResources().getDrawable(R.drawable.round_button_success));
		check1.setImageResource(R.drawable.check_circle);

		if (machine.getId() != 0) {
			enterCodeButton.setVisibility(View.GONE);
			qrButton.setVisibility(View.GONE);
		}

		// The model step counts as complete only when both number and model are non-empty.
		if (machine.getNumber().length() > 0 && machine.getModel().length() > 0) {
			check2.setBackground(getResources().getDrawable(R.drawable.round_button_success));
			check2.setImageResource(R.drawable.check_circle);
			modelIsOk = true;
		}
		else {
			check2.setBackground(getResources().getDrawable(R.drawable.round_button));
			check2.setImageResource(R.drawable.cancel);
		}

		// An absent or empty list collapses the grid to zero height.
		if (vars.getPhotos() != null && vars.getPhotos().size() > 0) {
			CustomAdapter customAdapter = new CustomAdapter(this, vars.getPhotos());
			customAdapter.setDraftManager(getDraftManager());
			customAdapter.setType(CustomAdapter.TYPE_PHOTOS);
			photosGrid.setAdapter(customAdapter);
			setGridViewHeightBasedOnChildren(photosGrid, 3);
		}
		else {
			ViewGroup.LayoutParams params = photosGrid.getLayoutParams();
			params.height = 0;
			photosGrid.setLayoutParams(params);
		}

		if (vars.getDocuments() != null && vars.getDocuments().size() > 0) {
			CustomAdapter customAdapter = new CustomAdapter(this, vars.getDocuments());
			customAdapter.setDraftManager(getDraftManager());
			customAdapter.setType(CustomAdapter.TYPE_DOCUMENTS);
			documentsGrid.setAdapter(customAdapter);
			setGridViewHeightBasedOnChildren(documentsGrid, 3);
		}
		else {
			ViewGroup.LayoutParams params = documentsGrid.getLayoutParams();
			params.height = 0;
			documentsGrid.setLayoutParams(params);
		}

		Boolean documentIsOk = false;
		Boolean photoIsOk = false;
		if (vars.getDocuments() != null && vars.getDocuments().size() > 0) {
			documentIsOk = true;
			check3.setBackground(getResources().getDrawable(R.drawable.round_button_success));
			check3.setImageResource(R.drawable.check_circle);
		}
		else {
			check3.setBackground(getResources().getDrawable(R.drawable.round_button));
			check3.setImageResource(R.drawable.cancel);
		}

		if (vars.getPhotos() != null && vars.getPhotos().size() > 0) {
			photoIsOk = true;
			check4.setBackground(getResources().getDrawable(R.drawable.round_button_success));
			check4.setImageResource(R.drawable.check_circle);
		}
		else {
			check4.setBackground(getResources().getDrawable(R.drawable.round_button));
			check4.setImageResource(R.drawable.cancel);
		}

		Boolean locationIsOk = false;
		// Both coordinates must be above zero; for example (52.1, 19.4) passes while (0, 0) does
		// not.
		if (latLng != null && latLng.latitude > 0 && latLng.longitude > 0) {
			locationIsOk = true;
			check5.setBackground(getResources().getDrawable(R.drawable.round_button_success));
			check5.setImageResource(R.drawable.check_circle);
		}
		else {
			check5.setBackground(getResources().getDrawable(R.drawable.round_button));
			check5.setImageResource(R.drawable.cancel);
		}

		// New machines need both documents and photos, existing ones need at least one of them
		Boolean documentsAreOk = false;
		if (machine.getId() == 0) {
			if (documentIsOk && photoIsOk) {
				documentsAreOk = true;
			}
		}
		else  {
			if (documentIsOk || photoIsOk) {
				documentsAreOk = true;
			}
		}

		// Saving is allowed only when model, attachments and location all pass; the save button
		// then opens StepFourResultActivity.
		if (modelIsOk && documentsAreOk && locationIsOk) {
			saveButton.setEnabled(true);
			saveButton.setBackground(getResources().getDrawable(R.drawable.ic_register_success));
		}
		else {
			saveButton.setEnabled(false);
			saveButton.setBackground(getResources().getDrawable(R.drawable.ic_register_error));
		}
	}

	/**
	 * Needs a non-null latLng, which holds because every getMapAsync call comes right after latLng
	 * is assigned. Only new machines (id 0) get a draggable marker and the drag listener, so
	 * existing machines keep their stored position. The zoom level is fixed at 7.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		googleMap.getUiSettings().setZoomControlsEnabled(true);
		Machine machine = getMachine();

		if (marker == null) {
			boolean draggable = machine.getId() == 0;
			marker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(draggable).title("Lokalizacja maszyny"));
			if (draggable) {
				googleMap.setOnMarkerDragListener(this);
			}
		}
		else {
			marker.setPosition(latLng);
		}
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 7));

		// Locale.ROOT keeps a dot as the decimal separator whatever the device locale. %.10g
		// prints ten significant digits, so 52.1 becomes 52.10000000.
		location.setText(String.format(Locale.ROOT, "%.10g, %.10g", latLng.latitude, latLng.longitude));
	}

	/**
	 * Needs fine or coarse location permission. With neither, it requests both (request code 1),
	 * reports the error and returns (0, 0) without touching the machine. Otherwise it takes the
	 * last known GPS fix, then the last known network fix, then fixed fallback coordinates. It
	 * stores the result as the machine location, saves the draft and redraws the map and
	 * checklist.
	 */
	private LatLng getLocation() {
		// Check Permissions Now
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					1);
			Log.e("@gps", "Brak uprawnień do pobrania lokalizacji.");
			reportError("Brak uprawnień do pobrania lokalizacji.");
		} else {
			// Get Fine GPS Location
			try {
				// Only cached last-known fixes are read and no new location request is made, so
				// either value may be null.
				gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// Get Approximate Network Location
				network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				Log.e("@gps", "Nie można pobrać lokalizacji: " + e.getMessage());
				reportError("Nie można pobrać lokalizacji: " + e.getMessage());
				e.printStackTrace();
			}
			if (gps_loc != null) {
				final_loc = gps_loc;
				latitude = final_loc.getLatitude();
				longitude = final_loc.getLongitude();
			} else if (network_loc != null) {
				Log.e("@gps", "Nie można pobrać dokładnej lokalizacji");
				reportError("Nie można pobrać dokładnej lokalizacji");
				final_loc = network_loc;
				latitude = final_loc.getLatitude();
				longitude = final_loc.getLongitude();
			} else {
				Log.e("@gps", "Nie można pobrać przybliżonej lokalizacji");
				reportError("Nie można pobrać przybliżonej lokalizacji");
				// Fixed coordinates used when neither provider has a fix; for a new machine the
				// user can then drag the marker to the right place.
				latitude = 52.06955455938814;
				longitude = 19.48029388671141;

				Toast.makeText(this, "Nie można pobrać prawidłowej lokalizacji. Włącz lokalizację w telefonie lub ustaw położenie na mapie.", Toast.LENGTH_SHORT).show();
			}

			GlobalVars vars = GlobalVars.getInstance();

			Machine m = vars.getMachine();
			// Zero coordinates are not stored, and the machine then keeps its previous location.
			if (m!= null && latitude != 0 && longitude !=0) {
				m.setLocation(latitude + ", " + longitude);
			}
			DraftManager draftManager = getDraftManager();
			draftManager.updateMachine(m);
			Toast.makeText(ChecklistActivity.this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
			reportInfo("Zapisano szkic");


			// latLng is set before getMapAsync so that onMapReady has a position; updateView then
			// re-parses the stored string and sets it again.
			latLng = new LatLng(latitude, longitude);

			mapFragment.getMapAsync(this);
			updateView();

			return new LatLng(latitude, longitude);
		}



		return new LatLng(0, 0);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Runs only for new machines, since only their marker is draggable. The new position is
		// stored in the same "latitude, longitude" form that updateView parses, and the draft is
		// saved at once.
		latLng = marker.getPosition();

		GlobalVars vars = GlobalVars.getInstance();

		Machine m = vars.getMachine();
		if (m!= null && latLng.latitude != 0 && latLng.longitude !=0) {
			m.setLocation(latLng.latitude + ", " + latLng.longitude);
		}
		DraftManager draftManager = getDraftManager();
		draftManager.updateMachine(m);
		Toast.makeText(ChecklistActivity.this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
		reportInfo("Zapisano szkic");

		// Re-runs onMapReady to move the marker and refresh the coordinate text.
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// IntentIntegrator returns a result only for its own scan request, and every other request
		// goes to the superclass. A scan with no contents counts as cancelled.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() == null) {
				Log.e("Scan*******", "Cancelled scan");
				reportError("Anulowano skanowanie dokumentu");
			} else {
				Log.e("Scan", "Scanned");
				GlobalVars vars = GlobalVars.getInstance();

				String qrResultContents = result.getContents();


				reportError("Zawartość kodu QR: " + qrResultContents);

				// A scan always starts a fresh machine, which drops the previous number, model and
				// location from GlobalVars.
				Machine m = new Machine();
				// Strips two URL prefixes from AppConstants so that only the serial number
				// remains. A code made of one prefix followed by 12345 yields 12345, and a code
				// with no prefix is kept whole.
				qrResultContents = qrResultContents.replace(AppConstants.KUHN_SN_URL, "");
				qrResultContents = qrResultContents.replace(AppConstants.RAUCH_SN_URL, "");

				m.setNumber(qrResultContents);

				vars.setScannedUrl(qrResultContents);
				vars.setMachine(m);

				// Built before the thread starts, from the number that was just set.
				String apiUrl = ApiManager.getApiUrl()+"/machines/data/"+m.getNumber();

				DraftManager draftManager = getDraftManager();
				draftManager.updateMachine(m);
				Toast.makeText(ChecklistActivity.this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
				reportInfo("Zapisano szkic");

				// The network call runs off the main thread. It shares the machine object and the
				// draft manager with this method, and it sends view updates back through
				// runOnUiThread.
				Thread thread = new Thread(() -> {
					try{
						URL url = new URL(apiUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Accept", "application/json");

						conn.setDoOutput(true);

						Map<String, String> parameters = new HashMap<>();
						// The API key is sent as a form-encoded POST body.
						parameters.put("app_key", ApiManager.getApiKey());

						DataOutputStream out = new DataOutputStream(conn.getOutputStream());
						out.writeBytes(ParameterStringBuilder.getParamsString(parameters));
						out.flush();
						out.close();

						int status = conn.getResponseCode();

						String responseString = "";
						String line;
						JSONObject obj;
						// HttpURLConnection throws an IOException from getInputStream for statuses
						// of 400 and above, so those end in the catch below rather than in the
						// status check.
						try (BufferedReader br = new BufferedReader(
								new InputStreamReader(conn.getInputStream(), "utf-8"))) {
							StringBuilder response = new StringBuilder();

							while (( line = br.readLine()) != null) {
								response.append(line.trim());
							}
							responseString = response.toString();
							obj = new JSONObject(responseString);

							Log.i("response", responseString);
						}

						if (status == HttpURLConnection.HTTP_OK) {
							String model = obj.getString("model");
							// An empty model leaves the number-only machine in place and asks the
							// user to enter the model by hand.
							if (model.length() > 0) {

								m.setModel(model);
								vars.setMachine(m);
								draftManager.updateMachine(m);
								runOnUiThread(() -> {
									Toast.makeText(ChecklistActivity.this, "Zapisano szkic", Toast.LENGTH_SHORT).show();
									reportInfo("Zapisano szkic");
									updateView();
								});
							}
							else {
								runOnUiThread(() -> {
									Toast.makeText(ChecklistActivity.this, "Nie można pobrać modelu - wpisz ręcznie.", Toast.LENGTH_SHORT).show();
									Log.e("@qr", String.valueOf(status));
									reportError("Błąd pobierania modelu maszyny. Serwer zwróćił pusty wynik.");
								});

							}
						}
						else {
							Log.e("@qr", String.valueOf(status));
							reportError("Błąd pobierania modelu maszyny. Serwer zwrócił status: "+ String.valueOf(status));
						}
					}
					catch (IOException | JSONException e) {
						Log.e("@qr", e.getMessage());
						reportError("Błąd pobierania modelu maszyny: "+ e.getMessage());
						e.printStackTrace();
					} catch (Exception e) {
						Log.e("@qr", e.getMessage());
						reportError("Błąd pobierania modelu maszyny: "+ e.getMessage());
						e.printStackTrace();
					}
				});
				thread.start();
				// Runs at once, before the model arrives, so the screen first shows only the
				// number and an unmet model check.
				updateView();


			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows a dialog that can only be closed with OK, and OK does nothing else.
	 */
	private void gpsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("GPS wyłączony");
		builder.setMessage("Włącz lokalizację w ustawieniach telefonu");
		builder.setCancelable(false);
		builder.setPositiveButton(
				"OK",
				(dialog, id) -> {

				});
		builder.show();
	}

}
