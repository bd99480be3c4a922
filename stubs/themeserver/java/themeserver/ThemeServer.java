// Stand-in for the app's theme server, which can't be had here.
package themeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path under /glitter/ from a data folder that holds themes.json (the list of themes)
 * and content/&lt;id&gt;/ (custom.jpg and the mask of each theme). Changes are written back to
 * themes.json at once.
 */
public class ThemeServer {

    /** Name under which update_mask.php stores a mask; must equal MainActivity.maskFileName. */
    public static final String MASK_FILE_NAME = "mask.png";

    /** The feed lists a theme can be in, named as the fields of FeedQueryJSON. */
    static final String ITEMS = "items", LUX = "itemsLux", SEASON = "itemsSeason", INITIALS = "itemsInitials";

    private static final Pattern CATEGORY = Pattern.compile("categories/cat(\\d+)\\.doc");
    private static final Pattern CONTENT = Pattern.compile("content/(\\d+)/([^/]+)");

    /** One entry of themes.json. */
    static class Theme {
        int id;
        String author;
        int premium;
        String timestamp;
        /** Feed lists the theme is in (ITEMS, LUX, SEASON, INITIALS). */
        List<String> lists = new ArrayList<>();
        /** Category indices, as in categories/cat{n}.doc. */
        List<Integer> categories = new ArrayList<>();
        /** Uploaded but not accepted yet: in no feed. */
        boolean pending;
        /** The invertEnabled value sent with the last mask, null before any mask upload. */
        Integer maskInverted;
    }

    private final File dataDir;
    private final File stateFile;
    private final File contentDir;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private List<Theme> themes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ThemeServer(File dataDir) {
        this.dataDir = dataDir;
        this.stateFile = new File(dataDir, "themes.json");
        this.contentDir = new File(dataDir, "content");
    }

