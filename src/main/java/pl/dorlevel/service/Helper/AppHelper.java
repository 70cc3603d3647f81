/*
 * Answers questions about network state and the stored user for one Activity. The constructor
 * looks up the connectivity service and the private preferences file named by USER_PREFS_CONTEXT
 * once, and the query methods read from them. The user is kept as JSON text under the "user" key:
 * isUserLoggedIn only checks that this text is non-empty, while getUser parses it into an AppUser
 * with Gson.
 */
package pl.dorlevel.service.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import pl.dorlevel.service.AppConstants;
import pl.dorlevel.service.Entity.AppUser;

public class AppHelper {

    private Activity activity;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;

    public AppHelper(Activity activity) {
        this.activity = activity;
        this.connectivityManager = (ConnectivityManager) this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.prefs = this.activity.getSharedPreferences(AppConstants.USER_PREFS_CONTEXT, Context.MODE_PRIVATE);
    }

    public boolean isFirstRun() {
        return false;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public boolean isUserLoggedIn() {
        return prefs.getString("user", "").length() > 0;
    }

    public AppUser getUser() {
        String userJson = prefs.getString("user", "");
        Gson gson = new Gson();
        return gson.fromJson(userJson, AppUser.class);
    }

    public boolean isUserRegistered() {
        return prefs.getBoolean("registered", false);
    }

}
