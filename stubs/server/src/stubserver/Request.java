// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import java.util.Map;

/** The JsonData object of one request (all values as strings) and the path it was sent to. */
public final class Request {
    public final String path;
    public final Map<String, String> params;

    /** The whole request body (multipart), for calls that read a file part; null if not given. */
    public final byte[] body;

    Request(String path, Map<String, String> params) {
        this(path, params, null);
    }

    Request(String path, Map<String, String> params, byte[] body) {
        this.path = path;
        this.params = params;
        this.body = body;
    }

    /** The value, or "" when the request has no such param. */
    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    /** The value; a missing or empty param fails the call. */
    public String require(String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new CallFailed("缺少参数 " + name);
        }
        return value;
    }

    /** The value as an int; a missing or non-numeric param fails the call. */
    public int requireInt(String name) {
        String value = require(name);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new CallFailed("参数 " + name + " 不是数字");
        }
    }
}
