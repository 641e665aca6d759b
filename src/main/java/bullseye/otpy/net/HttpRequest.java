package bullseye.otpy.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A form POST to one URL that returns the response body. When the system property
 * {@code otpy.server} is set (for example http://127.0.0.1:8089), it takes the place of the
 * scheme, host and port of the URL, so that runs and tests reach a server on this machine.
 */
public class HttpRequest {

    public static final String SERVER = "otpy.server";

    private final URL url;

    private HttpRequest(URL url) {
        this.url = url;
    }

    public static HttpRequest create(String url) throws IOException {
        URL target = new URL(url);
        String server = System.getProperty(SERVER);
        // getFile keeps the path and query but drops any #fragment. The property is read here, so
        // it must be set before create.
        return new HttpRequest(server == null ? target : new URL(server + target.getFile()));
    }

    /**
     * Sends the body as written, form-encoded, and returns what the server answers.
     */
    public String postParams(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 15 s to connect, then up to 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The body is sent exactly as given; callers must encode it themselves.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes getInputStream throw IOException, so only a success
            // returns a body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
