/*
 * Shows the app version and, when a saved user exists and the device is online, syncs the local
 * machines table with the server's list before opening the main screen. A worker thread posts the
 * saved email and password with the API key. It inserts each listed machine that is not yet
 * stored, marked as synced, and deletes stored synced machines that the server no longer lists. In
 * every branch MainActivity is started three seconds later through a Handler on the main looper:
 * after a 200, after a failure, or directly when no sync runs.
 */
package pl.dorlevel.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class SplashScreenActivity extends AppActivity
{
  /**
   * Holds the Handler that schedules the delayed start of MainActivity; either the worker thread
   * or the else branch of onCreate assigns it.
   */
  Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    setContentView(R.layout.activity_splash_screen);

    TextView version = findViewById(R.id.version);
    TextView statusText = findViewById(R.id.statusText);
    ProgressBar pBar = findViewById(R.id.pBar);
    statusText.setVisibility(View.GONE);
    pBar.setVisibility(View.GONE);

    version.setText("Version " + AppConstants.APP_VERSION);

    SharedPreferences prefs = getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, Context.MODE_PRIVATE);
    // An empty default means no saved user, and then the sync branch is skipped.
    String userJson = prefs.getString("user", "");
    AppUser user = userJson.length() > 0 ? new Gson().fromJson(userJson, AppUser.class) : null;

    if (user != null && appHelper.isConnected())
    {
      statusText.setVisibility(View.VISIBLE);
      pBar.setVisibility(View.VISIBLE);
      final String apiUrl = ApiManager.getApiUrl() + "/machines/index";

      new Thread(() -> {
        // The table is opened on the worker thread, so its reads, inserts and deletes stay off the
        // UI thread.
        MachinesTable machinesDb = new MachinesTable(this);

        try
        {
          URL url = new URL(apiUrl);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Accept", "application/json");
          conn.setDoOutput(true);

          Map<String, String> params = new HashMap<>();
          params.put("email", user.getEmail());
          params.put("password", user.getPassword());
          params.put("app_key", ApiManager.getApiKey());

          DataOutputStream os = new DataOutputStream(conn.getOutputStream());
          os.writeBytes(ParameterStringBuilder.getParamsString(params));
          os.flush();
          os.close();

          int status = conn.getResponseCode();
          Log.i("response", String.valueOf(status));

          try (BufferedReader br = new BufferedReader(
              new InputStreamReader(conn.getInputStream(), "utf-8"))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
              response.append(responseLine.trim());
            }

            JSONArray json = new JSONArray(response.toString());
            // Gathers every number the server lists, so the pass below can tell which stored
            // machines have disappeared.
            List<String> apiMachineNumbers = new ArrayList<>();

            for (int i = 0; i < json.length(); i++)
            {
              JSONObject machine = json.getJSONObject(i);
              String number = machine.getString("number");
              String model = machine.getString("model");
              String created = machine.getString("created");
              apiMachineNumbers.add(number);

              // Rows already stored are left untouched, so a changed model or created value on the
              // server is not copied into them.
              Machine existing = machinesDb.getMachine(number);
              if (existing == null)
              {
                Machine newMachine = new Machine();
                newMachine.setNumber(number);
                newMachine.setModel(model);
                newMachine.setCreated(created);
                newMachine.setSynced(true);

                machinesDb.add(newMachine);
              }
            }

            // Remove synced machines that the server no longer lists
            for (Machine machine: machinesDb.getAllMachines())
            {
              // Unsynced local machines are kept. Example: the server lists A and B, and the table
              // holds synced A, synced C and unsynced D; B was added above, C is deleted here, and
              // A and D stay.
              if (machine.getSynced() && !apiMachineNumbers.contains(machine.getNumber()))
              {
                machinesDb.deleteMachine(machine);
                Log.i("loading", "delete machine " + machine.getNumber());
              }
            }
          }

          if (status == 200) {
            // The worker thread has no looper, so the Handler is bound to the main looper, and
            // startActivity and finish run on the UI thread.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
              final Intent intent = new Intent(this, MainActivity.class);
              startActivity(intent);
              this.finish();
            }, 3000);
          }
        }
        catch (IOException | JSONException e)
        {
          e.printStackTrace();
          reportError("Nie można pobrać maszyn użytkownika: " + e.getMessage());
          // A failure still moves on to MainActivity after the same delay, leaving the machines
          // table as it was before the failure.
          handler = new Handler(Looper.getMainLooper());
          handler.postDelayed(() -> {
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();
          }, 3000);
        }
      }).start();
    }
    else
    {
      // onCreate runs on the UI thread, so the no-argument Handler binds to that thread's looper.
      handler = new Handler();
      handler.postDelayed(() -> {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
      }, 3000);
    }
  }
}
