// A small stand-in for the map program's server, which cannot be had. It answers every request the
// program sends, computed from the request and from the data files in stubs/data (or -Dstubs.data=DIR):
//   probe port (7777)           TCP accept-and-close
//   /checkcon.dat               connectivity check
//   /startup/?uuid&clid         start-up reply (versions, usage log switch, maps_updated, uuid, news, banner)
//   /maps/?uuid                 gzip of data/maps.xml with every <server> set to this server
//   /jams_stat/?map             traffic statistics (level from the map id and the hour)
//   /routelink/?point1&point2   <url> of a route page;  /route/ /news/ /partner/ /help/ /  small HTML pages
//   POST /actionlog/            multipart uuid + log (gzip); counts the inflated bytes
//   /tiles/<map>/0<layer>/?&x&y&zoom[&background_layer_id]   generated 128x128 PNG tiles, 404 outside the map
//   /search/test.html?findstr|street&action=getstreets|gethouses&map   street and house search (addresses.txt)
//   /route_builder/?point1&point2&jams   binary route (Z-shaped path between the points)
//   /cellid_location/?cellid&operatorid&countrycode&lac   position of a cell (cells.txt)
//   /userpoi/getcatlist, /caticons24.png, /userpoi/getpoints, /userpoi/addpoint   user points
//   GET /?uuid, POST / (credentials), /yarsa_logout/, /userprefs, /clublist, /clubusers   club sign-in and clubs
// Start: java stubs/server/MapServer.java [httpPort]   (cwd = repo root; default port 8777 or -Dport)
// Tests: MapServer s = MapServer.start(0, 0); ... s.port() ... s.stop();
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.*;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

import javax.imageio.ImageIO;

public final class MapServer {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final String BOUNDARY = "1BEF0A57BE110FD467A"; // the one HttpTask writes
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- data read from stubs/data at start ----
    static final class MapInfo { int id; long startX, startY, sizeX, sizeY; Set<Integer> zooms = new HashSet<Integer>(); }
    static final class Street { int map, id; String type, title; double lat, lon; List<House> houses = new ArrayList<House>(); }
    static final class House { int id; String number; double lat, lon; }
    static final class Category { int idx; String name; boolean show, accepts; Color color; }
    static final class Poi { double lat, lon; int cat; String name; }
    static final class Club { int id, version; String name; Color color; }
    static final class Member { String login, password, label; double lat, lon; Set<Integer> clubs = new HashSet<Integer>(); volatile int privacy; }

    final File dir;
    final Properties startup = new Properties();
    String mapsXml;
    final Map<Integer, MapInfo> maps = new LinkedHashMap<Integer, MapInfo>();
    final List<Street> streets = new ArrayList<Street>();
    final List<String[]> cells;
    final List<Category> categories = new ArrayList<Category>();
    int iconsVersion = 1;
    final List<Poi> pois = new CopyOnWriteArrayList<Poi>();
    final List<Club> clubs = new ArrayList<Club>();
    final Map<String, Member> members = new LinkedHashMap<String, Member>();

    // ---- state of this run ----
    final Map<String, RSAPrivateKey> loginKeys = new ConcurrentHashMap<String, RSAPrivateKey>();
    final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // token -> login
    final AtomicInteger requestIds = new AtomicInteger(1);
    final AtomicLong logged = new AtomicLong();
    private HttpServer http;
    private ServerSocket probe;
    private ExecutorService pool;

