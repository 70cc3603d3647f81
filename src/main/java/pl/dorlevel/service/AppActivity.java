/*
 * Base screen for the app's activities. On creation it hides the support action bar and builds the
 * AppHelper, which the report methods later use to check connectivity. Drafts and reports are
 * reached through shared instances keyed on the application's files directory.
 */
package pl.dorlevel.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import pl.dorlevel.service.Helper.AppHelper;
import pl.dorlevel.service.Helper.DraftManager;
import pl.dorlevel.service.Helper.ReportManager;

public class AppActivity extends AppCompatActivity {

    protected AppHelper appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Must be set before reportError or reportInfo runs, since both call isConnected on this
        // field.
        appHelper = new AppHelper(this);
    }

    protected DraftManager getDraftManager(){
        return DraftManager.getInstance(getApplicationContext().getFilesDir());
    }

    protected void reportError(String error) {
        ReportManager reportManager = ReportManager.getInstance(getApplicationContext().getFilesDir());
        // The entry is logged whatever the connection state, and a send is tried only when
        // appHelper reports a connection.
        reportManager.log(error, "error");

        if(appHelper.isConnected()){
            reportManager.send();
        }
    }

    protected void reportInfo(String info) {
        ReportManager reportManager = ReportManager.getInstance(getApplicationContext().getFilesDir());
        reportManager.log(info, "info");

        if(appHelper.isConnected()){
            reportManager.send();
        }
    }

    protected void drawOfflineIcon(View target) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.offline);

        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // Keeps the bitmap at its own size in the top-left corner of the background rather than
        // stretched to fill the view.
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);

        drawable.setBounds(10, 20, 0, 0);

        target.setBackgroundDrawable(drawable);
    }

}
