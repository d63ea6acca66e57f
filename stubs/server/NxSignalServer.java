/*
 * Runs an HTTP server on the loopback address with three routes. /api/create_sig returns the hex
 * HMAC-SHA256 of the api key and device id joined by a newline. /api/config answers the
 * configuration text given at construction and records each request's raw query. /api/events keeps
 * each event whose signature equals sign(api_key, nexon_device_id), and answers a batch with any
 * bad signature with a 400, though its good events were already kept. The static sign lets a test
 * pre-sign events, as StoredStateTest does, while main serves a configuration file at the port of
 * its local api_server_url.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, which can't be had here. It signs devices (api/create_sig),
 * serves the configuration file it was started with (/api/config), and takes events
 * (api/events), keeping those whose signature matches their nexon_device_id and the api key.
 * Run: mvn -q compile exec:java@server [-Dexec.args=CONFIG_FILE]; it listens on this machine at the
 * port of the config's "local" api_server_url.
 */
public class NxSignalServer {
    private static final String SIGNING_KEY = "nxsignal-stand-in-signing-key";

    private final HttpServer httpServer;
    private final String config;
    private final List<JSONObject> acceptedEvents = new CopyOnWriteArrayList<>();
    private final List<String> configRequests = new CopyOnWriteArrayList<>();

    public NxSignalServer(int port, String config) throws IOException {
        this.config = config;
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/api/create_sig", this::createSignature);
        httpServer.createContext("/api/config", this::serveConfig);
        httpServer.createContext("/api/events", this::takeEvents);
        httpServer.start();
    }

    public static void main(String[] args) throws Exception {
        String configFile = args.length > 0 ? args[0] : "src/main/res/raw/nxconfig.json";
        String config = new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8);
        String apiUrl = new JSONObject(config).getJSONObject("analytics_configuration")
                .getJSONObject("api_server_url").getString("local");
        NxSignalServer server = new NxSignalServer(new URL(apiUrl).getPort(), config);
        System.out.println("[server] listening on " + apiUrl + ", serving " + configFile);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public List<JSONObject> getAcceptedEvents() {
        return acceptedEvents;
    }

    /** The query strings of the configuration requests, in order. */
    public List<String> getConfigRequests() {
        return configRequests;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public static String sign(String apiKey, String nexonDeviceId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((apiKey + "\n" + nexonDeviceId).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void createSignature(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(readBody(exchange));
            String apiKey = request.getString("api_key");
            String nexonDeviceId = request.getString("nexon_device_id");
            if (apiKey.isEmpty() || nexonDeviceId.isEmpty()) {
                throw new JSONException("api_key and nexon_device_id must not be empty");
            }
            answer(exchange, 200, "sig", sign(apiKey, nexonDeviceId));
        } catch (JSONException e) {
            answer(exchange, 400, "error", e.getMessage());
        }
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        configRequests.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        byte[] body = config.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void takeEvents(HttpExchange exchange) throws IOException {
        int accepted = 0;
        int rejected = 0;
        try {
            JSONObject request = new JSONObject(readBody(exchange));
            String apiKey = request.getString("api_key");
            JSONArray events = request.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (sign(apiKey, event.optString("nexon_device_id")).equals(event.optString("signature"))) {
                    acceptedEvents.add(event);
                    accepted++;
                    System.out.println("[server] accepted " + event.optString("event_type") + " " + event);
                } else {
                    rejected++;
                    System.out.println("[server] rejected, bad signature: " + event);
                }
            }
        } catch (JSONException e) {
            answer(exchange, 400, "error", e.getMessage());
            return;
        }
        if (rejected > 0) {
            answer(exchange, 400, "error", rejected + " events with a bad signature");
        } else {
            answer(exchange, 200, "accepted", String.valueOf(accepted));
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Answers {"key": "value"}. */
    private static void answer(HttpExchange exchange, int status, String key, String value) throws IOException {
        byte[] body = ("{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
