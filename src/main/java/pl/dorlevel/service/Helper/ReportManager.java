/*
 * Writes timestamped log lines to a daily file under logs and uploads that file's text to the
 * server. The singleton fixes the file when first built, naming it log- plus that day's yyyy-MM-dd
 * date, so later calls in the same process keep using that name. log appends one line per call;
 * send reads the whole file and POSTs it, together with the stored user's credentials, as the
 * string ParameterStringBuilder builds from a parameter map. Both return this, so calls can be
 * chained as log(...).send().
 */
package pl.dorlevel.service.Helper;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.dorlevel.service.AppConstants;
import pl.dorlevel.service.Entity.AppUser;
import pl.dorlevel.service.GlobalVars;
import pl.dorlevel.service.Util.ParameterStringBuilder;

public class ReportManager {

    private static ReportManager instance= null;
    private static File dir;
    private File file;


    /**
     * fileDir is used only on the first call; later calls return the existing instance and ignore
     * their argument.
     */
    public static ReportManager getInstance(File fileDir) {
        if(instance == null) {
            dir = fileDir;
            instance = new ReportManager();
        }

        return instance;
    }

    /**
     * Depends on getInstance having set dir first; new File only builds the path, and the first
     * log call creates the file.
     */
    private ReportManager() {
        try {
            File logsDir = new File(dir, "logs");

            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            // One log file per day
            Date today = new Date();
            // Formatted with the default locale and time zone, so the day boundary follows the
            // device clock.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String fileName = "log-" + dateFormatter.format(today);

            this.file = new File(logsDir, fileName);
        }
        catch (Exception e) {
            Log.e("@ReportManager", "file create " + e.getMessage());
        }
    }

    /**
     * Opens the file in append mode on each call, so lines accumulate across calls and launches on
     * the same day; a write failure is logged and swallowed.
     */
    public ReportManager log(String message, String tag) {
        try {
            Date now = new Date();
            // H:m:s does not pad, so a time of nine hours, five minutes and three seconds prints
            // as 9:5:3 rather than 09:05:03.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd H:m:s");

            FileWriter fwriter = new FileWriter(this.file, true);
            fwriter.append("[" + dateFormatter.format(now) + "] " + "[" + tag + "] " + message + "\n");

            fwriter.flush();
            fwriter.close();
        } catch (Exception e) {
            Log.e("@ReportManager", "file write error " + e.getMessage());
        }

        return this;
    }

    /**
     * Appends only the number of chars actually read from each chunk, so the final partial chunk
     * adds no filler. A missing file is caught and yields empty text.
     */
    private String readFile() {
        String logFileContent = "";

        try {
            BufferedReader br = new BufferedReader(new FileReader(this.file));

            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[10];
            int read;

            while((read = br.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
                buffer = new char[10];
            }

            br.close();
            logFileContent = sb.toString();
        } catch (Exception e) {
            Log.e("@ReportManager", "file read error " + e.getMessage());
        }

        return logFileContent;
    }

    /**
     * Needs a user in GlobalVars; without one it logs and returns without opening a connection.
     */
    public ReportManager send() {
        try {
            AppUser user = GlobalVars.getInstance().getUser();

            if (user == null) {
                Log.e("@ReportManager", "Użytkownika niezalogowany, nie można wysłać raportu");
                return this;
            }

            // Replaces the calling thread's StrictMode policy with one permitting everything, so
            // the blocking network calls below are not rejected on the main thread; the policy
            // stays in effect on that thread after send returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String endpointUrl = ApiManager.getApiUrl() + "/app_logs/log";
            String logFileContent = this.readFile();

            // Open connection
            URL url = new URL(endpointUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);

            // The server identifies the sender by the stored email and password; date is today's
            // yyyy-MM-dd and content is the whole log file, possibly empty.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("email", user.getEmail());
            parameters.put("password", user.getPassword());
            parameters.put("date", dateFormatter.format(new Date()));
            parameters.put("content", logFileContent);
            parameters.put("app_key", ApiManager.getApiKey());
            // APP_VERSION followed by the device's Android release in parentheses.
            parameters.put("app_version", AppConstants.APP_VERSION + " (Android " + Build.VERSION.RELEASE + ")");

            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(ParameterStringBuilder.getParamsString(parameters));
            out.flush();
            out.close();

            // getResponseCode waits for the server's reply; only the status code is logged, the
            // body is not read, and the log file is kept after sending.
            Log.i("@ReportManagerResponse", String.valueOf(con.getResponseCode()));
        } catch(IOException e) {
            e.printStackTrace();
            Log.e("@ReportManager", "log send error " + e.getMessage());
        }

        return this;
    }

}
