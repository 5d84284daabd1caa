// Stand-in for the app's own server (which can't be had): a small working replacement on 127.0.0.1, state in memory, OCR through tesseract.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, at http://127.0.0.1:port/:
 * - POST api/..., order_show_app, pay_center_* with a JSON body: see {@link Api}; every reply is
 *   HTTP 200 with {"code","message","value"}. Unknown methods answer HTTP 404.
 * - POST rest/2.0/ocr/v1/{general,accurate,...,form}: the OCR engine's calls, see {@link Ocr}.
 * - PUT oss/{bucket}/{key}: an upload with the STS token from api/oss/getSts (header
 *   x-oss-security-token, when sent, must be one it issued); GET oss/{bucket}/{key} and
 *   avatars/{key} serve it back.
 * - GET of hosted files (the PDF font at /pingfangsc.ttf when a font file is given) and
 *   GET t/{code}: redirect to the Wi-Fi transfer address paired with that code.
 */
public final class AppServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Api api;
    private final Ocr ocr;
    private final Map<String, Path> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private AppServer(int port, Path font) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api = new Api("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        ocr = new Ocr(api::checkOcrToken);
        if (font != null) files.put("pingfangsc.ttf", font);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves the font shipped beside this file (stubs/server/pingfangsc.ttf) when it is there. */
    public static AppServer start(int port) {
        Path font = Paths.get("stubs/server/pingfangsc.ttf");
        return start(port, Files.exists(font) ? font : null);
    }

    /** Port 0 picks a free port; fontFile (may be null) is served as /pingfangsc.ttf. */
    public static AppServer start(int port, Path fontFile) {
        try {
            return new AppServer(port, fontFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Args: [port (default 18080)] [path of the PDF font served as /pingfangsc.ttf]. */
    public static void main(String[] a) {
        AppServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 18080, a.length > 1 ? Paths.get(a[1]) : null);
        System.out.println("app server on " + s.baseUrl());
    }

    // ---------------------------------------------------------------- for tests

    /** Serves a file at GET /urlPath. */
    public void host(String urlPath, Path file) {
        files.put(urlPath.replaceFirst("^/", ""), file);
    }

    /** The last unexpired verification code sent to a phone number or email, or null. */
    public String lastCode(String to) {
        return api.lastCode(to);
    }

    public void setNewVersion(String version, String description, boolean forceUpdate) {
        api.setNewVersion(version, description, forceUpdate);
    }

    /** Remaining normal, batch and translate recognitions of a user; -100 means unlimited. */
    public void setQuota(long userId, int normal, int batch, int translate) {
        api.setQuota(userId, normal, batch, translate);
    }

    /** content null removes the announcement. */
    public void setAnnouncement(String content, String url) {
        api.setAnnouncement(content, url);
    }

    public void addAd(long id, String slot, String title, String thumb, String url, int appPosition) {
        api.addAd(id, slot, title, thumb, url, appPosition);
    }

    /** Removes every ad and its view count. */
    public void clearAds() {
        api.clearAds();
    }

    /** How often api/advertising/viewAd reported the ad. */
    public int adViews(long id) {
        return api.adViews(id);
    }

    public void setDeviceLimit(int devices) {
        synchronized (api) {
            api.deviceLimit = devices;
        }
    }

    /** A paid order of recognition counts (the purchased-count list shows only those). */
    public void addCountOrder(long userId, String title, double amount) {
        api.addCountOrder(userId, title, amount);
    }

    /** The user's orders, oldest first: id, sn, status, title, targetType, amount, payment, ... */
    public java.util.List<Map<String, Object>> orders(long userId) {
        return api.orders(userId);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String verb = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (verb.equals("POST") && api.knows(path)) {
                send(ex, 200, "application/json; charset=utf-8", api.call(path, json(body)).getBytes(StandardCharsets.UTF_8));
            } else if (verb.equals("POST") && path.startsWith("rest/2.0/ocr/v1/")) {
                ocr(ex, path.substring("rest/2.0/ocr/v1/".length()), body);
            } else if (verb.equals("PUT") && path.startsWith("oss/") && path.indexOf('/', 4) > 0) {
                String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
                if (token != null && !api.knowsStsToken(token)) {
                    send(ex, 403, "text/plain", "InvalidSecurityToken".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                objects.put(path.substring(path.indexOf('/', 4) + 1), body);
                ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                send(ex, 200, "text/plain", new byte[0]);
            } else if (verb.equals("GET")) {
                get(ex, path);
            } else {
                send(ex, 404, "text/plain", ("no such method: " + verb + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void get(HttpExchange ex, String path) throws IOException {
        byte[] object = path.startsWith("oss/") && path.indexOf('/', 4) > 0 ? objects.get(path.substring(path.indexOf('/', 4) + 1))
                : path.startsWith("avatars/") ? objects.get(path.substring("avatars/".length())) : null;
        if (path.startsWith("t/") && api.pairUrl(path.substring(2)) != null) {
            ex.getResponseHeaders().add("Location", api.pairUrl(path.substring(2)));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (object != null) {
            send(ex, 200, contentType(path), object);
        } else if (files.containsKey(path) && Files.isRegularFile(files.get(path))) {
            send(ex, 200, contentType(path), Files.readAllBytes(files.get(path)));
        } else {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Parameters from the query and a form-encoded, multipart or JSON body; a file part is the image. */
    private void ocr(HttpExchange ex, String method, byte[] body) throws IOException {
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] image = null;
        if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String latin = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            for (String part : latin.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4).replaceFirst("\r\n$", "");
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) image = bytes;
                else params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        } else if (type.contains("json")) {
            JsonObject o = json(body);
            for (String k : o.keySet()) params.put(k, Api.str(o, k));
        } else {
            params.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(ocr.handle(method, params, image)).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".ttf") ? "font/ttf" : p.endsWith(".png") ? "image/png"
                : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".webp") ? "image/webp"
                : "application/octet-stream";
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mutable map from key, value, key, value, ... */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }
}
