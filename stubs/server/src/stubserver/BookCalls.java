// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Calls under /v3/bookdata/, from data/books.json and data/units.json. */
final class BookCalls {
    private BookCalls() {}

    static void register() {
        StubServer.register(55, BookCalls::bookInfo);
        StubServer.register(100, BookCalls::allUnits);
    }

    /**
     * Reply 55 position → key of the book's entry in books.json (null: sent as 0). Position 0 is
     * the book id, 8 the number of its units in units.json, 22-25 and 33 are set in bookInfo.
     */
    private static final String[] BOOKINFO_KEYS = {
        null, "bookState", "studyCount", "patternCount", null,          // 0-4
        "exerciseState", null, null, null, null,                          // 5-9
        "sectionCount", "sectionCursor", "textCount", "noteCount", "videoCount", // 10-14
        null, "songCount", null, null, null,                              // 15-19
        "studyProgress", "dictionaryMode",                                // 20-21
    };
    private static final int BOOKINFO_LENGTH = 34;

    /** 55 /v3/bookdata/bookinfo2 (bookid, marketid): the book's positional info array. */
    static JsonArray bookInfo(Request request) {
        int bookId = request.requireInt("bookid");
        JsonObject book = findBook(bookId);
        JsonArray data = new JsonArray();
        for (int i = 0; i < BOOKINFO_LENGTH; i++) {
            String key = i < BOOKINFO_KEYS.length ? BOOKINFO_KEYS[i] : null;
            data.add(key != null && book.has(key) ? book.get(key).getAsInt() : 0);
        }
        String cover = "cover_" + bookId + ".png";
        data.set(0, new JsonPrimitive(bookId));
        data.set(8, new JsonPrimitive(units(bookId).size()));
        data.set(22, new JsonPrimitive(book.get("name").getAsString()));
        data.set(23, new JsonPrimitive(book.get("edition").getAsString()));
        data.set(24, new JsonPrimitive(cover));
        data.set(25, new JsonPrimitive(MediaFiles.url(cover)));
        data.set(33, new JsonPrimitive(StubServer.isBought(bookId) ? 1 : 0));
        return data;
    }

    /**
     * 100 /v3/bookdata/allunit (bookid, marketid): the book's units as objects with the keys of
     * BookInfo.UnitInfo. userType is as in units.json (1 = free unit, 0 = locked), 101 for every
     * unit of a bought book.
     */
    static JsonArray allUnits(Request request) {
        int bookId = request.requireInt("bookid");
        findBook(bookId);
        JsonArray units = units(bookId).deepCopy();
        if (StubServer.isBought(bookId)) {
            for (JsonElement unit : units) {
                unit.getAsJsonObject().addProperty("userType", 101);
            }
        }
        return units;
    }

    /** The book's entry in books.json; an unknown id fails the call. */
    static JsonObject findBook(int bookId) {
        for (JsonElement book : Data.load("books.json").getAsJsonArray()) {
            if (book.getAsJsonObject().get("id").getAsInt() == bookId) {
                return book.getAsJsonObject();
            }
        }
        throw new CallFailed("没有找到这本书。");
    }

    /** The book's units from units.json ({"bookid": [unit, ...]}); none → empty. */
    static JsonArray units(int bookId) {
        JsonElement units = Data.load("units.json").getAsJsonObject().get(String.valueOf(bookId));
        return units == null ? new JsonArray() : units.getAsJsonArray();
    }
}
