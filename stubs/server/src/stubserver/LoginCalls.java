// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Login and restoring purchases: the WeChat QR login parameters (95), the Alipay sign-in info (43)
 * and the pay records of a WeChat or Alipay account (96 after a QR login, 93 after a sign-in). No
 * account has records unless a test adds them with {@link #addPayRecord}.
 */
public final class LoginCalls {
    private LoginCalls() {}

    static void register() {
        StubServer.register(95, LoginCalls::qrCode);
        StubServer.register(43, LoginCalls::aliAuth);
        StubServer.register(96, LoginCalls::payRecords);
        StubServer.register(93, LoginCalls::payRecords);
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Account (WeChat auth code or Alipay user id) → its pay records. */
    private static final Map<String, List<JsonArray>> RECORDS = Collections.synchronizedMap(new HashMap<String, List<JsonArray>>());
    private static int lastId;

    /**
     * The account (a WeChat auth code or an Alipay user id) bought the book as user userId, on the
     * device deviceId; level 2 or more binds the purchase to that device.
     */
    public static synchronized void addPayRecord(String account, int userId, int bookId, String deviceId, int level) {
        JsonObject book = BookCalls.findBook(bookId);
        JsonArray record = new JsonArray();
        record.add(++lastId);
        record.add(userId);
        record.add(bookId);
        record.add(book.get("name").getAsString());
        record.add(book.get("edition").getAsString());
        record.add(LocalDateTime.now().format(TIME));
        record.add(deviceId);
        record.add(level);
        RECORDS.computeIfAbsent(account, k -> new ArrayList<JsonArray>()).add(record);
    }

    public static void clearPayRecords() {
        RECORDS.clear();
    }

    /** 95 /v3/WXpay/qrcode: [nonce, timestamp, signature of app id, nonce and timestamp]. */
    static JsonArray qrCode(Request request) {
        String appId = Data.load("app.json").getAsJsonObject().get("wxAppId").getAsString();
        String nonce = request.require("nonce");
        String time = request.require("time");
        JsonArray data = new JsonArray();
        data.add(nonce);
        data.add(time);
        data.add(sha1(appId + nonce + time));
        return data;
    }

    /** 43 /v3/ALIpay/findaliauth: [the sign-in info AuthTask.authV2 takes, signed]. */
    static JsonArray aliAuth(Request request) {
        String appId = Data.load("app.json").getAsJsonObject().get("aliAppId").getAsString();
        String info = "apiname=com.alipay.account.auth&app_id=" + appId + "&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=" + appId
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=" + request.require("nonce") + "&sign_type=RSA2";
        JsonArray data = new JsonArray();
        data.add(info + "&sign=" + sha1(info));
        return data;
    }

    /**
     * 96 /v3/WXpay/findpay (code), 93 /v3/WXpay/findpay (code) or /v3/ALIpay/findpay (aliuserid):
     * the account's records [id, userid, book id, book name, edition, time, device id, level].
     */
    static JsonArray payRecords(Request request) {
        String account = request.param("aliuserid");
        if (account.isEmpty()) {
            account = request.require("code");
        }
        JsonArray data = new JsonArray();
        synchronized (RECORDS) {
            for (JsonArray record : RECORDS.getOrDefault(account, Collections.<JsonArray>emptyList())) {
                data.add(record);
            }
        }
        return data;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
