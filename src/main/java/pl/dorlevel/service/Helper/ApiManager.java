package pl.dorlevel.service.Helper;

import pl.dorlevel.service.AppConstants;

public class ApiManager {

    public static final String API_URL_PROPERTY = "dorlevel.api.url";

    public static String getApiKey() {
        return AppConstants.TEST_MODE ? AppConstants.TEST_API_KEY : AppConstants.API_KEY;
    }

    public static String getApiUrl() {
        // The system property points the app at another server, e.g. the stand-in API on this machine
        return System.getProperty(API_URL_PROPERTY, AppConstants.TEST_MODE ? AppConstants.TEST_API_URL : AppConstants.API_URL);
    }

}
