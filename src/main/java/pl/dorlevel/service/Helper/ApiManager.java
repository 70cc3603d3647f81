package pl.dorlevel.service.Helper;

import pl.dorlevel.service.AppConstants;

public class ApiManager {

    public static String getApiKey() {
        return AppConstants.TEST_MODE ? "TEST_API_KEY_PLACEHOLDER" : "API_KEY_PLACEHOLDER";
    }

    public static String getApiUrl() {
        return AppConstants.TEST_MODE ? "https://test.service.example/api" : "https://service.example/api";
    }

}
