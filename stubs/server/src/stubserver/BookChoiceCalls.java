// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Book choice: book types (61) and the books of a type (62), from data/booklist.json. */
final class BookChoiceCalls {
    private BookChoiceCalls() {}

    static void register() {
        StubServer.register(61, BookChoiceCalls::bookTypes);
        StubServer.register(62, BookChoiceCalls::bookList);
    }

    /** 61 /v3/bookdata/getbooktype (marketid): rows [category, type], rows of a category together. */
    static JsonArray bookTypes(Request request) {
        request.require("marketid");
        JsonArray types = Data.load("booklist.json").getAsJsonObject().getAsJsonArray("types");
        List<String> categories = new ArrayList<>();
        for (JsonElement t : types) {
            String category = t.getAsJsonObject().get("category").getAsString();
            if (!categories.contains(category)) categories.add(category);
        }
        JsonArray data = new JsonArray();
        for (String category : categories) {
            for (JsonElement t : types) {
                JsonObject type = t.getAsJsonObject();
                if (!type.get("category").getAsString().equals(category)) continue;
                JsonArray row = new JsonArray();
                row.add(category);
                row.add(type.get("type").getAsString());
                data.add(row);
            }
        }
        return data;
    }

    /**
     * 62 /v3/bookdata/getbooklist (marketid, bookname = a type of 61): rows [id, name, edition,
     * cover file, cover URL, title, price in fen (-1 none)] of that type's books; none → empty.
     */
    static JsonArray bookList(Request request) {
        request.require("marketid");
        String type = request.require("bookname");
        JsonArray data = new JsonArray();
        for (JsonElement b : Data.load("booklist.json").getAsJsonObject().getAsJsonArray("books")) {
            JsonObject entry = b.getAsJsonObject();
            if (!entry.get("type").getAsString().equals(type)) continue;
            int id = entry.get("id").getAsInt();
            JsonObject book = BookCalls.findBook(id);
            String cover = "cover_" + id + ".png";
            JsonArray row = new JsonArray();
            row.add(id);
            row.add(book.get("name").getAsString());
            row.add(book.get("edition").getAsString());
            row.add(cover);
            row.add(MediaFiles.url(cover));
            row.add(entry.get("title").getAsString());
            row.add(entry.get("price").getAsInt());
            data.add(row);
        }
        return data;
    }
}
