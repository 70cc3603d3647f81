/*
 * Stand-in for the company's API server, which can't be had here: a small working replacement on
 * the JDK's HTTP server. It keeps accounts, machines and logs in memory, seeded from api-data.txt
 * beside it, and answers the app's form-encoded POST requests as the app expects.
 */
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    public static class Account {
        public String email, activationCode, firstName, lastName, phone;
        public String password; // null until registered
    }

    public static class StoredMachine {
        public String owner, created;
        public Map<String, String> fields = new HashMap<>();
        public List<String> documents = new ArrayList<>();
        public List<String> photos = new ArrayList<>();
    }

    private final String appKey;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> catalogue = new HashMap<>();
    private final Map<String, StoredMachine> machines = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new Gson();
    private HttpServer server;

    public ApiServer(String appKey, Path dataFile) throws IOException {
        this.appKey = appKey;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("account")) {
                Account account = new Account();
                account.email = f[1];
                account.activationCode = f[2];
                account.firstName = f[3];
                account.lastName = f[4];
                account.phone = f[5];
                accounts.put(account.email, account);
            } else if (f[0].equals("machine")) {
                catalogue.put(f[1], f[2]);
            }
        }
    }

    /** Starts on 127.0.0.1 at the port (0: a free one) and returns the base URL the app calls. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    public Map<String, StoredMachine> machines() {
        return machines;
    }

    public List<Map<String, String>> logs() {
        return logs;
    }

    /** The paths requested so far, e.g. "/app_users/login". */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        requests.add(path);
        Map<String, String> form = parseForm(exchange.getRequestBody());
        Object[] reply;

        if (!appKey.equals(form.get("app_key"))) {
            reply = new Object[]{403, error("invalid app key")};
        } else if (path.equals("/app_users/register")) {
            reply = register(form);
        } else if (path.equals("/app_users/login")) {
            Account account = authorized(form);
            reply = account == null ? new Object[]{401, error("invalid credentials")}
                    : new Object[]{200, Collections.singletonMap("user_data", userData(account))};
        } else if (path.equals("/app_users/reset_password")) {
            reply = resetPassword(form);
        } else if (path.startsWith("/machines/data/")) {
            String model = catalogue.getOrDefault(path.substring("/machines/data/".length()), "");
            reply = new Object[]{200, Collections.singletonMap("model", model)};
        } else if (authorized(form) == null) {
            reply = new Object[]{401, error("invalid credentials")};
        } else if (path.equals("/machines/index")) {
            reply = new Object[]{200, machinesOf(form.get("email"))};
        } else if (path.equals("/machines/save") || path.equals("/machines/update")) {
            reply = saveMachine(form, path.equals("/machines/update"));
        } else if (path.equals("/app_logs/log")) {
            Map<String, String> log = new HashMap<>();
            for (String key : new String[]{"email", "date", "content", "app_version"}) {
                log.put(key, form.get(key));
            }
            logs.add(log);
            reply = new Object[]{201, Collections.singletonMap("status", "saved")};
        } else {
            reply = new Object[]{404, error("not found")};
        }

        byte[] body = gson.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object[] register(Map<String, String> form) {
        Account account = accounts.get(form.get("email"));
        if (account == null) {
            return new Object[]{200, error("user not exists")};
        }
        if (account.password != null) {
            return new Object[]{200, error("user already registered")};
        }
        if (!account.activationCode.equals(form.get("activation_code"))) {
            return new Object[]{200, error("incorrect activation code")};
        }
        account.password = form.get("password");
        return new Object[]{201, Collections.singletonMap("status", "registered")};
    }

    private Object[] resetPassword(Map<String, String> form) {
        Account account = accounts.get(form.get("email"));
        if (account == null) {
            return new Object[]{404, error("user not exists")};
        }
        account.password = UUID.randomUUID().toString().substring(0, 8);
        // Printed in place of the e-mail the real server sends
        System.out.println("Nowe hasło dla " + account.email + ": " + account.password);
        return new Object[]{201, Collections.singletonMap("status", "password sent")};
    }

    private List<Map<String, String>> machinesOf(String email) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (machines) {
            for (StoredMachine machine : machines.values()) {
                if (machine.owner.equals(email)) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("number", machine.fields.get("number"));
                    row.put("model", machine.fields.get("model"));
                    row.put("created", machine.created);
                    list.add(row);
                }
            }
        }
        return list;
    }

    private Object[] saveMachine(Map<String, String> form, boolean update) {
        String number = form.get("number");
        StoredMachine machine = machines.get(number);

        if (update && (machine == null || !machine.owner.equals(form.get("email")))) {
            return new Object[]{404, error("machine not found")};
        }
        if (!update && machine != null) {
            return new Object[]{200, error("machine already registered")};
        }
        if (machine == null) {
            machine = new StoredMachine();
            machine.owner = form.get("email");
            machine.created = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        }
        for (String key : new String[]{"number", "name", "type", "model", "year", "location", "app_version"}) {
            machine.fields.put(key, form.get(key));
        }
        for (int i = 1; form.containsKey("document" + i); i++) {
            machine.documents.add(form.get("document" + i));
        }
        for (int i = 1; form.containsKey("photo" + i); i++) {
            machine.photos.add(form.get("photo" + i));
        }
        machines.put(number, machine);
        return new Object[]{201, Collections.singletonMap("status", "saved")};
    }

    private Account authorized(Map<String, String> form) {
        Account account = accounts.get(form.get("email"));
        boolean ok = account != null && account.password != null && account.password.equals(form.get("password"));
        return ok ? account : null;
    }

    private static Map<String, String> userData(Account account) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("first_name", account.firstName);
        data.put("last_name", account.lastName);
        data.put("phone", account.phone);
        return data;
    }

    private static Map<String, String> error(String message) {
        return Collections.singletonMap("error", message);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
