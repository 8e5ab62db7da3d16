package com.telteria;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the track info server, which can't be had here. It serves HTTP on this machine
 * (localhost) and answers from a catalogue file (stubs/track-catalogue.txt, lines of
 * file|title|artist|album|year):
 * GET /trackinfo?file=F gives {"title": ..., "details": "details?file=F"}, without "details" for a
 * track that has no artist; GET /details?file=F gives {"artist": ..., "album": ..., "year": ...};
 * a file the catalogue lacks gives 404.
 * Start: java stubs/TrackInfoServer.java [port, default 8765] [catalogue file]
 */
public final class TrackInfoServer {
    private final Map<String, String[]> catalogue = new HashMap<>();
    private final HttpServer server;

    public TrackInfoServer(int port, Path catalogueFile) throws IOException {
        for (String line : Files.readAllLines(catalogueFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.split("\\|", -1);
                catalogue.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/trackinfo", exchange -> answer(exchange, false));
        server.createContext("/details", exchange -> answer(exchange, true));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void answer(HttpExchange exchange, boolean details) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String file = query != null && query.startsWith("file=")
            ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
        String[] track = catalogue.get(file);
        int status = 200;
        String body;
        if (track == null || (details && track[2].isEmpty())) {
            status = 404;
            body = "{\"error\": \"unknown track\"}";
        } else if (details) {
            body = "{\"artist\": " + quote(track[2]) + ", \"album\": " + quote(track[3])
                + ", \"year\": " + quote(track[4]) + "}";
        } else {
            body = "{\"title\": " + quote(track[1]) + (track[2].isEmpty() ? ""
                : ", \"details\": " + quote("details?file=" + query.substring(5))) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path catalogueFile = Paths.get(args.length > 1 ? args[1] : "stubs/track-catalogue.txt");
        new TrackInfoServer(port, catalogueFile);
        System.out.println("Track info server on http://localhost:" + port + "/");
    }
}
