/*
 * Stand-in for the app's own web API server (host http://images.example).
 * It serves the same PHP-style paths from a local JSON data file and is used
 * by the tests and the start command. JDK only: com.sun.net.httpserver plus a
 * tiny JSON reader/writer below.
 */
package stubs.server;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public final class ApiServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Object> data;
    private final List<Map<String, Object>> walls;

    private ApiServer(int port, Map<String, Object> data) throws IOException {
        this.data = data;
        this.walls = (List<Map<String, Object>>) data.get("wallpapers");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        String path = System.getProperty("stubs.data", "stubs/api-data.json");
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new ApiServer(port, (Map<String, Object>) new Json(text).value());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stand-in API server (data " + path + ")", e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                Map<String, Object> w = find(walls, "id", path.substring(8, path.length() - 4));
                if (w == null) { send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, "image/png", png(w));
                return;
            }
            Object out = route(path, q, ex);
            if (out instanceof Integer) {
                int code = (Integer) out;
                json(ex, code, Collections.singletonMap("error", code == 403 ? "forbidden" : "not found"));
            } else {
                json(ex, 200, out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, Collections.singletonMap("error", String.valueOf(e)));
        }
    }

    /** Returns the response object, or an Integer HTTP error status. */
    private Object route(String path, Map<String, String> q, HttpExchange ex) throws IOException {
        String base = baseUrl();
        switch (path) {
            case "/search.php": {
                String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                List<Object> ws = new ArrayList<>(), cs = new ArrayList<>(), cats = new ArrayList<>();
                for (Map<String, Object> w : walls)
                    if (has(w, s, "title", "uploader", "category", "collection")) ws.add(wall(w, base));
                for (Map<String, Object> c : list("collections")) if (has(c, s, "name")) cs.add(group(c, "collection", base));
                for (Map<String, Object> c : list("categories")) if (has(c, s, "name")) cats.add(group(c, "category", base));
                return obj("wallpapers", ws, "collections", cs, "categories", cats);
            }
            case "/getCategory.php": {
                Map<String, Object> c = find(list("categories"), "name", q.get("name"));
                return c == null ? (Object) 404 : obj("items", wallsWhere("category", c.get("name"), base));
            }
            case "/getCollection.php": {
                Map<String, Object> c = find(list("collections"), "name", q.get("name"));
                if (c == null) return 404;
                return obj("isPaid", c.get("isPaid"), "sku", c.get("sku"), "items", wallsWhere("collection", c.get("name"), base));
            }
            case "/randomWall.php":
                return wall(walls.get(ThreadLocalRandom.current().nextInt(walls.size())), base);
            case "/getWall.php": {
                Map<String, Object> w = find(walls, "id", q.get("id"));
                return w == null ? (Object) 404 : wall(w, base);
            }
            case "/getUserUploads.php": {
                Map<String, String> body = form(readBody(ex));
                List<Object> ids = (List<Object>) ((Map<String, Object>) data.get("uploads")).get(body.get("token"));
                if (!"POST".equals(ex.getRequestMethod()) || ids == null) return 403;
                List<Object> ws = new ArrayList<>();
                for (Object id : ids) { Map<String, Object> w = find(walls, "id", id); if (w != null) ws.add(wall(w, base)); }
                return obj("wallpapers", ws);
            }
            case "/getDailyData.php": {
                Object id = ((Map<String, Object>) data.get("feeds")).get(q.get("feed"));
                Map<String, Object> w = id == null ? null : find(walls, "id", id);
                return w == null ? (Object) 404 : wall(w, base);
            }
            case "/getHotWalls.php": {
                List<Map<String, Object>> sorted = new ArrayList<>(walls);
                sorted.sort((a, b) -> Long.compare(num(b.get("downloads")), num(a.get("downloads"))));
                List<Object> ws = new ArrayList<>();
                for (Map<String, Object> w : sorted) ws.add(wall(w, base));
                return obj("items", ws);
            }
            case "/getExclusiveWalls.php":
                return obj("items", wallsWhere("uploader", "Wallzy", base));
            case "/getCollections.php": {
                List<Object> cs = new ArrayList<>();
                for (Map<String, Object> c : list("collections")) cs.add(group(c, "collection", base));
                return obj("items", cs);
            }
            case "/getSurvey.php":
                return list("surveys").isEmpty() ? (Object) 404 : list("surveys").get(0);
            default:
                return 404;
        }
    }

    // ---- data helpers ----

    private List<Map<String, Object>> list(String key) { return (List<Map<String, Object>>) data.get(key); }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        if (value == null) return null;
        for (Map<String, Object> m : items) if (String.valueOf(value).equals(String.valueOf(m.get(key)))) return m;
        return null;
    }

    private static boolean has(Map<String, Object> m, String needle, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            if (v != null && !v.toString().isEmpty() && v.toString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private static Map<String, Object> wall(Map<String, Object> w, String base) {
        Map<String, Object> out = new LinkedHashMap<>(w);
        out.put("imageUrl", base + "/images/" + w.get("id") + ".png");
        out.put("downloadUrl", base + "/images/" + w.get("id") + ".png?full=1");
        return out;
    }

    private List<Object> wallsWhere(String key, Object value, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : walls) if (String.valueOf(value).equals(w.get(key))) out.add(wall(w, base));
        return out;
    }

    /** A collection or category with imageUrl (first wallpaper's image) and wallCount filled in. */
    private Map<String, Object> group(Map<String, Object> g, String wallKey, String base) {
        List<Object> ws = wallsWhere(wallKey, g.get("name"), base);
        Map<String, Object> out = new LinkedHashMap<>(g);
        out.put("imageUrl", ws.isEmpty() ? "" : ((Map<String, Object>) ws.get(0)).get("imageUrl"));
        out.put("wallCount", (long) ws.size());
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    private static byte[] png(Map<String, Object> w) throws IOException {
        long width = num(w.get("width")), height = num(w.get("height"));
        int h = 64, wd = width > 0 && height > 0 ? (int) Math.max(1, Math.round(64.0 * width / height)) : 64;
        BufferedImage img = new BufferedImage(wd, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(String.valueOf(w.get("color"))).getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < wd; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP helpers ----

    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        Json.write(value, sb);
        send(ex, code, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---- tiny JSON reader/writer (objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long/Double) ----

    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { skip(); String k = string(); skip(); expect(':'); m.put(k, value()); } while (next(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (next(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { skip(); return s.charAt(i); }
        private boolean next(char c) { if (peek() == c) { i++; return true; } return false; }
        private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }

        static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) { if (k > 0) sb.append(','); write(((List<?>) v).get(k), sb); }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v); // Boolean, Long, Double, null
            }
        }
    }
}
