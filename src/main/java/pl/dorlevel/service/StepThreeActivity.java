/*
 * Confirmation screen with no data of its own: back returns to StepTwoActivity and confirm opens
 * StepThreeResultActivity.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

public class StepThreeActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_three);

        if (!appHelper.isConnected()) {
            drawOfflineIcon(findViewById(R.id.header));
        }

        // Back button event.
        Button back = findViewById(R.id.back_button);
        back.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), StepTwoActivity.class);
            startActivities(new Intent[]{intent});
        });

        // Confirm button event
        Button next = findViewById(R.id.confirm_button);
        next.setOnClickListener(v -> {

            // This screen is not finished, so it stays on the back stack under the result screen.
            Intent intent = new Intent(getApplicationContext(), StepThreeResultActivity.class);
            startActivities(new Intent[]{intent});

        });
    }
}
