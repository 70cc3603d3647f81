/*
 * Shows a registration form and, when the register button is pressed, validates the fields and
 * posts them to the register endpoint with a fresh random app id and the API key. The request runs
 * synchronously inside the click listener on the UI thread, which is why onCreate relaxes the
 * thread policy first. A 201 stores a registered flag in the user preferences and opens the login
 * screen. A 200 carries an error key that is mapped to a message for the user, and other outcomes
 * report a generic failure.
 */
package pl.dorlevel.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dorlevel.service.Helper.ApiManager;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class RegisterActivity extends AppActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // permitAll lifts StrictMode's ban on network access from the main thread; without it the HTTP
    // call inside the click listener would throw NetworkOnMainThreadException.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    setContentView(R.layout.activity_register);

    // Connectivity is checked here only to draw the offline header icon; the click listener checks
    // it again because it can change while the form is open.
    if (!appHelper.isConnected())
    {
      View menuContainer = findViewById(R.id.header);
      drawOfflineIcon(menuContainer);
    }

    final EditText emailInput = findViewById(R.id.email_input);
    final EditText passwordInput = findViewById(R.id.password_input);
    final EditText passwordRepeatInput = findViewById(R.id.password_repeat_input);
    final EditText activationCodeInput = findViewById(R.id.activation_code_input);
    final String apiUrl = ApiManager.getApiUrl() + "/app_users/register";

    Button registerButton = findViewById(R.id.register_button);
    registerButton.setOnClickListener(v -> {
      if (!appHelper.isConnected())
      {
        reportError("Brak połączenia z internetem.");
        Toast.makeText(this, "Brak połączenia z internetem. Spróbuj ponownie za chwilę", Toast.LENGTH_SHORT).show();
        return;
      }

      String email = emailInput.getText().toString();
      String password = passwordInput.getText().toString();
      String passwordRepeat = passwordRepeatInput.getText().toString();
      String activationCode = activationCodeInput.getText().toString();

      // Checks run in a fixed order, so a mismatch is reported before any empty field. Two empty
      // password fields are equal, pass this test and are caught by the empty-password test below.
      if (!password.equals(passwordRepeat)) {
        reportError("Wpisane hasła nie są identyczne");
        Toast.makeText(this, "Wpisane hasła nie są identyczne!", Toast.LENGTH_SHORT).show();
        return;
      }

      if (email.length() == 0) {
        reportError("Nie podano adresu email");
        Toast.makeText(this, "Wpisz adres email", Toast.LENGTH_SHORT).show();
        emailInput.requestFocus();
        return;
      }

      if (password.length() == 0) {
        reportError("Nie podano hasła");
        Toast.makeText(this, "Wpisz hasło", Toast.LENGTH_SHORT).show();
        passwordInput.requestFocus();
        return;
      }

      if (activationCode.length() == 0)
      {
        reportError("Nie podano kodu aktywacyjnego");
        Toast.makeText(this, "Wpisz kod aktywacyjny", Toast.LENGTH_SHORT).show();
        activationCodeInput.requestFocus();
        return;
      }

      try
      {
        // A new random id is made on every attempt, so each retry sends a different appid.
        String appId = UUID.randomUUID().toString();
        URL url = new URL(apiUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("activation_code", activationCode);
        params.put("appid", appId);
        params.put("app_key", ApiManager.getApiKey());

        // Closing the stream ends the request body before getResponseCode sends the request and
        // waits for the reply.
        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        os.writeBytes(ParameterStringBuilder.getParamsString(params));
        os.flush();
        os.close();

        // HttpURLConnection's getInputStream throws IOException for codes of 400 and up, so those
        // responses end in the catch block rather than the final else branch.
        int status = conn.getResponseCode();

        JSONObject json;
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), "utf-8"))) {
          StringBuilder response = new StringBuilder();
          String responseLine;
          while ((responseLine = br.readLine()) != null) {
            // Lines are trimmed and joined without separators, which keeps JSON valid because its
            // line breaks are only whitespace.
            response.append(responseLine.trim());
          }

          // The body is parsed before the status is looked at, so even a 201 must carry valid
          // JSON, or the JSONException path runs instead of the success branch.
          json = new JSONObject(response.toString());
        }

        if (status == 201) {
          SharedPreferences prefs = getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("registered", true);
          // apply writes the flag to the user preferences asynchronously, so it outlives this
          // activity without blocking the click.
          editor.apply();

          reportInfo("Zarejestrowano poprawnie");
          startActivities(new Intent[]{new Intent(getApplicationContext(), LoginActivity.class)});
        }
        else if (status == 200)
        {
          // getString throws JSONException when the error key is missing. Any key not matched
          // below leaves errorMessage empty, so an empty message is reported and shown in the
          // toast.
          String error = json.getString("error");
          String errorMessage = "";
          if (error.equals("user not exists"))
            errorMessage = "Użytkownik nie istnieje";
          else if (error.equals("user already registered"))
            errorMessage = "Użytkownik został już zarejestrowany. Zaloguj się";
          else if (error.equals("incorrect activation code"))
            errorMessage = "Nieprawidłowy kod aktywacyjny";

          reportError(errorMessage);
          Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        else
        {
          reportError("Nie można zarejestrować użytkownika");
          Toast.makeText(this, "Wystąpił błąd. Spróbuj ponownie.", Toast.LENGTH_SHORT).show();
        }
      }
      catch (IOException | JSONException e)
      {
        e.printStackTrace();
        reportError("Nie można zarejestrować użytkownika: " + e.getMessage());
        Toast.makeText(this, "Wystąpił błąd. Spróbuj ponownie.", Toast.LENGTH_SHORT).show();
      }
    });

    Button haveAccountButton = findViewById(R.id.have_account);
    // ORing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags and only adds an
    // underline so it reads like a link.
    haveAccountButton.setPaintFlags(haveAccountButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    haveAccountButton.setOnClickListener(
        (View v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), LoginActivity.class)})
    );
  }
}
