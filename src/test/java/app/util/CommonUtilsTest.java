/*
 * Pins the CommonUtils rules that the app's scoring, signing and recording rest on: score levels
 * and comments in 20-point bands, the signed-request format, and PCM-to-WAV conversion. Each test
 * builds its input directly and compares the result with values worked out in the test itself.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.nordetor.mjgzyytbx.application.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the scoring, signing and recording jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void scoreLevelsChangeAtEachTwentyPoints() {
        // Each score is paired with its level: 19.99 gives 0 and 20 gives 1, -1 gives 0 and 120
        // gives 5, so scores outside 0 to 100 take the nearest end level. getScoreLevel and
        // checkScore must agree on every value.
        double[] scores = {-1, 0, 19.99, 20, 39.99, 40, 59.99, 60, 79.99, 80, 99.99, 100, 120};
        int[] levels = {0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
        for (int i = 0; i < scores.length; i++) {
            assertEquals("score " + scores[i], levels[i], CommonUtils.getScoreLevel(scores[i]));
            assertEquals("score " + scores[i], levels[i], CommonUtils.checkScore(scores[i]));
        }
    }

    @Test
    public void commentsFollowTheLevelBands() {
        assertEquals("加油哦～", CommonUtils.getScoreComment(0));
        assertEquals("加油哦～", CommonUtils.getScoreComment(39.99));
        double[] bandStarts = {40, 60, 80, 100};
        for (double start : bandStarts) {
            assertNotEquals("at " + start, CommonUtils.getScoreComment(start - 0.01), CommonUtils.getScoreComment(start));
            // The upper end is capped at 100, so the band starting at 80 checks 80 against 99.99,
            // and the last band is 100 alone.
            assertEquals("within band " + start, CommonUtils.getScoreComment(start), CommonUtils.getScoreComment(start + 19.99 > 100 ? 100 : start + 19.99));
        }
    }

    @Test
    public void signatureCoversSortedEntriesExceptSignalAndTheKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("time", "1700000000");
        params.put("funcid", "97");
        params.put("filename", "a b&c.png");
        // The expected signature joins the entries sorted by key as raw key=value pairs with &,
        // adds &key= and appKeyHash, and formats the MD5 digest as 32 uppercase hex digits, padded
        // with leading zeros.
        String expected = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                ("filename=a b&c.png&funcid=97&time=1700000000&key=" + MainApp.appKeyHash).getBytes(StandardCharsets.UTF_8))));
        assertEquals(40, MainApp.appKeyHash.length());
        assertEquals(expected, CommonUtils.buildSignedUrl(params, 0));
        // An existing signal entry is left out of the signature.
        params.put("signal", "old");
        assertEquals(expected, CommonUtils.buildSignedUrl(params, 0));
        // Mode 1 gives a query string with the values URL-encoded (a space becomes +, & becomes
        // %26) and the new signature as signal at the end, replacing the old value.
        assertEquals("?filename=a+b%26c.png&funcid=97&time=1700000000&signal=" + expected,
                CommonUtils.buildSignedUrl(params, 1));
        params.put("time", "1700000001");
        assertNotEquals(expected, CommonUtils.buildSignedUrl(params, 0));
    }

    @Test
    public void pcmBecomesA16kMonoWavWithTheSameSamples() throws Exception {
        File dir = Files.createTempDirectory("pcm").toFile();
        File pcm = new File(dir, "rec_out.pcm");
        File wav = new File(dir, "rec.wav");
        byte[] samples = new byte[1000];
        // The byte values wrap, so the samples run 0 to 127, then -128 upward, and so on.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) i;
        Files.write(pcm.toPath(), samples);

        // With true, the source PCM file is deleted afterwards, as the last assertion checks.
        CommonUtils.convertPcmToWav(pcm.getPath(), wav.getPath(), true);

        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals(44 + 1000, bytes.length);
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is 36 plus the data length, so 1036 here.
        assertEquals(36 + 1000, h.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));        // PCM
        assertEquals(1, h.getShort(22));        // mono
        assertEquals(16000, h.getInt(24));      // sample rate
        // The byte rate is 16000 samples times 1 channel times 2 bytes, which gives 32000; the
        // block align is 2.
        assertEquals(32000, h.getInt(28));      // byte rate
        assertEquals(2, h.getShort(32));        // block align
        assertEquals(16, h.getShort(34));       // bits per sample
        assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(1000, h.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(bytes, 44, bytes.length));
        assertFalse(pcm.exists());
    }
}
