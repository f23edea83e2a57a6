// Stand-in for the servers the app reaches over the network: the catalogue's own JSON API, the
// video site's Data API (the subset YoutubeApi reads), the stream server's lookup with the streams
// it names, and its play-report (status) address. A small HTTP server on 127.0.0.1 that answers
// from the catalogue file stubs/catalogue.json; the tests and the start run start it and point the
// app's settings at it (pointSettingsAt).
package catalogue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Addresses, relative to baseUrl():
 * <ul>
 * <li>api/playlist?id=&amp;limit=&amp;page= and api/search?q=&amp;limit=&amp;page=: the JSON API, a JSON array of
 * {videoId, title, channelTitle, duration (ms), viewCount, likeCount}; page counts from 0 ("" is 0),
 * a page past the end is [].</li>
 * <li>youtube/v3/search, youtube/v3/playlistItems, youtube/v3/videos: the Data API subset, paged by
 * nextPageToken; the key must be DATA_API_KEY.</li>
 * <li>stream?v=ID: {"url": the song's stream address}, a WAV tone served at audio/ID.wav.</li>
 * <li>status/?v=ID: the play report, {"status":1} for a known song, {"status":0} otherwise.</li>
 * </ul>
 */
public class CatalogueServer {

    /** The one Data API key the stand-in accepts. */
    public static final String DATA_API_KEY = "catalogue-data-api-key";

    private static HttpServer server;
    private static String baseUrl;
    private static final Map<String, JSONObject> songs = new LinkedHashMap<>();
    private static final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    private static final Map<String, Integer> requests = new HashMap<>();
    private static final Map<String, Integer> reports = new HashMap<>();

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port) with the data of
     * stubs/catalogue.json and returns its base URL, e.g. "http://127.0.0.1:40123/".
     */
    public static synchronized String start(int port) throws Exception {
        stop();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalogue.json")), StandardCharsets.UTF_8));
        songs.clear();
        playlists.clear();
        requests.clear();
        reports.clear();
        JSONArray list = data.getJSONArray("songs");
        for (int i = 0; i < list.length(); i++) {
            songs.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = data.getJSONArray("playlists");
        for (int i = 0; i < list.length(); i++) {
            playlists.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CatalogueServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String baseUrl() {
        return baseUrl;
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    /** The catalogue JSON API's base, an http key for the setting API_KEYS. */
    public static String apiUrl() {
        return baseUrl + "api/";
    }

    /** The playlist ids of the catalogue, in file order. */
    public static List<String> playlistIds() {
        return new ArrayList<>(playlists.keySet());
    }

    /** How many requests reached path (e.g. "/api/search", "/youtube/v3/videos", "/stream", "/status/"). */
    public static synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** How many play reports arrived for the song id. */
    public static synchronized int reports(String id) {
        return reports.getOrDefault(id, 0);
    }

    /**
     * Points the app's settings at this server by writing them into the default shared
     * preferences: API_KEYS (apiKeys, e.g. apiUrl() or DATA_API_KEY, comma-separated), BASE_URL,
     * YTB_API_URL and PLAYLIST_ID (the first playlist).
     */
    public static void pointSettingsAt(Context context, String apiKeys) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("API_KEYS", apiKeys)
                .putString("BASE_URL", baseUrl)
                .putString("YTB_API_URL", baseUrl + "youtube/v3/")
                .putString("PLAYLIST_ID", playlistIds().get(0))
                .commit();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (CatalogueServer.class) {
                requests.merge(path, 1, Integer::sum);
            }
            switch (path) {
                case "/api/playlist":
                    reply(exchange, 200, toJsonApi(page(playlistSongs(query.get("id")), query)));
                    break;
                case "/api/search":
                    reply(exchange, 200, toJsonApi(page(search(query.get("q")), query)));
                    break;
                case "/youtube/v3/search":
                case "/youtube/v3/playlistItems":
                case "/youtube/v3/videos":
                    dataApi(exchange, path.substring("/youtube/v3/".length()), query);
                    break;
                case "/stream":
                    if (songs.containsKey(query.get("v"))) {
                        reply(exchange, 200, new JSONObject().put("url", baseUrl + "audio/" + query.get("v") + ".wav").toString());
                    } else {
                        reply(exchange, 404, error(404, "unknown song"));
                    }
                    break;
                case "/status/":
                    synchronized (CatalogueServer.class) {
                        reports.merge(String.valueOf(query.get("v")), 1, Integer::sum);
                    }
                    reply(exchange, 200, new JSONObject().put("status", songs.containsKey(query.get("v")) ? 1 : 0).toString());
                    break;
                default:
                    String id = path.startsWith("/audio/") && path.endsWith(".wav") ? path.substring(7, path.length() - 4) : null;
                    if (songs.containsKey(id)) {
                        byte[] wav = tone(new ArrayList<>(songs.keySet()).indexOf(id));
                        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                        exchange.sendResponseHeaders(200, wav.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(wav);
                        }
                    } else {
                        reply(exchange, 404, error(404, "not found"));
                    }
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, error(500, String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Only key, id, playlistId, q, pageToken and maxResults are read, and part is ignored. The
     * real Data API instead requires part and returns only the resource parts it names.
     */
    private static void dataApi(HttpExchange exchange, String resource, Map<String, String> query) throws Exception {
        if (!DATA_API_KEY.equals(query.get("key"))) {
            reply(exchange, 400, error(400, "API key not valid. Please pass a valid API key."));
            return;
        }
        JSONArray items = new JSONArray();
        JSONObject answer = new JSONObject();
        // Every found video carries contentDetails and statistics but never a snippet, whatever
        // part asks for. The real Data API gives a snippet when part includes it.
        if (resource.equals("videos")) {
            // In the order asked; unknown ids are left out.
            for (String id : String.valueOf(query.get("id")).split(",")) {
                JSONObject song = songs.get(id);
                if (song != null) {
                    items.put(new JSONObject().put("kind", "youtube#video").put("id", id)
                            .put("contentDetails", new JSONObject().put("duration", isoDuration(song.getInt("duration"))))
                            .put("statistics", new JSONObject().put("viewCount", String.valueOf(song.getLong("views")))
                                    .put("likeCount", String.valueOf(song.getLong("likes")))));
                }
            }
            reply(exchange, 200, answer.put("kind", "youtube#videoListResponse").put("items", items).toString());
            return;
        }
        List<JSONObject> found;
        if (resource.equals("playlistItems")) {
            if (!playlists.containsKey(query.get("playlistId"))) {
                reply(exchange, 404, error(404, "The playlist identified with the request's playlistId parameter cannot be found."));
                return;
            }
            found = playlistSongs(query.get("playlistId"));
        } else {
            // Only videos come back, without any type parameter. The real Data API search also
            // returns channels and playlists unless type=video is given.
            found = search(query.get("q"));
        }
        // The page token is the offset of the page's first result, written "CAT" + offset.
        String token = query.getOrDefault("pageToken", "");
        int offset = token.isEmpty() ? 0 : Integer.parseInt(token.substring(3));
        int size = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "5")), 50);
        for (int i = offset; i < Math.min(offset + size, found.size()); i++) {
            JSONObject song = found.get(i);
            JSONObject snippet = new JSONObject().put("title", song.getString("title")).put("channelTitle", song.getString("channel"));
            if (resource.equals("playlistItems")) {
                items.put(new JSONObject().put("kind", "youtube#playlistItem").put("snippet", snippet
                        .put("playlistId", query.get("playlistId")).put("position", i)
                        .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", song.getString("id")))));
            } else {
                items.put(new JSONObject().put("kind", "youtube#searchResult")
                        .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", song.getString("id")))
                        .put("snippet", snippet));
            }
        }
        if (offset + size < found.size()) {
            answer.put("nextPageToken", "CAT" + (offset + size));
        }
        // The answer has no top-level kind or etag, unlike the real Data API's search and
        // playlistItems list responses.
        answer.put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", size));
        reply(exchange, 200, answer.put("items", items).toString());
    }

    private static List<JSONObject> playlistSongs(String playlistId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONObject playlist = playlists.get(playlistId);
        if (playlist != null) {
            JSONArray ids = playlist.getJSONArray("songs");
            for (int i = 0; i < ids.length(); i++) {
                found.add(songs.get(ids.getString(i)));
            }
        }
        return found;
    }

    /** Songs whose title or channel holds every word of the query, ignoring case. */
    private static List<JSONObject> search(String q) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String[] words = String.valueOf(q).toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JSONObject song : songs.values()) {
            String text = (song.getString("title") + " " + song.getString("channel")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) found.add(song);
        }
        return found;
    }

    /** The JSON API's page: limit results (20 when not given) from page * limit. */
    private static List<JSONObject> page(List<JSONObject> found, Map<String, String> query) {
        String page = query.getOrDefault("page", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int from = Math.min((page.isEmpty() ? 0 : Integer.parseInt(page)) * limit, found.size());
        return found.subList(from, Math.min(from + limit, found.size()));
    }

    private static String toJsonApi(List<JSONObject> found) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject song : found) {
            array.put(new JSONObject().put("videoId", song.getString("id")).put("title", song.getString("title"))
                    .put("channelTitle", song.getString("channel")).put("duration", song.getInt("duration") * 1000)
                    .put("viewCount", song.getLong("views")).put("likeCount", song.getLong("likes")));
        }
        return array.toString();
    }

    /** 245 seconds give "PT4M5S". */
    private static String isoDuration(int seconds) {
        return "PT" + (seconds >= 3600 ? seconds / 3600 + "H" : "") + (seconds % 3600 >= 60 ? seconds % 3600 / 60 + "M" : "")
                + (seconds % 60 > 0 || seconds == 0 ? seconds % 60 + "S" : "");
    }

    /**
     * The error object holds only code and message. The real Data API's error object also has an
     * errors list giving each error's reason.
     */
    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    /** Two seconds of an 8 kHz, 8-bit mono sine tone, its pitch set by the song's place in the catalogue. */
    private static byte[] tone(int index) throws Exception {
        int rate = 8000, samples = rate * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples, 4);
        double hertz = 220 + 40 * index;
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return out.toByteArray();
    }

    /** Little-endian. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i) & 0xff);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
