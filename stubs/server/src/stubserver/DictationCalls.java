// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Dictation calls (33 /v3/bookdata/dictationword, 114 /v3/diandu2/dictationtext), from data/dictation.json. */
final class DictationCalls {
    private DictationCalls() {}

    static void register() {
        StubServer.register(33, DictationCalls::words);
        StubServer.register(114, DictationCalls::texts);
    }

    /**
     * 33 (bookid, unitid): the unit's words as [word, meaning, phonetic, audio, its URL, alt audio,
     * its URL, type]; a word without an alternative audio gets "" for both. A unit with no words
     * gives []. A unit not in the book fails; so does a locked unit (userType 0) of an unpaid book.
     */
    static JsonArray words(Request request) {
        int bookId = request.requireInt("bookid");
        int unitId = request.requireInt("unitid");
        BookCalls.findBook(bookId);
        checkOpen(bookId, findUnit(bookId, unitId));
        JsonArray data = new JsonArray();
        for (JsonElement element : entries("words", unitId)) {
            JsonArray word = element.getAsJsonArray();
            String audio = word.get(3).getAsString();
            String altAudio = word.get(4).getAsString();
            JsonArray row = new JsonArray();
            row.add(word.get(0));
            row.add(word.get(1));
            row.add(word.get(2));
            row.add(audio);
            row.add(MediaFiles.url(audio));
            row.add(altAudio);
            row.add(altAudio.isEmpty() ? "" : MediaFiles.url(altAudio));
            row.add(word.get(5));
            data.add(row);
        }
        return data;
    }

    /**
     * 114 (unitid): the unit's sentences as [id, sentence, translation, audio, its URL, start s,
     * end s]; the id counts from unitid * 100 + 1. The unit's book is found from units.json.
     */
    static JsonArray texts(Request request) {
        int unitId = request.requireInt("unitid");
        int bookId = bookOfUnit(unitId);
        checkOpen(bookId, findUnit(bookId, unitId));
        JsonArray data = new JsonArray();
        int id = unitId * 100;
        for (JsonElement element : entries("texts", unitId)) {
            JsonArray text = element.getAsJsonArray();
            String audio = text.get(2).getAsString();
            JsonArray row = new JsonArray();
            row.add(++id);
            row.add(text.get(0));
            row.add(text.get(1));
            row.add(audio);
            row.add(MediaFiles.url(audio));
            row.add(text.get(3).getAsString());
            row.add(text.get(4).getAsString());
            data.add(row);
        }
        return data;
    }

    private static void checkOpen(int bookId, JsonObject unit) {
        if (unit.get("userType").getAsInt() <= 0 && !StubServer.isBought(bookId)) {
            throw new CallFailed("请购买后使用本单元。");
        }
    }

    private static JsonObject findUnit(int bookId, int unitId) {
        for (JsonElement unit : BookCalls.units(bookId)) {
            if (unit.getAsJsonObject().get("_id").getAsInt() == unitId) {
                return unit.getAsJsonObject();
            }
        }
        throw new CallFailed("没有找到这个单元。");
    }

    private static int bookOfUnit(int unitId) {
        for (java.util.Map.Entry<String, JsonElement> book : Data.load("units.json").getAsJsonObject().entrySet()) {
            for (JsonElement unit : book.getValue().getAsJsonArray()) {
                if (unit.getAsJsonObject().get("_id").getAsInt() == unitId) {
                    return Integer.parseInt(book.getKey());
                }
            }
        }
        throw new CallFailed("没有找到这个单元。");
    }

    /** dictation.json {"words"|"texts": {"unitid": [...]}}; a unit not listed has none. */
    private static JsonArray entries(String kind, int unitId) {
        JsonElement list = Data.load("dictation.json").getAsJsonObject().getAsJsonObject(kind).get(String.valueOf(unitId));
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }
}
