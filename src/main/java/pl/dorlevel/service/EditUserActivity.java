/*
 * Fills three text fields from the user held in GlobalVars, and on save copies their text back
 * into that object, stores it in GlobalVars, writes it as JSON under "user" in the user
 * preferences and opens HomeActivity. The back button opens HomeActivity without saving. When no
 * connection is reported, an offline icon is drawn in the header.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import pl.dorlevel.service.Entity.AppUser;

/**
 * Edits the logged-in user's first name, last name and phone.
 */
public class EditUserActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        AppUser user = GlobalVars.getInstance().getUser();

        EditText firstNameInput = findViewById(R.id.first_name_input);
        EditText lastNameInput = findViewById(R.id.last_name_input);
        EditText phoneInput = findViewById(R.id.phone_input);

        firstNameInput.setText(user.getFirst_name());
        lastNameInput.setText(user.getLast_name());
        phoneInput.setText(user.getPhone());

        Button saveButton = findViewById(R.id.save_button);
        // The listener changes the same AppUser object that was read at creation, so GlobalVars
        // already holds the new values before setUser.
        saveButton.setOnClickListener((View v) -> {
            user.setFirst_name(firstNameInput.getText().toString());
            user.setLast_name(lastNameInput.getText().toString());
            user.setPhone(phoneInput.getText().toString());
            GlobalVars.getInstance().setUser(user);

            SharedPreferences.Editor editor = getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, MODE_PRIVATE).edit();
            // Gson writes every field of AppUser, so what is read back later is the whole user,
            // not just the three edited fields.
            editor.putString("user", new Gson().toJson(user));
            // apply writes in the background, so the screen moves on without waiting for the disk.
            editor.apply();

            reportInfo("Zaktualizowano dane użytkownika");
            startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)});
        });

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener((View v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), HomeActivity.class)}));
    }
}
