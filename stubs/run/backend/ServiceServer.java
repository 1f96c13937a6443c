package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stands in for the app's backend service (https://service.example/, https://api.example/: REST, SSE push at
 * /notification, photo upload) and for the outside answers the app asks by absolute URL (Google geocoding and
 * street view, the BTC price, the IP check). One HTTPS server on 127.0.0.1 (port: system property backend.port,
 * default 443); the Host header tells which service is asked. State lives in memory (see Service).
 * Tests: installTrust() once per JVM before any TLS use, start() per test (idempotent), reset() to clear state,
 * stop() at the end. main() does the same for manual trials.
 */
public final class ServiceServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] HOSTS = {"service.example", "api.example", "maps.googleapis.com", "api.coindesk.com",
            "api.duckduckgo.com", "localhost", "127.0.0.1"};
    private static HeldCertificate root, leaf;
    private static HttpsServer server;
    private static ExecutorService pool;
    /** Open SSE streams by user id. */
    private static final Map<String, List<BlockingQueue<String>>> streams = new ConcurrentHashMap<>();
    private static final String STOP = new String("stop");

    private ServiceServer() {}

    /** Makes the certificates and a PKCS12 trust store holding the root, and points javax.net.ssl.trustStore* at it. Once per JVM. */
    public static synchronized void installTrust() throws Exception {
        if (root != null) return;
        root = new HeldCertificate.Builder().certificateAuthority(0).commonName("service stand-in root").build();
        HeldCertificate.Builder b = new HeldCertificate.Builder().signedBy(root).commonName(HOSTS[0]);
        for (String h : HOSTS) b.addSubjectAlternativeName(h);
        leaf = b.build();
        File f = File.createTempFile("service-trust", ".p12");
        f.deleteOnExit();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("service-root", root.certificate());
        try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "changeit".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Starts the server if it is not running; the SSL context is built now, with the providers in force now. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        installTrust();
        synchronized (Service.class) { if (Service.users.isEmpty() && Service.accounts.isEmpty()) Service.reset(); }
        HandshakeCertificates hc = new HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate()).build();
        // Listens where the run's hosts file puts service.example (127.0.0.1 unless a run names another).
        InetAddress address;
        try { address = InetAddress.getByName("service.example"); } catch (IOException e) { address = InetAddress.getLoopbackAddress(); }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("backend.port", 443)), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(hc.sslContext()));
        s.createContext("/", ServiceServer::exchange);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "service-stand-in"); t.setDaemon(true); return t; });
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        streams.values().forEach(l -> l.forEach(q -> q.offer(STOP)));
        streams.clear();
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Clears all state and reloads the accounts file. Open push streams stay open. */
    public static void reset() { synchronized (Service.class) { Service.reset(); } }

    // ---- read helpers for tests: copies of what the server holds ----
    public static Map<String, Object> user(String userId) { return copy(() -> Service.users.get(userId)); }
    /** The account a one-time token of accounts.txt stands for. */
    public static Map<String, Object> accountUser(String token) {
        return copy(() -> { Map<String, Object> a = Service.accounts.get(token); return a == null ? null : Service.users.get(a.get("userId")); });
    }
    public static List<Map<String, Object>> users() { return copy(() -> Service.users.values()); }
    public static Map<String, Object> event(long id) { return copy(() -> Service.events.get(id)); }
    public static List<Map<String, Object>> events() { return copy(() -> Service.events.values()); }
    /** Public discussion messages (with votes and reports). */
    public static List<Map<String, Object>> messages() { return copy(() -> Service.msgs.values()); }
    /** Private chat messages. */
    public static List<Map<String, Object>> privateMessages() { return copy(() -> Service.pms); }
    /** Chat requests and accepted chats: from, to, state ("pending"/"accepted"). */
    public static List<Map<String, Object>> chats() { return copy(() -> Service.chats.values()); }
    public static List<Map<String, Object>> payments() { return copy(() -> Service.pays.values()); }
    /** Every push the server meant to send: to, topic, details, id, muted, delivered (number of open streams written). */
    public static List<Map<String, Object>> pushes() { return copy(() -> Service.pushes); }
    public static List<Map<String, Object>> feedback() { return copy(() -> Service.feedback); }
    public static byte[] photo(String url) { synchronized (Service.class) { return Service.photos.get(url); } }
    /** Number of push streams open for a user. */
    public static int streams(String userId) { return streams.getOrDefault(userId, List.of()).size(); }
    /** Sends a push to a user as the server does (respecting the user's push settings); returns streams written. */
    public static int push(String userId, String topic, String details, String id) {
        synchronized (Service.class) { Service.push(userId, topic, details, id); return ((Number) Service.pushes.get(Service.pushes.size() - 1).get("delivered")).intValue(); }
    }
    /** Moves an event's creation this far into the past (for rules that wait after it). */
    public static void backdate(long eventId, long ms) { synchronized (Service.class) { Service.events.get(eventId).compute("creationTimestamp", (k, v) -> (Long) v - ms); } }
    /** Makes every issued token expired, so the next request that sends one gets 401. */
    public static void expireTokens() { synchronized (Service.class) { Service.tokens.replaceAll((k, v) -> 0L); } }

    @SuppressWarnings("unchecked")
    private static <T> T copy(java.util.function.Supplier<Object> s) { synchronized (Service.class) { return (T) deep(s.get()); } }
    private static Object deep(Object o) {
        if (o instanceof Map<?, ?> m) { Map<String, Object> r = new LinkedHashMap<>(); m.forEach((k, v) -> r.put(String.valueOf(k), deep(v))); return r; }
        if (o instanceof Collection<?> c) { List<Object> r = new ArrayList<>(); c.forEach(v -> r.add(deep(v))); return r; }
        return o;
    }

    public static void main(String[] args) throws Exception {
        installTrust();
        start();
        System.out.println("service stand-in on 127.0.0.1:" + Integer.getInteger("backend.port", 443));
        Thread.currentThread().join();
    }

    // ---- HTTP ----
    static int send(String userId, String json) {
        List<BlockingQueue<String>> l = streams.get(userId);
        if (l == null) return 0;
        l.forEach(q -> q.offer(json));
        return l.size();
    }

    private static void exchange(HttpExchange x) {
        try {
            Service.Req r = new Service.Req();
            r.method = x.getRequestMethod();
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            r.host = host.replaceFirst(":\\d+$", "");
            r.path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            r.q = query(x.getRequestURI().getRawQuery());
            x.getRequestHeaders().forEach((k, v) -> r.h.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            r.body = x.getRequestBody().readAllBytes();
            r.ip = x.getRemoteAddress().getAddress().getHostAddress();
            Service.Res res;
            if (r.host.equals("api.example") && r.path.equals("notification")) {
                try { synchronized (Service.class) { Service.who(r, r.q, "userId"); } }
                catch (Service.Fail f) { reply(x, Service.text(f.code, f.getMessage())); return; }
                stream(x, String.valueOf(r.q.get("userId")));
                return;
            }
            try {
                res = switch (r.host) {
                    case "maps.googleapis.com" -> maps(r);
                    case "api.coindesk.com" -> price();
                    case "api.duckduckgo.com" -> Service.json(Map.of("Answer", "Your IP address is " + r.ip, "AnswerType", "ip"));
                    default -> { synchronized (Service.class) { yield Service.handle(r); } }
                };
            } catch (Service.Fail f) {
                res = Service.text(f.code, f.getMessage());
            }
            reply(x, res);
        } catch (Exception e) {
            e.printStackTrace();
            try { reply(x, Service.text(500, String.valueOf(e))); } catch (IOException ignored) {}
        } finally {
            x.close();
        }
    }

    private static void reply(HttpExchange x, Service.Res r) throws IOException {
        x.getResponseHeaders().set("Content-Type", r.type());
        x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) x.getResponseBody().write(r.body());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
            if (m.putIfAbsent(k, v) != null) m.put("~" + k, v); // a repeated parameter: the first value is the call's, "~" + name keeps the last (the interceptor's)
        }
        return m;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Server-sent events: one "id:/data:" event per push, flushed at once; a bare newline now and then finds closed clients. */
    private static void stream(HttpExchange x, String userId) throws IOException {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(200, 0);
        OutputStream o = x.getResponseBody();
        o.flush();
        streams.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(q);
        long n = 0;
        try {
            while (true) {
                String ev = q.poll(5, TimeUnit.SECONDS);
                if (ev == STOP) break;
                o.write((ev == null ? "\n" : "id: " + (++n) + "\ndata: " + ev + "\n\n").getBytes(StandardCharsets.UTF_8));
                o.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            List<BlockingQueue<String>> l = streams.get(userId);
            if (l != null) l.remove(q);
        }
    }

    // ---- outside services, answered plainly from the request ----
    static final String CITY = ", Sample City, SC 10001, Country";
    private static final Pattern LATLNG = Pattern.compile("(-?\\d+(?:\\.\\d+)?)[\\s,;/]+(-?\\d+(?:\\.\\d+)?)");

    /** Geocoding both ways with a reversible address "LAT LNG Street, Sample City, SC 10001, Country"; street view: 404. */
    private static Service.Res maps(Service.Req r) {
        if (r.path.startsWith("maps/api/place/autocomplete")) {
            String in = r.q.getOrDefault("input", "");
            return Service.json(Map.of("status", "OK", "predictions", in.isEmpty() ? List.of() : List.of(Map.of("description", in.contains(",") ? in : in + CITY))));
        }
        if (!r.path.startsWith("maps/api/geocode")) return Service.text(404, "");
        String latlng = r.q.get("latlng"), addr = r.q.getOrDefault("address", "");
        Matcher m = LATLNG.matcher(latlng != null ? latlng : addr);
        if (!m.find()) return Service.json(Map.of("status", "ZERO_RESULTS", "results", List.of()));
        String lat = m.group(1), lng = m.group(2), street = lat + " " + lng + " Street";
        List<Object> comps = List.of(comp(street, "route"), comp("Sample City", "locality", "political"),
                Map.of("long_name", "SC", "short_name", "SC", "types", List.of("administrative_area_level_1", "political")),
                comp("10001", "postal_code"), comp("Country", "country", "political"));
        Map<String, Object> res = Map.of("formatted_address", street + CITY, "address_components", comps, "types", List.of("street_address"),
                "geometry", Map.of("location", Map.of("lat", Double.parseDouble(lat), "lng", Double.parseDouble(lng)), "location_type", "ROOFTOP"));
        return Service.json(Map.of("status", "OK", "results", List.of(res)));
    }

    private static Map<String, Object> comp(String name, String... types) { return Map.of("long_name", name, "short_name", name, "types", List.of(types)); }

    /** BTC price in USD from system property backend.btcUsd (default 40000), in the price service's shape. */
    private static Service.Res price() {
        double p = Double.parseDouble(System.getProperty("backend.btcUsd", "40000"));
        return Service.json(Map.of("bpi", Map.of("USD", Map.of("code", "USD", "rate", String.format(Locale.US, "%,.4f", p), "rate_float", p))));
    }
}
