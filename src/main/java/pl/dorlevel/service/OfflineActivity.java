/*
 * Offers a choice between working offline and retrying online. The offline button relies on the
 * user that MainActivity placed in GlobalVars before opening this screen.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import pl.dorlevel.service.Entity.AppUser;

public class OfflineActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        Button offlineButton = findViewById(R.id.offline_button);
        offlineButton.setOnClickListener((View v) -> {

            AppUser user = GlobalVars.getInstance().getUser();

            // If no user was found in GlobalVars, the user is sent to Login, since Home needs a
            // user.
            if(user != null) {
               startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)});
            } else {
                startActivities(new Intent[]{new Intent(getApplicationContext(), LoginActivity.class)});
            }
        });

        Button onlineButton = findViewById(R.id.online_button);
        onlineButton.setOnClickListener(v -> {

            // Connectivity is checked again on every press, so the user can retry as often as
            // needed; only a live connection leads to Home.
            if(appHelper.isConnected()) {
                startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)});
            } else {
                Toast.makeText(this, "Brak połączenia z internetem. Spróbuj ponownie.", Toast.LENGTH_SHORT).show();
            }

        });

    }
}
