/*
 * stubs/server: a replacement of the app's own HTTP server (which cannot be had here), for the tests
 * and for local runs. JDK only (com.sun.net.httpserver), no framework. It speaks HTTPS on localhost
 * with a self-signed certificate that keytool makes when it starts, and writes a trust store (PKCS12,
 * password "changeit") that the app's JVM trusts through -Djavax.net.ssl.trustStore.
 * It serves the API the app calls from the plain files in stubs/server/data and does the work each
 * endpoint implies: events past expires_at are left out unless include_expired=true, reverse
 * geocoding and organisations come from the nearest address of the table, address search matches
 * the city's addresses, support tickets and their messages are kept per device, device settings,
 * places and app-stat counts are kept in memory. In the data a key "X_at_min": N stands for
 * "X_at" = now + N minutes (ISO-8601 with offset), so the data never goes stale.
 * Standalone, from the project root: java stubs/server/src/ru/elviria/server/RadarServer.java [port]
 * System properties: radar.server.data (data folder), radar.trustStore (where to write the trust store).
 */
package ru.elviria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadarServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final ZoneId ZONE = ZoneId.of("Europe/Moscow");

    private final Path data;
    private final HttpsServer http;
    private final Path trustStore;
    private final Map<Integer, Map<String, Object>> tickets = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<String, Object> places = new HashMap<>();
    private final Map<String, Integer> stats = new HashMap<>();

    private RadarServer(Path data, int port) throws Exception {
        this.data = data;
        trustStore = trust();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (var in = new FileInputStream(keyStore().toFile())) { keys.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        // The JVM's first TLS provider: under Robolectric that is Conscrypt, and SunJSSE's engine
        // fails there (its EC groups are read through Conscrypt), so it is not pinned.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "RadarServer"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0: a free one) with the data in radar.server.data or stubs/server/data. */
    public static RadarServer start(int port) throws Exception {
        return new RadarServer(Path.of(System.getProperty("radar.server.data", "stubs/server/data")), port);
    }

    public static void main(String[] args) throws Exception {
        RadarServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("RadarServer: " + s.url() + "  (trust store: " + s.trustStore() + ", password changeit)");
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "https://localhost:" + port(); }
    public Path trustStore() { return trustStore; }
    public void stop() { http.stop(0); }
    /** What the app last sent to POST /api/devices for this device id (null: nothing). */
    public synchronized Map<String, Object> device(String id) { return devices.get(id); }
    /** The places stored for this device id (null: none). */
    public synchronized Object places(String id) { return places.get(id); }
    /** How many app-stat posts came for this city, event id and kind. */
    public synchronized int stat(String slug, int eventId, String kind) { return stats.getOrDefault(slug + "/" + eventId + "/" + kind, 0); }

    /**
     * Makes the certificate (once per JVM) and writes a trust store holding it, at radar.trustStore
     * or beside the key store; returns its path. A JVM that trusts it before its first TLS client is
     * made (javax.net.ssl.trustStore) reaches the server with its default trust.
     */
    public static synchronized Path trust() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (var in = new FileInputStream(keyStore().toFile())) { keys.load(in, PASSWORD); }
        KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
        trust.load(null, null);
        trust.setCertificateEntry("radar-localhost", keys.getCertificate("localhost"));
        Path file = Path.of(System.getProperty("radar.trustStore", keyStore().resolveSibling("trust.p12").toString()));
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (var out = new FileOutputStream(file.toFile())) { trust.store(out, PASSWORD); }
        return file;
    }

    // One self-signed certificate per JVM (SAN localhost, 127.0.0.1), made by keytool in a temp folder.
    private static synchronized Path keyStore() throws Exception {
        String made = System.getProperty("radar.server.keystore");
        if (made != null) return Path.of(made);
        Path dir = Files.createTempDirectory("radar-server"), file = dir.resolve("server.p12");
        for (String name : new String[] {"", "trust.p12", "server.p12"}) dir.resolve(name).toFile().deleteOnExit();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
        System.setProperty("radar.server.keystore", file.toString());
        return file;
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String detail) { super(detail); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            String q = ex.getRequestURI().getRawQuery();
            Map<String, String> query = new HashMap<>();
            for (String kv : q == null ? new String[0] : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { body = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, in); }
        } catch (Fail f) {
            code = f.code;
            body = obj("detail", f.getMessage());
        } catch (Exception e) {
            code = 500;
            body = obj("detail", String.valueOf(e));
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (body instanceof byte[]) {
            out = (byte[]) body;
            type = "image/png";
        } else if (body instanceof Text) {
            out = ((Text) body).text.getBytes(StandardCharsets.UTF_8);
            type = ((Text) body).type;
        } else {
            out = Json.write(body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (var os = ex.getResponseBody()) { os.write(out); }
    }

    record Text(String text, String type) {}

    /** A JSON object in the order given: key, value, key, value… */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Object route(String method, String path, Map<String, String> q, String in) throws IOException {
        String[] p = path.replaceAll("/+$", "").split("/");
        int n = p.length;
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (n >= 3 && p[1].equals("media") && get) {
            String name = path.substring("/media/".length());
            Path file = data.resolve("media").resolve(name).normalize();
            if (!file.startsWith(data.resolve("media")) || !Files.isRegularFile(file)) throw new Fail(404, "Нет файла " + name);
            return Files.readAllBytes(file);
        }
        if (n < 3 || !p[1].equals("api")) throw new Fail(404, "Нет такого пути: " + path);
        String area = p[2];
        if (area.equals("cities") && n == 3 && get) return timed(load("cities.json"));
        if (area.equals("cities") && n >= 5) {
            Map<String, Object> city = city(p[3]);
            if (n == 7 && post && p[4].equals("events") && p[6].equals("app-stat")) return appStat(p[3], city, p[5], in);
            if (get && n == 5) switch (p[4]) {
                case "events": return events(city, "true".equals(q.get("include_expired")));
                case "districts": case "transit": case "info": return timed(city.get(p[4]));
                case "weather": return timed(city.get("weather"));
                case "alerts": return alerts(city);
                default:
            }
        }
        if (area.equals("map") && get && n == 4) {
            Map<String, Object> c = cityEntry(p[3]);
            return obj("slug", p[3], "center", c.get("center"), "bbox", c.get("bbox"));
        }
        if (area.equals("map") && get && n == 5 && p[4].equals("style")) {
            cityEntry(p[3]);
            String theme = "dark".equals(q.get("theme")) ? "dark" : "light";
            return new Text(Files.readString(data.resolve("style-" + theme + ".json")).replace("{slug}", p[3]), "application/json; charset=utf-8");
        }
        if (area.equals("app") && n == 4 && p[3].equals("version") && get) return load("version.json");
        if (area.equals("privacy") && n == 3 && get) return new Text(Files.readString(data.resolve("privacy.txt")), "text/plain; charset=utf-8");
        if (area.equals("geocode") && n == 4 && get) return geocode(p[3], q);
        if (area.equals("support") && n >= 4) return support(method, path.substring("/api/support/".length()), q, in);
        if (area.equals("devices") && n == 3 && post) {
            Map<String, Object> b = object(in);
            String id = text(b, "device_id");
            if (id.isEmpty()) throw new Fail(400, "Нет device_id");
            devices.computeIfAbsent(id, k -> new LinkedHashMap<>()).putAll(b);
            return obj("ok", true);
        }
        if (area.equals("devices") && n == 5 && p[4].equals("places")) {
            if (get) return obj("places", places.getOrDefault(p[3], List.of()));
            if (method.equals("PUT")) {
                if (!(object(in).get("places") instanceof List<?> list)) throw new Fail(400, "Нужен список places");
                places.put(p[3], list);
                return obj("places", list);
            }
        }
        throw new Fail(404, "Нет такого пути: " + method + " " + path);
    }

    // --- data ---

    private Object load(String name) throws IOException {
        Path file = data.resolve(name);
        if (!Files.isRegularFile(file)) throw new Fail(404, "Нет данных " + name);
        return Json.parse(Files.readString(file));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> cityEntry(String slug) throws IOException {
        for (Object c : (List<Object>) load("cities.json")) {
            if (slug.equals(((Map<String, Object>) c).get("slug"))) return (Map<String, Object>) c;
        }
        throw new Fail(404, "Нет такого города: " + slug);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> city(String slug) throws IOException {
        cityEntry(slug);
        return (Map<String, Object>) load(slug + ".json");
    }

    /** A copy in which each "X_at_min": N becomes "X_at": now + N minutes. */
    @SuppressWarnings("unchecked")
    static Object timed(Object v) {
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(timed(o));
            return out;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            if (e.getKey().endsWith("_at_min") && e.getValue() instanceof Number) {
                OffsetDateTime at = OffsetDateTime.now(ZONE).plusSeconds((long) (((Number) e.getValue()).doubleValue() * 60));
                out.put(e.getKey().substring(0, e.getKey().length() - 4), at.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            } else {
                out.put(e.getKey(), timed(e.getValue()));
            }
        }
        return out;
    }

    static boolean past(Object iso) {
        return iso instanceof String && !((String) iso).isBlank() && OffsetDateTime.parse((String) iso).isBefore(OffsetDateTime.now());
    }

    @SuppressWarnings("unchecked")
    private Object events(Map<String, Object> city, boolean includeExpired) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) timed(city.get("events"))) {
            Map<String, Object> e = (Map<String, Object>) o;
            boolean expired = past(e.get("expires_at"));
            e.put("expired", expired);
            if (includeExpired || !expired) out.add(e);
        }
        return out;
    }

    // An alert is active until its ended_at has passed; the banner holds the active ones.
    @SuppressWarnings("unchecked")
    private Object alerts(Map<String, Object> city) {
        List<Object> history = (List<Object>) timed(city.get("alerts")), banner = new ArrayList<>();
        for (Object o : history) {
            Map<String, Object> a = (Map<String, Object>) o;
            a.put("active", !past(a.get("ended_at")));
            if ((Boolean) a.get("active")) banner.add(a);
        }
        return obj("banner", banner, "history", history);
    }

    private Object appStat(String slug, Map<String, Object> city, String id, String in) {
        boolean known = false;
        for (Object e : (List<?>) city.get("events")) known |= id.equals(String.valueOf(((Map<?, ?>) e).get("id")));
        if (!known) throw new Fail(404, "Нет события " + id);
        String kind = text(object(in), "kind");
        if (kind.isEmpty()) throw new Fail(400, "Нет kind");
        int count = stats.merge(slug + "/" + id + "/" + kind, 1, Integer::sum);
        return obj("ok", true, "count", count);
    }

    // --- geocoding: the address table is each city file's "addresses" ---

    @SuppressWarnings("unchecked")
    private Object geocode(String what, Map<String, String> q) throws IOException {
        if (what.equals("search")) {
            String slug = q.getOrDefault("city", "");
            List<String> words = new ArrayList<>();
            for (String w : q.getOrDefault("q", "").toLowerCase().split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
            List<Object> found = new ArrayList<>();
            for (Object o : (List<Object>) city(slug).get("addresses")) {
                Map<String, Object> a = (Map<String, Object>) o;
                String label = label(a);
                if (!words.isEmpty() && words.stream().allMatch(label.toLowerCase()::contains) && found.size() < 10) {
                    found.add(obj("label", label, "lng", a.get("lng"), "lat", a.get("lat")));
                }
            }
            return found;
        }
        double lng, lat;
        try {
            lng = Double.parseDouble(q.get("lng"));
            lat = Double.parseDouble(q.get("lat"));
        } catch (RuntimeException e) {
            throw new Fail(400, "Нужны lng и lat");
        }
        Map<String, Object> best = null;
        double bestM = 1000; // nothing farther than a kilometre counts as this point's address
        for (Object c : (List<Object>) load("cities.json")) {
            for (Object o : (List<Object>) city((String) ((Map<String, Object>) c).get("slug")).get("addresses")) {
                Map<String, Object> a = (Map<String, Object>) o;
                double m = meters(lng, lat, ((Number) a.get("lng")).doubleValue(), ((Number) a.get("lat")).doubleValue());
                if (m < bestM) { bestM = m; best = a; }
            }
        }
        if (what.equals("reverse")) {
            if (best == null) throw new Fail(404, "Адрес не найден");
            return obj("road", best.get("road"), "house", best.get("house"), "label", label(best));
        }
        if (!what.equals("orgs")) throw new Fail(404, "Нет такого пути: geocode/" + what);
        List<Object> orgs = new ArrayList<>();
        if (best != null) for (Object o : (List<Object>) best.getOrDefault("organizations", List.of())) {
            Map<String, Object> org = new LinkedHashMap<>((Map<String, Object>) o);
            org.put("address", label(best));
            orgs.add(org);
        }
        return obj("organizations", orgs);
    }

    private static String label(Map<String, Object> a) { return a.get("road") + ", " + a.get("house"); }

    static double meters(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    // --- support: tickets with their messages, per device id ---

    private Object support(String method, String what, Map<String, String> q, String in) {
        if (what.equals("inbox") && method.equals("GET")) {
            String device = q.getOrDefault("device_id", "");
            if (device.isEmpty()) throw new Fail(400, "Нет device_id");
            String tid = q.get("ticket_id");
            return inbox(device, tid == null ? null : ticket(device, tid));
        }
        if (!method.equals("POST")) throw new Fail(405, "Нужен POST");
        Map<String, Object> b = object(in);
        String device = text(b, "device_id");
        if (device.isEmpty()) throw new Fail(400, "Нет device_id");
        if (what.equals("tickets")) {
            int id = tickets.size() + 1;
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", id);
            t.put("device", device);
            t.put("status", "open");
            t.put("title", "Обращение №" + id);
            t.put("messages", new ArrayList<>(List.of(message("system", "Обращение создано. Опишите, что случилось, — ответим здесь."))));
            tickets.put(id, t);
            Map<String, Object> out = inbox(device, t);
            out.put("ticket_id", id);
            return out;
        }
        Map<String, Object> t = ticket(device, text(b, "ticket_id"));
        @SuppressWarnings("unchecked") List<Object> messages = (List<Object>) t.get("messages");
        if (what.equals("thread")) {
            String text = text(b, "text");
            if (text.isEmpty()) throw new Fail(400, "Пустое сообщение");
            if ("closed".equals(t.get("status"))) throw new Fail(409, "Обращение закрыто. Создайте новое.");
            messages.add(message("user", text));
        } else if (what.equals("tickets/close")) {
            if (!"closed".equals(t.get("status"))) messages.add(message("system", "Обращение закрыто."));
            t.put("status", "closed");
        } else {
            throw new Fail(404, "Нет такого пути: support/" + what);
        }
        return inbox(device, t);
    }

    private Map<String, Object> ticket(String device, String id) {
        Map<String, Object> t = null;
        try { t = tickets.get(Integer.parseInt(id)); } catch (RuntimeException ignored) { }
        if (t == null || !device.equals(t.get("device"))) throw new Fail(404, "Обращение не найдено");
        return t;
    }

    private Map<String, Object> inbox(String device, Map<String, Object> ticket) {
        List<Object> chats = new ArrayList<>();
        for (Map<String, Object> t : tickets.values()) {
            if (device.equals(t.get("device"))) chats.add(obj("id", t.get("id"), "status", t.get("status"), "title", t.get("title")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("email", "help@radar-server.example");
        out.put("hint", ticket == null ? "" : "closed".equals(ticket.get("status"))
                ? "Обращение закрыто. Новые сообщения не доходят." : "Отвечаем в рабочие дни с 9 до 18.");
        out.put("chats", chats);
        out.put("status", ticket == null ? "" : ticket.get("status"));
        out.put("messages", ticket == null ? List.of() : ticket.get("messages"));
        return out;
    }

    private static Map<String, Object> message(String sender, String text) {
        return obj("sender", sender, "text", text,
                "at", OffsetDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String in) {
        try {
            if (Json.parse(in) instanceof Map<?, ?> m) return (Map<String, Object>) m;
        } catch (RuntimeException ignored) { }
        throw new Fail(400, "Нужен JSON-объект");
    }

    private static String text(Map<String, Object> b, String key) {
        Object v = b.get(key);
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) return String.valueOf(((Number) v).longValue());
        return v == null ? "" : v.toString().trim();
    }

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.bad();
            return v;
        }

        private RuntimeException bad() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        private Object value() {
            ws();
            if (i >= s.length()) throw bad();
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!eat(':')) throw bad();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw bad();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw bad();
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw bad();
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw bad();
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            throw bad();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
