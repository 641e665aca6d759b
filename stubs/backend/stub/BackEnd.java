// Stand-in for the app's back end (a server that can't be had here): login verification, the project
// API, the OTP SMS gateway and the bulk SMS gateway on one loopback port, with users and projects read
// from a JSON data file. It sends no SMS: it logs each one. Start it with `mvn -q test-compile exec:java`
// (data file and port as the pom gives them); the app reaches it through HttpRequest's otpy.server.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackEnd {

    /** The SMS this server stands for, as "number: text", oldest first. */
    public final List<String> sms = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, String> firstOtpRequests = new HashMap<>();

    private interface Handler {
        String answer(Map<String, String> params) throws JSONException;
    }

    public BackEnd(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("/otp/public/vendor/verification", this::verify);
        serve("/mbotp/public/index.php/project/api", this::project);
        serve("/mbotp/mis_otp.php", this::otp);
        serve("/SMSCwebservice_Bulk.aspx", this::bulkSms);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackEnd backEnd = new BackEnd(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("back end on " + backEnd.url() + " (run the app with -Dotpy.server=" + backEnd.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String path, Handler handler) {
        server.createContext(path, exchange -> {
            String answer;
            int status = 200;
            try {
                answer = handler.answer(form(exchange));
            } catch (Exception e) {
                status = 500;
                answer = "{\"error\":\"" + e + "\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The form fields of the request body; a leading '?' is dropped. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String body = bytes.toString("UTF-8");
        Map<String, String> params = new HashMap<>();
        for (String pair : (body.startsWith("?") ? body.substring(1) : body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private String verify(Map<String, String> params) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(params.get("username"))
                    && user.getString("password").equals(params.get("password"))) {
                return new JSONObject().put("auth", "1").put("u_id", user.getString("u_id")).toString();
            }
        }
        return new JSONObject().put("auth", "0").put("error", "Wrong username or password").toString();
    }

    private String project(Map<String, String> params) throws JSONException {
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getString("job_id").equals(params.get("job_id"))) {
                return projects.getJSONObject(i).toString();
            }
        }
        return new JSONObject().put("error", "No project with job id " + params.get("job_id")).toString();
    }

    /** First request of a number for a project: last "0"; later ones: the date of the first. */
    private String otp(Map<String, String> params) throws JSONException {
        String number = params.get("mobilenumber");
        String message = params.get("message");
        if (number == null || message == null || !message.startsWith("BIMB ")) {
            return new JSONObject().put("error", "mobilenumber and a BIMB message are required").toString();
        }
        JSONObject request = new JSONObject(message.substring("BIMB ".length()));
        String key = number + "/" + request.getString("p");
        String first;
        synchronized (firstOtpRequests) {
            first = firstOtpRequests.get(key);
            if (first == null) {
                firstOtpRequests.put(key, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            }
        }
        if (first == null) {
            send(number, "OTP " + request.getString("o"));
        }
        return new JSONObject().put("last", first == null ? "0" : first).put("iFlag", first == null ? "1" : "0").toString();
    }

    private String bulkSms(Map<String, String> params) {
        String number = params.get("mobilenumber");
        String message = params.get("message");
        if (number == null || number.isEmpty() || message == null || message.isEmpty()) {
            return "ERROR:mobilenumber and message are required";
        }
        send(number, message);
        return "OK:" + sms.size();
    }

    private void send(String number, String text) {
        sms.add(number + ": " + text);
        System.out.println("SMS to " + number + ": " + text);
    }
}
