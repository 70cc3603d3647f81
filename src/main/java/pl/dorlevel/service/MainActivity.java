/*
 * Routes the app at start-up. With no connection it shows the offline screen; otherwise it sends a
 * logged-in user to Home, a registered user to Login, and anyone else stays on this screen with a
 * register button.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.dorlevel.service.Entity.AppUser;

public class MainActivity extends AppActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if(!appHelper.isConnected()) {
            reportError("Brak połączenia z internetem");

            View header = findViewById(R.id.header);
            drawOfflineIcon(header);

            // The offline screen opens Home for a saved user, so the user is set here
            GlobalVars.getInstance().setUser(appHelper.getUser());
            startActivities(new Intent[] {new Intent(getApplicationContext(), OfflineActivity.class)});
            // The return skips the routing below, so no online screen is started while offline.
            return;
        }

        Button viewRegisterBtn = findViewById(R.id.view_register_button);

        // A logged-in user takes priority over a registered one; if neither applies, no screen is
        // started and this screen stays, with the register button as the way forward.
        if(appHelper.isUserLoggedIn()) {

            reportInfo("Użytkownik zalogowany automatycznie.");

            AppUser user = appHelper.getUser();
            GlobalVars.getInstance().setUser(user);
            startActivities(new Intent[] {new Intent(getApplicationContext(), HomeActivity.class)});

        } else if(appHelper.isUserRegistered()) {

            reportInfo("Użytkownik niezalogowany - przekierowanie do logowania.");
            startActivities(new Intent[] {new Intent(getApplicationContext(), LoginActivity.class)});
        }

        // The listener is attached even when a redirect was just started above.
        viewRegisterBtn.setOnClickListener((View v) -> {
            startActivities(new Intent[]{new Intent(getApplicationContext(), RegisterActivity.class)});
        });
    }
}
