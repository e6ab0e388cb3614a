// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Phonetics (137 a symbol's lesson, 138 the intro video, 139 a symbol's exercises) and phonics
 * (120 the units, 136 a unit's letter groups), from data/phonetic.json. Media URLs carry a query
 * (the app appends "&filename=").
 */
final class PhoneticCalls {
    private PhoneticCalls() {}

    static void register() {
        StubServer.register(137, PhoneticCalls::symbol);
        StubServer.register(138, PhoneticCalls::intro);
        StubServer.register(139, PhoneticCalls::exercises);
        StubServer.register(120, PhoneticCalls::units);
        StubServer.register(136, PhoneticCalls::letters);
    }

    private static JsonObject data() {
        return Data.load("phonetic.json").getAsJsonObject();
    }

    /** A media URL with a query, or "" for no file. */
    private static String url(String name) {
        return name.isEmpty() ? "" : MediaFiles.url(name) + "?name=" + name;
    }

    private static JsonObject findSymbol(String code) {
        JsonElement symbol = data().getAsJsonObject("symbols").get(code);
        if (symbol == null) {
            throw new CallFailed("没有这个音标。");
        }
        return symbol.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Joins position i of every row with sep (the rows' audio names, URLs, ...). */
    private static String join(JsonArray rows, int i, String sep, boolean asUrl) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0) sb.append(sep);
            String v = rows.get(r).getAsJsonArray().get(i).getAsString();
            sb.append(asUrl ? url(v) : v);
        }
        return sb.toString();
    }

    /**
     * 137 /v3/bookdata/oneword (wordid = symbol code): one row of 24: 0 code, 1 symbol, 2 phonetic,
     * 3/4 sound, 5/6 slow sound, 7/8 lesson video, 9 tail, 11 translation, 12 example, 17 chapter
     * lines "word##meaning" CRLF-joined, 18/19 their audio names/URLs "##"-joined, 21 the example
     * words as CRLF pairs (word, phonetic), 22/23 their audio names/URLs in the same order.
     */
    static JsonArray symbol(Request request) {
        String code = request.require("wordid");
        JsonObject s = findSymbol(code);
        JsonArray chapters = s.getAsJsonArray("chapters");
        StringBuilder lines = new StringBuilder();
        for (int r = 0; r < chapters.size(); r++) {
            JsonArray c = chapters.get(r).getAsJsonArray();
            if (r > 0) lines.append("\r\n");
            lines.append(c.get(0).getAsString());
            if (!c.get(1).getAsString().isEmpty()) lines.append("##").append(c.get(1).getAsString());
        }
        // Example words: each word and its phonetic are two lines, each with its own sound.
        JsonArray items = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("items")) {
            JsonArray it = e.getAsJsonArray();
            JsonArray wordLine = new JsonArray();
            wordLine.add(it.get(0));
            wordLine.add(it.get(2));
            JsonArray phoneticLine = new JsonArray();
            phoneticLine.add(it.get(1));
            phoneticLine.add(it.get(3));
            items.add(wordLine);
            items.add(phoneticLine);
        }
        String[] row = new String[24];
        java.util.Arrays.fill(row, "");
        row[0] = code;
        row[1] = str(s, "word");
        row[2] = str(s, "phonetic");
        row[3] = str(s, "audio");
        row[4] = url(row[3]);
        row[5] = str(s, "slow");
        row[6] = url(row[5]);
        row[7] = str(s, "video");
        row[8] = url(row[7]);
        row[9] = str(s, "tail");
        row[11] = str(s, "translation");
        row[12] = str(s, "example");
        row[17] = lines.toString();
        row[18] = join(chapters, 2, "##", false);
        row[19] = join(chapters, 2, "##", true);
        row[21] = join(items, 0, "\r\n", false);
        row[22] = join(items, 1, "##", false);
        row[23] = join(items, 1, "##", true);
        JsonArray out = new JsonArray();
        for (String v : row) out.add(v);
        JsonArray data = new JsonArray();
        data.add(out);
        return data;
    }

    /** 138 /v3/bookdata/oneword (wordid = the intro's id): one row, 7/8 the video's name and URL. */
    static JsonArray intro(Request request) {
        JsonObject intro = data().getAsJsonObject("intro");
        if (!str(intro, "id").equals(request.require("wordid"))) {
            throw new CallFailed("没有这个视频。");
        }
        JsonArray row = new JsonArray();
        row.add(str(intro, "id"));
        row.add(str(intro, "name"));
        for (int i = 2; i < 7; i++) row.add("");
        row.add(str(intro, "video"));
        row.add(url(str(intro, "video")));
        JsonArray data = new JsonArray();
        data.add(row);
        return data;
    }

    /**
     * 139 /v3/exerdata/wordexercises (wordid = symbol code, type "(4,8,17)", count, random): the
     * symbol's exercises of those types, at most count of them (0 = all), random != 0 shuffles.
     * Row: 0 id, 1 type, 3 word, 4 phonetic, 6 source, 7/8 audio name/URL, 9 extra.
     */
    static JsonArray exercises(Request request) {
        JsonObject s = findSymbol(request.require("wordid"));
        List<Integer> types = new ArrayList<>();
        for (String t : request.require("type").replaceAll("[()\\s]", "").split(",")) {
            if (!t.isEmpty()) types.add(Integer.parseInt(t));
        }
        int count = request.param("count") == null ? 0 : Integer.parseInt(request.param("count"));
        List<JsonArray> rows = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("exercises")) {
            JsonObject x = e.getAsJsonObject();
            if (!types.contains(x.get("type").getAsInt())) continue;
            JsonArray row = new JsonArray();
            row.add(x.get("id").getAsInt());
            row.add(x.get("type").getAsInt());
            row.add("");
            row.add(str(x, "word"));
            row.add(str(x, "phonetic"));
            row.add("");
            row.add(str(x, "source"));
            row.add(str(x, "audio"));
            row.add(url(str(x, "audio")));
            row.add(str(x, "extra"));
            rows.add(row);
        }
        if (!"0".equals(request.param("random"))) {
            java.util.Collections.shuffle(rows);
        }
        JsonArray data = new JsonArray();
        for (JsonArray row : rows) {
            if (count > 0 && data.size() >= count) break;
            data.add(row);
        }
        return data;
    }

    /**
     * 120 /v3/bookdata/smallunit (bookid): the phonics units [id, name, "", "", level] (level 1 =
     * free, 2 = for buyers), then a closing row [0, "<n> units", "", "", 0].
     */
    static JsonArray units(Request request) {
        JsonElement units = data().getAsJsonObject("pindu").get(request.require("bookid"));
        if (units == null) {
            throw new CallFailed("没有找到这本书。");
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : units.getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(u.get("id").getAsInt());
            row.add(str(u, "name"));
            row.add("");
            row.add("");
            row.add(u.get("level").getAsInt());
            data.add(row);
        }
        JsonArray total = new JsonArray();
        total.add(0);
        total.add(data.size() + " units");
        total.add("");
        total.add("");
        total.add(0);
        data.add(total);
        return data;
    }

    /** 136 /v3/bookdata/simplewords (unitid): the unit's letter groups, 1 the letters, 8/9 the video. */
    static JsonArray letters(Request request) {
        int unitId = request.requireInt("unitid");
        for (JsonElement books : data().getAsJsonObject("pindu").entrySet().stream().map(java.util.Map.Entry::getValue).toArray(JsonElement[]::new)) {
            for (JsonElement e : books.getAsJsonArray()) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("id").getAsInt() != unitId) continue;
                JsonArray data = new JsonArray();
                int id = unitId * 100;
                for (JsonElement l : u.getAsJsonArray("letters")) {
                    JsonArray letter = l.getAsJsonArray();
                    JsonArray row = new JsonArray();
                    row.add(++id);
                    row.add(letter.get(0).getAsString());
                    for (int i = 2; i < 8; i++) row.add("");
                    row.add(letter.get(1).getAsString());
                    row.add(url(letter.get(1).getAsString()));
                    for (int i = 10; i < 14; i++) row.add("");
                    data.add(row);
                }
                return data;
            }
        }
        throw new CallFailed("没有这个单元。");
    }
}
