/*
 * Stand-in for the proximity backend (a server not to be had here): a small HTTP server on this
 * machine, started in the same process as the app (it reads its file with Android's org.json).
 *   GET  /config?token=T&...  the config for T from the JSON file it is given: {"T": {config}, ...}
 *   POST /events?token=T      one analytics event (JSON body), printed and kept in events
 * A token that the file lacks is refused with 403.
 */
package com.cyrevik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityBackend {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final JSONObject configs;
    private final HttpServer server;

    public ProximityBackend(String configFile, int port) throws IOException, JSONException {
        configs = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = null;
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("token=")) {
                token = URLDecoder.decode(parameter.substring(6), "UTF-8");
            }
        }

        JSONObject config = token == null ? null : configs.optJSONObject(token);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body = "{}";

        if (config == null) {
            status = 403;
            body = "unknown token";
        } else if (path.endsWith("/config")) {
            body = config.toString();
        } else if (path.endsWith("/events") && "POST".equals(exchange.getRequestMethod())) {
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String event = in.hasNext() ? in.next() : "";
            events.add(event);
            System.out.println("Backend: event for " + token + ": " + event);
        } else {
            status = 404;
            body = "no such path";
        }

        System.out.println("Backend: " + exchange.getRequestMethod() + " " + path + "?" + query + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
