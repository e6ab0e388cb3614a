// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Calls under /v3/exerdata/ (and the unit scores), from data/exercise.json: "items" (unit id →
 * item bank), "last" (unit id → the previous set with its results), "scores" (unit id → [score in
 * tenths, right rate]) and "book" (the ids in the mistake book). What the app sends back (a new set,
 * its results, unit results, mistake-book changes) is kept while the server runs and takes the
 * place of the data's values.
 */
public final class ExerciseCalls {
    private ExerciseCalls() {}

    /** Forgets what the app has sent (sets, results, mistake-book changes): the data's values hold again. */
    public static synchronized void reset() {
        SETS.clear();
        RESULTS.clear();
        UNIT_RESULTS.clear();
        BOOK_CHANGES.clear();
    }

    /** unit id → the ids of the set last reported with 129. */
    private static final Map<Integer, List<Integer>> SETS = new HashMap<>();
    /** unit id → exer id → [score5, score100, answer] sent with 130. */
    private static final Map<Integer, Map<Integer, String[]>> RESULTS = new HashMap<>();
    /** unit id → [score, rightrate] sent with 131. */
    private static final Map<Integer, String[]> UNIT_RESULTS = new HashMap<>();
    /** exer id → true (added) / false (removed) with 132. */
    private static final Map<Integer, Boolean> BOOK_CHANGES = new LinkedHashMap<>();

    static void register() {
        StubServer.register(126, ExerciseCalls::unitScores);
        StubServer.register(127, ExerciseCalls::lastSet);
        StubServer.register(128, ExerciseCalls::newSet);
        StubServer.register(129, ExerciseCalls::initSet);
        StubServer.register(130, ExerciseCalls::submitItem);
        StubServer.register(131, ExerciseCalls::submitUnit);
        StubServer.register(132, ExerciseCalls::addToBook);
        StubServer.register(133, ExerciseCalls::book);
    }

    /** 126 /v3/exerdata/unitscore (bookid): [unit id, last score in tenths or -1, right rate] per exercise unit. */
    static synchronized JsonArray unitScores(Request request) {
        int bookId = request.requireInt("bookid");
        BookCalls.findBook(bookId);
        JsonObject scores = data().getAsJsonObject("scores");
        JsonArray rows = new JsonArray();
        for (JsonElement e : BookCalls.units(bookId)) {
            JsonObject unit = e.getAsJsonObject();
            if (unit.get("is_exercise").getAsInt() <= 0) continue;
            int unitId = unit.get("_id").getAsInt();
            JsonArray row = new JsonArray();
            row.add(unitId);
            String[] sent = UNIT_RESULTS.get(unitId);
            if (sent != null) {
                row.add(Integer.parseInt(sent[0]));
                row.add(sent[1]);
            } else if (scores.has(String.valueOf(unitId))) {
                JsonArray s = scores.getAsJsonArray(String.valueOf(unitId));
                row.add(s.get(0).getAsInt());
                row.add(s.get(1).getAsString());
            } else {
                row.add(-1);
                row.add("0.0%");
            }
            rows.add(row);
        }
        return rows;
    }

    /** 127 /v3/exerdata/getlastexer (unitid): the previous set with its results, [] when none. */
    static synchronized JsonArray lastSet(Request request) {
        int unitId = request.requireInt("unitid");
        JsonArray rows = new JsonArray();
        List<Integer> set = SETS.get(unitId);
        if (set != null) {
            Map<Integer, String[]> results = RESULTS.getOrDefault(unitId, Collections.<Integer, String[]>emptyMap());
            for (int id : set) {
                String[] r = results.get(id);
                rows.add(row(item(id), r == null ? -1 : Integer.parseInt(r[0]), r == null ? 0 : Integer.parseInt(r[1]), r == null ? "-1" : r[2]));
            }
            return rows;
        }
        JsonElement last = data().getAsJsonObject("last").get(String.valueOf(unitId));
        if (last == null) return rows;
        for (JsonElement e : last.getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            rows.add(row(item(r.get("id").getAsInt()), r.has("score") ? r.get("score").getAsInt() : -1,
                    r.has("time") ? r.get("time").getAsInt() : 0, r.has("answer") ? r.get("answer").getAsString() : "-1"));
        }
        return rows;
    }

    /**
     * 128 /v3/exerdata/exerlist (bookid, unitid, count, type, random): up to count items of the
     * unit (type 0 = all types, else that type), shuffled (seeded by the unit) when random is 1. A
     * locked unit of a book that is not bought fails.
     */
    static synchronized JsonArray newSet(Request request) {
        int bookId = request.requireInt("bookid");
        int unitId = request.requireInt("unitid");
        int count = request.requireInt("count");
        String type = request.param("type");
        JsonObject unit = null;
        for (JsonElement e : BookCalls.units(bookId)) {
            if (e.getAsJsonObject().get("_id").getAsInt() == unitId) unit = e.getAsJsonObject();
        }
        if (unit == null) throw new CallFailed("没有找到这个单元。");
        if (unit.get("is_exercise").getAsInt() > 1 && !StubServer.isBought(bookId)) {
            throw new CallFailed("请先购买本书。");
        }
        List<JsonObject> items = new ArrayList<>();
        JsonElement bank = data().getAsJsonObject("items").get(String.valueOf(unitId));
        if (bank != null) {
            for (JsonElement e : bank.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (type.isEmpty() || "0".equals(type) || type.equals(item.get("type").getAsString())) items.add(item);
            }
        }
        if ("1".equals(request.param("random"))) Collections.shuffle(items, new Random(unitId));
        JsonArray rows = new JsonArray();
        for (int i = 0; i < items.size() && i < count; i++) {
            rows.add(row(items.get(i), -1, 0, "-1"));
        }
        return rows;
    }