    MapServer(File dir) throws IOException {
        this.dir = dir;
        startup.load(new InputStreamReader(new FileInputStream(new File(dir, "startup.properties")), UTF8));
        byte[] raw = Files.readAllBytes(new File(dir, "maps.xml").toPath());
        try { // the list is windows-1251 like the program's own; a UTF-8 edited copy is accepted too
            mapsXml = UTF8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            mapsXml = new String(raw, CP1251);
        }
        Matcher m = Pattern.compile("<map\\s([^>]*)>(.*?)</map>", Pattern.DOTALL).matcher(mapsXml);
        while (m.find()) {
            MapInfo mi = new MapInfo();
            Map<String, String> a = attrs(m.group(1));
            mi.startX = Long.parseLong(a.get("start_x")); mi.startY = Long.parseLong(a.get("start_y"));
            mi.sizeX = Long.parseLong(a.get("size_x")); mi.sizeY = Long.parseLong(a.get("size_y"));
            Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(m.group(2));
            if (id.find()) mi.id = Integer.parseInt(id.group(1));
            Matcher z = Pattern.compile("<zoom>(\\d+)</zoom>").matcher(m.group(2));
            while (z.find()) mi.zooms.add(Integer.parseInt(z.group(1)));
            maps.put(mi.id, mi);
        }
        Map<Integer, Street> byId = new HashMap<Integer, Street>();
        for (String[] r : rows("addresses.txt")) {
            if (r[0].equals("S")) {
                Street s = new Street();
                s.map = Integer.parseInt(r[1]); s.id = Integer.parseInt(r[2]); s.type = r[3];
                s.lat = Double.parseDouble(r[4]); s.lon = Double.parseDouble(r[5]); s.title = r[6];
                streets.add(s); byId.put(s.id, s);
            } else {
                House h = new House();
                h.id = Integer.parseInt(r[2]); h.lat = Double.parseDouble(r[3]); h.lon = Double.parseDouble(r[4]); h.number = r[5];
                byId.get(Integer.parseInt(r[1])).houses.add(h);
            }
        }
        cells = rows("cells.txt");
        for (String[] r : rows("poi_categories.txt")) {
            if (r[0].equals("iconsversion")) { iconsVersion = Integer.parseInt(r[1]); continue; }
            Category c = new Category();
            c.idx = Integer.parseInt(r[0]); c.name = r[1]; c.show = r[2].equals("1"); c.accepts = r[3].equals("1");
            c.color = Color.decode(r[4]);
            categories.add(c);
        }
        for (String[] r : rows("poi_points.txt")) pois.add(poi(Double.parseDouble(r[0]), Double.parseDouble(r[1]), Integer.parseInt(r[2]), r.length > 3 ? r[3] : ""));
        for (String[] r : rows("clubs.txt")) {
            Club c = new Club();
            c.id = Integer.parseInt(r[0]); c.version = Integer.parseInt(r[1]); c.name = r[2]; c.color = Color.decode(r[3]);
            clubs.add(c);
        }
        for (String[] r : rows("club_users.txt")) {
            Member u = new Member();
            u.login = r[0]; u.password = r[1]; u.lat = Double.parseDouble(r[2]); u.lon = Double.parseDouble(r[3]);
            for (String id : r[4].split(",")) if (id.trim().length() > 0) u.clubs.add(Integer.parseInt(id.trim()));
            u.label = r[5]; u.privacy = r.length > 6 ? Integer.parseInt(r[6]) : 0;
            members.put(u.login, u);
        }
    }

