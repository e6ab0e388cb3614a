package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordetor.mjgzyytbx.word.WordFinish;
import com.nordetor.mjgzyytbx.word.WordRead;
import com.nordetor.mjgzyytbx.word.WordWrite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Word study (home 单词学习): units, word list, card, read aloud, spelling, result. */
@RunWith(RobolectricTestRunner.class)
public class WordStudyTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @org.junit.Before
    public void images() {
        // A picture being saved may be decoded half-written (Robolectric throws where a device gives null).
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(true);
    }

    @After
    public void unpaid() {
        StubServer.setBought(1, false);
    }

    static MainActivity main;

    /** From the start to the word units, through the home grid's first item. */
    static WordUnit units() {
        AppDriver.chooseBook(1);
        main = AppDriver.launchTo(MainActivity.class);
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        GridView grid = main.findViewById(R.id.gvFunctions);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppDriver.waitFor(() -> main.state instanceof WordUnit && ((WordUnit) main.state).adapter != null);
        return (WordUnit) main.state;
    }

    /** Opens unit n of the grid and waits for its words. */
    static WordList list(int n) {
        WordUnit u = units();
        u.gridView.performItemClick(null, n, n);
        AppDriver.waitFor(() -> main.state instanceof WordList && ((WordList) main.state).wordAdapter != null
                && ((WordList) main.state).popupWindow == null);
        return (WordList) main.state;
    }

    static String texts(android.view.View v) {
        List<String> out = new ArrayList<>();
        AppDriver.texts(v, out);
        return String.join("\n", out);
    }

    @Test
    public void theUnitsShowTheirProgressAndAFreeUnitOpensItsWords() {
        WordUnit u = units();
        assertEquals(4, u.gridView.getAdapter().getCount());
        WordList l = list(0);
        ListView lv = l.wordListView;
        assertEquals(3, lv.getAdapter().getCount());
        String row = texts(lv.getAdapter().getView(1, null, lv));
        assertTrue(row, row.contains("book") && row.contains("[bʊk]n. 书 v. 预订"));
        assertEquals("Welcome Unit", l.titleView.getText().toString());
    }

    @Test
    public void aLockedUnitOpensTheBuyPromptAndABoughtOneItsWords() {
        WordUnit u = units();
        u.gridView.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(main.state instanceof WordUnit);
        StubServer.setBought(1, true);
        dialog.dismiss();
        WordList l = list(1);
        assertEquals(2, l.wordListView.getAdapter().getCount());
    }

    @Test
    public void aFailedWordListReplyClosesTheLoadingPopup() {
        WordUnit u = units();
        StubServer.failNext(110, "服务器正忙");
        u.gridView.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> main.state instanceof WordList && ((WordList) main.state).popupWindow == null);
        WordList l = (WordList) main.state;
        assertNull(l.wordAdapter);
        l.rootView.findViewById(R.id.ivBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordUnit);
    }

    /** Opens word `index` of unit 0 in a study mode through the list's mode button (a second tap opens it). */
    static <T> T study(int buttonId, Class<T> page, int index) {
        WordList l = list(0);
        if (index == 0) {
            l.rootView.findViewById(buttonId).performClick();
            if (!page.isInstance(main.state)) l.rootView.findViewById(buttonId).performClick();
        } else {
            l.rootView.findViewById(buttonId).performClick();
            if (buttonId == R.id.btStudy) { /* mode 0 is already chosen */ } else { /* chosen now */ }
            l.wordListView.performItemClick(null, index, index);
        }
        AppDriver.waitFor(() -> page.isInstance(main.state));
        return page.cast(main.state);
    }

    /** A finger down and up on a view, as the spelling tiles and buttons read it. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void tapLetter(WordWrite w, String letter) {
        LinearLayout letters = w.rootView.findViewById(R.id.llLetters);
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
        WordMain m = study(R.id.btStudy, WordMain.class, 1);
        View root = m.rootView;
        assertEquals("book", ((TextView) root.findViewById(R.id.tvWorden)).getText().toString());
        assertEquals("[bʊk]", ((TextView) root.findViewById(R.id.tvPhonetic)).getText().toString());
        String examples = texts(root.findViewById(R.id.llExample));
        assertTrue(examples, examples.contains("这是我的英语书。") && examples.contains("v. 预订") && examples.contains("我想预订一个房间。"));
        // The word's audio plays on opening, spelled first from the letter clips.
        File spelled = new File(MainApp.filesDir + "/TempLetter");
        AppDriver.waitFor(spelled::exists);
        assertTrue(spelled.length() > 0);
        root.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof WordRead);
        assertEquals("book", ((TextView) main.state.rootView.findViewById(R.id.tvWorden)).getText().toString());
    }

    @Test
    public void readingAloudIsScoredFromTheRecordingAndANewBestSubmitted() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2, n++) {
                    short v = (short) (8000 * Math.sin(n * 0.2));
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WordRead r = study(R.id.btFollow, WordRead.class, 0);
        // Follow mode plays the word first; recording starts once it has ended.
        AppDriver.waitFor(() -> r.playState == 0);
        r.rootView.findViewById(R.id.rlRecord).performClick();
        AppDriver.waitFor(() -> r.scoreText.getText().toString().startsWith("得分："));
        assertEquals("得分：100.0", r.scoreText.getText().toString());
        assertEquals(View.VISIBLE, r.shieldLayout.getVisibility());
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).studyCount);
        assertEquals(5, MainApp.currentBook.currentUnit.m_wordlist.get(0).star1Count);
        assertTrue(new File(MainApp.filesDir + "/book1/audio/1_1001.wav").length() > 44);
        // The result is the server's now: a fresh word list brings it back.
        MainApp.currentBook.currentUnit.m_wordlist = null;
        WordList l = list(0);
        assertEquals(1000, MainApp.currentBook.currentUnit.m_wordlist.get(0).studyCount);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aSpellingAnsweredWrongThenRightIsGradedWithShields() {
        WordWrite w = study(R.id.btDictation, WordWrite.class, 0);
        for (int i = 0; i < 5; i++) tapLetter(w, "e");
        tap(w.rootView.findViewById(R.id.btOK));
        assertEquals("得分：20.0", w.scoreText.getText().toString());
        tap(w.rootView.findViewById(R.id.btClear));
        for (String c : new String[]{"a", "p", "p", "l", "e"}) tapLetter(w, c);
        tap(w.rootView.findViewById(R.id.btOK));
        assertEquals("得分：100.0", w.scoreText.getText().toString());
        assertEquals("本人最高得分：100.0", w.historyScoreText.getText().toString());
        assertEquals(1000, w.currentWord.listenCount);
        assertEquals(5, w.currentWord.star2Count);
    }
}
