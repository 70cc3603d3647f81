/*
 * Turns a map of form fields into a URL-encoded form body, in the map's own iteration order.
 */
package pl.dorlevel.service.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ParameterStringBuilder {

    // Builds the URL-encoded form body: key=value pairs joined with "&"
    public static String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair but the first, so there is no trailing "&"; an
            // empty map gives an empty string.
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // URLEncoder turns spaces into "+" and escapes "&" and "=", e.g. {"a b": "x&y"} gives
            // "a+b=x%26y"; a null value throws.
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
