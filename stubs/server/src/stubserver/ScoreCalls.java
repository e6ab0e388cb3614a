// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;
import java.nio.charset.StandardCharsets;

/**
 * 21 /v3/Ufiles/audioscore (unitid, format; file part "AudioScore", text part "FileText"): scores a
 * read-aloud recording from its sound. The share of 20 ms windows that are voiced (RMS above 500)
 * gives the score; the reply is [score, comment, stars].
 */
final class ScoreCalls {
    private ScoreCalls() {}

    static void register() {
        StubServer.register(21, ScoreCalls::audioScore);
    }

    static JsonArray audioScore(Request request) {
        byte[] wav = filePart(request, "AudioScore");
        if (wav == null || wav.length <= 44) {
            throw new CallFailed("没有收到录音。");
        }
        int dataStart = 44;
        for (int i = 12; i + 8 <= wav.length; i++) {
            if (wav[i] == 'd' && wav[i + 1] == 'a' && wav[i + 2] == 't' && wav[i + 3] == 'a') {
                dataStart = i + 8;
                break;
            }
        }
        int samples = (wav.length - dataStart) / 2;
        int window = 320;
        int windows = 0, voiced = 0;
        for (int w = 0; w + window <= samples; w += window) {
            double sum = 0;
            for (int i = w; i < w + window; i++) {
                int p = dataStart + 2 * i;
                short v = (short) ((wav[p] & 0xff) | (wav[p + 1] << 8));
                sum += (double) v * v;
            }
            windows++;
            if (Math.sqrt(sum / window) > 500) voiced++;
        }
        if (windows == 0) {
            throw new CallFailed("录音太短。");
        }
        double score = Math.round(1000.0 * voiced / windows) / 10.0;
        int stars = score >= 100 ? 5 : score >= 80 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : 0;
        String comment = score >= 80 ? "读得很好！" : score >= 60 ? "不错，继续加油。" : "声音太小了，请大声朗读。";
        JsonArray data = new JsonArray();
        data.add(String.valueOf(score));
        data.add(comment);
        data.add(stars);
        return data;
    }

    /** The bytes of the file part with this name: the app sends it last, before the closing boundary. */
    static byte[] filePart(Request request, String name) {
        if (request.body == null) return null;
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = text.indexOf("\r\n\r\n", at);
        if (start < 0) return null;
        start += 4;
        int end = text.lastIndexOf("\r\n--");
        if (end < start) end = text.length();
        byte[] part = new byte[end - start];
        System.arraycopy(request.body, start, part, 0, part.length);
        return part;
    }
}
