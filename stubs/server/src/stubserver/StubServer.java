// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A small replacement for the app's server on 127.0.0.1.
 *
 * POST (any path): the body is multipart/form-data with one part "JsonData" holding a JSON
 * object of strings. The call is chosen by its "funcid" (see {@link #CALLS}); the reply is the
 * JSON array [status, info, funcid, nonce, data].
 * GET /v3/files/name: a media file, see {@link MediaFiles}.
 */
public final class StubServer {
    /** The host the app's URLs use; the app's setting replaces it with {@link #baseUrl()}. */
    public static final String APP_HOST = "https://api.learning.example";

    /** funcid → call. Add a call with register(funcid, call) in the area's XxxCalls class. */
    static final Map<Integer, Call> CALLS = new HashMap<>();

    static {
        ServeCalls.register();
        BookCalls.register();
        BookChoiceCalls.register();
        PurchaseCalls.register();
        AppCalls.register();
        GameCalls.register();
        DictionaryCalls.register();
        DictationCalls.register();
        VideoCalls.register();
        ScoreCalls.register();
        NotesCalls.register();
        PhoneticCalls.register();
        PictureBookCalls.register();
        WordCalls.register();
        ExerciseCalls.register();
        LoginCalls.register();
    }

    private static final Set<Integer> BOUGHT = Collections.synchronizedSet(new HashSet<Integer>());
    private static final Map<Integer, String> FAIL_NEXT = Collections.synchronizedMap(new HashMap<Integer, String>());
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    static void register(int funcid, Call call) {
        CALLS.put(funcid, call);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        if (!Data.dir().isDirectory()) {
            throw new IllegalStateException("no data folder at " + Data.dir().getAbsolutePath()
                    + " (set -Dstubserver.data=/path/to/stubs/server/data)");
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", StubServer::handleCall);
            http.createContext(MediaFiles.PATH, MediaFiles::handle);
            http.createContext(DictionaryCalls.TRANSLATOR_PATH, DictionaryCalls::handleTranslator);
            http.start();
            return new StubServer(http);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server on port " + port, e);
        }
    }

    /** "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the book counts as bought (reply 55 index 33, unit userType). Default: unpaid. */
    public static void setBought(int bookId, boolean bought) {
        if (bought) {
            BOUGHT.add(bookId);
        } else {
            BOUGHT.remove(bookId);
        }
    }

    static boolean isBought(int bookId) {
        return BOUGHT.contains(bookId);
    }

    /** The next reply to funcid gets status 1 and this info (once). */
    public static void failNext(int funcid, String info) {
        FAIL_NEXT.put(funcid, info);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = start(port);
        System.out.println(stub.baseUrl());
    }

    // ---- POST: one call ----

    private static void handleCall(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            JsonArray reply = answer(exchange.getRequestURI().getPath(), contentType, body);
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static JsonArray answer(String path, String contentType, byte[] body) {
        Map<String, String> params;
        try {
            params = parseJsonData(contentType, body);
        } catch (CallFailed e) {
            return reply(1, e.getMessage(), 0, "", new JsonArray());
        }
        String nonce = params.containsKey("nonce") ? params.get("nonce") : "";
        int funcid;
        try {
            funcid = Integer.parseInt(params.containsKey("funcid") ? params.get("funcid").trim() : "");
        } catch (NumberFormatException e) {
            return reply(1, "缺少参数 funcid", 0, nonce, new JsonArray());
        }
        String failInfo = FAIL_NEXT.remove(funcid);
        if (failInfo != null) {
            return reply(1, failInfo, funcid, nonce, new JsonArray());
        }
        Call call = CALLS.get(funcid);
        if (call == null) {
            return reply(1, "未知的功能号：" + funcid, funcid, nonce, new JsonArray());
        }
        try {
            JsonArray data = call.answer(new Request(path, params, body));
            return reply(0, "OK", funcid, nonce, data);
        } catch (CallFailed e) {
            return reply(1, e.getMessage(), funcid, nonce, new JsonArray());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return reply(1, "stub server error: " + e, funcid, nonce, new JsonArray());
        }
    }

    private static JsonArray reply(int status, String info, int funcid, String nonce, JsonArray data) {
        JsonArray reply = new JsonArray();
        reply.add(status);
        reply.add(info);
        reply.add(funcid);
        reply.add(nonce);
        reply.add(data);
        return reply;
    }

    /**
     * Finds the "JsonData" part of a multipart body (the app sends no closing --boundary-- line)
     * and returns its JSON object, every value as a string.
     */
    static Map<String, String> parseJsonData(String contentType, byte[] body) {
        String boundary = boundaryOf(contentType);
        if (boundary == null) {
            throw new CallFailed("请求不是 multipart/form-data");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String json = null;
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary), -1)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"JsonData\"")) {
                continue;
            }
            json = part.substring(headerEnd + 4);
            if (json.endsWith("\r\n")) {
                json = json.substring(0, json.length() - 2);
            }
            break;
        }
        if (json == null) {
            throw new CallFailed("缺少 JsonData");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new CallFailed("JsonData 不是 JSON");
        }
        if (!parsed.isJsonObject()) {
            throw new CallFailed("JsonData 不是 JSON 对象");
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) parsed).entrySet()) {
            JsonElement value = entry.getValue();
            params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return params;
    }

    /** "multipart/form-data;boundary=XYZ" → "XYZ". */
    private static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    // ---- shared HTTP helpers ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
