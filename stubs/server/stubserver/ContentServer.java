// Stand-in for the quotes app's content server, used by tests and the start command.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves themes, fonts, images and paged quotes from a data folder; counters change in memory only. */
public class ContentServer {
    static final ObjectMapper M = new ObjectMapper();
    /**
     * T prefixes every theme, font and image path, and Q prefixes the quote list and counter
     * endpoints. The handler tells them apart by exact match, by prefix, or by the text after the
     * last slash.
     */
    static final String T = "/application/upload/themes/", Q = "/api/quote_detail/";
    /**
     * Quotes per page: page n covers list indices (n-1)*20 up to n*20, exclusive.
     */
    static final int PAGE = 20;
    /** When true, each request is counted, then its connection is closed with no response (clients get an IOException). */
    public volatile boolean failing;
    private final Path data;
    private final List<Map<String, Object>> quotes, shuffled;
    /**
     * Counts requests per URL path, without the query. Entries are created on first request, and
     * the map can be read through hits() while requests run.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer http;

    @SuppressWarnings("unchecked")
    public ContentServer(int port, Path data) throws IOException {
        this.data = data;
        // Reads the "quotes" array from quotes.json as a list of maps. Ids and counters must be
        // JSON strings, because num() casts each one to String before parsing.
        quotes = M.convertValue(M.readTree(data.resolve("quotes.json").toFile()).get("quotes"), List.class);
        // Sorting by numeric id keeps the base order oldest-first, so reversing it in get_recent
        // gives newest-first.
        quotes.sort(Comparator.comparingInt(q -> num(q, "id")));
        shuffled = new ArrayList<>(quotes);
        Collections.shuffle(shuffled, new Random(7)); // one fixed shuffle: random pages never overlap
        // Binds to loopback only; a backlog of 0 lets the system choose its default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on port (0 = any free port) with data from system property stubserver.data or stubs/server/data. */
    public static ContentServer start(int port) throws IOException {
        // A relative default path resolves against the working directory, so the server must start
        // from the project root unless the property is set.
        return start(port, Path.of(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public static ContentServer start(int port, Path data) throws IOException {
        ContentServer s = new ContentServer(port, data);
        s.http.start();
        return s;
    }

    /**
     * Reads the bound port, so a server started on port 0 reports the port it actually got.
     */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Requests seen for a URL path (no query), including failed ones. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Usage: ContentServer [port (default 8080)] [data folder]; serves until killed. */
    public static void main(String[] a) throws IOException {
        // A non-numeric first argument throws NumberFormatException before anything starts.
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8080;
        System.out.println((a.length > 1 ? start(port, Path.of(a[1])) : start(port)).url());
    }

    /**
     * Because handle() is synchronized, requests run one at a time, so the counter updates in
     * api() never interleave. The hit is counted before the failing check, so dropped requests
     * still show in hits().
     */
    private synchronized void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        hits.computeIfAbsent(p, k -> new AtomicInteger()).incrementAndGet();
        if (failing) { x.close(); return; } // no headers sent, so close() drops the connection
        try (x) {
            if (p.equals(T + "themes.json")) send(x, 200, "application/json; charset=utf-8", Files.readAllBytes(data.resolve("themes.json")));
            else if (p.startsWith(T + "fonts/")) file(x, "fonts", p.substring(T.length() + 6));
            else if (p.startsWith(T + "img/")) file(x, "img", p.substring(T.length() + 4));
            else api(x, p, form(x));
        }
    }

    private void file(HttpExchange x, String dir, String name) throws IOException {
        Path f = data.resolve(dir).resolve(name);
        // Only plain names directly inside the folder are served. Any name with a separator or
        // "..", and any missing file, gets a JSON 404. The type comes from the extension: .ttf is
        // a font, .png is PNG, and anything else is labelled JPEG.
        if (name.contains("/") || name.contains("\\") || name.contains("..") || !Files.isRegularFile(f)) json(x, 404, Map.of("error", "not found"));
        else send(x, 200, name.endsWith(".ttf") ? "font/ttf" : name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f));
    }

    private void api(HttpExchange x, String p, Map<String, String> f) throws IOException {
        String op = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith(Q) && List.of("like", "share", "copy").contains(op)) {
            // Ids are compared as strings with the form's "ID" field, so "7" matches but "07" does
            // not. A missing ID gives 404.
            Map<String, Object> q = quotes.stream().filter(e -> e.get("id").equals(f.get("ID"))).findFirst().orElse(null);
            if (q == null) { json(x, 404, Map.of("status", "unknown id")); return; }
            // Builds the counter key from the last path segment; for example, "like" becomes
            // "totalLike". The counter is incremented and stored back as a string.
            String k = "total" + Character.toUpperCase(op.charAt(0)) + op.substring(1);
            q.put(k, String.valueOf(num(q, k) + 1));
            json(x, 200, Map.of("status", "ok"));
            return;
        }
        // Works on a copy so that sorting, reversing and filtering never reorder the shared quotes
        // list.
        List<Map<String, Object>> l = new ArrayList<>(quotes);
        switch (p) {
            case "/api/random/get_random" -> l = shuffled;
            // Orders by totalLike, highest first, and breaks ties by ascending id.
            case Q + "get_alltime_popular" -> l.sort(Comparator.comparingInt((Map<String, Object> q) -> -num(q, "totalLike")).thenComparingInt(q -> num(q, "id")));
            case Q + "get_recent" -> Collections.reverse(l); // higher id = newer
            case Q + "search_quotes" -> {
                String k = f.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                // Keeps quotes whose text or author contains the keyword, ignoring case. A missing
                // or empty keyword keeps every quote.
                l.removeIf(q -> !((String) q.get("quote")).toLowerCase(Locale.ROOT).contains(k) && !((String) q.get("author")).toLowerCase(Locale.ROOT).contains(k));
            }
            default -> { json(x, 404, Map.of("error", "not found")); return; }
        }
        long page;
        // A missing PageNo means page 1, and surrounding spaces are ignored.
        try { page = Long.parseLong(f.getOrDefault("PageNo", "1").trim()); }
        catch (NumberFormatException e) { json(x, 400, Map.of("error", "bad PageNo")); return; }
        long from = (page - 1) * PAGE;
        // For example, with 45 quotes, page 3 starts at 40 and returns indices 40 to 44, while
        // page 4 starts at 60 and returns an empty list. Page 0 and negative pages are also empty.
        json(x, 200, Map.of("quotes", page < 1 || from >= l.size() ? List.of() : l.subList((int) from, (int) Math.min(l.size(), from + PAGE))));
    }

    private static int num(Map<String, Object> q, String k) { return Integer.parseInt((String) q.get(k)); }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> m = new HashMap<>();
        // Splits the body into key=value pairs. Pairs with no '=' or an empty key are skipped, and
        // a repeated key keeps its last value.
        for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange x, int code, Object o) throws IOException {
        send(x, code, "application/json; charset=utf-8", M.writeValueAsBytes(o));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // With the JDK server, a length of 0 switches to chunked encoding, so an empty file is
        // still sent as a body.
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
