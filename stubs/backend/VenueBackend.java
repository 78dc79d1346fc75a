// Stand-in for the venue's REST back end (the server behind PEService at Config.PROD_URL): a small
// HTTP server on 127.0.0.1 that answers every PEService path from seed.json and keeps the state
// those calls change (SMS codes, seen/dismissed flags, game tokens and playable times, app states).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Members are found by mobile number (local "04..." and "+61...", spaces ignored) and, when a
 * number is shared, by member number (cmsplayerId). Any users/{userId}/... path with an unknown
 * userId answers 401, except users/LOGGED_OUT/app-state. Image URLs in the seed may use
 * "{base}", which is replaced by {@link #url()}; the server draws /img/NAME.png as a solid PNG
 * and answers /page/NAME with a small HTML page.
 */
public final class VenueBackend {

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    private JsonObject data;
    private final List<String> outbox = new ArrayList<>();
    private final List<String> appStates = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> completedGames = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();   // code -> userId
    private final Map<String, String> gameTokens = new HashMap<>(); // token -> userId:gameId
    private final Map<String, Long> playableAt = new HashMap<>();   // userId:gameId -> epoch millis

    private VenueBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        reset();
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static VenueBackend start(int port) throws IOException {
        return new VenueBackend(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    /** "http://127.0.0.1:PORT/", the base URL for PEService. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seed data, with every recorded list and pending code cleared. */
    public synchronized void reset() {
        InputStream in = VenueBackend.class.getResourceAsStream("/seed.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (List<String> l : List.of(outbox, appStates, tokens, completedGames)) l.clear();
        smsCodes.clear();
        gameTokens.clear();
        playableAt.clear();
    }

    /** The live data the answers come from (seed.json after reset); a test may change it. */
    public synchronized JsonObject data() {
        return data;
    }

    /** First object in data()[list] whose key reads as value, or null. */
    public synchronized JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** SMS texts sent, oldest first, each "Your venue code is NNNNNN". */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** "userId:appState" per app-state call (userId "LOGGED_OUT" when signed out). */
    public synchronized List<String> appStates() {
        return new ArrayList<>(appStates);
    }

    /** "userId:deviceToken" per device registration. */
    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    /** "userId:gameId:result" per accepted game completion. */
    public synchronized List<String> completedGames() {
        return new ArrayList<>(completedGames);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Object out;
            try {
                String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
                byte[] raw = ex.getRequestBody().readAllBytes();
                JsonObject body = raw.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (this) {
                    out = route(ex.getRequestMethod(), path, body);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = 400;
            }
            if (out instanceof Integer) {
                ex.sendResponseHeaders((Integer) out, -1);
                return;
            }
            String type = "application/json";
            byte[] bytes;
            if (out instanceof byte[]) {
                type = "image/png";
                bytes = (byte[]) out;
            } else {
                if (out instanceof String) type = "text/html; charset=utf-8";
                String text = out instanceof String ? (String) out : gson.toJson((JsonElement) out);
                bytes = text.replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(bytes);
            }
        }
    }

    /** Integer = status with no body, JsonElement = JSON, String = HTML, byte[] = PNG. */
    private Object route(String method, String path, JsonObject b) throws IOException {
        String[] p = path.split("/");
        if (path.startsWith("img/")) return png(path);
        if (path.startsWith("page/")) return "<html><body><h1>" + p[1] + "</h1></body></html>";
        String key = method + " " + (p[0].equals("users") && p.length > 2 ? "users/*" + path.substring(6 + p[1].length()) : path)
                .replaceAll("/\\d+", "/#");
        if (p[0].equals("venues") && !p[1].equals("17")) return 404;
        JsonObject user = p[0].equals("users") ? find("members", "userId", p[1]) : null;
        if (p[0].equals("users") && user == null && !(p[1].equals("LOGGED_OUT") && key.equals("POST users/*/app-state"))) return 401;
        String uid = p.length > 1 ? p[1] : "";
        long now = System.currentTimeMillis();
        switch (key) {
            case "POST signup/verify-mobile": {
                List<JsonObject> ms = membersByMobile(str(b, "mobileNumber"));
                return obj("foundNumber", !ms.isEmpty(), "isUnique", ms.size() == 1);
            }
            case "POST signup/send-sms": {
                List<JsonObject> ms = membersByMobile(str(b, "mobileNumber"));
                JsonObject m = null;
                for (JsonObject c : ms) if (ms.size() == 1 || str(c, "cmsplayerId").equals(str(b, "cmsPlayerId"))) m = c;
                if (m == null) return 204;
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.values().remove(str(m, "userId"));
                smsCodes.put(code, str(m, "userId"));
                outbox.add("Your venue code is " + code);
                System.out.println("SMS to " + str(m, "mobile") + ": Your venue code is " + code);
                return 200;
            }
            case "POST signup/verify-sms": {
                String id = smsCodes.remove(str(b, "smsCode"));
                return id == null ? 204 : obj("userId", id, "verificationId", UUID.randomUUID().toString());
            }
            case "GET venues/#/theme":
                return data.get("venue");
            case "GET venues/#/geofences":
                return obj("geofences", data.get("geofences"));
            case "GET venues/#/about":
                return obj("aboutItems", data.get("aboutItems"));
            case "GET users/*/profile": {
                JsonObject u = user.deepCopy();
                u.remove("mobile");
                return obj("user", u);
            }
            case "GET users/*/venue-config": {
                JsonObject c = new JsonObject();
                for (String k : List.of("androidMinBuildCode", "appBannerUpdateIntervalSecs", "statusPointsText", "availablePointsSpendText"))
                    c.add(k, data.getAsJsonObject("venue").get(k));
                c.add("appBanners", data.get("appBanners"));
                return c;
            }
            case "GET users/*/messages": {
                JsonArray a = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("messages")) if (str(e.getAsJsonObject(), "userID").equals(uid)) a.add(e);
                return obj("messages", a);
            }
            case "PUT users/*/messages/#/seen":
            case "PUT users/*/messages/#/dismissed": {
                JsonObject m = find("messages", "flashMessageId", p[3]);
                if (m == null || !str(m, "userID").equals(uid)) return 404;
                m.addProperty(p[4].equals("seen") ? "isSeen" : "isDismissed", true);
                return 200;
            }
            case "GET users/*/offers":
                return obj("offers", data.get("offers"));
            case "GET users/*/club":
                return obj("attractors", data.get("attractors"));
            case "GET users/*/promotions":
                return obj("promotions", data.get("promotions"));
            case "GET users/*/games": {
                JsonArray a = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("games")) {
                    JsonObject g = e.getAsJsonObject().deepCopy();
                    g.addProperty("epochTimePlayableAt", playable(uid, g));
                    a.add(g);
                }
                return obj("games", a);
            }
            case "GET users/*/games/#": {
                JsonObject g = find("games", "gameId", p[3]);
                if (g == null) return 404;
                if (playable(uid, g) > now) return 204;
                String token = UUID.randomUUID().toString();
                gameTokens.put(token, uid + ":" + p[3]);
                return obj("gameToken", token, "gameCode", gameHtml(g));
            }
            case "POST users/*/games/#/complete": {
                if (!(uid + ":" + p[3]).equals(gameTokens.get(str(b, "gameToken")))) return 400;
                gameTokens.remove(str(b, "gameToken"));
                completedGames.add(uid + ":" + p[3] + ":" + str(b, "gameFinishedResult"));
                playableAt.put(uid + ":" + p[3], now + data.get("gameCooldownMillis").getAsLong());
                return 200;
            }
            case "POST users/*/app-state":
                appStates.add(uid + ":" + str(b, "appState"));
                return 200;
            case "POST users/*/device":
                tokens.add(uid + ":" + str(b, "deviceToken"));
                return 200;
            default:
                return 404;
        }
    }

    private long playable(String uid, JsonObject game) {
        Long t = playableAt.get(uid + ":" + str(game, "gameId"));
        return t != null ? t : game.get("epochTimePlayableAt").getAsLong();
    }

    private List<JsonObject> membersByMobile(String mobile) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("members"))
            if (normalise(str(e.getAsJsonObject(), "mobile")).equals(normalise(mobile))) found.add(e.getAsJsonObject());
        return found;
    }

    /** "+61 412 345 678", "61412345678" and "0412 345 678" all give "0412345678". */
    private static String normalise(String mobile) {
        String digits = mobile.replaceAll("\\D", "");
        return digits.startsWith("61") ? "0" + digits.substring(2) : digits;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Pick-a-box game: one of three boxes wins; reports through window.PEAndroid.endGameCallback. */
    private static String gameHtml(JsonObject g) {
        return "<html><body style='background:#1b1b2f;color:#fff;font-family:sans-serif;text-align:center'>"
                + "<h2>" + str(g, "name") + "</h2><p>" + str(g, "prizeText") + "</p><p>Pick a box</p>"
                + "<script>var backgroundMusic={play:function(){},pause:function(){}};var win=Math.floor(Math.random()*3);"
                + "function end(r,s){window.PEAndroid.endGameCallback(r,s,Date.now());}"
                + "function pick(i){end(i==win?'WIN':'LOSE','box'+(i+1));}</script>"
                + "<button onclick='pick(0)'>1</button> <button onclick='pick(1)'>2</button> <button onclick='pick(2)'>3</button>"
                + "<p><button onclick=\"end('abandon','')\">Quit</button></p></body></html>";
    }

    /** A solid PNG whose colour comes from the path, so different images look different. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0x7F7F7F | 0x303030;
        for (int x = 0; x < 320; x++) for (int y = 0; y < 160; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
