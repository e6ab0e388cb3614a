// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Purchases, from data/purchase.json: book detail (5), orders (7), WeChat pay (6), Alipay (10),
 * pay codes (47 WeChat, 48 Alipay) and the payment queries (9 WeChat, 12 Alipay). Nothing here
 * marks a book bought: only StubServer.setBought does, so every query of an unset book answers
 * "not paid".
 */
final class PurchaseCalls {
    private PurchaseCalls() {}

    static void register() {
        StubServer.register(5, PurchaseCalls::bookDetail);
        StubServer.register(7, PurchaseCalls::orders);
        StubServer.register(6, PurchaseCalls::wxPay);
        StubServer.register(10, PurchaseCalls::aliPay);
        StubServer.register(47, PurchaseCalls::payCode);
        StubServer.register(48, PurchaseCalls::payCode);
        StubServer.register(9, PurchaseCalls::queryPay);
        StubServer.register(12, PurchaseCalls::queryPay);
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern TRADE_BOOK = Pattern.compile("B(\\d+)T");

    /**
     * 5 /v3/bookdata/bookdetail (bookid): [1 on sale / 0 not, price, sale price (fen), detail HTML,
     * rights rows joined by CRLF, paid amount (-1 unpaid), pay day, valid until].
     */
    static JsonArray bookDetail(Request request) {
        int bookId = request.requireInt("bookid");
        BookCalls.findBook(bookId);
        JsonObject sale = saleOf(bookId);
        JsonArray data = new JsonArray();
        if (sale == null) {
            data.add(0);
            return data;
        }
        boolean bought = StubServer.isBought(bookId);
        StringBuilder rights = new StringBuilder();
        for (JsonElement r : sale.getAsJsonArray("rights")) {
            rights.append(r.getAsString()).append("\r\n");
        }
        data.add(1);
        data.add(sale.get("price").getAsInt());
        data.add(sale.get("sale").getAsInt());
        data.add(sale.get("detail").getAsString());
        data.add(rights.toString());
        data.add(bought ? sale.get("sale").getAsInt() : -1);
        data.add(bought ? LocalDate.now().format(DAY) : "");
        data.add(bought ? validUntil() : "");
        return data;
    }

    /**
     * 7 /v3/userdata/getpays: one row per bought book [book no, title, cover file, trade no, pay
     * day, valid until, amount, status 1, pay type 0 (WeChat), book id, cover URL].
     */
    static JsonArray orders(Request request) {
        String userId = request.require("userid");
        JsonArray data = new JsonArray();
        for (JsonElement b : Data.load("books.json").getAsJsonArray()) {
            JsonObject book = b.getAsJsonObject();
            int bookId = book.get("id").getAsInt();
            JsonObject sale = saleOf(bookId);
            if (!StubServer.isBought(bookId) || sale == null) continue;
            String cover = "cover_" + bookId + ".png";
            JsonArray row = new JsonArray();
            row.add(String.valueOf(bookId));
            row.add(book.get("name").getAsString());
            row.add(cover);
            row.add("WXU" + userId + "B" + bookId + "T0");
            row.add(LocalDate.now().format(DAY));
            row.add(validUntil());
            row.add(sale.get("sale").getAsInt());
            row.add(1);
            row.add(0);
            row.add(bookId);
            row.add(MediaFiles.url(cover));
            data.add(row);
        }
        return data;
    }

    /**
     * 6 /v3/WXpay/wxreqpay (bookid, saleprice, deviceid): [0, "success", trade no, {return_code,
     * result_code, appid, noncestr, package, partnerid, prepayid, timestamp, sign}]; a bought book
     * or a price other than the sale price gets result_code FAIL with err_code_des.
     */
    static JsonArray wxPay(Request request) {
        int bookId = request.requireInt("bookid");
        String refused = refusal(bookId, request.require("saleprice"));
        String tradeNo = tradeNo("WX", bookId);
        JsonObject config = Data.load("purchase.json").getAsJsonObject();
        JsonObject order = new JsonObject();
        order.addProperty("return_code", "SUCCESS");
        if (refused != null) {
            order.addProperty("result_code", "FAIL");
            order.addProperty("err_code_des", refused);
        } else {
            Map<String, String> fields = new TreeMap<>();
            fields.put("appid", config.get("wxAppId").getAsString());
            fields.put("noncestr", request.require("nonce"));
            fields.put("package", "Sign=WXPay");
            fields.put("partnerid", config.get("partnerId").getAsString());
            fields.put("prepayid", "wx" + md5(tradeNo).substring(0, 24));
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            fields.put("sign", md5(fields.toString()).toUpperCase());
            order.addProperty("result_code", "SUCCESS");
            fields.forEach(order::addProperty);
        }
        JsonArray data = new JsonArray();
        data.add(0);
        data.add("success");
        data.add(tradeNo);
        data.add(order);
        return data;
    }

    /**
     * 10 /v3/ALIpay/alireqpay (bookid, saleprice, deviceid): [trade no, order info]; the order
     * info is "FAIL" for a bought book or a price other than the sale price.
     */
    static JsonArray aliPay(Request request) {
        int bookId = request.requireInt("bookid");
        String saleprice = request.require("saleprice");
        String tradeNo = tradeNo("ALI", bookId);
        JsonArray data = new JsonArray();
        data.add(tradeNo);
        if (refusal(bookId, saleprice) != null) {
            data.add("FAIL");
            return data;
        }
        String appId = Data.load("purchase.json").getAsJsonObject().get("aliAppId").getAsString();
        String info = "app_id=" + appId + "&method=alipay.trade.app.pay&biz_content={\"out_trade_no\":\""
                + tradeNo + "\",\"total_amount\":\"" + String.format("%.2f", Integer.parseInt(saleprice) / 100.0)
                + "\"}";
        data.add(info + "&sign=" + md5(info));
        return data;
    }

    /**
     * 47 /v3/WXpay/getpaycode, 48 /v3/ALIpay/getpaycode (bookid, saleprice, deviceid): [0,
     * "success", trade no, QR content]; a refused order gets [1, reason, "", ""].
     */
    static JsonArray payCode(Request request) {
        int bookId = request.requireInt("bookid");
        boolean wx = "47".equals(request.require("funcid"));
        String refused = refusal(bookId, request.require("saleprice"));
        String tradeNo = tradeNo(wx ? "QWX" : "QALI", bookId);
        JsonArray data = new JsonArray();
        data.add(refused == null ? 0 : 1);
        data.add(refused == null ? "success" : refused);
        data.add(refused == null ? tradeNo : "");
        data.add(refused == null ? (wx ? "weixin://wxpay/bizpayurl?pr=" : "https://qr.alipay.com/") + tradeNo : "");
        return data;
    }

    /**
     * 9 /v3/WXpay/querypay, 12 /v3/ALIpay/querypay (tradeno, bookid): [status, 1 = show the
     * prompt, prompt title, prompt text]. Paid ("SUCCESS" / "TRADE_SUCCESS") only when the book
     * is bought; otherwise "NOTPAY" / "WAIT_BUYER_PAY". A trade number of another book fails.
     */
    static JsonArray queryPay(Request request) {
        int bookId = request.requireInt("bookid");
        Matcher m = TRADE_BOOK.matcher(request.require("tradeno"));
        if (!m.find() || Integer.parseInt(m.group(1)) != bookId) {
            throw new CallFailed("没有找到这个订单。");
        }
        boolean wx = "9".equals(request.require("funcid"));
        boolean paid = StubServer.isBought(bookId);
        JsonObject prompt = Data.load("purchase.json").getAsJsonObject().getAsJsonObject("paidPrompt");
        JsonArray data = new JsonArray();
        data.add(paid ? (wx ? "SUCCESS" : "TRADE_SUCCESS") : (wx ? "NOTPAY" : "WAIT_BUYER_PAY"));
        data.add(paid ? 1 : 0);
        data.add(paid ? prompt.get("title").getAsString() : "");
        data.add(paid ? prompt.get("text").getAsString() : "");
        return data;
    }

    /** Why an order of the book at this price is refused, or null. */
    private static String refusal(int bookId, String saleprice) {
        BookCalls.findBook(bookId);
        JsonObject sale = saleOf(bookId);
        if (sale == null) return "本书不在销售中。";
        if (StubServer.isBought(bookId)) return "本书已购买，请勿重复购买。";
        if (!saleprice.equals(sale.get("sale").getAsString())) return "价格已变动，请重新进入购买页面。";
        return null;
    }

    private static JsonObject saleOf(int bookId) {
        JsonElement sale = Data.load("purchase.json").getAsJsonObject().getAsJsonObject("books").get(String.valueOf(bookId));
        return sale == null ? null : sale.getAsJsonObject();
    }

    private static String tradeNo(String prefix, int bookId) {
        return prefix + "B" + bookId + "T" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
    }

    private static String validUntil() {
        int days = Data.load("purchase.json").getAsJsonObject().get("validDays").getAsInt();
        return LocalDate.now().plusDays(days).format(DAY);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
