package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics collection server (a server that can't be had here): a small HTTP
 * server on loopback. POST /report takes a JSON array of events and keeps them; a good array gets
 * 200 {"status":0}, a malformed body 400 {"status":1}. GET /attribution answers from the install
 * events received for the asking app (its appId header), or 404 when there are none.
 */
public final class CollectionServer implements AutoCloseable {
    /** One received report: the request headers that the collector reads, and its events. */
    public static final class Report {
        public final String appId;
        public final String sdkVersion;
        public final JSONArray events;

        Report(String appId, String sdkVersion, JSONArray events) {
            this.appId = appId;
            this.sdkVersion = sdkVersion;
            this.events = events;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", this::report);
        server.createContext("/attribution", this::attribution);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Every event received, in order. */
    public List<JSONObject> events() {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        for (Report report : reports) {
            for (int i = 0; i < report.events.length(); i++) {
                events.add(report.events.optJSONObject(i));
            }
        }
        return events;
    }

    private void report(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONArray events = new JSONArray(body);
            for (int i = 0; i < events.length(); i++) {
                events.getJSONObject(i);
            }
            reports.add(new Report(exchange.getRequestHeaders().getFirst("appId"),
                    exchange.getRequestHeaders().getFirst("sdkVersion"), events));
            answer(exchange, 200, "{\"status\":0,\"received\":" + events.length() + "}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"status\":1,\"message\":\"malformed body\"}");
        }
    }

    private void attribution(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestHeaders().getFirst("appId");
        for (JSONObject event : events()) {
            if ("_appInstall".equals(event.optString("_event_name")) && event.optString("_appkey").equals(appId)) {
                JSONObject properties = event.optJSONObject("properties");
                String channel = properties == null ? "" : properties.optString("_channel");
                answer(exchange, 200, "{\"status\":0,\"install_event_id\":\"" + event.optString("_event_id")
                        + "\",\"channel\":\"" + channel + "\"}");
                return;
            }
        }
        answer(exchange, 404, "{\"status\":1,\"message\":\"no install received\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
