/*
 * Stand-in for the outside servers the app talks to, which can't be had here (see README):
 * - the update and voice file host behind Constants.BASE_FILES_URL: serves the folder files/ over HTTP, 404 for
 *   anything else;
 * - the alerts server: GET /apiDashboard/PatientAlert/2,1,0/2/<lastDate> over HTTP with the .LannodorWeb cookie
 *   (IntervalService, BoundingService) and GET /api/Dashboard/PatientAlert/2,1,0/<lastDate> over HTTPS with
 *   "Authorization: Bearer <token>" (BoundingServiceRetrofit). 401 without them; otherwise the alerts of alerts.json
 *   whose Date or Time is later than <lastDate>, as one line (a data file that is no list is answered as it
 *   stands). The HTTPS key is alerts-server.p12 (password changeit); its certificate is the app's
 *   res/raw/wildcard_lannodor_com_key.pem.
 * Both listen on 127.0.0.1 only.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private final Path files;
    public Path alerts;
    private final HttpServer http;
    private final HttpsServer https;

    public StubServer(Path folder, int httpPort, int httpsPort) throws Exception {
        files = folder.resolve("files").toAbsolutePath().normalize();
        alerts = folder.resolve("alerts.json");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::file);
        http.createContext("/apiDashboard/PatientAlert/2,1,0/2/", exchange -> alerts(exchange,
                String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).matches(".*\\.LannodorWeb=(?!null\\b)[^;\\s]+.*")));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(folder.resolve("alerts-server.p12"))));
        https.createContext("/api/Dashboard/PatientAlert/2,1,0/", exchange -> alerts(exchange,
                String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer (?!null$)\\S+")));
        http.start();
        https.start();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = files.resolve("." + exchange.getRequestURI().getPath()).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            send(exchange, 404, "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(path, out);
        }
    }

    private void alerts(HttpExchange exchange, boolean authorized) throws IOException {
        if (!authorized) {
            send(exchange, 401, "Unauthorized");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String lastDate = path.substring(path.lastIndexOf('/') + 1);
        String data = Files.readString(alerts);
        if (!data.trim().startsWith("[")) {
            send(exchange, 200, data.trim()); // not a list of alerts: answered as it stands
            return;
        }
        JsonArray newer = new JsonArray();
        for (JsonElement alert : new Gson().fromJson(data, JsonArray.class)) {
            JsonObject fields = alert.getAsJsonObject();
            if (fields.get("Date").getAsString().compareTo(lastDate) > 0 || fields.get("Time").getAsString().compareTo(lastDate) > 0) {
                newer.add(alert);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, newer.toString());
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Stand-alone: StubServer [folder] [http port] [https port]
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Paths.get(args.length > 0 ? args[0] : "stubs"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("File host and alerts server (HTTP): " + server.httpUrl());
        System.out.println("Alerts server (HTTPS): " + server.httpsUrl());
    }
}