    /** Lines of a data file split at '|'; blank lines and lines starting with '#' are skipped. */
    List<String[]> rows(String name) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), UTF8)) {
            if (line.trim().length() == 0 || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(f);
        }
        return out;
    }

    static Poi poi(double lat, double lon, int cat, String name) {
        Poi p = new Poi(); p.lat = lat; p.lon = lon; p.cat = cat; p.name = name; return p;
    }

    // ---- start and stop ----
    public static MapServer start(int httpPort, int probePort) throws IOException {
        MapServer s = new MapServer(new File(System.getProperty("stubs.data", "stubs/data")));
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "map-server"); t.setDaemon(true); return t; });
        s.http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        if (probePort >= 0) {
            try {
                s.probe = new ServerSocket(probePort);
                Thread t = new Thread(s::acceptProbes, "map-server-probe");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                System.out.println("probe port " + probePort + " not opened: " + e.getMessage());
            }
        }
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public int probePort() { return probe == null ? -1 : probe.getLocalPort(); }
    public long loggedBytes() { return logged.get(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { if (probe != null) probe.close(); } catch (IOException ignored) { }
    }

    private void acceptProbes() {
        while (!probe.isClosed()) {
            try (Socket c = probe.accept()) {
                System.out.println("PROBE " + c.getRemoteSocketAddress()); // no bytes are exchanged
            } catch (IOException e) {
                if (probe.isClosed()) return;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8777"));
        MapServer s = start(port, 7777);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("map server on http://localhost:" + s.port() + "/ (probe port " + s.probePort() + "), data " + s.dir);
    }

    // ---- dispatch ----
    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = text(500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status + " (" + r.body.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (path == null || path.length() == 0) path = "/";
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port());
        boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
        if (path.startsWith("/tiles/")) return tile(path, q);
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        switch (p) {
            case "/checkcon.dat": return text(200, "OK");
            case "/startup": return xml(startup(q, base));
            case "/maps": return new Reply(200, "application/x-gzip", gzip(mapList(base).getBytes(CP1251)));
            case "/jams_stat": return jamStatistics(q);
            case "/routelink": return routeLink(q, base);
            case "/actionlog": return post ? actionLog(multipart(ex)) : text(405, "POST only");
            case "/search/test.html": return search(q);
            case "/route_builder": return routeBuilder(q);
            case "/cellid_location": return xml(cellLocation(q));
            case "/userpoi/getcatlist": return xml(categoryList());
            case "/caticons24.png": return png(categoryIcons());
            case "/userpoi/getpoints": return points(q);
            case "/userpoi/addpoint": return xml(addPoint(q));
            case "/yarsa_logout": tokens.remove(param(q, "token")); return xml("<ok/>");
            case "/userprefs": return xml(userPrefs(q));
            case "/clublist": return xml(clubList(q));
            case "/clubusers": return clubUsers(q);
            case "/":
                if (post) return xml(loginStep2(multipart(ex)));
                if (q.containsKey("uuid")) return xml(loginStep1());
                return html("Карта", "Сервер карт (замена для разработки).");
            case "/route": return html("Маршрут", "Маршрут: " + esc(param(q, "point1")) + " &rarr; " + esc(param(q, "point2")));
            case "/news": return html("Новости", esc(startup.getProperty("news_text", "")));
            case "/partner": return html("Партнёр", esc(startup.getProperty("banner_text", "")));
            case "/help": return html("Помощь", "Справка по программе.");
            default: return text(404, "not found");
        }
    }

    // ---- start-up, map list, statistics, links, usage log ----
    String startup(Map<String, String> q, String base) {
        String uuid = param(q, "uuid");
        if (uuid.length() == 0) uuid = randomHex(16);
        String updated = startup.getProperty("maps_updated", "").trim();
        if (updated.length() == 0) updated = String.valueOf(new File(dir, "maps.xml").lastModified() / 1000);
        return "<startup><app cur_app_version=\"" + esc(prop("cur_app_version")) + "\" min_app_version=\"" + esc(prop("min_app_version")) + "\">"
                + esc(prop("app_text")) + "</app><ui_actions_log events=\"" + esc(prop("ui_actions_events")) + "\">"
                + (prop("ui_actions_log").equals("0") ? "0" : "1") + "</ui_actions_log><maps_updated>" + Long.parseLong(updated)
                + "</maps_updated><uuid>" + esc(uuid) + "</uuid><news id=\"" + Integer.parseInt(prop("news_id")) + "\" url=\"" + esc(base + "/news/")
                + "\">" + esc(prop("news_text")) + "</news><banner action_url=\"" + esc(base + "/partner/") + "\" url_text=\""
                + esc(prop("banner_url_text")) + "\">" + esc(prop("banner_text")) + "</banner></startup>";
    }

    String prop(String key) { return startup.getProperty(key, "").trim(); }

    String mapList(String base) {
        return mapsXml.replaceAll("<server>[^<]*</server>", Matcher.quoteReplacement("<server>" + base + "</server>"));
    }

    Reply jamStatistics(Map<String, String> q) {
        int mapId = toInt(param(q, "map"), -1);
        if (!maps.containsKey(mapId)) return xml("<error>Нет такой карты</error>");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int rush = hour >= 8 && hour < 11 ? 6 : hour >= 17 && hour < 21 ? 7 : hour < 7 ? 0 : 3;
        int level = Math.min(10, rush + mapId % 3);
        String icon = level < 4 ? "green" : level < 7 ? "yellow" : "red";
        return xml("<jam_statistics><total_length>" + (40 + level * 120 + mapId % 7 * 15) + "</total_length><level>" + level
                + "</level><icon>" + icon + "</icon></jam_statistics>");
    }

    Reply routeLink(Map<String, String> q, String base) {
        if (latLon(param(q, "point1")) == null || latLon(param(q, "point2")) == null) return text(400, "point1 and point2 are needed");
        return xml("<url>" + esc(base + "/route/?point1=" + param(q, "point1") + "&point2=" + param(q, "point2")) + "</url>");
    }

    Reply actionLog(Map<String, byte[]> parts) throws IOException {
        byte[] log = parts.get("log");
        if (log == null) return text(400, "no log part");
        long n = 0;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(log))) {
            byte[] buf = new byte[4096];
            for (int k; (k = in.read(buf)) > 0; ) n += k;
        } catch (IOException e) {
            return text(400, "log is not gzip: " + e.getMessage());
        }
        logged.addAndGet(n);
        return xml("<logged bytes=\"" + n + "\"/>");
    }

    // ---- tiles ----
    Reply tile(String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/"); // "", "tiles", map, "0<layer>"
        if (parts.length < 4) return text(404, "bad tile path");
        MapInfo map = maps.get(toInt(parts[2], -1));
        int layer = toInt(parts[3], -1);
        long x = toLong(param(q, "x")), y = toLong(param(q, "y"));
        int z = toInt(param(q, "zoom"), -1);
        if (map == null || layer < 1 || layer > 4 || !map.zooms.contains(z) || x < map.startX || y < map.startY
                || x >= map.startX + map.sizeX || y >= map.startY + map.sizeY) return text(404, "no such tile");
        long span = 1L << (z + 7);
        int col = (int) ((x - map.startX / span * span) / span), row = (int) ((y - map.startY / span * span) / span);
        String label = z + "/" + col + "/" + row;
        if (layer != 4) return png(baseTile(layer, label, col, row));
        int bg = toInt(param(q, "background_layer_id"), 0);
        BufferedImage img = bg >= 1 && bg <= 3 ? baseTile(bg, label, col, row) : new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setStroke(new BasicStroke(4));
        Color[] jam = { new Color(0x2ecc40), new Color(0xffdc00), new Color(0xff4136) };
        int h = col * 31 + row * 17 + z * 7;
        g.setColor(jam[Math.floorMod(h, 3)]); g.drawLine(0, 40, 127, 40);
        g.setColor(jam[Math.floorMod(h + 1, 3)]); g.drawLine(84, 0, 84, 127);
        g.setColor(jam[Math.floorMod(h * 5 + 2, 3)]); g.drawLine(0, 127, 127, 70);
        g.dispose();
        return png(img);
    }

    /** Layer 1 scheme (light, grid lines at the tile edges), 2 satellite (dark green), 3 hybrid (both). */
    static BufferedImage baseTile(int layer, String label, int col, int row) {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(layer == 1 ? new Color(0xf2efe9) : ((col + row) & 1) == 0 ? new Color(0x2f4f2f) : new Color(0x2a482a));
        g.fillRect(0, 0, 128, 128);
        if (layer != 2) {
            g.setColor(layer == 1 ? new Color(0xb8b4ac) : new Color(0xd8d070));
            g.drawLine(0, 0, 127, 0);
            g.drawLine(0, 0, 0, 127);
            g.setColor(layer == 1 ? Color.WHITE : new Color(0xc0c0c0));
            g.fillRect(0, 60, 128, 6); // a "road" across each tile
        }
        g.setColor(layer == 1 ? new Color(0x505050) : new Color(0xf0f0a0));
        drawDigits(g, label, 4, 6);
        g.dispose();
        return img;
    }

    static final String GLYPH_CHARS = "0123456789/";
    static final String[] GLYPHS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111", "001001010100100" };

    /** Digits and '/' in a 3x5 pixel font drawn at scale 2, so no system font is needed. */
    static void drawDigits(Graphics2D g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++, x += 8) {
            String glyph = GLYPHS[GLYPH_CHARS.indexOf(s.charAt(i))];
            for (int b = 0; b < 15; b++) if (glyph.charAt(b) == '1') g.fillRect(x + b % 3 * 2, y + b / 3 * 2, 2, 2);
        }
    }

    // ---- street and house search ----
    Reply search(Map<String, String> q) {
        int mapId = toInt(param(q, "map"), -1);
        String action = param(q, "action");
        StringBuilder b = new StringBuilder();
        if (action.equals("getstreets")) {
            String find = norm(param(q, "findstr")).trim();
            List<Street> found = new ArrayList<Street>();
            for (Street s : streets) if (find.length() > 0 && s.map == mapId && norm(s.title).contains(find)) found.add(s);
            if (found.isEmpty()) return xml("<objects/>");
            b.append("<objects>");
            for (Street s : found) {
                b.append("<object><title>").append(esc(s.title)).append("</title><id>").append(s.id).append("</id><type>")
                        .append(s.type).append("</type>").append(coords(s.lat, s.lon));
                if (found.size() == 1 && !s.houses.isEmpty()) houses(b, s);
                b.append("</object>");
            }
            return xml(b.append("</objects>").toString());
        }
        if (action.equals("gethouses")) {
            int id = toInt(param(q, "street"), -1);
            for (Street s : streets) if (s.id == id && s.map == mapId && !s.houses.isEmpty()) return xml(houses(b, s).toString());
            return xml("<housess/>");
        }
        return text(400, "unknown action");
    }

    static StringBuilder houses(StringBuilder b, Street s) {
        b.append("<housess>");
        for (House h : s.houses) {
            b.append("<house><title>").append(esc(h.number)).append("</title><id>").append(h.id).append("</id>")
                    .append(coords(h.lat, h.lon)).append("</house>");
        }
        return b.append("</housess>");
    }

    static String norm(String s) { return s.toLowerCase(Locale.ROOT).replace('ё', 'е'); }

    static String coords(double lat, double lon) { return "<coords x=\"" + globalX(lon) + "\" y=\"" + globalY(lat) + "\"/>"; }

    // The program's global coordinates: a 2^31-pixel world in the ellipsoidal (WGS84) Mercator of MapProjection.
    static final double WORLD = 2147483648.0, RADIUS = 6378137, POLAR = RADIUS - RADIUS / 298.257223563;
    static final double ECC = Math.sqrt((RADIUS * RADIUS - POLAR * POLAR) / (RADIUS * RADIUS));

    static long globalX(double lon) { return (long) Math.floor((lon + 180) / 360 * WORLD); }

    static long globalY(double lat) {
        double phi = Math.toRadians(lat), es = ECC * Math.sin(phi);
        double northing = RADIUS * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), ECC / 2));
        return (long) Math.floor(WORLD / 2 - northing * WORLD / (2 * Math.PI * RADIUS));
    }

    // ---- route ----
    Reply routeBuilder(Map<String, String> q) {
        double[] a = latLon(param(q, "point1")), e = latLon(param(q, "point2"));
        if (a == null || e == null) return text(400, "point1 and point2 must be lat,lon");
        double midLat = (a[0] + e[0]) / 2;
        double[][] corner = { a, { midLat, a[1] }, { midLat, e[1] }, e }; // a Z: north/south, east/west, to the end
        List<double[]> leg1 = line(corner[0], corner[1], 4), leg2 = line(corner[1], corner[2], 6), leg3 = line(corner[2], corner[3], 4);
        double metres = distance(corner[0], corner[1]) + distance(corner[1], corner[2]) + distance(corner[2], corner[3]);
        boolean jams = param(q, "jams").equals("1");
        ByteBuffer out = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(1).putInt(24).putInt(leg1.size() + leg2.size() + leg3.size()).putInt((int) Math.round(metres))
                .putInt((int) (metres / (jams ? 5 : 8))).putInt(jams ? 1 : 0); // 24-byte header, the last int is extra
        // Each record's geometry belongs to the next record that is not of type 8, whose type is the turn at
        // its end; the first record's type and text are dropped; the end flag takes the last leg.
        record(out, 1, nearestStreet(leg1), block(1, leg1, null, false));
        record(out, turn(corner[0], corner[1], corner[2]), nearestStreet(leg2), block(3, leg2.subList(0, 3), null, false));
        record(out, 8, "", block(1, leg2.subList(3, 6), null, false));
        record(out, turn(corner[1], corner[2], corner[3]), nearestStreet(leg3),
                block(1, leg3.subList(0, 2), "leg".getBytes(LATIN1), true), block(3, leg3.subList(2, 4), null, false));
        out.putShort((short) 0);
        return new Reply(200, "application/octet-stream", Arrays.copyOf(out.array(), out.position()));
    }

    static void record(ByteBuffer out, int type, String text, byte[]... blocks) {
        byte[] t = text.getBytes(CP1251);
        out.putShort((short) 1).putShort((short) type).putInt(t.length).put(t).put(new byte[(4 - t.length % 4) % 4]);
        for (byte[] b : blocks) out.put(b);
    }

    /** One block: type 1 absolute float (lat, lon) points, type 3 short offsets of 1e-5 degrees from the base. */
    static byte[] block(int type, List<double[]> pts, byte[] data, boolean more) {
        float baseLat = (float) pts.get(0)[0], baseLon = (float) pts.get(0)[1];
        for (double[] p : pts) if (Math.abs(p[0] - baseLat) > 0.3 || Math.abs(p[1] - baseLon) > 0.3) type = 1; // offsets must fit a short
        if (data == null) data = new byte[0];
        ByteBuffer b = ByteBuffer.allocate(32 + data.length + 3 + pts.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) (more ? 1 : 0)).putShort((short) type).putShort((short) pts.size()).putShort((short) 0).putInt(0).putInt(0);
        b.putFloat(baseLat).putFloat(baseLon).putInt(data.length).put(data).put(new byte[(4 - data.length % 4) % 4]);
        for (double[] p : pts) {
            if (type == 1) b.putFloat((float) p[0]).putFloat((float) p[1]);
            else b.putShort((short) Math.round((p[0] - baseLat) * 100000)).putShort((short) Math.round((p[1] - baseLon) * 100000));
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    static List<double[]> line(double[] from, double[] to, int n) {
        List<double[]> pts = new ArrayList<double[]>();
        for (int i = 0; i < n; i++) {
            double f = i / (double) (n - 1);
            pts.add(new double[] { from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f });
        }
        return pts;
    }

    /** 2 right, 3 left, 1 straight: the sign of the cross product of the two legs (x east, y north). */
    static int turn(double[] a, double[] b, double[] c) {
        double k = Math.cos(Math.toRadians(b[0]));
        double cross = (b[1] - a[1]) * k * (c[0] - b[0]) - (b[0] - a[0]) * (c[1] - b[1]) * k;
        return Math.abs(cross) < 1e-12 ? 1 : cross < 0 ? 2 : 3;
    }

    /** Title of the street nearest to the middle of a leg (its own point or a house), if within 1.5 km. */
    String nearestStreet(List<double[]> leg) {
        double[] mid = leg.get(leg.size() / 2);
        String best = "";
        double bestD = 1500;
        for (Street s : streets) {
            if (!s.type.equals("street")) continue;
            List<double[]> pts = new ArrayList<double[]>();
            pts.add(new double[] { s.lat, s.lon });
            for (House h : s.houses) pts.add(new double[] { h.lat, h.lon });
            for (double[] p : pts) {
                double d = distance(mid, p);
                if (d < bestD) { bestD = d; best = s.title; }
            }
        }
        return best;
    }

    static double distance(double[] a, double[] b) { // haversine, metres
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- cell location ----
    String cellLocation(Map<String, String> q) {
        String[] want = { param(q, "countrycode"), param(q, "operatorid"), param(q, "lac"), param(q, "cellid") };
        for (String[] c : cells) {
            boolean same = true;
            for (int i = 0; i < 4; i++) same &= sameNumber(c[i], want[i]);
            if (!same) continue;
            double lat = Double.parseDouble(c[4]), lon = Double.parseDouble(c[5]), r = Double.parseDouble(c[6]);
            double phi = Math.toRadians(lat), e2 = ECC * ECC;
            double meridian = RADIUS * (1 - e2) / Math.pow(1 - e2 * Math.sin(phi) * Math.sin(phi), 1.5); // metres per radian
            return "<location><coordinates latitude=\"" + fmt(lat) + "\" longitude=\"" + fmt(lon) + "\" nlatitude=\""
                    + fmt(lat + Math.toDegrees(r / meridian)) + "\" nlongitude=\"" + fmt(lon) + "\" code=\"0\" date=\""
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + "\"/></location>";
        }
        return "<error code=\"1\"/>";
    }

    static boolean sameNumber(String a, String b) {
        try { return Long.parseLong(a) == Long.parseLong(b); } catch (NumberFormatException e) { return a.equals(b); }
    }

    // ---- user points ----
    String categoryList() {
        StringBuilder b = new StringBuilder("<catlist iconsversion=\"" + iconsVersion + "\" count=\"" + categories.size() + "\">");
        for (Category c : categories) {
            b.append("<cat idx=\"").append(c.idx).append("\" name=\"").append(esc(c.name)).append("\" default_show=\"")
                    .append(c.show ? 1 : 0).append("\"/>");
        }
        return b.append("</catlist>").toString();
    }

    BufferedImage categoryIcons() { // a vertical strip of 24x24 squares in list order
        BufferedImage img = new BufferedImage(24, 24 * Math.max(1, categories.size()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < categories.size(); i++) { g.setColor(categories.get(i).color); g.fillRect(0, 24 * i, 24, 24); }
        g.dispose();
        return img;
    }

    Reply points(Map<String, String> q) throws IOException {
        double[] box = box(q);
        if (box == null) return text(400, "tl_lat, tl_lon, br_lat and br_lon are needed");
        Set<Integer> cats = ids(param(q, "catlist"));
        List<Poi> found = new ArrayList<Poi>();
        for (Poi p : pois) if (cats.contains(p.cat) && inBox(box, p.lat, p.lon)) found.add(p);
        StringBuilder b = new StringBuilder("<gpx count=\"" + found.size() + "\">");
        for (Poi p : found) {
            b.append("<wpt lat=\"").append(fmt(p.lat)).append("\" lon=\"").append(fmt(p.lon)).append("\" catidx=\"").append(p.cat)
                    .append("\"><name>").append(esc(p.name)).append("</name></wpt>");
        }
        byte[] body = b.append("</gpx>").toString().getBytes(CP1251);
        return param(q, "compressed").equals("1") ? new Reply(200, "application/x-gzip", gzip(body)) : new Reply(200, "text/xml", body);
    }

    String addPoint(Map<String, String> q) {
        String cat = param(q, "catidx"), lat = param(q, "lat"), lon = param(q, "lon"), uuid = param(q, "uuid");
        Category category = null;
        for (Category c : categories) if (String.valueOf(c.idx).equals(cat)) category = c;
        if (category == null || !category.accepts) return "<error>В эту категорию нельзя добавлять точки</error>";
        String comment = new String(bytes(q.get("comment")), CP1251);
        // The program's packetid: CRC-32 of xorWithKey(lat + lon + catidx + decodeCyrillic(comment), uuid).getBytes()
        // in the phone's default charset, ISO-8859-1, sent unsigned. java.util.zip.CRC32 is the same IEEE CRC-32 as
        // StringUtil.computeCrc.
        CRC32 crc = new CRC32();
        try {
            crc.update(xorWithKey(lat + lon + cat + decodeCyrillic(comment), uuid).getBytes(LATIN1));
        } catch (RuntimeException e) {
            return "<error>Неверный идентификатор</error>"; // uuid shorter than the text (the program needs 32 chars)
        }
        if (!param(q, "packetid").equals(String.valueOf(crc.getValue()))) return "<error>Неверная контрольная сумма</error>";
        double la, lo;
        try { la = Double.parseDouble(lat); lo = Double.parseDouble(lon); } catch (NumberFormatException e) { return "<error>Неверные координаты</error>"; }
        pois.add(poi(la, lo, category.idx, comment));
        return "<point_added/>";
    }

    /** As MapView.xorWithKey: the key's characters are taken cyclically, at most 32 of them. */
    static String xorWithKey(String text, String key) {
        StringBuilder b = new StringBuilder();
        int k = 0;
        for (int i = 0; i < text.length(); i++) {
            b.append((char) (text.charAt(i) ^ key.charAt(k++)));
            if (k >= 32) k = 0;
        }
        return b.toString();
    }

    /** As StringCodec.decodeCyrillic: Unicode Cyrillic back to single-byte windows-1251 values. */
    static String decodeCyrillic(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\u0401') c = '\u00a8';
            if (c == '\u0451') c = '\u00b8';
            if (c > '\u0409') c -= 848;
            b.append(c);
        }
        return b.toString();
    }

    // ---- clubs ----
    String loginStep1() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        String id = String.valueOf(requestIds.getAndIncrement());
        loginKeys.put(id, (RSAPrivateKey) pair.getPrivate());
        return "<response><key>" + pub.getModulus().toString(16).toUpperCase(Locale.ROOT) + "#"
                + pub.getPublicExponent().toString(16).toUpperCase(Locale.ROOT) + "</key><request_id>" + id + "</request_id></response>";
    }

    String loginStep2(Map<String, byte[]> parts) {
        RSAPrivateKey key = loginKeys.remove(new String(orEmpty(parts.get("request_id")), LATIN1).trim());
        if (key == null) return "<response><error code=\"2\">Запрос на вход устарел</error></response>";
        String credentials;
        try {
            credentials = decrypt(Base64.getMimeDecoder().decode(orEmpty(parts.get("credentials"))), key);
        } catch (RuntimeException e) {
            return "<response><error code=\"2\">Данные входа не читаются</error></response>";
        }
        String login = xmlAttr(credentials, "login"), password = xmlAttr(credentials, "password");
        Member m = login == null ? null : members.get(login);
        if (m == null || !m.password.equals(password)) return "<response><error code=\"1\">Неверный логин или пароль</error></response>";
        String token = randomHex(16);
        tokens.put(token, login);
        String till = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L));
        return "<response><token valid_till=\"" + till + "\">" + token + "</token></response>";
    }

    /**
     * The program's chunked format: m-byte big-endian blocks (m = modulus length in bytes); each decrypts to
     * 0x01 followed by up to m-2 plaintext bytes; the plaintext is UTF-8.
     */
    static String decrypt(byte[] data, RSAPrivateKey key) {
        int m = (key.getModulus().bitLength() + 7) / 8;
        if (data.length == 0 || data.length % m != 0) throw new IllegalArgumentException("not whole blocks");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += m) {
            BigInteger c = new BigInteger(1, Arrays.copyOfRange(data, off, off + m));
            byte[] block = c.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
            if (block[0] != 1) throw new IllegalArgumentException("no block marker");
            plain.write(block, 1, block.length - 1);
        }
        return new String(plain.toByteArray(), UTF8);
    }

    static String xmlAttr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        if (!m.find()) return null;
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    String userPrefs(Map<String, String> q) {
        String login = tokens.get(param(q, "token"));
        if (login == null) return "<userprefs token_result=\"1\"/>";
        Member m = members.get(login);
        String privacy = param(q, "privacy");
        if (privacy.equals("0") || privacy.equals("1")) m.privacy = Integer.parseInt(privacy);
        return "<userprefs token_result=\"2\"><token>" + param(q, "token") + "</token><privacy>" + m.privacy + "</privacy></userprefs>";
    }

    String clubList(Map<String, String> q) throws IOException {
        if (!tokens.containsKey(param(q, "token"))) return "<clubs token_result=\"1\"/>";
        int size = toInt(param(q, "iconsz"), 14);
        StringBuilder b = new StringBuilder("<clubs token_result=\"2\"><token>" + param(q, "token") + "</token>");
        for (Club c : clubs) {
            BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = icon.createGraphics();
            g.setColor(c.color);
            g.fillRect(0, 0, size, size);
            g.dispose();
            b.append("<club id=\"").append(c.id).append("\" version=\"").append(c.version).append("\" name=\"").append(esc(c.name))
                    .append("\"><icon>").append(Base64.getEncoder().encodeToString(png(icon).body)).append("</icon></club>");
        }
        return b.append("</clubs>").toString();
    }

    Reply clubUsers(Map<String, String> q) throws IOException {
        String me = tokens.get(param(q, "token"));
        String body;
        double[] box = box(q);
        if (me == null) {
            body = "<users token_result=\"1\"/>";
        } else if (box == null) {
            return text(400, "tl_lat, tl_lon, br_lat and br_lon are needed");
        } else {
            Set<Integer> wanted = ids(param(q, "clubids"));
            StringBuilder b = new StringBuilder("<users token_result=\"2\"><meta><next_update>60</next_update>"
                    + "<users_expire_in>300</users_expire_in><retry_timeout>5</retry_timeout></meta>");
            for (Member m : members.values()) {
                boolean mine = m.login.equals(me), inClub = false;
                for (int id : m.clubs) inClub |= wanted.contains(id);
                if (!inBox(box, m.lat, m.lon) || !mine && (m.privacy == 1 || !inClub)) continue;
                b.append("<user lat=\"").append(fmt(m.lat)).append("\" lon=\"").append(fmt(m.lon)).append("\" userlogin=\"")
                        .append(Base64.getEncoder().encodeToString(m.login.getBytes(CP1251))).append("\">")
                        .append(Base64.getEncoder().encodeToString(m.label.getBytes(CP1251))).append("</user>");
            }
            body = b.append("</users>").toString();
        }
        byte[] bytes = body.getBytes(CP1251);
        return q.containsKey("gzip") ? new Reply(200, "application/x-gzip", gzip(bytes)) : new Reply(200, "text/xml", bytes);
    }

    // ---- helpers ----
    /** Query parameters, raw (still %-escaped); empty names (as in "?&x=") are ignored, a name alone maps to "". */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            if (name.length() > 0) q.put(name, eq < 0 ? "" : part.substring(eq + 1));
        }
        return q;
    }

    /** A parameter decoded as windows-1251 ('+' and %20 are spaces); "" when absent. */
    static String param(Map<String, String> q, String name) { return new String(bytes(q.get(name)), CP1251); }

    static byte[] bytes(String raw) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (raw == null) return b.toByteArray();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && Character.digit(raw.charAt(i + 1), 16) >= 0 && Character.digit(raw.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(raw.charAt(i + 1), 16) * 16 + Character.digit(raw.charAt(i + 2), 16));
                i += 2;
            } else {
                b.write(c == '+' ? ' ' : c);
            }
        }
        return b.toByteArray();
    }

    static double[] latLon(String s) {
        String[] f = s.split(",");
        if (f.length != 2) return null;
        try {
            double[] p = { Double.parseDouble(f[0]), Double.parseDouble(f[1]) };
            return Double.isNaN(p[0]) || Double.isNaN(p[1]) || Math.abs(p[0]) > 90 || Math.abs(p[1]) > 180 ? null : p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {minLat, maxLat, minLon, maxLon} from tl_lat, tl_lon, br_lat, br_lon, or null. */
    static double[] box(Map<String, String> q) {
        try {
            double a = Double.parseDouble(param(q, "tl_lat")), b = Double.parseDouble(param(q, "br_lat"));
            double c = Double.parseDouble(param(q, "tl_lon")), d = Double.parseDouble(param(q, "br_lon"));
            return new double[] { Math.min(a, b), Math.max(a, b), Math.min(c, d), Math.max(c, d) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean inBox(double[] box, double lat, double lon) { return lat >= box[0] && lat <= box[1] && lon >= box[2] && lon <= box[3]; }

    static Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<Integer>();
        for (String s : list.split(",")) {
            try { ids.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) { }
        }
        return ids;
    }

    static int toInt(String s, int otherwise) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return otherwise; }
    }

    static long toLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    static String fmt(double v) { return String.format(Locale.ROOT, "%.6f", v); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    static byte[] orEmpty(byte[] b) { return b == null ? new byte[0] : b; }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(data); }
        return b.toByteArray();
    }

    static Reply xml(String s) { return new Reply(200, "text/xml; charset=windows-1251", s.getBytes(CP1251)); }

    static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(UTF8)); }

    static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + body + "</p></body></html>").getBytes(UTF8));
    }

    static Reply png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return new Reply(200, "image/png", b.toByteArray());
    }

    static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(s);
        while (m.find()) a.put(m.group(1), m.group(2));
        return a;
    }

    /** multipart/form-data parts by name, with the boundary from Content-Type (HttpTask's by default). */
    static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int k; (k = in.read(buf)) > 0; ) all.write(buf, 0, k);
        }
        byte[] body = all.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type != null && type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim() : BOUNDARY;
        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN1), start);
            if (headEnd >= 0 && headEnd < next) {
                Matcher m = namePattern.matcher(new String(body, start, headEnd - start, LATIN1));
                int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
                if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end)));
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
