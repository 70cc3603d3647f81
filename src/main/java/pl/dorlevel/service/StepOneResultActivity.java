/*
 * Shows the model and number of the machine in GlobalVars for confirmation, leading back to
 * StepOneFormActivity or on to StepTwoActivity. With no machine it reports an error and returns to
 * StepOneActivity after a delay.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import pl.dorlevel.service.Entity.Machine;

public class StepOneResultActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_one_result);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        TextView modelValue = findViewById(R.id.model_value);
        TextView numberValue = findViewById(R.id.number_value);

        Machine machine = GlobalVars.getInstance().getMachine();

        // Redirect back to first step if no data sent
        if (machine == null) {
            reportError("Wystąpił nieznany błąd, brak danych maszyny w kroku pierwszym.");
            Toast.makeText(this, "Wystąpił błąd. Spróbuj ponownie.", Toast.LENGTH_SHORT).show();

            // After 2000 ms StepOneActivity starts and this screen finishes, giving the toast time
            // to show. In this branch the back and next buttons are never wired.
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, StepOneActivity.class));
                finish();
            }, 2000);

        } else {

            // A null model or number from the machine is passed straight to setText.
            modelValue.setText(machine.getModel());
            numberValue.setText(machine.getNumber());

            // Back button event.
            Button back = findViewById(R.id.back_button);
            back.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), StepOneFormActivity.class);
                startActivities(new Intent[]{intent});
            });


            // Next button event
            Button next = findViewById(R.id.next_button);
            next.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), StepTwoActivity.class);
                startActivities(new Intent[]{intent});
            });

        }
    }
}
