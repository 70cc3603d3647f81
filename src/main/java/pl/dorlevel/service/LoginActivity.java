/*
 * Signs a user in against the remote API and then brings the local machine list in line with the
 * server before opening the home screen. onCreate wires three buttons, and only the login button
 * does network work, on a fresh background thread per click. That thread POSTs the typed
 * credentials, parses the JSON reply, stores the user in GlobalVars and in private shared
 * preferences, then syncs machines into MachinesTable. The thread ends by starting HomeActivity,
 * and every failure is reported through reportError and a toast shown via runOnUiThread.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.Entity.Machine;
import pl.dorlevel.service.Helper.ApiManager;
import pl.dorlevel.service.Model.MachinesTable;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class LoginActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts every StrictMode check for the thread running onCreate, which is the main thread;
        // the login request itself still runs on its own thread below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_login);

        // Connectivity is checked once here only to draw the offline header icon; the login click
        // checks it again, because the state can change while the screen is open.
        if (!appHelper.isConnected()) {
            View header = findViewById(R.id.header);
            drawOfflineIcon(header);
        }


        Button registerBtn = findViewById(R.id.register_account);
        registerBtn.setPaintFlags(registerBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // startActivities with a one-element array simply starts the registration screen; the
        // reset-password button below works the same way.
        registerBtn.setOnClickListener((View v) -> startActivities(new Intent[] {new Intent(getApplicationContext(), RegisterActivity.class)}));

        Button resetPassBtn = findViewById(R.id.reset_password);
        resetPassBtn.setPaintFlags(resetPassBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resetPassBtn.setOnClickListener((View v) -> startActivities(new Intent[] {new Intent(getApplicationContext(), ResetPasswordActivity.class)}));

        EditText emailInput = findViewById(R.id.email_input);
        EditText passwordInput = findViewById(R.id.password_input);
        // The login URL is built once when the screen is created, from the base URL returned by
        // ApiManager, and is reused by every click.
        final String url = ApiManager.getApiUrl() + "/app_users/login";

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click starts its own thread, so two quick clicks send two independent login
                // requests; any UI change from here goes through runOnUiThread.
                new Thread(()->{

                    if(!appHelper.isConnected()) {

                        reportError("Brak połączenia z internetem.");
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Brak połączenia z internetem. Spróbuj ponownie za chwilę", Toast.LENGTH_SHORT).show());

                        return;
                    }

                    try {

                        URL loginUrl = new URL(url);

                        HttpURLConnection connection = (HttpURLConnection) loginUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoOutput(true);

                        String email = emailInput.getText().toString();
                        String password = passwordInput.getText().toString();

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("email", email);
                        params.put("password", password);
                        params.put("app_key", ApiManager.getApiKey());

                        // The email, password and app key are form-encoded by
                        // ParameterStringBuilder and written as the request body; the stream is
                        // closed before getResponseCode, which is what completes the request.
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(ParameterStringBuilder.getParamsString(params));
                        wr.flush();
                        wr.close();

                        int code = connection.getResponseCode();

                        JSONObject obj;
                        // HttpURLConnection.getInputStream throws for status 400 and above, so a
                        // rejected login such as 401 jumps to the outer catch instead of reaching
                        // the else branch.
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                            StringBuilder response = new StringBuilder();
                            String responseLine = null;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine.trim());
                            }
                            // The body must be a single JSON object; an empty body or a JSON array
                            // throws JSONException, which also ends in the outer catch.
                            obj = new JSONObject(response.toString());
                            Log.i("response", response.toString());
                        }

                        Log.i("@login", "Status: " + code);
                        if (code == 200) {

                            // Name and phone come from the "user_data" object; if any of these
                            // keys is missing, getString throws before the user is stored, so a
                            // 200 reply can still end as a login error.
                            final AppUser user = new AppUser(email, password);
                            user.setFirst_name(obj.getJSONObject("user_data").getString("first_name"));
                            user.setLast_name(obj.getJSONObject("user_data").getString("last_name"));
                            user.setPhone(obj.getJSONObject("user_data").getString("phone"));

                            GlobalVars globalVars = GlobalVars.getInstance();
                            globalVars.setUser(user);

                            // The user is saved as Gson JSON together with a "registered" flag;
                            // apply() writes asynchronously, so the flow moves on without waiting
                            // for the disk.
                            final SharedPreferences.Editor editor = getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, MODE_PRIVATE).edit();
                            editor.putString("user", new Gson().toJson(user));
                            editor.putBoolean("registered", true);
                            editor.apply();

                            reportInfo("Zalogowano poprawnie");

                            // Pobierz maszyny użytkownika
                            final String get_machines_url = ApiManager.getApiUrl() + "/machines/index";

                            // Runs on this login thread, so the machines are in place before Home opens
                            {

                                // Errors during the machine sync are caught inside this block, so
                                // a failed sync still lets the user reach Home with whatever
                                // machines are stored locally.
                                MachinesTable mTable = new MachinesTable(LoginActivity.this);

                                try {
                                    URL machinesUrl = new URL(get_machines_url);

                                    final HttpURLConnection con = (HttpURLConnection) machinesUrl.openConnection();
                                    con.setRequestMethod("POST");
                                    con.setRequestProperty("Accept", "application/json");
                                    con.setDoOutput(true);

                                    // The machines endpoint is authenticated with the same email,
                                    // password and app key as the login, taken from the freshly
                                    // built user.
                                    Map<String, String> par = new HashMap<String, String>();
                                    par.put("email", user.getEmail());
                                    par.put("password", user.getPassword());
                                    par.put("app_key", ApiManager.getApiKey());

                                    DataOutputStream out = new DataOutputStream(con.getOutputStream());
                                    out.writeBytes(ParameterStringBuilder.getParamsString(par));
                                    out.flush();
                                    out.close();


                                    // The status is only logged, and the body is parsed whatever
                                    // it is; a status of 400 or above makes getInputStream throw,
                                    // which lands in the catch for this block.
                                    Log.i("response", String.valueOf(con.getResponseCode()));

                                    JSONArray responseObj;
                                    List<String> remoteMachinesNo = new ArrayList<String>();
                                    try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
                                        StringBuilder response = new StringBuilder();
                                        String responseLine = null;
                                        while ((responseLine = br.readLine()) != null) {
                                            response.append(responseLine.trim());
                                        }

                                        // Expects a JSON array of objects with string fields
                                        // "number", "model" and "created"; one bad row aborts the
                                        // rest of the loop and the deletion pass.
                                        responseObj = new JSONArray(response.toString());
                                        for(int i = 0; i < responseObj.length(); i++) {
                                            JSONObject row = responseObj.getJSONObject(i);

                                            String machine_no = row.getString("number");
                                            String machine_model =  row.getString("model");
                                            String created = row.getString("created");

                                            remoteMachinesNo.add(machine_no);

                                            // Only numbers not yet present locally are inserted,
                                            // and they are marked as synced; existing rows keep
                                            // their stored model and date even if the server's
                                            // values differ.
                                            if(mTable.getMachine(machine_no) == null) {
                                                Machine machine = new Machine();
                                                machine.setNumber(machine_no);
                                                machine.setModel(machine_model);
                                                machine.setCreated(created);
                                                machine.setSynced(true);
                                                mTable.add(machine);
                                            }
                                        }

                                        // Przejdź lokalną tabelę w poszukiwaniu maszyn do usunięcia

                                        List<Machine> localMachines = mTable.getAllMachines();
                                        // Only synced machines missing from the server list are
                                        // deleted, so machines saved offline survive. Example:
                                        // server {A, B}, local {A synced, C synced, D unsynced}
                                        // deletes only C.
                                        for (Machine machine : localMachines) {
                                            if(machine.getSynced() && !remoteMachinesNo.contains(machine.getNumber())) {
                                                mTable.deleteMachine(machine);
                                                Log.i("loading", "delete machine " + machine.getNumber());
                                            }
                                        }
                                    }

                                    reportInfo("Zaktualizowano maszyny użytkownika");

                                } catch (IOException | JSONException e) {
                                    reportError("Błąd pobierania maszyn użytkownika: " + e.getMessage() );
                                    e.printStackTrace();
                                }
                            }

                            // Home is started from this background thread once the sync has
                            // finished or failed; the return ends the thread.
                            startActivities(new Intent[] {new Intent(getApplicationContext(), HomeActivity.class)});

                            return;

                        } else {

                            // Reached only for a non-200 status below 400 whose body still parsed
                            // as a JSON object, since error statuses throw earlier.
                            reportError("Błędny adres email lub hasło");
                            runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Błędny adres email lub hasło", Toast.LENGTH_SHORT).show());
                        }

                    } catch (IOException | JSONException e) {

                        // This catch covers network errors, error statuses and malformed JSON
                        // alike, and the user sees the same wrong-credentials toast for all of
                        // them.
                        e.printStackTrace();
                        reportError("Błąd podczas logowania: " + e.getMessage());

                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Błędny adres email lub hasło", Toast.LENGTH_SHORT).show());

                        return;
                    }
                }).start();
            }
        });

    }

}
