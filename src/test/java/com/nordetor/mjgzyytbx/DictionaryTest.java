/*
 * Drives the dictionary screen end to end under Robolectric against StubServer. open() picks book
 * 1, launches MainActivity, taps the home dictionary tile and returns the Dictionary page. query
 * and lookUp type a word and press the query button, then poll AppDriver.waitFor until the result
 * scroll shows a card for that word. shown flattens every text in the result scroll into one
 * string for the assertions. The server starts once per class, and book 1 is marked unbought after
 * each test, so a test that buys it does not affect the next one.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.Dictionary;
import com.nordetor.mjgzyytbx.main.MainActivity;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import org.json.JSONArray;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The dictionary (home shortcut 词典), from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test of the class, so every test shares the same server.
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        // aBoughtBookNeverShowsTheBuyPrompt marks book 1 as bought, and the buy-prompt counts of
        // the other tests depend on it being unbought again.
        StubServer.setBought(1, false);
    }

    private static Dictionary open() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        main.findViewById(R.id.llDictionary).performClick();
        // The click switches pages asynchronously, and main.state only becomes a Dictionary once
        // navigation has run, so the cast below is made only after this wait.
        AppDriver.waitFor(() -> main.state instanceof Dictionary);
        return (Dictionary) main.state;
    }

    private static void query(Dictionary d, String word) {
        d.wordInput.setText(word);
        // The button is looked up under the page's own rootView rather than through the activity.
        d.rootView.findViewById(R.id.btQuery).performClick();
    }

    /** Queries and waits until the headline starts with the word. */
    private static String lookUp(Dictionary d, String word) {
        return lookUp(d, word, word);
    }

    /** Queries and waits until the result shows the text. */
    private static String lookUp(Dictionary d, String word, String text) {
        query(d, word);
        // All three conditions must hold. The headline check keeps a card still on screen from an
        // earlier word from passing when its text happens to match, for example a query for "book"
        // made right after "apple".
        AppDriver.waitFor(() -> d.resultScroll.getVisibility() == View.VISIBLE && d.wordText.getText().toString().startsWith(word) && shown(d).contains(text));
        return shown(d);
    }

    private static String shown(Dictionary d) {
        List<String> texts = new ArrayList<>();
        AppDriver.texts(d.resultScroll, texts);
        // Texts are joined in view order with "\n", so a check such as "n. 苹果\nn. 苹果树" proves that
        // two lines sit next to each other.
        return String.join("\n", texts);
    }

    /** Runs the app for a second, so that late replies arrive. */
    private static void settle() {
        // This is a wall-clock deadline, and waitFor keeps running the app loop until it passes,
        // so replies that come after the visible result still get applied.
        long end = System.currentTimeMillis() + 1000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static int buyPrompts() {
        int n = 0;
        // Any shown dialog that contains btSelect counts as a buy prompt. The list holds every
        // dialog shown so far, so callers compare counts taken before and after.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.findViewById(R.id.btSelect) != null) n++;
        return n;
    }

    @Test
    public void anEnglishWordShowsItsCardPlaysItsAudioOnceAndItsPicture() {
        Dictionary d = open();
        String card = lookUp(d, "apple");
        assertTrue(card, card.startsWith("apple 美: ˈæpl  英:ˈæpəl"));
        assertTrue(card, card.contains("n. 苹果\nn. 苹果树"));
        assertTrue(card, card.contains("I eat an apple every day.\n我每天吃一个苹果。"));
        assertTrue(card, card.contains("apple tree 苹果树"));
        String audio = d.audioDir + "apple.mp3";
        // The audio path becomes the headline's tag once the file is ready, so the data-source and
        // state checks below run only after playback was set up.
        AppDriver.waitFor(() -> audio.equals(d.wordText.getTag()));
        assertEquals(DataSource.toDataSource(audio), shadowOf(d.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(d.mediaPlayer).getState());
        // The flag reads false after the first playback, which is what the test name means by
        // playing the audio once.
        assertFalse(d.autoPlayAudio);
        // Example audio is fetched and put on its sentence.
        AppDriver.waitFor(() -> new File(d.audioDir + "apple_ex1.mp3").length() > 0 && shown(d).contains("I eat"));
        // Waits until the decoded picture, 64 pixels wide, has been set on the image view.
        AppDriver.waitFor(() -> shadowOf(d.wordImage.getDrawable()) != null && d.wordImage.getDrawable().getIntrinsicWidth() == 64);
        // The video comes through the cache proxy and plays on a tap.
        assertEquals(View.VISIBLE, d.playVideoButton.getVisibility());
        assertTrue(d.videoView.videoPath, d.videoView.videoPath.endsWith("apple.mp4"));
        d.playVideoButton.performClick();
        assertEquals(View.VISIBLE, d.videoView.getVisibility());
        assertEquals(View.GONE, d.wordImage.getVisibility());
    }

    @Test
    public void theResultIsRedrawnWithoutSoundWhenThePageIsReopened() {
        Dictionary d = open();
        lookUp(d, "book");
        MainActivity main = d.activity;
        main.navController.navigate(R.id.id_home, null, null);
        AppDriver.waitFor(() -> !(main.state instanceof Dictionary));
        main.findViewById(R.id.llDictionary).performClick();
        // Requiring state != d makes the checks below run on a newly created page, which must
        // redraw the saved result by itself.
        AppDriver.waitFor(() -> main.state instanceof Dictionary && main.state != d);
        Dictionary again = (Dictionary) main.state;
        assertTrue(shown(again), shown(again).startsWith("book 美: bʊk"));
        assertEquals(again.audioDir + "book.mp3", again.wordText.getTag());
        // IDLE shows that the redraw restored the audio tag without starting playback.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(again.mediaPlayer).getState());
    }

    @Test
    public void aChineseWordIsLookedUpByItsChinese() {
        Dictionary d = open();
        String card = lookUp(d, "书");
        assertTrue(card, card.startsWith("书 美: bʊk  英:bʊk"));
        assertTrue(card, card.contains("n. 书；书籍\nv. 预订"));
        assertTrue(card, card.contains("volume. reserve"));
    }

    @Test
    public void aWordTheServerLacksComesFromTheTranslatorWithSpeech() {
        Dictionary d = open();
        String card = lookUp(d, "kite");
        assertTrue(card, card.contains("【释义】\nn. 风筝"));
        assertTrue(card, card.contains("paper kite;"));
        AppDriver.waitFor(() -> shown(d).contains("【例句】\nWe fly a kite in the park.\n我们在公园里放风筝。"));
        // The headword is spoken into the book's audio folder and played.
        String speech = d.audioDir + MainApp.currentBook.dictionaryRef.ukAudioFile;
        AppDriver.waitFor(() -> speech.equals(d.wordText.getTag()));
        assertTrue(new File(speech).length() > 0);
        // The add-word button stays hidden for cards built from the translator.
        assertEquals(View.GONE, d.addWordButton.getVisibility());

        // A Chinese word in the same page. Its example sentences arrive after the card, so they
        // are waited for separately.
        card = lookUp(d, "河");
        assertTrue(card, card.contains("n. river"));
        assertTrue(card, card.contains("江;"));
        AppDriver.waitFor(() -> shown(d).contains("这条河很长。\nThe river is very long."));
    }

    @Test
    public void nothingFromTheTranslatorFallsBackToTheServersTranslation() {
        Dictionary d = open();
        // The third argument makes lookUp wait for the 【译文】 section rather than just the headline.
        String card = lookUp(d, "serendipity", "【译文】");
        assertTrue(card, card.startsWith("serendipity (英音)[ˌserənˈdɪpəti]/(美音)[ˌserənˈdɪpəti]"));
        assertTrue(card, card.contains("【译文】\n意外发现珍宝的运气"));
        assertTrue(card, card.contains("复数：serendipities"));

        card = lookUp(d, "画蛇添足", "【译文】");
        assertTrue(card, card.startsWith("画蛇添足 [ruin the effect by adding something superfluous]\n"));
        assertTrue(card, card.contains("拼音：huà shé tiān zú"));

        // For an unknown word, the wait is on the not-found text instead.
        card = lookUp(d, "xyzzy", "没有查到");
        assertTrue(card, card.startsWith("xyzzy  抱歉，没有查到这个单词。"));
    }

    @Test
    public void addingTheWordToTheWordBookToastsAndFlagsAReload() {
        Dictionary d = open();
        lookUp(d, "happy");
        assertEquals(View.VISIBLE, d.addWordButton.getVisibility());
        MainApp.currentBook.isEnabled = false; // as after the word book has loaded
        // Only the next matching request fails, and its message becomes the toast. The second tap
        // below therefore succeeds.
        StubServer.failNext(72, "单词本已满");
        d.addWordButton.performClick();
        AppDriver.waitFor(() -> "单词本已满".equals(ShadowToast.getTextOfLatestToast()));
        // A failed add leaves the flag as it was; only the successful add below sets it to true.
        assertFalse(MainApp.currentBook.isEnabled);
        d.addWordButton.performClick();
        AppDriver.waitFor(() -> "添加单词“happy”成功。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MainApp.currentBook.isEnabled);
    }

    @Test
    public void everyFifthQueryOfAnUnboughtBookShowsTheBuyPrompt() {
        Dictionary d = open();
        int before = buyPrompts();
        // lookUp waits for each result, so all five queries finish before the prompts are counted.
        // Five queries give exactly one prompt.
        for (int i = 0; i < 5; i++) lookUp(d, i % 2 == 0 ? "apple" : "book");
        assertEquals(1, buyPrompts() - before);
    }

    @Test
    public void aBoughtBookNeverShowsTheBuyPrompt() {
        StubServer.setBought(1, true);
        Dictionary d = open();
        int before = buyPrompts();
        for (int i = 0; i < 5; i++) lookUp(d, "apple");
        assertEquals(0, buyPrompts() - before);
    }

    @Test
    public void anEmptyQuerySendsNothing() {
        Dictionary d = open();
        int counter = MainApp.app.adCounter;
        // The text is all spaces. An unchanged adCounter, a null pendingRequestId and a hidden
        // result together show that nothing was sent or counted.
        query(d, "   ");
        settle();
        assertNull(d.pendingRequestId);
        assertEquals(counter, MainApp.app.adCounter);
        assertEquals(View.GONE, d.resultScroll.getVisibility());
    }

    @Test
    public void aStaleReplyIsDropped() throws Exception {
        Dictionary d = open();
        // The apple query is not awaited, so its reply can arrive after book was requested and has
        // to be dropped.
        query(d, "apple");
        String card = lookUp(d, "book");
        assertTrue(card, card.startsWith("book 美: bʊk"));
        settle();
        assertEquals("book", MainApp.currentBook.dictionaryRef.headword);
        assertFalse(shown(d).contains("苹果"));
        // However late it comes, a reply to another request leaves the result alone.
        d.onAudioChunk(78, "older", new JSONArray("[\"k\",\"r\",\"k\",\"r\",[\"ˈæpl\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"n. 苹果\"]]"), "OK", null);
        assertEquals("book", MainApp.currentBook.dictionaryRef.headword);
        assertFalse(shown(d).contains("苹果"));
    }
}
