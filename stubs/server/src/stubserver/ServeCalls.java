// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;

/** Calls under /v3/Serve/. */
final class ServeCalls {
    private ServeCalls() {}

    static void register() {
        StubServer.register(52, ServeCalls::getHwKey);
    }

    /** 52 /v3/Serve/gethwkey: [0, userName, url, secondaryCode, userInfo], made from userid. */
    static JsonArray getHwKey(Request request) {
        String userId = request.require("userid");
        JsonArray data = new JsonArray();
        data.add(0);
        data.add("user" + userId);
        data.add(MediaFiles.url("user_" + userId + ".png"));
        data.add("E" + userId);
        data.add("userid=" + userId);
        return data;
    }
}
