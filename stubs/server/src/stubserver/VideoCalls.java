// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Video calls, from data/videos.json ({"bookid": [video, ...]}; a video has id, unit, name, sub,
 * file, type (1 lesson, 2 song), part and script rows [start ms, end ms, foreign, Chinese]).
 * Favourites are kept per user and book while the server runs.
 */
final class VideoCalls {
    private VideoCalls() {}

    /** "userid/bookid" → the favourite video ids, oldest first, with the time each was added. */
    private static final Map<String, List<String[]>> FAVORITES = new HashMap<>();

    static void register() {
        StubServer.register(80, VideoCalls::videoList);
        StubServer.register(105, VideoCalls::favorites);
        StubServer.register(106, VideoCalls::addFavorite);
        StubServer.register(107, VideoCalls::findSong);
        StubServer.register(116, VideoCalls::removeFavorite);
    }

    /** 80 /v3/Lesson/videolist (bookid, unitid): the unit's videos in part order. */
    static JsonArray videoList(Request request) {
        int bookId = request.requireInt("bookid");
        int unitId = request.requireInt("unitid");
        JsonArray data = new JsonArray();
        for (JsonElement e : videos(bookId)) {
            JsonObject video = e.getAsJsonObject();
            if (video.get("unit").getAsInt() == unitId) data.add(row(video, 0));
        }
        return data;
    }

    /**
     * 107 /v3/Lesson/findsong (querystring, bookid): the book's songs whose name or subtitle
     * contains the query (any case); none → empty.
     */
    static JsonArray findSong(Request request) {
        int bookId = request.requireInt("bookid");
        String query = request.require("querystring").trim().toLowerCase(Locale.ROOT);
        JsonArray data = new JsonArray();
        for (JsonElement e : videos(bookId)) {
            JsonObject video = e.getAsJsonObject();
            String name = (video.get("name").getAsString() + " " + video.get("sub").getAsString()).toLowerCase(Locale.ROOT);
            if (video.get("type").getAsInt() == 2 && !query.isEmpty() && name.contains(query)) data.add(row(video, 0));
        }
        return data;
    }

    /**
     * 105 /v3/userdata/videobook (userid, bookid, pageindex, pagesize): [pageindex, pagesize,
     * totalsize, totalpage, rows]; pagesize 0 means all on one page. Rows end with the time added.
     */
    static JsonArray favorites(Request request) {
        int bookId = request.requireInt("bookid");
        int pageIndex = request.requireInt("pageindex");
        int pageSize = request.requireInt("pagesize");
        List<String[]> ids = favoriteIds(request.param("userid"), bookId);
        List<JsonArray> rows = new ArrayList<>();
        for (String[] favorite : ids) {
            JsonObject video = find(bookId, favorite[0]);
            JsonArray row = row(video, 0);
            row.set(8, new JsonPrimitive(favorite[1]));
            rows.add(row);
        }
        int size = pageSize > 0 ? pageSize : Math.max(rows.size(), 1);
        int totalPage = (rows.size() + size - 1) / size;
        JsonArray page = new JsonArray();
        for (int i = pageIndex * size; i < Math.min(rows.size(), (pageIndex + 1) * size); i++) page.add(rows.get(i));
        JsonArray data = new JsonArray();
        data.add(pageIndex);
        data.add(pageSize);
        data.add(rows.size());
        data.add(totalPage);
        data.add(page);
        return data;
    }

    /** 106 /v3/userdata/addvideobook (userid, bookid, videoid): [videoid, favourites count]. */
    static JsonArray addFavorite(Request request) {
        int bookId = request.requireInt("bookid");
        String videoId = request.require("videoid");
        find(bookId, videoId);
        List<String[]> ids = favoriteIds(request.param("userid"), bookId);
        synchronized (ids) {
            for (String[] favorite : ids) {
                if (favorite[0].equals(videoId)) throw new CallFailed("已经收藏过了。");
            }
            ids.add(new String[]{videoId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())});
            return result(videoId, ids.size());
        }
    }

    /** 116 /v3/userdata/delvideobook (userid, bookid, videoid): [videoid, favourites count]. */
    static JsonArray removeFavorite(Request request) {
        int bookId = request.requireInt("bookid");
        String videoId = request.require("videoid");
        List<String[]> ids = favoriteIds(request.param("userid"), bookId);
        synchronized (ids) {
            if (!ids.removeIf(favorite -> favorite[0].equals(videoId))) throw new CallFailed("收藏夹里没有这个视频。");
            return result(videoId, ids.size());
        }
    }

    private static JsonArray result(String videoId, int count) {
        JsonArray data = new JsonArray();
        data.add(Integer.parseInt(videoId));
        data.add(count);
        return data;
    }

    private static List<String[]> favoriteIds(String userId, int bookId) {
        BookCalls.findBook(bookId);
        synchronized (FAVORITES) {
            return FAVORITES.computeIfAbsent(userId + "/" + bookId, k -> new ArrayList<>());
        }
    }

    /** [VideoID, VideoName, FileName, FileURL, MediaType, Script, Part, SubName, extra]. */
    private static JsonArray row(JsonObject video, int extra) {
        StringBuilder script = new StringBuilder();
        for (JsonElement e : video.getAsJsonArray("script")) {
            JsonArray line = e.getAsJsonArray();
            if (script.length() > 0) script.append("\r\n");
            script.append(line.get(0).getAsInt()).append("##").append(line.get(1).getAsInt())
                    .append("##").append(line.get(2).getAsString()).append("##").append(line.get(3).getAsString());
        }
        JsonArray row = new JsonArray();
        row.add(video.get("id").getAsInt());
        row.add(video.get("name").getAsString());
        row.add(video.get("file").getAsString());
        row.add(MediaFiles.url(video.get("file").getAsString()) + "?videoid=" + video.get("id").getAsInt());
        row.add(video.get("type").getAsInt());
        row.add(script.toString());
        row.add(video.get("part").getAsInt());
        row.add(video.get("sub").getAsString());
        row.add(extra);
        return row;
    }

    private static JsonObject find(int bookId, String videoId) {
        for (JsonElement e : videos(bookId)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(videoId)) return e.getAsJsonObject();
        }
        throw new CallFailed("没有找到这个视频。");
    }

    private static JsonArray videos(int bookId) {
        BookCalls.findBook(bookId);
        JsonElement videos = Data.load("videos.json").getAsJsonObject().get(String.valueOf(bookId));
        return videos == null ? new JsonArray() : videos.getAsJsonArray();
    }
}
