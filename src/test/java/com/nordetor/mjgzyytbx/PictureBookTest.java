/*
 * Walks the picture-book part of the app end to end under Robolectric. It covers the book grid and
 * its locks, reading pages with per-sentence playback, recording and scoring, the word list, word
 * cards, word reading, spelling, and the pair-matching game. The helpers build on one another:
 * books() launches and opens the grid, read() opens the first book, and wordList(), card(),
 * spell() and game() go on from there. Every test therefore starts from app launch with an empty
 * PLAYED log. The media-info provider installed in books() logs each source a player opens, which
 * is how tests see which audio played. After each test, book 1 goes back to unbought and the
 * recorded-audio source is cleared.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.huiben.hbGameLink;
import com.nordetor.mjgzyytbx.huiben.hbHome;
import com.nordetor.mjgzyytbx.huiben.hbMain;
import com.nordetor.mjgzyytbx.huiben.hbWordList;
import com.nordetor.mjgzyytbx.huiben.hbWordMain;
import com.nordetor.mjgzyytbx.huiben.hbWordRead;
import com.nordetor.mjgzyytbx.huiben.hbWordWrite;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.book.model.BookPage;
import app.media.ResourceTables;
import app.state.AppState;
import stubserver.StubServer;

/** Picture books (home tile 绘本故事), from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PictureBookTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void reset() {
        StubServer.setBought(1, false);
        ShadowAudioRecord.clearSource();
    }

    // ---- helpers ----

    /** What the app's media players opened, in order. */
    private static final List<DataSource> PLAYED = new ArrayList<>();

    /** A picture-book audio file as the players open it: the cache's copy (book 1) of the stand-in's file. */
    private static DataSource audio(String name) {
        // Joins the cache directory, the book number and an underscore directly with no separator
        // added, so hb101_p1_s2.mp3 is matched as videoCacheDir + "1_hb101_p1_s2.mp3".
        return DataSource.toDataSource(MainApp.videoCacheDir + "1_" + name);
    }

    /** Starts the app with book 1 and opens 绘本故事 from the home grid; waits for the books (134). */
    private static MainActivity books() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // PLAYED is cleared and the provider installed right after launch, before the book pages
        // open any player, so the log holds only this test's sources; each source is answered with
        // a default MediaInfo.
        PLAYED.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            PLAYED.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        AppDriver.tapHomeItem(main, "绘本故事");
        // A set adapter is the sign that the book list has loaded and the grid can be read.
        AppDriver.waitFor(() -> main.state instanceof hbHome && grid(main).getAdapter() != null);
        return main;
    }

    private static GridView grid(MainActivity main) {
        return main.state.rootView.findViewById(R.id.gvHBbook);
    }

    private static void tapBook(MainActivity main, int position) {
        // A null view is passed, so this works only while the click listener uses just the
        // position.
        grid(main).performItemClick(null, position, position);
    }

    /** Opens the first (free) book and waits for its pages (135, wordtype "hb"). */
    private static hbMain read(MainActivity main) {
        tapBook(main, 0);
        // Waiting for pages as well as the page type ensures the book's page data has arrived
        // before the test reads it.
        AppDriver.waitFor(() -> main.state instanceof hbMain && ((hbMain) main.state).pages != null);
        return (hbMain) main.state;
    }

    /** From the reading page, opens the word list and waits for the words (135, wordtype ""). */
    private static hbWordList wordList(MainActivity main) {
        main.state.rootView.findViewById(R.id.llMenu).performClick();
        AppDriver.waitFor(() -> main.state instanceof hbWordList && ((hbWordList) main.state).words != null);
        return (hbWordList) main.state;
    }

    private static <T> T waitPage(MainActivity main, Class<T> page) {
        // Also waits for rootView so the caller can look up views straight away.
        AppDriver.waitFor(() -> page.isInstance(main.state) && main.state.rootView != null);
        return page.cast(main.state);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every callback due within millis; timed
        // behaviour such as playback ending, the peek reverting and a wrong pair flipping back is
        // stepped this way.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends a raw event at (1,1) with equal down and event times, for views that react to
        // touch events rather than to performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    // ---- 1. the books ----

    @Test
    public void theBookGridShowsCoversWithOnlyTheFirstOpenAndALockedBookOpensTheBuyPrompt() {
        MainActivity main = books();
        GridView grid = grid(main);
        // Three books, of which only the first is free: lock_ll is gone at position 0 and visible
        // at positions 1 and 2.
        assertEquals(3, grid.getAdapter().getCount());
        idle(100);
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);
        View third = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.GONE, first.findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.lock_ll).getVisibility());
        // the covers arrive from the stand-in and are kept under the book's img folder
        AppDriver.waitFor(() -> new File(MainApp.filesDir + "/book1/img/hb101_cover.png").length() > 0
                && new File(MainApp.filesDir + "/book1/img/hb102_cover.png").length() > 0);

        // Tapping a locked book only raises the buy-prompt count by one and keeps the grid page
        // current.
        int before = AppDriver.buyPrompts();
        tapBook(main, 1);
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main.state instanceof hbHome);
    }

    @Test
    public void aBoughtBookOpensItsLockedPictureBooks() {
        // With book 1 bought, the second picture book opens: selectedId becomes 102 and the title
        // counts two pages.
        StubServer.setBought(1, true);
        MainActivity main = books();
        View second = grid(main).getAdapter().getView(1, null, grid(main));
        assertEquals(View.GONE, second.findViewById(R.id.lock_ll).getVisibility());
        tapBook(main, 1);
        AppDriver.waitFor(() -> main.state instanceof hbMain && ((hbMain) main.state).pages != null);
        assertEquals(102, AppState.selectedId);
        assertEquals("第1页/2", text(main.state.rootView, R.id.tvTitle));
    }
    // ---- 2. reading a book ----

    @Test
    public void aPageReadsItsSentencesAndOneIsPlayedRecordedScoredAndReplayed() {
        // AppDriver.microphone(true) here and false in the quiet test decide whether a recorded
        // line scores 100 or 0.
        AppDriver.microphone(true);
        MainActivity main = books();
        hbMain page = read(main);
        assertEquals(101, AppState.selectedId);
        assertEquals("The Little Red Hen", AppState.bookTitle);
        assertEquals(3, page.pages.size());
        assertEquals("第1页/3", text(page.rootView, R.id.tvTitle));
        BookPage first = page.pages.get(0);
        assertEquals(2, first.lines.size());
        assertEquals("She found some wheat.", first.lines.get(1).text);
        assertEquals("她发现了一些麦子。", first.lines.get(1).translation);
        // the page reads its sentences in order, then stops at the first again
        AppDriver.waitFor(() -> first.adapter != null && first.adapter.textPlayer != null && first.adapter.textPlayer.isPlaying());
        // Three seconds of looper time lets both sentences of page one finish, and the text player
        // is then no longer playing.
        idle(3000);
        assertFalse(first.adapter.textPlayer.isPlaying());

        ListView list = page.pageViews.get(0).findViewById(R.id.lvTextlist);
        AppDriver.waitFor(() -> list.getChildCount() == 2);
        // Clicking a row's ll1 selects that sentence and plays its own clip; for the second line
        // that is hb101_p1_s2.mp3.
        list.getChildAt(1).findViewById(R.id.ll1).performClick();
        assertEquals(1, first.adapter.selectedIndex);
        assertTrue(first.adapter.player.isPlaying());
        assertTrue(PLAYED.contains(audio("hb101_p1_s2.mp3")));

        BookPage.PageLine line = first.lines.get(1);
        // Recording ends on a timer, so waiting for graded covers stopping, scoring and the start
        // of playback.
        list.getChildAt(1).findViewById(R.id.record_iv).performClick();
        assertTrue(line.recording);
        // the recording stops after len/12+2 s, is scored (21) and played back
        AppDriver.waitFor(() -> line.graded);
        assertFalse(line.recording);
        assertTrue(line.finished);
        assertEquals(100, line.score);
        assertTrue(line.recordPath.startsWith(MainApp.filesDir + "/book1/101/hbrecord/"));
        // A WAV header is 44 bytes, so a longer file holds recorded samples.
        assertTrue(new File(line.recordPath).length() > 44);
        assertTrue(line.playing);
        idle(100);
        View row = list.getChildAt(1);
        // At 100 points the row shows score_ll and iv_s6 and hides iv_s1; the quiet test at 0
        // shows iv_s4 and iv_s1 instead.
        assertEquals(View.VISIBLE, row.findViewById(R.id.score_ll).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_s6).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_s1).getVisibility());
        // the play icon pauses the recording and plays it again
        row.findViewById(R.id.hf_iv).performClick();
        assertFalse(line.playing);
        list.getChildAt(1).findViewById(R.id.hf_iv).performClick();
        assertTrue(line.playing);

        // only the last page offers the word list
        ViewPager pager = page.rootView.findViewById(R.id.vpHBMain);
        // Jumps to the last page without smooth scrolling; only the third page's view shows
        // btWordlist, while rlWordlist on page one stays gone.
        pager.setCurrentItem(2, false);
        idle(100);
        assertEquals("第3页/3", text(page.rootView, R.id.tvTitle));
        assertTrue(page.pages.get(0).active);
        assertEquals(View.GONE, page.pageViews.get(0).findViewById(R.id.rlWordlist).getVisibility());
        View wordlistButton = page.pageViews.get(2).findViewById(R.id.btWordlist);
        assertTrue(wordlistButton.isShown());
        wordlistButton.performClick();
        AppDriver.waitFor(() -> main.state instanceof hbWordList && ((hbWordList) main.state).words != null);
        // leaving saved the page
        assertEquals(2, AppState.lastIndex);
    }

    @Test
    public void aQuietRecordingScoresLowWithOneStar() {
        // A quiet source drives the score to 0.
        AppDriver.microphone(false);
        MainActivity main = books();
        hbMain page = read(main);
        BookPage first = page.pages.get(0);
        ListView list = page.pageViews.get(0).findViewById(R.id.lvTextlist);
        AppDriver.waitFor(() -> list.getChildCount() == 2);
        BookPage.PageLine line = first.lines.get(0);
        list.getChildAt(0).findViewById(R.id.record_iv).performClick();
        AppDriver.waitFor(() -> line.graded);
        assertEquals(0, line.score);
        idle(100);
        View row = list.getChildAt(0);
        // A 0 score selects a different set of icons from a 100 score: iv_s4 and iv_s1 visible,
        // iv_s5 gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_s4).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_s1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_s5).getVisibility());
    }

    // ---- 3. the words ----

    @Test
    public void theWordListShowsTheBooksWordsAndStudiesFromTheTappedOneOrTheFirst() {
        MainActivity main = books();
        read(main);
        hbWordList list = wordList(main);
        // Book 101 has six words; each row shows the English in tv and the translation in tv2.
        assertEquals(6, list.words.size());
        ListView lv = list.rootView.findViewById(R.id.lvWordlist);
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("wheat", text(row, R.id.tv));
        assertEquals("小麦", text(row, R.id.tv2));
        // Row index 2 opens the third word, and the title counts from one: 第3/6个.
        lv.performItemClick(null, 2, 2);
        hbWordMain card = waitPage(main, hbWordMain.class);
        assertEquals("bread", text(card.rootView, R.id.tvWorden));
        assertEquals("趣背单词（第3/6个）", text(card.rootView, R.id.tvTitle));

        card.rootView.findViewById(R.id.ivBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof hbWordList && ((hbWordList) main.state).words != null);
        // btStudy starts at the first word no matter which row was tapped before.
        main.state.rootView.findViewById(R.id.btStudy).performClick();
        card = waitPage(main, hbWordMain.class);
        assertEquals("hen", text(card.rootView, R.id.tvWorden));
        assertEquals("趣背单词（第1/6个）", text(card.rootView, R.id.tvTitle));
    }

    /** From the reading page, the word card of word `index`. */
    private static hbWordMain card(MainActivity main, int index) {
        // Goes through the reading page because the word list is reached from its llMenu.
        read(main);
        hbWordList list = wordList(main);
        ListView lv = list.rootView.findViewById(R.id.lvWordlist);
        lv.performItemClick(null, index, index);
        return waitPage(main, hbWordMain.class);
    }

    private static int clip(int block, char letter) {
        // Entries of ResourceTables.offsets bound each letter clip, 26 per block, so a clip's
        // length is the next entry minus its own; for block 2 and 'H', k = 2 * 26 + 7 = 59, giving
        // offsets[60] - offsets[59].
        int k = block * 26 + letter - 'A';
        return ResourceTables.offsets[k + 1] - ResourceTables.offsets[k];
    }

    // ---- 4. the word card ----

    @Test
    public void theWordCardSpellsTheLetterSoundsThenPlaysTheWordAndShowsItsPicture() {
        MainActivity main = books();
        hbWordMain card = card(main, 0);
        assertEquals("/hen/", text(card.rootView, R.id.tvPhonetic));
        // h and e from the second block, the final n from the fourth (ResourceTables.offsets)
        File temp = new File(MainApp.filesDir + "/TempLetter");
        AppDriver.waitFor(temp::exists);
        // TempLetter joins the three clips back to back, so its length equals the sum of their
        // lengths.
        assertEquals(clip(2, 'H') + clip(2, 'E') + clip(3, 'N'), temp.length());
        // the letters play, then the word itself
        AppDriver.waitFor(() -> PLAYED.contains(audio("hbw_hen.mp3")));
        // audioReady is checked after the word's own audio has been opened.
        assertTrue(card.audioReady);
        AppDriver.waitFor(() -> ((ImageView) card.rootView.findViewById(R.id.ivWord)).getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(MainApp.filesDir + "/book1/img/hbw_hen.png").length() > 0);

        // the settings dialog saves both switches on OK
        card.rootView.findViewById(R.id.ivMenu).performClick();
        // The latest dialog is the one ivMenu just opened; switching swLetterSound off and
        // pressing OK writes HBLetterSound false while HBWordAnimate stays true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Switch letters = dialog.findViewById(R.id.swLetterSound);
        assertTrue(letters.isChecked());
        letters.setChecked(false);
        dialog.findViewById(R.id.btOK).performClick();
        assertFalse(dialog.isShowing());
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("HBLetterSound", true));
        assertTrue(prefs.getBoolean("HBWordAnimate", false));

        // on to reading the word
        card.rootView.findViewById(R.id.btNxt).performClick();
        hbWordRead readPage = waitPage(main, hbWordRead.class);
        assertEquals("hen", text(readPage.rootView, R.id.tvWorden));
    }

    @Test
    public void withoutLetterSoundsTheCardPlaysTheWordAtOnceAndPrevGoesBack() {
        // commit writes synchronously, so the setting is in place before the app launches and the
        // card reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                .putBoolean("HBLetterSound", false).commit();
        MainActivity main = books();
        hbWordMain card = card(main, 1);
        AppDriver.waitFor(() -> PLAYED.contains(audio("hbw_wheat.mp3")));
        assertTrue(card.audioReady);
        // With letter sounds off, no TempLetter file is written and the word's audio is what
        // plays.
        assertFalse(new File(MainApp.filesDir + "/TempLetter").exists());
        card.rootView.findViewById(R.id.btPre).performClick();
        // btPre produces a new card object, so the wait requires a page other than card before it
        // reads the first word.
        AppDriver.waitFor(() -> main.state != card && main.state instanceof hbWordMain && main.state.rootView != null);
        assertEquals("hen", text(main.state.rootView, R.id.tvWorden));
        assertEquals(0, AppState.currentIndex);
    }

    // ---- 5. reading the word ----

    @Test
    public void readingTheWordRecordsPlaysBackAndShowsTheScore() {
        AppDriver.microphone(true);
        MainActivity main = books();
        hbWordMain card = card(main, 0);
        card.rootView.findViewById(R.id.btNxt).performClick();
        hbWordRead page = waitPage(main, hbWordRead.class);
        // The reading page keeps the card's counter: first of six words.
        assertEquals("单词读音（第1/6个）", text(page.rootView, R.id.tvTitle));
        page.rootView.findViewById(R.id.rlRecord).performClick();
        // As the assertions use it, playState is 1 right after the record tap, 3 while the
        // recording plays back and 0 when idle.
        assertEquals(1, page.playState);
        AppDriver.waitFor(() -> page.scoreShown);
        assertEquals("得分：100.0", text(page.rootView, R.id.tvScore));
        assertEquals("读得很好！", text(page.rootView, R.id.tvComment));
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(((ImageView) page.rootView.findViewById(R.id.ivShield5)).getDrawable()).getCreatedFromResId());
        // The recording path joins the book's audio folder, the settings' userId and a fixed
        // suffix.
        String recording = MainApp.filesDir + "/book1/audio/" + MainApp.settings.userId + "_10101.wav";
        assertTrue(new File(recording).length() > 44);
        // the recording plays back once, then on a tap
        AppDriver.waitFor(() -> page.playbackDone && page.playState == 0);
        page.rootView.findViewById(R.id.rlPlayRecord).performClick();
        assertEquals(3, page.playState);
        assertEquals(R.id.rlPlayRecord, page.pendingViewId);
        assertTrue(page.mediaPlayer.isPlaying());
        // a recording that no longer opens is not played: the page stays idle
        AppDriver.waitFor(() -> page.playState == 0);
        // addException makes the shadow player throw on that source; the tap then leaves playState
        // at 0, and ivPlayrecord's drawable stays at level 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording), new IOException("unreadable"));
        page.rootView.findViewById(R.id.rlPlayRecord).performClick();
        assertEquals(0, page.playState);
        assertEquals(1, ((ImageView) page.rootView.findViewById(R.id.ivPlayrecord)).getDrawable().getLevel());
    }

    // ---- 6. spelling ----

    private static hbWordWrite spell(MainActivity main, int index) {
        // Reaches the spelling page by pressing btNxt on the card and again on the reading page.
        hbWordMain card = card(main, index);
        card.rootView.findViewById(R.id.btNxt).performClick();
        hbWordRead read = waitPage(main, hbWordRead.class);
        read.rootView.findViewById(R.id.btNxt).performClick();
        return waitPage(main, hbWordWrite.class);
    }

    private static void type(hbWordWrite page, String letters) {
        // Searches every row of tiles for one whose text is the letter; if several match, the last
        // one found is tapped, and a missing letter fails with its name.
        LinearLayout rows = page.rootView.findViewById(R.id.llLetters);
        for (char c : letters.toCharArray()) {
            View tile = null;
            for (int r = 0; r < rows.getChildCount(); r++) {
                LinearLayout row = (LinearLayout) rows.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (((TextView) row.getChildAt(i)).getText().toString().equals(String.valueOf(c))) tile = row.getChildAt(i);
                }
            }
            assertNotNull("tile " + c, tile);
            tap(tile);
        }
    }

    @Test
    public void spellingTheWordRightAndWrongScoresEachAndNextGoesToTheNextWord() {
        MainActivity main = books();
        hbWordWrite page = spell(main, 0);
        View root = page.rootView;
        // Each letter shows as "_ " until typed, so a three-letter word starts as "_ _ _ ".
        assertEquals("_ _ _ ", text(root, R.id.tvWorden));
        type(page, "hen");
        assertEquals("h e n ", text(root, R.id.tvWorden));
        // Three right letters give 100.0, the full-marks comment, and ivShield5 set to
        // ic_shield_full_d.
        tap(root.findViewById(R.id.btOK));
        assertEquals("得分：100.0", text(root, R.id.tvScore));
        assertEquals("太棒了，满分！", text(root, R.id.tvComment));
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(((ImageView) root.findViewById(R.id.ivShield5)).getDrawable()).getCreatedFromResId());
        // after a score only the taps since count: the last letter taken back and typed wrong
        tap(root.findViewById(R.id.btDel));
        // Delete removes the final n and typing h makes "heh", two of three letters right.
        type(page, "h");
        tap(root.findViewById(R.id.btOK));
        assertEquals("得分：66.7", text(root, R.id.tvScore));

        // wrong: the first letter is off (delete takes back the last letter, clear starts over)
        tap(root.findViewById(R.id.btClear));
        assertEquals("_ _ _ ", text(root, R.id.tvWorden));
        type(page, "ne");
        tap(root.findViewById(R.id.btDel));
        assertEquals("n _ _ ", text(root, R.id.tvWorden));
        tap(root.findViewById(R.id.btClear));
        type(page, "nen");
        // Clear starts the tap count over, so "nen" is three taps with two letters right: 100 * 2
        // / 3 = 66.67, shown to one decimal as 66.7.
        tap(root.findViewById(R.id.btOK));
        // 2 of 3 right in 3 taps
        assertEquals("得分：66.7", text(root, R.id.tvScore));
        assertEquals("不错，还可以更好！", text(root, R.id.tvComment));
        // At this score ivShield3 gets ic_shield_full_d and ivShield4 ic_shield_full_u, so the
        // shields set track the score.
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(((ImageView) root.findViewById(R.id.ivShield3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_shield_full_u, shadowOf(((ImageView) root.findViewById(R.id.ivShield4)).getDrawable()).getCreatedFromResId());
        // a peek counts as a tap and lowers the next score
        tap(root.findViewById(R.id.btClear));
        type(page, "hen");
        // peeking shows the word for 3 s
        TextView spy = root.findViewById(R.id.tvSpy);
        spy.performClick();
        assertEquals("hen", spy.getText().toString());
        // The peek reverts to 点此偷看 after three seconds, and 3100 ms goes just past that.
        idle(3100);
        assertEquals("点此偷看", spy.getText().toString());
        tap(root.findViewById(R.id.btOK));
        // 3 of 3 right, 3 taps and a peek: 100 * 3 / 4
        assertEquals("得分：75.0", text(root, R.id.tvScore));

        // btNxt moves on to the next word's card, with currentIndex now 1.
        root.findViewById(R.id.btNxt).performClick();
        hbWordMain next = waitPage(main, hbWordMain.class);
        assertEquals(1, AppState.currentIndex);
        assertEquals("wheat", text(next.rootView, R.id.tvWorden));
    }

    @Test
    public void theLastWordEndsAtTheWordList() {
        MainActivity main = books();
        hbWordWrite page = spell(main, 5);
        // On the last word, index 5, btNxt reads 结束 and goes back to the word list instead of to
        // another card.
        assertEquals("结束", ((Button) page.rootView.findViewById(R.id.btNxt)).getText().toString());
        page.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof hbWordList);
    }

    // ---- 7. the matching game ----

    private static hbGameLink game(MainActivity main) {
        read(main);
        hbWordList list = wordList(main);
        // The game is started from the word list's btPlay.
        list.rootView.findViewById(R.id.btPlay).performClick();
        return waitPage(main, hbGameLink.class);
    }

    /**
     * Collects the CardItem tag of each cell in each row of llLinkItem; cells whose tag is not a
     * CardItem are skipped.
     */
    private static List<hbGameLink.CardItem> cards(hbGameLink page) {
        List<hbGameLink.CardItem> cards = new ArrayList<>();
        LinearLayout rows = page.rootView.findViewById(R.id.llLinkItem);
        for (int r = 0; r < rows.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getTag() instanceof hbGameLink.CardItem) cards.add((hbGameLink.CardItem) row.getChildAt(i).getTag());
            }
        }
        return cards;
    }

    /** Matches every pair; with `miss`, first tries one wrong pair. */
    private static void play(hbGameLink page, boolean miss) {
        List<hbGameLink.CardItem> cards = cards(page);
        if (miss) {
            // Cards 0 and 2 form a wrong pair: both go to state 4, and after 600 ms of looper time
            // card 0 is back in state 0.
            tap(cards.get(0).cellView);
            tap(cards.get(2).cellView);
            assertEquals(4, cards.get(0).state);
            idle(600);
            assertEquals(0, cards.get(0).state);
        }
        // Pairs cards by equal text: for each card still in state 0, it taps that card and then
        // the first other state-0 card with the same text; a card whose state has changed is
        // skipped.
        for (hbGameLink.CardItem card : cards) {
            if (card.state != 0) continue;
            for (hbGameLink.CardItem other : cards) {
                if (other != card && other.state == 0 && other.text.equals(card.text)) {
                    tap(card.cellView);
                    tap(other.cellView);
                    break;
                }
            }
        }
    }

    private static Dialog finishDialog() {
        // Requiring btNext tells the finish dialog apart from any earlier dialog that may still be
        // the latest.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btNext) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theMatchingGamePairsWordsAndItsFinishOffersAnotherGameOrTheWordList() {
        MainActivity main = books();
        hbGameLink page = game(main);
        assertEquals(12, cards(page).size());
        assertEquals("正确率  --", text(page.rootView, R.id.tvRate));
        play(page, true);
        // One miss plus six matches gives 6 right out of 7 tries: 6 / 7 = 85.71%.
        assertEquals(6, page.correctCount);
        assertEquals(7, page.totalCount);
        Dialog dialog = finishDialog();
        assertEquals("正确率  85.71%", text(dialog.findViewById(android.R.id.content), R.id.tvRate));
        assertTrue(text(dialog.findViewById(android.R.id.content), R.id.tvTime).startsWith("用时  0:"));
        assertEquals("我还要玩", ((Button) dialog.findViewById(R.id.btNext)).getText().toString());

        // play again: a new game from the start
        dialog.findViewById(R.id.btNext).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.state == page);
        assertEquals(0, page.totalCount);
        assertEquals("正确率  --", text(page.rootView, R.id.tvRate));
        assertEquals(12, cards(page).size());

        // finish again, then back to the word list
        play(page, false);
        Dialog again = finishDialog();
        assertEquals("正确率  100.00%", text(again.findViewById(android.R.id.content), R.id.tvRate));
        // btBack on the second finish dialog leaves the game for the word list.
        again.findViewById(R.id.btBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof hbWordList);
    }
}
