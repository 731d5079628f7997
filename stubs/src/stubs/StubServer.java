package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the servers that the app talks to and that can't be had here: the REST API
 * (RestApiStub, under /api/v1/), the notification server (NotificationStub, under /notifs/api/)
 * and the media that their replies point at (/media/ID.png thumbnails, /media/ID.mp4 clips). It
 * listens on 127.0.0.1 at the port it is given (0 picks a free one); Start gives the stubs.port
 * setting.
 */
public class StubServer {
    /** An HTTP error reply. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(final int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** Answers one call, given its method, the path below its context and its parameters. */
    interface Handler {
        Object handle(String method, String[] path, Map<String, String> params);
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    public final String baseUrl;
    public final RestApiStub api;
    public final NotificationStub notifications;

    public StubServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        notifications = new NotificationStub();
        api = new RestApiStub(baseUrl, notifications);
        context("/api/v1/", api);
        context("/notifs/api/", notifications);
        final byte[] clip = Files.readAllBytes(Paths.get("stubs", "clip.mp4"));
        server.createContext("/media/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/media/".length());
            final int id = Integer.parseInt(name.replaceAll("\\D", ""));
            reply(exchange, 200, name.endsWith(".png") ? thumbnail(id) : clip);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String apiUrl() {
        return baseUrl + "/api/v1/";
    }

    /** Seeds both servers anew. */
    public void reset() {
        synchronized (api) {
            notifications.reset();
            api.reset();
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void context(final String prefix, final Handler handler) {
        server.createContext(prefix, exchange -> {
            int status = 200;
            Object body;
            try {
                final Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                try (InputStream in = exchange.getRequestBody()) {
                    params.putAll(parse(new String(readAll(in), StandardCharsets.UTF_8)));
                }
                final String path = exchange.getRequestURI().getPath().substring(prefix.length());
                synchronized (api) {
                    body = handler.handle(exchange.getRequestMethod(), path.split("/"), params);
                }
            } catch (Failure failure) {
                status = failure.status;
                body = map("statusCode", status);
            } catch (RuntimeException e) {
                status = 400;
                body = map("statusCode", status);
            }
            System.out.println("stubs: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            reply(exchange, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A query or form body; a '+' stays a '+', as in the Base64 values that the client sends. */
    private static Map<String, String> parse(final String encoded) throws UnsupportedEncodingException {
        final Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(final String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A solid 64x36 PNG whose colour follows the video id. */
    private static byte[] thumbnail(final int id) throws IOException {
        final BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.HSBtoRGB((id * 0.13f) % 1f, 0.6f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, Object> map(final Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String base64(final String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String unbase64(final String encoded) {
        return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
