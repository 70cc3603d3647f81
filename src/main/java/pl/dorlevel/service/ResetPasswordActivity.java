/*
 * Shows a reset-password screen that posts the entered email and the API key to the reset endpoint
 * when the button is pressed. The request runs synchronously on the UI thread, so onCreate relaxes
 * the thread policy first. The click listener wraps its body in runOnUiThread, which runs it at
 * once because clicks already arrive on that thread. A 201 hides the form, shows a confirmation
 * text and opens the login screen three seconds later; any other outcome reports a wrong email
 * address.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dorlevel.service.Helper.ApiManager;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class ResetPasswordActivity extends AppActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // permitAll lets the HTTP call in the click listener run on the main thread without
    // NetworkOnMainThreadException.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    setContentView(R.layout.activity_reset_password);

    if (!appHelper.isConnected())
    {
      View menuContainer = findViewById(R.id.header);
      drawOfflineIcon(menuContainer);
    }



    Button haveAccountButton = findViewById(R.id.have_account);
    haveAccountButton.setPaintFlags(haveAccountButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    haveAccountButton.setOnClickListener(
        (View v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), LoginActivity.class)})
    );

    final EditText emailInput = findViewById(R.id.email_input);
    final String apiUrl = ApiManager.getApiUrl() + "/app_users/reset_password";

    Button resetPasswordButton = findViewById(R.id.reset_password_button);
    resetPasswordButton.setOnClickListener(v -> runOnUiThread(() -> {
      if (!appHelper.isConnected())
      {
        reportError("Brak połączenia z internetem. Nie można zresetować hasła");
        Toast.makeText(this, "Brak połączenia z internetem. Spróbuj ponownie za chwilę", Toast.LENGTH_SHORT).show();
        return;
      }

      try
      {
        URL url = new URL(apiUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        // The email is read at click time and posted as typed; an empty value is still sent and
        // judged by the server.
        String email = emailInput.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("app_key", ApiManager.getApiKey());

        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        os.writeBytes(ParameterStringBuilder.getParamsString(params));
        os.flush();
        os.close();

        // Codes of 400 and up make getInputStream throw, so they land in the catch block and show
        // the same wrong-email toast as the else branch.
        int status = conn.getResponseCode();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), "utf-8"))) {
          StringBuilder response = new StringBuilder();
          String responseLine;
          while ((responseLine = br.readLine()) != null) {
            response.append(responseLine.trim());
          }

          // Parsed only to reject a response that isn't valid JSON
          new JSONObject(response.toString());
          Log.i("response", response.toString());
        }

        Log.i("reset_password", "Status: " + status);

        if (status == 201) {
          // The email field and the button are hidden so the request cannot be sent again during
          // the three-second wait.
          emailInput.setVisibility(View.GONE);
          resetPasswordButton.setVisibility(View.GONE);
          TextView infoText = findViewById(R.id.info_text);
          infoText.setText("Nowe hasło zostało wysłane na podany adres email.");

          reportInfo("Zresetowano hasło");

          // The Handler is created on the UI thread and so runs the delayed step there. finish
          // removes this screen, so going back from login does not return to the finished form.
          final Handler handler = new Handler();
          handler.postDelayed(() -> {
            startActivities(new Intent[]{new Intent(getApplicationContext(), LoginActivity.class)});
            finish();
          }, 3000);
        }
        else
        {
          // Every status other than 201 that gets this far, including 200, is treated as an
          // unknown email.
          reportError("Błędny adres email. Nie można zresetować hasła");
          Toast.makeText(this, "Błędny adres email", Toast.LENGTH_SHORT).show();
        }
      }
      catch (IOException | JSONException e)
      {
        e.printStackTrace();
        reportError("Nie można zresetować hasła: " + e.getMessage());
        Toast.makeText(this, "Błędny adres email", Toast.LENGTH_SHORT).show();
      }
    }));
  }
}