    /** Reads themes.json and starts serving on 127.0.0.1; port 0 takes any free port. */
    public synchronized void start(int port) throws IOException {
        if (stateFile.exists()) {
            try (Reader in = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
                List<Theme> loaded = gson.fromJson(in, new TypeToken<List<Theme>>() { }.getType());
                themes = loaded != null ? loaded : new ArrayList<>();
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/glitter/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ThemeServer DATA_DIR [PORT]");
            System.exit(2);
        }
        ThemeServer ts = new ThemeServer(new File(args[0]));
        ts.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Theme server on http://127.0.0.1:" + ts.getPort() + "/glitter/ (data "
                + ts.dataDir.getAbsolutePath() + "); run the app with -Dglitter.server=http://127.0.0.1:" + ts.getPort());
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/glitter/".length());
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean post = "POST".equals(ex.getRequestMethod());
            Matcher m;
            if (get && path.equals("feed.doc")) {
                sendJson(ex, 200, feed(-1));
            } else if (get && (m = CATEGORY.matcher(path)).matches()) {
                sendJson(ex, 200, feed(Integer.parseInt(m.group(1))));
            } else if (get && (m = CONTENT.matcher(path)).matches()) {
                sendFile(ex, new File(new File(contentDir, m.group(1)), m.group(2)));
            } else if (post && path.endsWith(".php")) {
                Map<String, List<byte[]>> params = params(ex);
                Object reply = post(path, params);
                if (reply == null) {
                    send(ex, 404, "text/plain", ("no such endpoint or theme: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(ex, 200, reply);
                }
            } else {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // e.g. themes.json could not be written
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Runs a POST endpoint; null means 404. */
    private synchronized Object post(String path, Map<String, List<byte[]>> params) throws IOException {
        switch (path) {
            case "delete.php": {
                Theme t = find(number(params, "themeId"));
                if (t == null) return error("Unknown theme " + text(params, "themeId"));
                themes.remove(t);
                deleteRecursively(new File(contentDir, String.valueOf(t.id)));
                save();
                return ok(t.id);
            }
            case "accept.php": {
                Theme t = find(number(params, "themeId"));
                if (t == null) return error("Unknown theme " + text(params, "themeId"));
                if (!t.pending) return error("Theme " + t.id + " is already published");
                t.pending = false;
                if (t.lists.isEmpty()) t.lists.add(ITEMS);
                save();
                return ok(t.id);
            }
            case "uploadfile.php":
            case "uploadfile_on.php": {
                byte[] image = file(params, "image");
                if (image == null) return error("No image");
                Theme t = new Theme();
                t.id = nextId();
                t.author = text(params, "themeAuthor");
                t.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                t.lists.add(ITEMS);
                t.pending = path.equals("uploadfile.php");
                write(t.id, "custom.jpg", image);
                themes.add(0, t);
                save();
                return ok(t.id);
            }
            case "update_thumb.php":
            case "update_mask.php": {
                Theme t = find(number(params, "updateThemeId"));
                byte[] image = file(params, "image");
                if (t == null) return error("Unknown theme " + text(params, "updateThemeId"));
                if (image == null) return error("No image");
                boolean mask = path.equals("update_mask.php");
                write(t.id, mask ? MASK_FILE_NAME : "custom.jpg", image);
                if (mask) {
                    t.maskInverted = number(params, "invertEnabled");
                    save();
                }
                return ok(t.id);
            }
            case "set_categories.php": {
                // Replies with the feed as it is after the change (FeedQueryJSON has no error
                // field, so an unknown theme gives 404).
                Theme t = find(number(params, "themeId"));
                if (t == null) return null;
                List<Integer> categories = new ArrayList<>();
                for (String c : texts(params, "categories[]")) {
                    categories.add(Integer.parseInt(c));
                }
                t.categories = categories;
                Integer premium = number(params, "premium");
                if (premium != null) t.premium = premium;
                save();
                return feed(-1);
            }
            default:
                return null;
        }
    }

    // ---- state ----

    /**
     * FeedQueryJSON of the published themes: category &lt; 0 gives the main feed; otherwise items
     * holds that category's themes, lux and season lists are those of the feed, initials empty.
     */
    private synchronized Map<String, List<Map<String, Object>>> feed(int category) {
        Map<String, List<Map<String, Object>>> feed = new LinkedHashMap<>();
        for (String list : Arrays.asList(ITEMS, LUX, SEASON, INITIALS)) {
            feed.put(list, new ArrayList<>());
        }
        for (Theme t : themes) {
            if (t.pending) continue;
            for (String list : t.lists) {
                if (feed.containsKey(list) && (category < 0 || list.equals(LUX) || list.equals(SEASON))) {
                    feed.get(list).add(spot(t));
                }
            }
            if (category >= 0 && t.categories.contains(category)) {
                feed.get(ITEMS).add(spot(t));
            }
        }
        return feed;
    }

    private static Map<String, Object> spot(Theme t) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", t.id);
        s.put("author", t.author);
        s.put("premium", t.premium);
        s.put("timestamp", t.timestamp);
        return s;
    }

    private Theme find(Integer id) {
        if (id == null) return null;
        for (Theme t : themes) {
            if (t.id == id) return t;
        }
        return null;
    }

    /** One above the highest id in use, counting leftover content folders too. */
    private int nextId() {
        int max = themes.stream().map(t -> t.id).max(Comparator.naturalOrder()).orElse(0);
        String[] dirs = contentDir.list();
        for (String d : dirs != null ? dirs : new String[0]) {
            if (d.matches("\\d{1,9}")) max = Math.max(max, Integer.parseInt(d));
        }
        return max + 1;
    }

    private void save() throws IOException {
        File tmp = new File(dataDir, "themes.json.tmp");
        try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            gson.toJson(themes, out);
        }
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void write(int id, String name, byte[] data) throws IOException {
        File dir = new File(contentDir, String.valueOf(id));
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursively(c);
        }
        f.delete();
    }

    private static Map<String, Object> ok(int id) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", false);
        r.put("referencingId", id);
        return r;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", true);
        r.put("errorMsg", msg);
        return r;
    }

    // ---- request parameters ----

    /**
     * The fields of a urlencoded or multipart body, each value as bytes; a name may repeat
     * (categories[]).
     */
    private static Map<String, List<byte[]>> params(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, List<byte[]>> params = new LinkedHashMap<>();
        if (type.startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!bm.find()) throw new IllegalArgumentException("multipart without boundary");
            byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // A leading CRLF lets the first delimiter be found like the others.
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
                int headersEnd = indexOf(data, crlf2, start);
                int next = indexOf(data, delim, headersEnd + 4);
                if (headersEnd < 0 || next < 0) throw new IllegalArgumentException("bad multipart body");
                String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
                if (nm.find()) {
                    params.computeIfAbsent(nm.group(1), k -> new ArrayList<>())
                            .add(Arrays.copyOfRange(data, headersEnd + 4, next));
                }
                pos = next;
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value.getBytes(StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** All values of a field as text; Retrofit sends String parts through Gson, so JSON quotes are removed. */
    private List<String> texts(Map<String, List<byte[]>> params, String name) {
        List<String> out = new ArrayList<>();
        for (byte[] v : params.getOrDefault(name, new ArrayList<>())) {
            String s = new String(v, StandardCharsets.UTF_8).trim();
            out.add(s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? gson.fromJson(s, String.class) : s);
        }
        return out;
    }

    private String text(Map<String, List<byte[]>> params, String name) {
        List<String> values = texts(params, name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A field as a number, null when absent or not a number. */
    private Integer number(Map<String, List<byte[]>> params, String name) {
        try {
            String s = text(params, name);
            return s == null ? null : Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static byte[] file(Map<String, List<byte[]>> params, String name) {
        List<byte[]> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // ---- responses ----

    private void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", ("no file " + f.getName()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
