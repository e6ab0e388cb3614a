// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Picture books (134 a textbook's picture books, 135 a picture book's pages or words), from
 * data/huiben.json: {"textbook id": [book, ...]}, each book with id, title, description, pages
 * (title, sentences as [English, Chinese]) and words.
 */
final class PictureBookCalls {
    private PictureBookCalls() {}

    static void register() {
        StubServer.register(134, PictureBookCalls::books);
        StubServer.register(135, PictureBookCalls::bookWords);
    }

    /**
     * 134 /v3/bookdata/bookinbook (bookid, groupid): the textbook's picture books as rows
     * [id, title, description, cover name, cover URL]. Which of them are open is the app's rule
     * (the first one, or all once the textbook is bought).
     */
    static JsonArray books(Request request) {
        int bookId = request.requireInt("bookid");
        BookCalls.findBook(bookId);
        JsonArray rows = new JsonArray();
        JsonElement books = Data.load("huiben.json").getAsJsonObject().get(String.valueOf(bookId));
        if (books == null) {
            return rows;
        }
        for (JsonElement e : books.getAsJsonArray()) {
            JsonObject book = e.getAsJsonObject();
            String cover = "hb" + book.get("id").getAsInt() + "_cover.png";
            JsonArray row = new JsonArray();
            row.add(book.get("id").getAsInt());
            row.add(book.get("title").getAsString());
            row.add(book.get("description").getAsString());
            row.add(cover);
            row.add(MediaFiles.url(cover));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 135 /v3/Transform/hbwords (bookid = picture-book id, wordtype): "hb" gives the pages,
     * "" the words. Audio URLs carry a query, because the app appends "&filename=<name>".
     */
    static JsonArray bookWords(Request request) {
        int id = request.requireInt("bookid");
        String wordtype = request.param("wordtype");
        JsonObject book = findPictureBook(id);
        if ("hb".equals(wordtype)) {
            return pages(id, book);
        }
        if (wordtype.isEmpty()) {
            return words(id, book);
        }
        throw new CallFailed("未知的 wordtype：" + wordtype);
    }

    /**
     * Page rows: 0 book id, 1 page no., 2 sort, 3 type, 4 title, 5 text, 6-7 unused, 8 image name,
     * 9 sentences ("English##Chinese" joined by CRLF), 10 audio names (##), 11 unused,
     * 12 image URL, 13 audio URLs (##).
     */
    private static JsonArray pages(int id, JsonObject book) {
        JsonArray rows = new JsonArray();
        JsonArray pages = book.getAsJsonArray("pages");
        for (int p = 0; p < pages.size(); p++) {
            JsonObject page = pages.get(p).getAsJsonObject();
            StringBuilder text = new StringBuilder(), sentences = new StringBuilder();
            StringBuilder names = new StringBuilder(), urls = new StringBuilder();
            JsonArray lines = page.getAsJsonArray("sentences");
            for (int s = 0; s < lines.size(); s++) {
                JsonArray line = lines.get(s).getAsJsonArray();
                String audio = "hb" + id + "_p" + (p + 1) + "_s" + (s + 1) + ".mp3";
                if (s > 0) {
                    text.append(' ');
                    sentences.append("\r\n");
                    names.append("##");
                    urls.append("##");
                }
                text.append(line.get(0).getAsString());
                sentences.append(line.get(0).getAsString()).append("##").append(line.get(1).getAsString());
                names.append(audio);
                urls.append(audioUrl(audio, id));
            }
            String image = "hb" + id + "_p" + (p + 1) + ".png";
            JsonArray row = new JsonArray();
            row.add(id);
            row.add(p + 1);
            row.add(p + 1);
            row.add("hb");
            row.add(page.get("title").getAsString());
            row.add(text.toString());
            row.add("");
            row.add("");
            row.add(image);
            row.add(sentences.toString());
            row.add(names.toString());
            row.add("");
            row.add(MediaFiles.url(image));
            row.add(urls.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Word rows: 0 unit (the picture book), 1 order, 2 word id, 3 audio name, 4 word, 5 meaning
     * ("|" between meanings), 6 Chinese (the list's and the game's other side), 7 example,
     * 8 phonetic, 9 image name, 10 image URL, 11 pinyin, 12 audio URL.
     */
    private static JsonArray words(int id, JsonObject book) {
        JsonArray rows = new JsonArray();
        JsonArray words = book.getAsJsonArray("words");
        for (int i = 0; i < words.size(); i++) {
            JsonObject word = words.get(i).getAsJsonObject();
            String name = word.get("word").getAsString();
            String audio = "hbw_" + name + ".mp3";
            String image = "hbw_" + name + ".png";
            JsonArray row = new JsonArray();
            row.add(id);
            row.add(i + 1);
            row.add(word.get("id").getAsInt());
            row.add(audio);
            row.add(name);
            row.add(word.get("meaning").getAsString());
            row.add(word.get("cn").getAsString());
            row.add(word.get("example").getAsString());
            row.add(word.get("phonetic").getAsString());
            row.add(image);
            row.add(MediaFiles.url(image));
            row.add(word.get("pinyin").getAsString());
            row.add(audioUrl(audio, id));
            rows.add(row);
        }
        return rows;
    }

    private static String audioUrl(String name, int id) {
        return MediaFiles.url(name) + "?hb=" + id;
    }

    /** The picture book with this id in any textbook; an unknown id fails the call. */
    static JsonObject findPictureBook(int id) {
        for (java.util.Map.Entry<String, JsonElement> books : Data.load("huiben.json").getAsJsonObject().entrySet()) {
            for (JsonElement e : books.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new CallFailed("没有找到这本绘本。");
    }
}
