// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Calls under /v3/game/, from data/games.json and data/units.json. */
final class GameCalls {
    private GameCalls() {}

    /** "book/gametype/unit" → {rate, times} of the last result sent with 124. */
    private static final Map<String, int[]> RESULTS = new HashMap<>();

    static void register() {
        StubServer.register(121, GameCalls::gamePara);
        StubServer.register(122, GameCalls::gameUnits);
        StubServer.register(123, GameCalls::gameLink);
        StubServer.register(124, GameCalls::gameFinish);
        StubServer.register(125, GameCalls::gameCross);
    }

    /** 121 /v3/game/gamepara: one row of the six game parameters. */
    static JsonArray gamePara(Request request) {
        JsonArray data = new JsonArray();
        data.add(Data.load("games.json").getAsJsonObject().get("para").deepCopy());
        return data;
    }

    /**
     * 122 /v3/game/gameunit (bookid, gametype): the totals row [1, 0, "", rate, levels passed] and
     * one row [id, unit id, name, rate, time] per unit with game words; id is 0 (locked) for a
     * unit that is not free while the book is unpaid. Rate and time are the last result sent.
     */
    static JsonArray gameUnits(Request request) {
        int bookId = request.requireInt("bookid");
        String gameType = request.require("gametype");
        BookCalls.findBook(bookId);
        JsonObject words = bookGames(bookId, "words");
        JsonArray data = new JsonArray();
        int[] total = result(bookId, gameType, "0");
        data.add(row(1, 0, "", total[0], total[1]));
        for (JsonElement element : BookCalls.units(bookId)) {
            JsonObject unit = element.getAsJsonObject();
            String unitId = unit.get("_id").getAsString();
            if (!words.has(unitId)) {
                continue;
            }
            int[] last = result(bookId, gameType, unitId);
            int id = open(bookId, unit) ? unit.get("_id").getAsInt() : 0;
            data.add(row(id, unit.get("_id").getAsInt(), unit.get("unitname").getAsString(), last[0], last[1]));
        }
        return data;
    }

    /**
     * 123 /v3/game/gamelink (bookid, unitid, index): word pairs [english, chinese]. Unit 0 is the
     * challenge: level index gets 4 + index pairs from all the book's words, starting index * 3
     * further on each level.
     */
    static JsonArray gameLink(Request request) {
        int bookId = request.requireInt("bookid");
        String unitId = request.require("unitid");
        int index = request.requireInt("index");
        if (unitId.equals("0")) {
            requireBought(bookId);
            List<JsonElement> all = new ArrayList<>();
            for (Map.Entry<String, JsonElement> unit : bookGames(bookId, "words").entrySet()) {
                for (JsonElement pair : unit.getValue().getAsJsonArray()) {
                    all.add(pair);
                }
            }
            JsonArray data = new JsonArray();
            int count = Math.min(4 + index, all.size());
            for (int i = 0; i < count; i++) {
                data.add(all.get((index * 3 + i) % all.size()).deepCopy());
            }
            return data;
        }
        requireOpenUnit(bookId, unitId);
        return bookGames(bookId, "words").get(unitId).getAsJsonArray().deepCopy();
    }

    /** 124 /v3/game/gamelinkfinish (bookid, unitid, times, rate, gametype): stores the result. */
    static JsonArray gameFinish(Request request) {
        int bookId = request.requireInt("bookid");
        String key = bookId + "/" + request.require("gametype") + "/" + request.require("unitid");
        int[] value = {request.requireInt("rate"), request.requireInt("times")};
        synchronized (RESULTS) {
            RESULTS.put(key, value);
        }
        return new JsonArray();
    }

    /**
     * 125 /v3/game/gamecross (bookid, unitid, index, type): one puzzle as the flat array the app
     * reads (type at 2, answer and hint of word 1 at 3-4, 2 at 8-9, 4 at 18-19, 5 at 23-24, the
     * 1-based crossing positions at 5, 6, 10, 20, 21 and 25), computed from the puzzle's words.
     * Unit mode (index -1) takes the unit's first puzzle; the challenge (unit 0) takes the book's
     * puzzles in turn by level.
     */
    static JsonArray gameCross(Request request) {
        int bookId = request.requireInt("bookid");
        String unitId = request.require("unitid");
        int index = request.requireInt("index");
        List<JsonObject> puzzles = new ArrayList<>();
        JsonObject cross = bookGames(bookId, "cross");
        if (unitId.equals("0")) {
            requireBought(bookId);
            for (Map.Entry<String, JsonElement> unit : cross.entrySet()) {
                for (JsonElement puzzle : unit.getValue().getAsJsonArray()) {
                    puzzles.add(puzzle.getAsJsonObject());
                }
            }
        } else {
            requireOpenUnit(bookId, unitId);
            if (cross.has(unitId)) {
                puzzles.add(cross.get(unitId).getAsJsonArray().get(0).getAsJsonObject());
            }
        }
        if (puzzles.isEmpty()) {
            throw new CallFailed("本单元没有单词纵横。");
        }
        JsonObject puzzle = puzzles.get(Math.max(index, 0) % puzzles.size());
        return crossData(puzzle.get("type").getAsInt(), puzzle.getAsJsonArray("words"));
    }

