/*
 * Stand-in for Google Play's in-app update service (play-core), which no registry here serves.
 * It reports no update unless a test's own call offers one, and records the update flows started.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {

    private int availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private final List<Integer> startedFlows = new ArrayList<>();

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(availability));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        startedFlows.add(appUpdateType);
        return true;
    }

    // For tests: what the store offers next
    public void setUpdateAvailability(int availability) {
        this.availability = availability;
    }

    // For tests: the update types of the flows started so far
    public List<Integer> getStartedFlows() {
        return startedFlows;
    }
}
