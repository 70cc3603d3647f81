/*
 * Checks Google Play for a newer build and, when one is available and the immediate update type is
 * allowed, starts Play's immediate in-app update flow on the given Activity. The query is
 * asynchronous and only a success listener is attached, so a failed check does nothing.
 */
package pl.dorlevel.service.Helper;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdater {

    /**
     * The Activity receives the update flow's result under this request code.
     */
    private static final int UPDATE_REQUEST_CODE = 5;

    private Activity activity;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdates() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this.activity.getApplicationContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this.activity, UPDATE_REQUEST_CODE);
            }
        });
    }

}
