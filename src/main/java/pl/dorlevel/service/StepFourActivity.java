/*
 * Shows the fourth step screen, with an offline icon when disconnected. The send button opens
 * StepFourResultActivity and the back button opens StepThreeActivity, each through startActivities
 * with a single intent.
 */
package pl.dorlevel.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class StepFourActivity extends AppActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_step_four);

    if (!appHelper.isConnected())
    {
      View menuContainer = findViewById(R.id.header);
      drawOfflineIcon(menuContainer);
    }

    Button sendButton = findViewById(R.id.send_button);
    // Neither listener calls finish, so each move stacks a new activity on top of this one instead
    // of replacing it.
    sendButton.setOnClickListener(
        (View v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), StepFourResultActivity.class)})
    );

    Button backButton = findViewById(R.id.back_button);
    backButton.setOnClickListener(
        (View v) -> startActivities(new Intent[]{new Intent(getApplicationContext(), StepThreeActivity.class)})
    );
  }
}
