// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls about the app itself, from data/app.json: the app info at start (ads, settings, update),
 * contact data, the service code, HTML texts and the app market.
 */
public final class AppCalls {
    private AppCalls() {}

    /** App-info calls counted per user id (the "log times" the reply reports). */
    private static final Map<String, Integer> LOG_TIMES = new ConcurrentHashMap<>();
    /** A newer version a test publishes (0: the one in app.json), and whether it is forced. */
    private static volatile int publishedVersion;
    private static volatile boolean publishedForced;

    static void register() {
        StubServer.register(1, AppCalls::appInfo);
        StubServer.register(98, AppCalls::contact);
        StubServer.register(68, AppCalls::serviceCode);
        for (int funcid : new int[] {101, 102, 108, 109}) {
            StubServer.register(funcid, AppCalls::html);
        }
        StubServer.register(34, AppCalls::marketApps);
    }

    /** Publishes a newer version of the app (forced: older versions must update). */
    public static void publishVersion(int version, boolean forced) {
        publishedVersion = version;
        publishedForced = forced;
    }

    /**
     * 1 /v3/Serve/appinfo (userid, appversion): [0 ad entries [key, file URL, start, end, adType,
     * fileName, actionType, actionTarget, priority], 1 settings object, 2 this user's app-info
     * count, 3 WeChat app id, 4 update [version, type (1 optional, 2 forced), notes, file URL] or
     * [] when appversion is the latest].
     */
    static JsonArray appInfo(Request request) {
        int appVersion = request.requireInt("appversion");
        JsonObject app = Data.load("app.json").getAsJsonObject();
        JsonArray ads = new JsonArray();
        for (JsonElement e : app.getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(ad.get("key").getAsString());
            row.add(MediaFiles.url(ad.get("fileName").getAsString()));
            row.add(0);
            row.add(0);
            row.add(ad.get("adType").getAsInt());
            row.add(ad.get("fileName").getAsString());
            row.add(ad.get("actionType").getAsInt());
            row.add(ad.get("actionTarget").getAsString());
            row.add(ad.get("priority").getAsInt());
            ads.add(row);
        }
        int times = LOG_TIMES.merge(request.param("userid"), 1, Integer::sum);
        int latest = publishedVersion > 0 ? publishedVersion : app.get("latestVersion").getAsInt();
        int min = publishedVersion > 0 && publishedForced ? publishedVersion : app.get("minVersion").getAsInt();
        JsonArray update = new JsonArray();
        if (appVersion < latest) {
            update.add(latest);
            update.add(appVersion < min ? 2 : 1);
            update.add(app.get("updateNotes").getAsString());
            update.add(MediaFiles.url(app.get("updateFile").getAsString()));
        }
        JsonArray data = new JsonArray();
        data.add(ads);
        data.add(app.getAsJsonObject("settings"));
        data.add(times);
        data.add(app.get("wxAppId").getAsString());
        data.add(update);
        return data;
    }

    /** 98 /v3/Ufiles/getqcode (servtype): [WeChat id, QR file name, QR text, "", "", e-mail]. */
    static JsonArray contact(Request request) {
        JsonElement entry = Data.load("app.json").getAsJsonObject().getAsJsonObject("contact").get(request.require("servtype"));
        if (entry == null) {
            throw new CallFailed("没有这类联系方式。");
        }
        JsonObject c = entry.getAsJsonObject();
        JsonArray data = new JsonArray();
        data.add(c.get("wxid").getAsString());
        data.add(c.get("qrFile").getAsString());
        data.add(c.get("qrText").getAsString());
        data.add("");
        data.add("");
        data.add(c.get("email").getAsString());
        return data;
    }

    /** 68 /v3/Serve/servicecode (servcode, deviceid, ...): [the six-digit code, now registered]. */
    static JsonArray serviceCode(Request request) {
        int code = request.requireInt("servcode");
        if (code < 100000 || code > 999999) {
            throw new CallFailed("客服代码无效。");
        }
        JsonArray data = new JsonArray();
        data.add(code);
        return data;
    }

    /** 101/102/108/109 /v3/Ufiles/gethtml (filename): [the HTML text]. */
    static JsonArray html(Request request) {
        JsonElement text = Data.load("app.json").getAsJsonObject().getAsJsonObject("html").get(request.require("filename"));
        if (text == null) {
            throw new CallFailed("没有找到文件。");
        }
        JsonArray data = new JsonArray();
        data.add(text.getAsString());
        return data;
    }

    /**
     * 34 /v3/Ufiles/marketapp: rows [package, title, "", "", file name, download URL, image
     * names joined by "##", image URLs joined by "##"].
     */
    static JsonArray marketApps(Request request) {
        JsonArray data = new JsonArray();
        for (JsonElement e : Data.load("app.json").getAsJsonObject().getAsJsonArray("market")) {
            JsonObject app = e.getAsJsonObject();
            StringBuilder names = new StringBuilder();
            StringBuilder urls = new StringBuilder();
            for (JsonElement image : app.getAsJsonArray("images")) {
                if (names.length() > 0) {
                    names.append("##");
                    urls.append("##");
                }
                names.append(image.getAsString());
                urls.append(MediaFiles.url(image.getAsString()));
            }
            JsonArray row = new JsonArray();
            row.add(app.get("package").getAsString());
            row.add(app.get("title").getAsString());
            row.add("");
            row.add("");
            row.add(app.get("file").getAsString());
            row.add(MediaFiles.url(app.get("file").getAsString()));
            row.add(names.toString());
            row.add(urls.toString());
            data.add(row);
        }
        return data;
    }
}
