/*
 * Holds app-wide constant settings: the app version, the database name and version, the user
 * preferences name, and the push-notification app id. It also holds a TEST_MODE flag, paired live
 * and test API URLs and keys, and two serial-number lookup addresses.
 */
package pl.dorlevel.service;

public class AppConstants {

    public static final String APP_VERSION = "1.3.0";
    public static final int DB_VERSION = 7;
    public static final String DB_NAME = "kuhndb";
    public static final String USER_PREFS_CONTEXT = "prefs.app_user";
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    public static final Boolean TEST_MODE = false;

    public static final String API_URL = "https://api.example/api";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String TEST_API_URL = "https://test-api.example/api";
    public static final String TEST_API_KEY = "YOUR_TEST_API_KEY";

    public static final String KUHN_SN_URL = "https://serial-lookup-one.example/";
    public static final String RAUCH_SN_URL = "https://serial-lookup-two.example/";

}
