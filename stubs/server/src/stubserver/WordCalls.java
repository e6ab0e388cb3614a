// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Word study (110 word list, 111 a word's results, 73 synonym analysis, 74 word group; the
 * read-aloud score 21 is ScoreCalls') and the word book (72 add/remove, 103 pages), from
 * data/words.json. Results and the word book are kept in memory per user.
 */
public final class WordCalls {
    private WordCalls() {}

    static void register() {
        StubServer.register(110, WordCalls::wordList);
        StubServer.register(111, WordCalls::submitWord);
        StubServer.register(72, WordCalls::addWord);
        StubServer.register(103, WordCalls::wordBook);
        StubServer.register(73, WordCalls::similar);
        StubServer.register(74, WordCalls::group);
    }

    /** userid:unitid:wordid → [read, write, ex1, ex2] scores x10 (-1 = not done). */
    private static final Map<String, int[]> RESULTS = Collections.synchronizedMap(new HashMap<String, int[]>());
    /** userid → the word book's words (word id → book id), in the order added. */
    private static final Map<String, Map<Integer, Integer>> WORD_BOOKS = Collections.synchronizedMap(new HashMap<String, Map<Integer, Integer>>());

    /** Clears results and word books (tests). */
    public static void reset() {
        RESULTS.clear();
        WORD_BOOKS.clear();
    }

    private static JsonObject data() {
        return Data.load("words.json").getAsJsonObject();
    }

    private static JsonArray unitWords(int bookId, int unitId) {
        JsonObject book = data().has(String.valueOf(bookId)) ? data().getAsJsonObject(String.valueOf(bookId)) : new JsonObject();
        JsonElement words = book.get(String.valueOf(unitId));
        return words == null ? new JsonArray() : words.getAsJsonArray();
    }

    /** The word with this id in any unit of any book ("bookid", "unitid" added), else the dictionary's (unitid 0); null if none. */
    private static JsonObject findWord(int wordId) {
        for (Map.Entry<String, JsonElement> book : data().entrySet()) {
            if (!book.getKey().matches("\\d+")) continue;
            for (Map.Entry<String, JsonElement> unit : book.getValue().getAsJsonObject().entrySet()) {
                for (JsonElement e : unit.getValue().getAsJsonArray()) {
                    JsonObject word = e.getAsJsonObject();
                    if (word.get("id").getAsInt() == wordId) {
                        JsonObject found = word.deepCopy();
                        found.addProperty("bookid", Integer.parseInt(book.getKey()));
                        found.addProperty("unitid", Integer.parseInt(unit.getKey()));
                        return found;
                    }
                }
            }
        }
        for (JsonElement e : Data.load("dictionary.json").getAsJsonObject().getAsJsonArray("words")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("id").getAsInt() == wordId) {
                JsonObject found = new JsonObject();
                found.addProperty("id", wordId);
                found.addProperty("word", s(entry, "word"));
                found.addProperty("meaning", String.join("|", new com.google.gson.Gson().fromJson(entry.get("meanings"), String[].class)));
                found.addProperty("phonetic", "[" + s(entry, "us") + "]");
                found.addProperty("unitid", 0);
                return found;
            }
        }
        return null;
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Stars of a score x10 (0-1000), in the app's bands (CommonUtils.getScoreLevel); -1 stays -1. */
    static int stars(int score10) {
        if (score10 < 0) return -1;
        double score = score10 / 10.0;
        return score >= 100 ? 5 : score >= 80 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : 0;
    }

