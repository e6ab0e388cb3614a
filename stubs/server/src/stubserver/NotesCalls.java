// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The notes (145) and sentence patterns (150) of a unit, from data/notes.json. A unit that is
 * locked in units.json (userType 0) answers only when its book is bought.
 */
final class NotesCalls {
    private NotesCalls() {}

    static void register() {
        StubServer.register(145, NotesCalls::notes);
        StubServer.register(150, NotesCalls::patterns);
    }

    /** 145 /v3/bookdata/XBNotes (unitid): one row [title, HTML] a note; images as &lt;img src="URL"/&gt;. */
    static JsonArray notes(Request request) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitEntries("notes", request.requireInt("unitid"))) {
            JsonObject note = e.getAsJsonObject();
            String html = note.get("html").getAsString();
            for (JsonElement image : note.getAsJsonArray("images")) {
                html += "<p><img src=\"" + MediaFiles.url(image.getAsString()) + "\"/></p>";
            }
            JsonArray row = new JsonArray();
            row.add(note.get("title").getAsString());
            row.add(html);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 150 /v3/Lesson/patternlist (unitid): one row a pattern, 13 positions: 0 id, 1 sentence,
     * 2 meaning, 3 phonetic, 4 audio URL, 5 video URL, 6 image URL, 7 stoneNum, 8 remWord,
     * 9 remSentence, 10 position, 11 remAudioUrl, 12 remVideoUrl. Media names are
     * pattern_&lt;id&gt;.mp3/.png, and the video the entry names, if any (its URL with a query, as
     * the app appends "&amp;filename=" to it).
     */
    static JsonArray patterns(Request request) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitEntries("patterns", request.requireInt("unitid"))) {
            JsonObject p = e.getAsJsonObject();
            int id = p.get("id").getAsInt();
            String name = "pattern_" + id;
            JsonArray row = new JsonArray();
            row.add(id);
            row.add(p.get("sentence").getAsString());
            row.add(p.get("meaning").getAsString());
            row.add("");
            row.add(MediaFiles.url(name + ".mp3"));
            row.add(p.has("video") ? MediaFiles.url(p.get("video").getAsString()) + "?patternid=" + id : "");
            row.add(MediaFiles.url(name + ".png"));
            row.add(0);
            row.add("");
            row.add("");
            row.add("");
            row.add("");
            row.add("");
            rows.add(row);
        }
        return rows;
    }

    /** The unit's entries of data/notes.json under key; a locked unit of an unpaid book fails. */
    static JsonArray unitEntries(String key, int unitId) {
        for (java.util.Map.Entry<String, JsonElement> book : Data.load("units.json").getAsJsonObject().entrySet()) {
            for (JsonElement u : book.getValue().getAsJsonArray()) {
                JsonObject unit = u.getAsJsonObject();
                if (unit.get("_id").getAsInt() != unitId) continue;
                if (unit.get("userType").getAsInt() <= 0 && !StubServer.isBought(Integer.parseInt(book.getKey()))) {
                    throw new CallFailed("请先购买本单元。");
                }
                JsonElement entries = Data.load("notes.json").getAsJsonObject().getAsJsonObject(key).get(String.valueOf(unitId));
                return entries == null ? new JsonArray() : entries.getAsJsonArray();
            }
        }
        throw new CallFailed("没有找到这个单元。");
    }
}