    /** 129 /v3/exerdata/exerinit (unitid, size, item0..): keeps the new set; data [size]. */
    static synchronized JsonArray initSet(Request request) {
        int unitId = request.requireInt("unitid");
        int size = request.requireInt("size");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int id = request.requireInt("item" + i);
            item(id);
            ids.add(id);
        }
        SETS.put(unitId, ids);
        RESULTS.remove(unitId);
        JsonArray data = new JsonArray();
        data.add(size);
        return data;
    }

    /** 130 /v3/exerdata/submitexer (unitid, exerid, score5, score100, answer): keeps the result; data [exerid, score5]. */
    static synchronized JsonArray submitItem(Request request) {
        int unitId = request.requireInt("unitid");
        int exerId = request.requireInt("exerid");
        int score5 = request.requireInt("score5");
        item(exerId);
        String score100 = request.param("score100").isEmpty() ? "0" : request.param("score100");
        RESULTS.computeIfAbsent(unitId, k -> new HashMap<>()).put(exerId, new String[]{String.valueOf(score5), score100, request.param("answer")});
        JsonArray data = new JsonArray();
        data.add(exerId);
        data.add(score5);
        return data;
    }

    /** 131 /v3/exerdata/submitexerunit (unitid, score, rightrate): keeps the unit's result for 126; data [unitid, score]. */
    static synchronized JsonArray submitUnit(Request request) {
        int unitId = request.requireInt("unitid");
        int score = request.requireInt("score");
        UNIT_RESULTS.put(unitId, new String[]{String.valueOf(score), request.require("rightrate")});
        JsonArray data = new JsonArray();
        data.add(unitId);
        data.add(score);
        return data;
    }

    /**
     * 132 /v3/exerdata/addexercise (exerid, unitid): adds the item to the mistake book, or removes
     * it when unitid is -400; data [exerid, number of items in the book].
     */
    static synchronized JsonArray addToBook(Request request) {
        int exerId = request.requireInt("exerid");
        int unitId = request.requireInt("unitid");
        item(exerId);
        BOOK_CHANGES.remove(exerId);
        BOOK_CHANGES.put(exerId, unitId != -400);
        JsonArray data = new JsonArray();
        data.add(exerId);
        data.add(bookIds().size());
        return data;
    }

    /** 133 /v3/exerdata/getexerbook: the items of the mistake book, unanswered. */
    static synchronized JsonArray book(Request request) {
        JsonArray rows = new JsonArray();
        for (int id : bookIds()) {
            rows.add(row(item(id), -1, 0, "-1"));
        }
        return rows;
    }

    static Set<Integer> bookIds() {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonElement e : data().getAsJsonArray("book")) ids.add(e.getAsInt());
        for (Map.Entry<Integer, Boolean> change : BOOK_CHANGES.entrySet()) {
            if (change.getValue()) ids.add(change.getKey()); else ids.remove(change.getKey());
        }
        return ids;
    }

    /**
     * One item as the app reads it: [0 id, 1 type, 2 text, 3 options (CRLF), 4 image URLs of the
     * options (CRLF), 5 answer, 6 file name, 7 file URL, 8-10 the item's "more" texts (type 9's
     * tip, type 15's questions and analyses, type 16's analyses; "" when absent), 11 score, 12
     * score100, 13 answer].
     */
    static JsonArray row(JsonObject item, int score, int score100, String answer) {
        String options = item.get("options").getAsString();
        String file = item.get("file").getAsString();
        int type = item.get("type").getAsInt();
        StringBuilder urls = new StringBuilder();
        if ((type == 2 || type == 6) && !options.isEmpty()) {
            for (String name : options.split("\r\n")) {
                if (urls.length() > 0) urls.append("\r\n");
                urls.append(MediaFiles.url(name));
            }
        }
        JsonArray row = new JsonArray();
        row.add(item.get("id").getAsInt());
        row.add(type);
        row.add(item.get("text").getAsString());
        row.add(options);
        row.add(urls.toString());
        row.add(item.get("answer").getAsString());
        row.add(file);
        row.add(file.isEmpty() ? "" : MediaFiles.url(file));
        JsonArray more = item.has("more") ? item.getAsJsonArray("more") : new JsonArray();
        for (int i = 0; i < 3; i++) {
            row.add(i < more.size() ? more.get(i).getAsString() : "");
        }
        row.add(score);
        row.add(score100);
        row.add(answer);
        return row;
    }

    /** The item with this id in any unit's bank; an unknown id fails the call. */
    static JsonObject item(int id) {
        for (Map.Entry<String, JsonElement> unit : data().getAsJsonObject("items").entrySet()) {
            for (JsonElement e : unit.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
            }
        }
        throw new CallFailed("没有这道题：" + id);
    }

    private static JsonObject data() {
        return Data.load("exercise.json").getAsJsonObject();
    }
}
