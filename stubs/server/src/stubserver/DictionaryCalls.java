// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The dictionary (funcids 78, 104; 72 is WordCalls', which hands dictionary words to addWord here) and the translator's /dictionary/lookup and
 * /dictionary/examples, all from data/dictionary.json.
 */
final class DictionaryCalls {
    private DictionaryCalls() {}

    static final String TRANSLATOR_PATH = "/dictionary/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static void register() {
        StubServer.register(78, DictionaryCalls::newDict);
        StubServer.register(104, DictionaryCalls::dictTranslate);
    }

    private static JsonObject data() {
        return Data.load("dictionary.json").getAsJsonObject();
    }

    /**
     * 78 /v3/Ufiles2/newdict (word, hanz): [speech key, speech region, translator key, translator
     * region, the word entry or null]. hanz "1" looks the word up by its Chinese, else by English.
     */
    static JsonArray newDict(Request request) {
        String word = request.require("word").trim();
        boolean chinese = "1".equals(request.param("hanz"));
        JsonObject dict = data();
        JsonObject keys = dict.getAsJsonObject("keys");
        JsonArray data = new JsonArray();
        data.add(keys.get("speechKey").getAsString());
        data.add(keys.get("speechRegion").getAsString());
        data.add(keys.get("translatorKey").getAsString());
        data.add(keys.get("translatorRegion").getAsString());
        JsonObject found = null;
        for (JsonElement e : dict.getAsJsonArray("words")) {
            JsonObject w = e.getAsJsonObject();
            if (chinese ? w.get("zh").getAsString().equals(word) : w.get("word").getAsString().equalsIgnoreCase(word)) {
                found = w;
            }
        }
        data.add(found == null ? JsonNull.INSTANCE : entry(found));
        return data;
    }

    /** The 28 positions of a word entry (notes: reply 78 item 4). */
    private static JsonArray entry(JsonObject w) {
        String audio = w.get("audio").getAsString();
        String image = w.get("image").getAsString();
        String video = w.get("video").getAsString();
        StringBuilder examples = new StringBuilder();
        StringBuilder exampleFiles = new StringBuilder();
        StringBuilder exampleUrls = new StringBuilder();
        for (JsonElement e : w.getAsJsonArray("examples")) {
            JsonArray ex = e.getAsJsonArray();
            String sep = examples.length() > 0 ? "##" : "";
            examples.append(examples.length() > 0 ? "\r\n" : "").append(ex.get(0).getAsString()).append("##").append(ex.get(1).getAsString());
            exampleFiles.append(sep).append(ex.get(2).getAsString());
            exampleUrls.append(sep).append(MediaFiles.url(ex.get(2).getAsString()));
        }
        JsonArray a = new JsonArray();
        a.add(w.get("us").getAsString());
        a.add(w.get("uk").getAsString());
        a.add(audio);
        a.add(audio.isEmpty() ? "" : MediaFiles.url(audio));
        a.add(image);
        a.add(image.isEmpty() ? "" : MediaFiles.url(image));
        a.add(video);
        // The app appends "&filename=<file>" to the video URL, so it carries a query already.
        a.add(video.isEmpty() ? "" : MediaFiles.url(video) + "?wordid=" + w.get("id").getAsInt());
        a.add("");
        a.add(join(w.getAsJsonArray("meanings"), "^"));
        a.add(examples.toString());
        a.add(exampleFiles.toString());
        a.add(exampleUrls.toString());
        a.add(w.get("syllable").getAsString());
        a.add(join(w.getAsJsonArray("forms"), "##"));
        a.add(join(w.getAsJsonArray("synonyms"), "##"));
        a.add(join(w.getAsJsonArray("antonyms"), "##"));
        a.add(join(w.getAsJsonArray("homophones"), "##"));
        for (int i = 18; i <= 26; i++) {
            a.add(i == 22 ? w.get("collocation").getAsString() : i == 23 ? w.get("mnemonic").getAsString() : "");
        }
        a.add(w.get("id").getAsInt());
        return a;
    }

    /**
     * 104 /v3/Picturedict/dicttranslate (word, from "en"/"zh"): type 1 (English: grammar, forms,
     * synonyms) or type 0 (Chinese: reference translations, literal, explanations, idiom) from the
     * data's fallback lists; a word in neither gives type 2 (not found).
     */
    static JsonArray dictTranslate(Request request) {
        String word = request.require("word").trim();
        boolean chinese = "zh".equals(request.require("from"));
        JsonObject found = null;
        for (JsonElement e : data().getAsJsonObject("fallback").getAsJsonArray(chinese ? "zh" : "en")) {
            if (e.getAsJsonObject().get("word").getAsString().equalsIgnoreCase(word)) {
                found = e.getAsJsonObject();
            }
        }
        JsonArray data = new JsonArray();
        JsonArray head = new JsonArray();
        head.add(0);
        String audio = found == null ? "" : MediaFiles.url(found.get("audio").getAsString());
        head.add(audio);
        head.add(found == null ? "" : found.get("translation").getAsString());
        head.add(audio);
        if (found == null) {
            data.add(2);
            data.add(head);
        } else if (chinese) {
            data.add(0);
            data.add(head);
            data.add(found.get("refs"));
            data.add(found.get("facial"));
            data.add(found.get("explanations"));
            data.add(found.get("idiom"));
        } else {
            data.add(1);
            data.add(head);
            JsonArray grammar = new JsonArray();
            for (JsonElement g : found.getAsJsonArray("grammar")) {
                JsonObject go = g.getAsJsonObject();
                JsonObject sound = new JsonObject();
                sound.add("uk", go.get("uk"));
                sound.add("us", go.get("us"));
                JsonArray one = new JsonArray();
                one.add(sound);
                one.add(go.get("pos"));
                one.add(go.get("meanings"));
                grammar.add(one);
            }
            data.add(grammar);
            data.add(found.get("tense"));
            data.add(found.get("synonyms"));
        }
        return data;
    }

    /** 72 /v3/wordbook/addword (wordtype, wordid, unitid, bookid): the word must be in the data and the book known. */
    static JsonArray addWord(Request request) {
        int wordId = request.requireInt("wordid");
        BookCalls.findBook(request.requireInt("bookid"));
        for (JsonElement e : data().getAsJsonArray("words")) {
            if (e.getAsJsonObject().get("id").getAsInt() == wordId) {
                JsonArray data = new JsonArray();
                data.add(wordId);
                return data;
            }
        }
        throw new CallFailed("没有这个单词。");
    }

    /**
     * POST /dictionary/lookup and /dictionary/examples (query from/to, JSON body, key header):
     * the translator's dictionary answers, computed from the data's translator pairs and sentences.
     * A wrong subscription key gets 401 with an error object, as the service does.
     */
    static void handleTranslator(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            JsonObject dict = data();
            if (!dict.getAsJsonObject("keys").get("translatorKey").getAsString().equals(key)) {
                send(exchange, 401, "{\"error\":{\"code\":401000,\"message\":\"invalid subscription key\"}}");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            // Only "from=zh" is looked for here, and "to" and api-version are never checked; the
            // Translator service rejects a lookup or examples request that lacks api-version=3.0,
            // from or to.
            boolean fromChinese = query != null && query.contains("from=zh");
            // Only the first element of the body array is answered here; the Translator service
            // accepts up to ten elements and returns one result for each.
            JsonObject item = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()),
                    StandardCharsets.UTF_8)).getAsJsonArray().get(0).getAsJsonObject();
            String text = item.get("Text").getAsString();
            JsonObject result = new JsonObject();
            if (exchange.getRequestURI().getPath().endsWith("/lookup")) {
                result.addProperty("normalizedSource", text.toLowerCase());
                result.addProperty("displaySource", text);
                result.add("translations", translations(dict, text.toLowerCase(), fromChinese));
            } else {
                String translation = item.get("Translation").getAsString();
                result.addProperty("normalizedSource", text);
                result.addProperty("normalizedTarget", translation);
                result.add("examples", examples(dict, text, translation, fromChinese));
            }
            JsonArray reply = new JsonArray();
            reply.add(result);
            send(exchange, 200, GSON.toJson(reply));
        } finally {
            exchange.close();
        }
    }

    /** The pairs whose source side is the text; back-translations are the source words of the target. */
    private static JsonArray translations(JsonObject dict, String text, boolean fromChinese) {
        String source = fromChinese ? "zh" : "en";
        String target = fromChinese ? "en" : "zh";
        JsonArray out = new JsonArray();
        for (JsonElement e : dict.getAsJsonArray("translator")) {
            JsonObject pair = e.getAsJsonObject();
            if (!pair.get(source).getAsString().equals(text)) continue;
            // Each translation carries only normalizedTarget, displayTarget, posTag and
            // backTranslations here; the Translator service also sends confidence and prefixWord.
            JsonObject t = new JsonObject();
            t.addProperty("normalizedTarget", pair.get(target).getAsString());
            t.addProperty("displayTarget", pair.get(target).getAsString());
            t.addProperty("posTag", pair.get("pos").getAsString());
            JsonArray back = new JsonArray();
            for (JsonElement b : dict.getAsJsonArray("translator")) {
                JsonObject other = b.getAsJsonObject();
                if (!other.get(target).getAsString().equals(pair.get(target).getAsString())) continue;
                for (JsonElement word : fromChinese ? single(other.get("zh")) : other.getAsJsonArray("back")) {
                    // Back-translations here have only the two text fields; the Translator service
                    // also gives numExamples and frequencyCount for each.
                    JsonObject bt = new JsonObject();
                    bt.addProperty("normalizedText", word.getAsString());
                    bt.addProperty("displayText", word.getAsString());
                    back.add(bt);
                }
            }
            t.add("backTranslations", back);
            out.add(t);
        }
        return out;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** Sentence pairs holding both terms, split around them. */
    private static JsonArray examples(JsonObject dict, String text, String translation, boolean fromChinese) {
        JsonArray out = new JsonArray();
        for (JsonElement e : dict.getAsJsonArray("sentences")) {
            String source = e.getAsJsonArray().get(fromChinese ? 1 : 0).getAsString();
            String target = e.getAsJsonArray().get(fromChinese ? 0 : 1).getAsString();
            int s = source.toLowerCase().indexOf(text.toLowerCase());
            int t = target.toLowerCase().indexOf(translation.toLowerCase());
            if (s < 0 || t < 0) continue;
            JsonObject ex = new JsonObject();
            ex.addProperty("sourcePrefix", source.substring(0, s));
            ex.addProperty("sourceTerm", source.substring(s, s + text.length()));
            ex.addProperty("sourceSuffix", source.substring(s + text.length()));
            ex.addProperty("targetPrefix", target.substring(0, t));
            ex.addProperty("targetTerm", target.substring(t, t + translation.length()));
            ex.addProperty("targetSuffix", target.substring(t + translation.length()));
            out.add(ex);
        }
        return out;
    }

    private static String join(JsonArray items, String sep) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : items) {
            b.append(b.length() > 0 ? sep : "").append(e.getAsString());
        }
        return b.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