    /**
     * 110 /v3/bookdata/wordlist3 (bookid, unitid, exercise, type, count): the unit's words as rows
     * (WordList's column layout), each with the user's results and its exercises (column 42).
     */
    static JsonArray wordList(Request request) {
        int bookId = request.requireInt("bookid");
        int unitId = request.requireInt("unitid");
        BookCalls.findBook(bookId);
        String user = request.param("userid");
        int count = request.param("count").isEmpty() ? 2 : request.requireInt("count");
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitWords(bookId, unitId)) {
            JsonObject word = e.getAsJsonObject();
            int id = word.get("id").getAsInt();
            String name = s(word, "word");
            JsonArray row = new JsonArray();
            row.add(id);
            row.add(name);
            row.add(s(word, "meaning"));
            row.add(s(word, "phonetic"));
            row.add(name + ".mp3");                      // 4, 5: audio
            row.add(MediaFiles.url(name + ".mp3"));
            row.add(name + "_us.mp3");                   // 6, 7: second audio
            row.add(MediaFiles.url(name + "_us.mp3"));
            row.add("");
            row.add("");
            row.add(name + ".png");                      // 10, 11: picture
            row.add(MediaFiles.url(name + ".png"));
            for (int i = 12; i <= 18; i++) row.add("");
            // 19-24: example audio names/URLs (##), example texts ("|" per meaning, "sentence##translation").
            StringBuilder names = new StringBuilder(), urls = new StringBuilder(), texts = new StringBuilder();
            JsonArray examples = word.getAsJsonArray("examples");
            for (int i = 0; examples != null && i < examples.size(); i++) {
                JsonObject ex = examples.get(i).getAsJsonObject();
                String audio = name + "_ex" + (i + 1) + ".mp3";
                if (i > 0) {
                    names.append("##");
                    urls.append("##");
                    texts.append("|");
                }
                names.append(audio);
                urls.append(MediaFiles.url(audio));
                texts.append(s(ex, "text")).append("##").append(s(ex, "cn"));
            }
            row.add(names.toString());
            row.add(urls.toString());
            row.add(texts.toString());
            row.add("");
            row.add("");
            row.add("");
            for (int i = 25; i <= 28; i++) row.add("");
            row.add(1);                                  // 29 level
            row.add(rows.size() + 1);                    // 30 sn
            row.add(0);
            row.add("");
            int[] r = RESULTS.getOrDefault(user + ":" + unitId + ":" + id, new int[]{-1, -1, -1, -1});
            row.add(r[0]);                               // 33-36: read score, stars; write score, stars
            row.add(stars(r[0]));
            row.add(r[1]);
            row.add(stars(r[1]));
            row.add(stars(r[2]));                        // 37-40: exercise 1 stars, score; exercise 2 stars, score
            row.add(r[2]);
            row.add(stars(r[3]));
            row.add(r[3]);
            row.add(0);
            JsonArray records = new JsonArray();
            JsonArray exercises = word.getAsJsonArray("exercises");
            for (int i = 0; exercises != null && i < exercises.size() && i < count; i++) {
                JsonObject ex = exercises.get(i).getAsJsonObject();
                int type = ex.get("type").getAsInt();
                JsonArray rec = new JsonArray();
                rec.add(i + 1);
                rec.add(type);
                rec.add(s(ex, "question"));               // 2
                rec.add(s(ex, "answer"));                 // 3
                String options = s(ex, "options");
                rec.add(type == 2 ? options : "");        // 4, 5: pictures (type 2)
                StringBuilder pictureUrls = new StringBuilder();
                if (type == 2) {
                    for (String picture : options.split("\r\n")) {
                        if (pictureUrls.length() > 0) pictureUrls.append("\r\n");
                        pictureUrls.append(MediaFiles.url(picture));
                    }
                }
                rec.add(pictureUrls.toString());
                rec.add(type == 1 ? options : "");        // 6: choices (type 1)
                String media = type == 2 ? name + "_q" + (i + 1) + ".mp3" : name + "_q" + (i + 1) + ".png";
                rec.add(media);                           // 7, 8: audio (type 2) or picture (type 1)
                rec.add(MediaFiles.url(media));
                rec.add("");
                rec.add("");
                records.add(rec);
            }
            row.add(records);                            // 42
            row.add("");
            rows.add(row);
        }
        return rows;
    }

    /**
     * 111 /v3/userdata/submitword (unitid, wordid, readscore, writescore, ex1score, ex2score; x10,
     * -1 = not done): stores the user's results; the reply echoes them.
     */
    static JsonArray submitWord(Request request) {
        int unitId = request.requireInt("unitid");
        int wordId = request.requireInt("wordid");
        JsonObject word = findWord(wordId);
        if (word == null || word.get("unitid").getAsInt() != unitId) {
            throw new CallFailed("没有找到这个单词。");
        }
        int[] r = new int[]{request.requireInt("readscore"), request.requireInt("writescore"),
                request.requireInt("ex1score"), request.requireInt("ex2score")};
        RESULTS.put(request.param("userid") + ":" + unitId + ":" + wordId, r);
        JsonArray data = new JsonArray();
        for (int v : r) data.add(v);
        return data;
    }

    /**
     * 72 /v3/wordbook/addword (wordtype, wordid, unitid, bookid): adds the word to the user's word
     * book; unitid -100 removes it. The word must exist.
     */
    static JsonArray addWord(Request request) {
        int wordId = request.requireInt("wordid");
        int unitId = request.requireInt("unitid");
        int bookId = request.requireInt("bookid");
        if (findWord(wordId) == null) {
            DictionaryCalls.addWord(request);   // a word looked up in the dictionary (fails if unknown there too)
        }
        String user = request.param("userid");
        Map<Integer, Integer> book = WORD_BOOKS.computeIfAbsent(user, k -> Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>()));
        if (unitId == -100) {
            book.remove(wordId);
        } else {
            book.put(wordId, bookId);
        }
        JsonArray data = new JsonArray();
        data.add(wordId);
        return data;
    }

    /**
     * 103 /v3/wordbook/getwordbook (pageindex from 1, pagesize): [page, pagesize, total, rows on
     * this page, rows] in WordBook's column layout.
     */
    static JsonArray wordBook(Request request) {
        int page = request.requireInt("pageindex");
        int size = request.requireInt("pagesize");
        if (page < 1 || size < 1) {
            throw new CallFailed("页码错误。");
        }
        Map<Integer, Integer> book = WORD_BOOKS.getOrDefault(request.param("userid"), new LinkedHashMap<Integer, Integer>());
        List<Integer> ids;
        synchronized (book) {
            ids = new ArrayList<>(book.keySet());
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, ids.size()); i++) {
            JsonObject word = findWord(ids.get(i));
            String name = s(word, "word");
            JsonArray row = new JsonArray();
            row.add(ids.get(i));
            row.add("");
            row.add(name);                               // 2
            row.add(s(word, "meaning"));
            row.add(s(word, "phonetic"));
            row.add(name + ".mp3");                      // 5, 6: audio
            row.add(MediaFiles.url(name + ".mp3"));
            for (int c = 7; c <= 10; c++) row.add("");
            row.add(name + ".png");                      // 11, 12: picture
            row.add(MediaFiles.url(name + ".png"));
            for (int c = 13; c <= 27; c++) row.add("");
            int fromUnit = word.get("unitid").getAsInt();
            row.add(fromUnit > 0 ? "Unit " + fromUnit : "词典");  // 28: where the word is from
            for (int c = 29; c <= 40; c++) row.add(c == 30 || c == 31 ? "0" : "");
            rows.add(row);
        }
        JsonArray data = new JsonArray();
        data.add(page);
        data.add(size);
        data.add(ids.size());
        data.add(rows.size());
        data.add(rows);
        return data;
    }

    /** 73 /v3/bookdata/wordsimilar (similarid): [title, text]. */
    static JsonArray similar(Request request) {
        JsonObject similar = data().getAsJsonObject("similar");
        JsonElement entry = similar.get(String.valueOf(request.requireInt("similarid")));
        if (entry == null) throw new CallFailed("没有辨析。");
        JsonArray data = new JsonArray();
        data.add(s(entry.getAsJsonObject(), "title"));
        data.add(s(entry.getAsJsonObject(), "text"));
        return data;
    }

    /** 74 /v3/bookdata/wordgroup (groupid): ["title|text##title|text"]. */
    static JsonArray group(Request request) {
        JsonElement entry = data().getAsJsonObject("groups").get(String.valueOf(request.requireInt("groupid")));
        if (entry == null) throw new CallFailed("没有词组。");
        JsonArray data = new JsonArray();
        data.add(entry.getAsString());
        return data;
    }
}