    /** Lays out the words of a type 0, 1 or 2 puzzle at their first shared letters. */
    static JsonArray crossData(int type, JsonArray words) {
        Object[] data = new Object[31];
        for (int i = 0; i < data.length; i++) {
            data[i] = (i == 3 || i == 4 || i == 8 || i == 9 || i == 13 || i == 14 || i == 18 || i == 19
                    || i == 23 || i == 24 || i == 28 || i == 29) ? "" : 0;
        }
        data[2] = type;
        String a1 = word(words, 0);
        put(data, 3, words, 0);
        if (type == 0) {
            int[] c = crossing(a1, word(words, 1), 0);
            put(data, 18, words, 1);
            data[5] = c[0] + 1;
            data[20] = c[1] + 1;
        } else if (type == 1) {
            // answer4 and answer5 run down through two columns of answer1 at least two apart
            int[] c4 = crossing(a1, word(words, 1), 0);
            int[] c5 = crossing(a1, word(words, 2), c4[0] + 2);
            put(data, 18, words, 1);
            put(data, 23, words, 2);
            data[5] = c4[0] + 1;
            data[6] = c5[0] + 1;
            data[20] = c4[1] + 1;
            data[25] = c5[1] + 1;
        } else if (type == 2) {
            // answer1 and answer2 run across answer4 at two of its rows at least two apart
            String a4 = word(words, 2);
            int[] c1 = crossing(a4, a1, 0);
            int[] c2 = crossing(a4, word(words, 1), c1[0] + 2);
            put(data, 8, words, 1);
            put(data, 18, words, 2);
            data[5] = c1[1] + 1;
            data[10] = c2[1] + 1;
            data[20] = c1[0] + 1;
            data[21] = c2[0] + 1;
        } else {
            throw new CallFailed("unknown puzzle type " + type);
        }
        JsonArray out = new JsonArray();
        for (Object value : data) {
            if (value instanceof Integer) {
                out.add((Integer) value);
            } else {
                out.add((String) value);
            }
        }
        return out;
    }

    /** {i, j}: the first letter of a at or after from that b also holds (a[i] == b[j]). */
    private static int[] crossing(String a, String b, int from) {
        for (int i = from; i < a.length(); i++) {
            int j = b.indexOf(a.charAt(i));
            if (j >= 0) {
                return new int[] {i, j};
            }
        }
        throw new CallFailed("no crossing between " + a + " and " + b);
    }

    private static String word(JsonArray words, int n) {
        return words.get(n).getAsJsonArray().get(0).getAsString();
    }

    private static void put(Object[] data, int at, JsonArray words, int n) {
        data[at] = word(words, n);
        data[at + 1] = words.get(n).getAsJsonArray().get(1).getAsString();
    }

    private static JsonArray row(int id, int kind, String title, int rate, int time) {
        JsonArray row = new JsonArray();
        row.add(id);
        row.add(kind);
        row.add(title);
        row.add(rate);
        row.add(time);
        return row;
    }

    private static int[] result(int bookId, String gameType, String unitId) {
        synchronized (RESULTS) {
            int[] value = RESULTS.get(bookId + "/" + gameType + "/" + unitId);
            return value != null ? value : new int[] {0, 0};
        }
    }

    /** The book's entry under words or cross in games.json; none → empty. */
    private static JsonObject bookGames(int bookId, String kind) {
        JsonElement games = Data.load("games.json").getAsJsonObject().getAsJsonObject(kind).get(String.valueOf(bookId));
        return games != null ? games.getAsJsonObject() : new JsonObject();
    }

    private static boolean open(int bookId, JsonObject unit) {
        return StubServer.isBought(bookId) || unit.get("userType").getAsInt() > 0;
    }

    private static void requireBought(int bookId) {
        BookCalls.findBook(bookId);
        if (!StubServer.isBought(bookId)) {
            throw new CallFailed("请先购买本书。");
        }
    }

    private static void requireOpenUnit(int bookId, String unitId) {
        BookCalls.findBook(bookId);
        for (JsonElement element : BookCalls.units(bookId)) {
            JsonObject unit = element.getAsJsonObject();
            if (unit.get("_id").getAsString().equals(unitId)) {
                if (!open(bookId, unit)) {
                    throw new CallFailed("请先购买本单元。");
                }
                return;
            }
        }
        throw new CallFailed("没有找到这个单元。");
    }
}
