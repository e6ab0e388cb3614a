/*
 * Drives the word-study pages of the real MainActivity under Robolectric, against a stub server
 * that AppDriver starts once for the class. units() launches the app on book 1 and taps the home
 * grid's first item. list() and study() build on it, so every test starts from a fresh launch and
 * reaches its page by real clicks. Each test then polls the shared static main's state with
 * AppDriver.waitFor until the expected page appears. WordCalls is reset before each test, and book
 * 1 is made unbought after each, so tests do not depend on run order.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.word.WordList;
import com.nordetor.mjgzyytbx.word.WordMain;
import com.nordetor.mjgzyytbx.word.WordUnit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.book.model.BookDetail;
import com.nordetor.mjgzyytbx.danci.WordBook;
import com.nordetor.mjgzyytbx.word.WordExercise1;
import com.nordetor.mjgzyytbx.word.WordExercise2;
import com.nordetor.mjgzyytbx.word.WordFinish;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Switch;
import org.robolectric.shadows.ShadowPopupMenu;
import com.nordetor.mjgzyytbx.word.WordRead;
import com.nordetor.mjgzyytbx.word.WordWrite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import stubserver.WordCalls;

/** Word study (home 单词学习): units, word list, card, read aloud, spelling, result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // a picture still being saved decodes to null, as on a device
public class WordStudyTest {

    /**
     * Runs once before any test, so every launch below reaches a stub server that is already up.
     */
    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @org.junit.Before
    public void noResultsYet() {
        // Runs before each test so the WordCalls state left by an earlier test never carries into
        // the next one.
        WordCalls.reset();
    }

    @After
    public void unpaid() {
        // aLockedUnitOpensTheBuyPromptAndABoughtOneItsWords marks book 1 bought. Undoing it after
        // every test keeps the locked-unit and buy-prompt checks in the other tests true whatever
        // the order.
        StubServer.setBought(1, false);
    }

    /**
     * Set by each units() call and read by every helper and test through its state field, which
     * holds the page currently shown. It is static so the static helpers can share it.
     */
    static MainActivity main;

    /** From the start to the word units, through the home grid's first item. */
    static WordUnit units() {
        // Intents left from the last run (the permission request) are not the app's next page.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // Book 1 is chosen before launch, so MainApp.currentBook is the stub's book 1. Its unit
        // list arrives later, so the grid must not be clicked until unitList is set.
        AppDriver.chooseBook(1);
        main = AppDriver.launchTo(MainActivity.class);
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        GridView grid = main.findViewById(R.id.gvFunctions);
        // The grid's first item is word study. The wait that follows holds until the unit page
        // exists and has its adapter, which its grid needs before it can be clicked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppDriver.waitFor(() -> main.state instanceof WordUnit && ((WordUnit) main.state).adapter != null);
        return (WordUnit) main.state;
    }

    /** Opens unit n of the grid and waits for its words. */
    static WordList list(int n) {
        WordUnit u = units();
        // The view is null and only the position matters: n is the unit index, with 0 the free
        // unit and 1 a locked one in the stub book.
        u.gridView.performItemClick(null, n, n);
        // Besides the adapter, the wait needs the page's popupWindow to be null, so callers never
        // act while that popup is still up.
        AppDriver.waitFor(() -> main.state instanceof WordList && ((WordList) main.state).wordAdapter != null
                && ((WordList) main.state).popupWindow == null);
        return (WordList) main.state;
    }

    static String texts(android.view.View v) {
        // Joins with newlines every text AppDriver.texts collects under v, so an assertion can
        // look for a substring anywhere in a cell or row. A view with no text gives an empty
        // string.
        List<String> out = new ArrayList<>();
        AppDriver.texts(v, out);
        return String.join("\n", out);
    }

    @Test
    public void theUnitsShowTheirProgressAndAFreeUnitOpensItsWords() {
        WordUnit u = units();
        // The stub's book 1 has four units.
        assertEquals(4, u.gridView.getAdapter().getCount());
        // 免费 shows with a free unit's cover, and never on a locked unit
        AppDriver.waitFor(() -> texts(u.gridView.getAdapter().getView(0, null, u.gridView)).contains("免费"));
        // A null convertView makes the adapter build a fresh cell on each call, so this reads the
        // cell as it is drawn now.
        String unit = texts(u.gridView.getAdapter().getView(0, null, u.gridView));
        // "0/3" means none of unit 0's three words done, the same three rows the list shows below.
        assertTrue(unit, unit.contains("开学第一课") && unit.contains("0/3"));
        assertFalse(texts(u.gridView.getAdapter().getView(1, null, u.gridView)).contains("免费"));
        // A failed word reply shows its message, and the page's own back arrow still leaves.
        StubServer.failNext(110, "网络繁忙");
        u.gridView.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> "网络繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // The back arrow is looked up on whatever page is current, so this still works while the
        // failed word list is showing.
        main.state.rootView.findViewById(R.id.ivBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordUnit);
        // list(0) relaunches from the start, so the failed request above leaves nothing behind.
        WordList l = list(0);
        ListView lv = l.wordListView;
        assertEquals(3, lv.getAdapter().getCount());
        String row = texts(lv.getAdapter().getView(1, null, lv));
        assertTrue(row, row.contains("book") && row.contains("[bʊk]n. 书 v. 预订"));
        assertEquals("Welcome Unit", l.titleView.getText().toString());
        // A row's button plays the word's downloaded audio.
        View play = lv.getAdapter().getView(2, null, lv).findViewById(R.id.ivclickplay);
        // The tag is the audio path under MainApp.filesDir. Row 2 is "cat", so the path ends in
        // cat.mp3.
        assertEquals(MainApp.filesDir + "/book1/audio/cat.mp3", play.getTag());
        play.performClick();
        assertTrue(l.mediaPlayer.isPlaying());
    }

    @Test
    public void aLockedUnitOpensTheBuyPromptAndABoughtOneItsWords() {
        WordUnit u = units();
        // Unit 1 is locked: the click shows the buy dialog and the page stays on the units.
        u.gridView.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(main.state instanceof WordUnit);
        // The purchase is set before the dialog is dismissed, so the relaunch in list(1) finds the
        // unit bought and opens its two words.
        StubServer.setBought(1, true);
        dialog.dismiss();
        WordList l = list(1);
        assertEquals(2, l.wordListView.getAdapter().getCount());
    }

    /** Opens word `index` of unit 0 in a study mode through the list's mode button (a second tap opens it). */
    static <T> T study(int buttonId, Class<T> page, int index) {
        WordList l = list(0);
        // For word 0 the mode button is tapped once, and tapped again only if the page has not
        // opened yet. Any other index needs one tap to set the mode and then a click on that row.
        // For example, study(R.id.btDictation, WordWrite.class, 2) taps btDictation once, then
        // clicks row 2, which is "cat".
        if (index == 0) {
            l.rootView.findViewById(buttonId).performClick();
            if (!page.isInstance(main.state)) l.rootView.findViewById(buttonId).performClick();
        } else {
            l.rootView.findViewById(buttonId).performClick();
            if (buttonId == R.id.btStudy) { /* mode 0 is already chosen */ } else { /* chosen now */ }
            l.wordListView.performItemClick(null, index, index);
        }
        // page.isInstance and page.cast stand in for the generic type T, which cannot be checked
        // at runtime.
        AppDriver.waitFor(() -> page.isInstance(main.state));
        return page.cast(main.state);
    }

    /** A finger down and up on a view, as the spelling tiles and buttons read it. */
    static void tap(View v) {
        // Both events share the down time t, and the up event comes 10 ms later at (1, 1) inside
        // the view. They are dispatched straight to the view because these controls read raw
        // touches rather than clicks.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void tapLetter(WordWrite w, String letter) {
        LinearLayout letters = w.rootView.findViewById(R.id.llLetters);
        // Walks the rows of llLetters in order and taps the first tile, row by row, whose text
        // equals letter. If no tile matches, the AssertionError fails the test.
        for (int i = 0; i < letters.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) letters.getChildAt(i);
            for (int j = 0; j < line.getChildCount(); j++) {
                TextView tile = (TextView) line.getChildAt(j);
                if (tile.getText().toString().equals(letter)) {
                    tap(tile);
                    return;
                }
            }
        }
        throw new AssertionError("no tile " + letter);
    }

    @Test
    public void theWordCardShowsTheWordPlaysItSpelledAndGoesOnToReadAloud() {
        // Word 1 of unit 0 is "book". The card shows its phonetic line and the examples for both
        // meanings.
        WordMain m = study(R.id.btStudy, WordMain.class, 1);
        View root = m.rootView;
        assertEquals("book", ((TextView) root.findViewById(R.id.tvWorden)).getText().toString());
        assertEquals("[bʊk]", ((TextView) root.findViewById(R.id.tvPhonetic)).getText().toString());
        String examples = texts(root.findViewById(R.id.llExample));
        assertTrue(examples, examples.contains("这是我的英语书。") && examples.contains("v. 预订") && examples.contains("我想预订一个房间。"));
        // The word's audio plays on opening, spelled first from the letter clips.
        File spelled = new File(MainApp.filesDir + "/TempLetter");
        // The spelled clip is written in the background, so the test waits for the file and then
        // checks that it is not empty.
        AppDriver.waitFor(spelled::exists);
        assertTrue(spelled.length() > 0);
        // btNxt moves the card on to the read-aloud page for the same word.
        root.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordRead);
        assertEquals("book", ((TextView) main.state.rootView.findViewById(R.id.tvWorden)).getText().toString());
    }

    @Test
    public void readingAloudIsScoredFromTheRecordingAndANewBestSubmitted() {
        // A loud microphone, not yet allowed: the page asks for it first.
        AppDriver.microphone(true);
        // The microphone gives loud input but the permission is refused, so the first record tap
        // must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Word 0 is "apple", and btFollow opens read-aloud mode.
        WordRead r = study(R.id.btFollow, WordRead.class, 0);
        // Follow mode plays the word first; recording starts once it has ended, even when it
        // ends while the page is away.
        assertEquals(3, r.playState);
        // Pausing while the word plays, then waiting for the player to stop, checks that the end
        // of playback seen while paused still lets the page reach playState 0 after onResume.
        r.onPause();
        AppDriver.waitFor(() -> !r.mediaPlayer.isPlaying());
        r.onResume();
        AppDriver.waitFor(() -> r.playState == 0);
        // The next word was read and written, scoring 0.3 each: not a word done.
        BookDetail weak = MainApp.currentBook.currentUnit.m_wordlist.get(1);
        weak.studyCount = weak.listenCount = 3;
        weak.star1Count = weak.star2Count = 0;
        // The microphone is asked for; refused, the page says so and a later tap asks again.
        r.rootView.findViewById(R.id.rlRecord).performClick();
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        // The record tap asked for RECORD_AUDIO through the activity.
        assertEquals(asked[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // With a rationale allowed, a denied result (delivered straight to the activity with
        // request code 9) shows the refusal toast and leaves the page idle at playState 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        main.onRequestPermissionsResult(9, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, r.playState);
        // The rationale flag is cleared before the second tap, and that tap must still ask again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        r.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(asked[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, recording runs on the ShadowAudioRecord input set up by
        // AppDriver.microphone(true), and the score text comes in later.
        main.onRequestPermissionsResult(9, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        AppDriver.waitFor(() -> r.scoreText.getText().toString().startsWith("得分："));
        assertEquals("得分：100.0", r.scoreText.getText().toString());
        assertEquals(View.VISIBLE, r.shieldLayout.getVisibility());
        // Word 0 now holds studyCount 1000 and star1Count 5. donecount stays 0 because word 1 was
        // given 3 in both counts and no stars above.
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).studyCount);
        assertEquals(5, MainApp.currentBook.currentUnit.m_wordlist.get(0).star1Count);
        assertEquals(0, MainApp.currentBook.currentUnit.donecount);
        String wav = MainApp.filesDir + "/book1/audio/1_1001.wav";
        // A WAV file longer than its usual 44-byte header shows that audio samples were written.
        assertTrue(new File(wav).length() > 44);
        // a recording that no longer opens is not played: the page stays idle
        AppDriver.waitFor(() -> r.playState == 0);
        // ShadowMediaPlayer throws this IOException when the player is given the recording's path,
        // so the play tap fails to open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav), new IOException("unreadable"));
        r.rootView.findViewById(R.id.rlPlayRecord).performClick();
        assertEquals(0, r.playState);
        // Level 1 on ivPlayrecord is the icon state the page shows after the failed play.
        assertEquals(1, ((ImageView) r.rootView.findViewById(R.id.ivPlayrecord)).getDrawable().getLevel());
        // The result is the server's now: a fresh word list brings it back.
        MainApp.currentBook.currentUnit.m_wordlist = null;
        WordList l = list(0);
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).studyCount);
        // Clears the microphone source so a later test does not record this loud input.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aSpellingAnsweredWrongThenRightIsGradedWithShields() {
        // Word 0 is "apple", so the answer has five letters.
        WordWrite w = study(R.id.btDictation, WordWrite.class, 0);
        // "eeeee" against "apple" matches only the last position: 1 of 5 letters is 20.0.
        for (int i = 0; i < 5; i++) tapLetter(w, "e");
        tap(w.rootView.findViewById(R.id.btOK));
        assertEquals("得分：20.0", w.scoreText.getText().toString());
        // btClear empties the answer so the second attempt is graded from scratch.
        tap(w.rootView.findViewById(R.id.btClear));
        for (String c : new String[]{"a", "p", "p", "l", "e"}) tapLetter(w, c);
        tap(w.rootView.findViewById(R.id.btOK));
        assertEquals("得分：100.0", w.scoreText.getText().toString());
        // The best score so far is shown apart from this attempt's score.
        assertEquals("本人最高得分：100.0", w.historyScoreText.getText().toString());
        assertEquals(1000, w.currentWord.listenCount);
        // A perfect spelling writes listenCount 1000 and star2Count 5 on the current word.
        assertEquals(5, w.currentWord.star2Count);
    }

    @Test
    public void aSpellingLeftUnfinishedScoresOnlyItsRightLetters() {
        WordWrite w = study(R.id.btDictation, WordWrite.class, 0);
        // Only "a" is entered. It matches the first letter of "apple", so 1 of 5 is again 20.0.
        tapLetter(w, "a");
        tap(w.rootView.findViewById(R.id.btOK));
        assertEquals("得分：20.0", w.scoreText.getText().toString());
    }

    @Test
    public void theUnitResultRevealsItsStarsAndALockedNextUnitOpensTheBuyPrompt() {
        // Row 2, "cat", is the unit's last word, so the next button reads 结束 instead of moving to
        // another word.
        WordWrite w = study(R.id.btDictation, WordWrite.class, 2);
        assertEquals("cat", w.currentWord.word);
        assertEquals("结束", w.nextButton.getText().toString());
        for (String c : new String[]{"c", "a", "t"}) tapLetter(w, c);
        // Finishing the last word opens the unit result page.
        w.nextButton.performClick();
        AppDriver.waitFor(() -> main.state instanceof WordFinish);
        WordFinish f = (WordFinish) main.state;
        assertEquals("恭喜完成本单元！", ((TextView) f.rootView.findViewById(R.id.tvWorden)).getText().toString());
        // The star drawable's level is set some time after the page opens, so the test polls for
        // level 1.
        AppDriver.waitFor(() -> f.writeStar1.getDrawable().getLevel() == 1);
        // The next unit is locked: the buy prompt opens and the unit stays.
        f.nextButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(main.state == f);
        assertEquals(101, MainApp.currentBook.currentUnit._id);
        dialog.dismiss();
        // The word menu lists the unit's words and opens the chosen one.
        f.rootView.findViewById(R.id.ivMenu).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(1);
        assertEquals("book", item.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppDriver.waitFor(() -> main.state instanceof WordMain);
        assertEquals("book", ((TextView) main.state.rootView.findViewById(R.id.tvWorden)).getText().toString());
    }

    @Test
    public void aWordAddedFromSpellingShowsInTheWordBookAndIsStudiedFromThere() {
        // Word 1 is "book", and btAddword adds it to the word book. The toast confirms it.
        WordWrite w = study(R.id.btDictation, WordWrite.class, 1);
        w.rootView.findViewById(R.id.btAddword).performClick();
        AppDriver.waitFor(() -> "添加单词“book”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Goes home through the nav controller, then opens the word book from llWordBook.
        main.navController.navigate(R.id.id_home, null, null);
        AppDriver.waitFor(() -> main.state instanceof com.nordetor.mjgzyytbx.main.HomeFragment);
        main.findViewById(R.id.llWordBook).performClick();
        // The word book must have its adapter and no popup before its list is read.
        AppDriver.waitFor(() -> main.state instanceof WordBook && ((WordBook) main.state).popupWindow == null
                && ((WordBook) main.state).wadpt != null);
        WordBook b = (WordBook) main.state;
        ListView lv = b.rootView.findViewById(R.id.lvWords);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertTrue(texts(row).contains("book"));
        assertTrue(((String) row.findViewById(R.id.ivclickplay).getTag()).endsWith("/book.mp3"));
        // The row's picture loads later, so the test waits for a drawable.
        AppDriver.waitFor(() -> ((ImageView) row.findViewById(R.id.ivWord)).getDrawable() != null);
        b.rootView.findViewById(R.id.btFollow).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordRead);
        WordRead r = (WordRead) main.state;
        assertEquals("book", r.wordEnText.getText().toString());
        // The read page's first audio icon carries the same file path that the word list uses for
        // "book".
        assertEquals(new File(MainApp.filesDir + "/book1/audio/book.mp3").getPath(), r.audioIcon0.getTag());
        // Removing it there empties the word book.
        AppDriver.waitFor(() -> r.playState == 0);
        r.rootView.findViewById(R.id.btAddword).performClick();
        AppDriver.waitFor(() -> "移出单词“book”成功。".equals(ShadowToast.getTextOfLatestToast()));
        // The next button here returns to the word book, whose title then reports that it is
        // empty.
        r.nextButton.performClick();
        AppDriver.waitFor(() -> main.state instanceof WordBook && ((WordBook) main.state).popupWindow == null);
        AppDriver.waitFor(() -> ((TextView) main.state.rootView.findViewById(R.id.tvTitle)).getText().toString().startsWith("您尚未添加单词到单词本"));
    }

    @Test
    public void theSettingsDialogTurnsLetterSoundOffAndReviewModeMovesOnByItself() {
        WordList l = list(0);
        l.rootView.findViewById(R.id.ivMenu).performClick();
        // The menu opens the settings dialog: letter sound off, auto-next on, interval 1.
        Dialog d = ShadowDialog.getLatestDialog();
        ((Switch) d.findViewById(R.id.swLetterSound)).setChecked(false);
        ((Switch) d.findViewById(R.id.swAutonext)).setChecked(true);
        ((SeekBar) d.findViewById(R.id.sbInterval)).setProgress(1);
        // OK saves to MainApp.settings and to the "YSMJFiles" shared preferences under
        // "LetterSound".
        d.findViewById(R.id.btOK).performClick();
        assertFalse(MainApp.settings.letterSound);
        assertEquals(1, MainApp.settings.autoNextInterval);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", 0).contains("LetterSound"));
        // The spelled clip is deleted so the last check can tell whether any letter clip was
        // written again.
        new File(MainApp.filesDir + "/TempLetter").delete();
        // Two btRead taps, as in study() for word 0, open the card page at StudyingIndex 0.
        l.rootView.findViewById(R.id.btRead).performClick();
        l.rootView.findViewById(R.id.btRead).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordMain);
        assertEquals(0, MainApp.currentBook.currentUnit.StudyingIndex);
        // away, the page waits; back, it moves on
        WordMain first = (WordMain) main.state;
        // While paused, 30 seconds of main-looper time go by and the index stays 0. Auto-next runs
        // only once the page is resumed.
        first.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, MainApp.currentBook.currentUnit.StudyingIndex);
        first.onResume();
        // After resuming, the page moves on by itself to index 1, "book", without any tap.
        AppDriver.waitFor(() -> MainApp.currentBook.currentUnit.StudyingIndex == 1 && main.state instanceof WordMain
                && "book".equals(((TextView) main.state.rootView.findViewById(R.id.tvWorden)).getText().toString()));
        // With letter sound off, no TempLetter file is written for either word.
        assertFalse(new File(MainApp.filesDir + "/TempLetter").exists());
        // MainApp.settings is shared across tests, so letter sound is turned back on for the tests
        // that follow.
        MainApp.settings.letterSound = true;
    }

    @Test
    public void afterSpellingTheWordsOwnExercisesAreGradedAndLeadToTheNextWord() {
        WordMain m = study(R.id.btStudy, WordMain.class, 0);
        m.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordRead);
        WordRead r = (WordRead) main.state;
        // Inside a study run, the read and write pages show 继续 and lead on to the next step for
        // the same word.
        assertEquals("继续", r.nextButton.getText().toString());
        r.nextButton.performClick();
        AppDriver.waitFor(() -> main.state instanceof WordWrite);
        WordWrite w = (WordWrite) main.state;
        assertEquals("继续", w.nextButton.getText().toString());
        w.nextButton.performClick();
        // WordExercise2 is excluded so the wait cannot pass on the second exercise page.
        AppDriver.waitFor(() -> main.state instanceof WordExercise1 && !(main.state instanceof WordExercise2));
        WordExercise1 e1 = (WordExercise1) main.state;
        assertEquals("apple 的意思是", ((TextView) e1.rootView.findViewById(R.id.tvWorden)).getText().toString());
        e1.optionLayout.getChildAt(1).performClick();  // 香蕉: wrong
        assertTrue(e1.scoreText.getText().toString(), e1.scoreText.getText().toString().endsWith("得分：0.0"));
        // A wrong choice leaves both writePos and readPos at 0.
        assertEquals(0, e1.currentWord.writePos);
        assertEquals(0, e1.currentWord.readPos);
        e1.nextButton.performClick();
        AppDriver.waitFor(() -> main.state instanceof WordExercise2);
        WordExercise2 e2 = (WordExercise2) main.state;
        // The picture options carry their file names as content descriptions. Option 0,
        // apple_a.png, is the right one.
        assertEquals("apple_a.png", e2.optionLayout.getChildAt(0).getContentDescription());
        e2.optionLayout.getChildAt(0).performClick();
        // The right picture writes spellPos 1000 and listenPos 5, and the button changes to 下一个.
        assertEquals(1000, e2.currentWord.spellPos);
        assertEquals(5, e2.currentWord.listenPos);
        assertEquals("下一个", e2.nextButton.getText().toString());
        e2.nextButton.performClick();
        // The last exercise leads to the card for word 1, "book".
        AppDriver.waitFor(() -> main.state instanceof WordMain);
        assertEquals("book", ((TextView) main.state.rootView.findViewById(R.id.tvWorden)).getText().toString());
        // The results are on the server: a fresh list brings back exercise 1's zero and exercise 2's full marks.
        MainApp.currentBook.currentUnit.m_wordlist = null;
        list(0);
        assertEquals(0, MainApp.currentBook.currentUnit.m_wordlist.get(0).writePos);
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).spellPos);
    }
}
