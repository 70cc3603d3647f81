/*
 * Form where the user confirms or types the machine model and serial number. Both values must be
 * non-empty, and then they are written to the shared machine and the draft before returning to
 * ChecklistActivity.
 */
package pl.dorlevel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.dorlevel.service.Entity.Machine;

public class StepOneFormActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Set layout.
        setContentView(R.layout.activity_step_one_form);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        EditText model = findViewById(R.id.inputModel);
        EditText serial = findViewById(R.id.serialNumber);

        TextView offlineInfo = findViewById(R.id.offlineInfo);

        if (!appHelper.isConnected()) {
            offlineInfo.setVisibility(View.VISIBLE);
        }

        // Precondition: a machine must already be set in GlobalVars, because the lines below
        // dereference it to prefill both fields.
        Machine machine = GlobalVars.getInstance().getMachine();
        // A scanned or earlier entered model and number are shown for the user to confirm
        model.setText(machine.getModel());
        serial.setText(machine.getNumber());

        // Back button event.
        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ChecklistActivity.class);
            startActivities(new Intent[]{intent});
        });


        // Next button event
        Button next = findViewById(R.id.next_button);
        next.setOnClickListener(v -> {

            InputMethodManager imm = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The fields are copied into this machine object before validation, so a rejected
            // attempt still leaves the edited values in it.
            machine.setModel(model.getText().toString());
            machine.setNumber(serial.getText().toString());

            // The model is checked before the number, so only one message shows at a time.
            // Whitespace-only input passes because the length is not trimmed.
            if (machine.getModel().length() == 0) {
                Toast.makeText(this, "Wpisz model!", Toast.LENGTH_SHORT).show();
                model.requestFocus();

                // The keyboard is forced open for the field that just got focus, so the user can
                // type the missing value at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (machine.getNumber().length() == 0) {
                Toast.makeText(this, "Wpisz numer seryjny!", Toast.LENGTH_SHORT).show();
                serial.requestFocus();

                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                GlobalVars.getInstance().setMachine(machine);
                // The draft manager gets the same machine as GlobalVars after validation passes.
                getDraftManager().updateMachine(machine);

                Intent intent = new Intent(getApplicationContext(), ChecklistActivity.class);
                startActivities(new Intent[]{intent});
            }

        });
    }
}
