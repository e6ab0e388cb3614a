/*
 * Walks dictation from the home grid. openUnits stores a book, launches, waits for the unit list
 * to load, taps 听写助手 and waits for DictationUnit with its adapter set. openType clicks a unit row,
 * presses a button in the dialog that opens, and waits for the page. After each step the window is
 * laid out at 1080 by 1920 so rows and letter tiles exist as views. Book 1 covers the normal
 * pages, book 2 typing into blanks, and book 3 a unit without words or texts. The class runs with
 * AppDriver.SpeedMediaPlayer as a shadow.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.tingxie.DictationUnit;
import com.nordetor.mjgzyytbx.tingxie.DtTextOnline;
import com.nordetor.mjgzyytbx.tingxie.DtTextPaper;
import com.nordetor.mjgzyytbx.tingxie.DtWordOnline;
import com.nordetor.mjgzyytbx.tingxie.DtWordPaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** Dictation: the unit list, the type dialog and the four dictation pages, reached from the home grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.SpeedMediaPlayer.class)
public class DictationTest {

    @BeforeClass
    public static void server() {
        // Starts the shared server once for every test of the class.
        AppDriver.startServer();
    }

    /** Starts with the book, opens 听写助手 from the home grid and waits for its unit list. */
    private static MainActivity openUnits(int bookId) {
        AppDriver.chooseBook(bookId);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // The book's units must be loaded before the tap, or the dictation page would open with
        // nothing to list.
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        AppDriver.tapHomeItem(main, "听写助手");
        AppDriver.waitFor(() -> main.state instanceof DictationUnit
                && ((DictationUnit) main.state).unitListView.getAdapter() != null);
        // Laying out makes the list create its row views.
        layout(main);
        return main;
    }

    private static void layout(MainActivity main) {
        // The decor view is measured and laid out as a whole, so every view on the page gets a
        // size.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Clicks a unit row, then the dialog's button, and waits for the page of the given class. */
    private static <T> T openType(MainActivity main, int row, int button, Class<T> page) {
        // The row click goes to the current unit list, so openType works only while DictationUnit
        // is the state.
        ListView units = ((DictationUnit) main.state).unitListView;
        units.performItemClick(null, row, row);
        // The latest dialog is the type dialog opened by the row click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        AppDriver.waitFor(() -> page.isInstance(main.state));
        layout(main);
        return page.cast(main.state);
    }

    private static void tap(View v) {
        // A down and an up event at (0, 0) with one timestamp reach views that react to touch
        // events, as a finger would, which performClick does not do.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void unitListShowsWordUnitsALockedOneAsksToBuyAFreeOneOffersTheTypes() {
        MainActivity main = openUnits(1);
        ListView units = ((DictationUnit) main.state).unitListView;
        // Book 1 lists four units.
        assertEquals(4, units.getAdapter().getCount());
        // Row 1 is locked, so it opens the buy dialog with btSelect.
        units.performItemClick(null, 1, 1);
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        assertTrue(buy.findViewById(R.id.btSelect) != null);
        // Row 0 is free, so it opens the type dialog with both the word and text sections shown.
        units.performItemClick(null, 0, 0);
        Dialog types = ShadowDialog.getLatestDialog();
        assertTrue(types.isShowing());
        assertEquals(View.VISIBLE, types.findViewById(R.id.llWord).getVisibility());
        assertEquals(View.VISIBLE, types.findViewById(R.id.llText).getVisibility());
    }

    @Test
    public void wordPaperPlaysTheUnitsWordsOneByOne() {
        MainActivity main = openUnits(1);
        DtWordPaper page = openType(main, 0, R.id.btWordPaper, DtWordPaper.class);
        AppDriver.waitFor(() -> page.wordAdapter != null && page.popupWindow == null);
        // Five words come; the dialog's type bits (15) keep types 0, 1, 3 and 5, not 2.
        assertEquals(5, page.unitInfo.m_dtwordlist.size());
        assertEquals(4, page.wordAdapter.getCount());
        assertEquals("hello", page.wordAdapter.items.get(0).text);
        assertEquals("你好", page.wordAdapter.items.get(0).content);
        // The action button plays item 0. Once currentItem moves on to index 1, item 0 must no
        // longer be marked playing.
        page.actionButton.performClick();
        assertTrue(page.wordAdapter.items.get(0).playing);
        AppDriver.waitFor(() -> page.currentItem != null && page.currentItem.index == 1);
        assertFalse(page.wordAdapter.items.get(0).playing);
    }

    /** The letter tile showing the letter, among the rows of llLetters. */
    private static View tile(android.widget.LinearLayout letters, String letter) {
        // Rows and tiles are scanned in order, and the first tile whose text equals the letter is
        // returned. A missing letter throws AssertionError, which a later test uses as a probe.
        for (int r = 0; r < letters.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) letters.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (letter.equals(((TextView) row.getChildAt(c)).getText().toString())) return row.getChildAt(c);
            }
        }
        throw new AssertionError("no tile " + letter);
    }

    @Test
    public void wordOnlinePlaysAWordAndTheTilesSpellItIntoItsBlanks() {
        MainActivity main = openUnits(1);
        DtWordOnline page = openType(main, 0, R.id.btWordOnline, DtWordOnline.class);
        AppDriver.waitFor(() -> page.wordAdapter != null && page.popupWindow == null);
        assertEquals("你好", page.wordAdapter.words.get(0).content);
        page.wordList.performItemClick(null, 0, 0);
        assertTrue(page.wordAdapter.words.get(0).playing);
        // "hello" shows as five blanks, each followed by a space.
        assertEquals("_ _ _ _ _ ", page.wordView.getText().toString());
        // The double l taps the first matching tile twice, and each tap still fills the next
        // blank.
        for (String letter : new String[]{"h", "e", "l", "l", "o"}) tap(tile(page.letterContainer, letter));
        assertEquals("h e l l o ", page.wordView.getText().toString());
    }

    @Test
    public void textPaperPlaysTheSentencesAndTextOnlineUsesTheSameList() {
        MainActivity main = openUnits(1);
        DtTextPaper paper = openType(main, 0, R.id.btTextPaper, DtTextPaper.class);
        AppDriver.waitFor(() -> paper.adapter != null && paper.popupWindow == null);
        assertEquals(3, paper.adapter.getCount());
        assertEquals("Hello, everyone.", paper.adapter.items.get(0).content);
        assertEquals("大家好。", paper.adapter.items.get(0).title);
        // The sentence audio has been saved under basePath, named by the sentence id.
        assertTrue(new File(paper.basePath + "dt_text_101.mp3").isFile());
        paper.actionButton.performClick();
        assertTrue(paper.adapter.items.get(0).playing);
        // A count of 1 means the first sentence has been played once.
        AppDriver.waitFor(() -> paper.currentItem != null && paper.currentItem.count == 1);

        // Back returns to the unit list, so the same unit can be opened as another type.
        main.onBackPressed();
        AppDriver.waitFor(() -> main.state instanceof DictationUnit);
        DtTextOnline online = openType(main, 0, R.id.btTextOnline, DtTextOnline.class);
        // Text online lists the same three sentences as text paper.
        assertEquals(3, online.adapter.getCount());
        assertEquals("大家好。", online.adapter.items.get(0).title);
        online.listView.performItemClick(null, 1, 1);
        // Each character, including spaces and the full stop, becomes an underscore, giving 22 for
        // the sentence.
        assertEquals("Welcome to our school.".replaceAll(".", "_"), online.wordView.getText().toString());
        tap(tile(online.letterContainer, "W"));
        tap(tile(online.letterContainer, "e"));
        // W and e fill the first two positions, and the rest stay blank.
        assertTrue(online.wordView.getText().toString().startsWith("We___"));
    }

    @Test
    public void typedLettersFillTheBlanksInOrderRightOrWrongAndStopWhenFull() {
        MainActivity main = openUnits(2);
        DtWordOnline page = openType(main, 0, R.id.btWordOnline, DtWordOnline.class);
        AppDriver.waitFor(() -> page.wordAdapter != null && page.popupWindow == null);
        page.wordList.performItemClick(null, 1, 1);
        assertEquals("family", page.currentWord.text);
        String wrong = null;
        // This probes a to z for a letter shown as a tile but absent from "family". An
        // AssertionError means the letter has no tile.
        for (char c = 'a'; c <= 'z' && wrong == null; c++) {
            try {
                tile(page.letterContainer, String.valueOf(c));
                if ("family".indexOf(c) < 0) wrong = String.valueOf(c);
            } catch (AssertionError notShown) {
                // not among the tiles
            }
        }
        // Six blanks exist, and these five letters fill the first five.
        for (String letter : new String[]{"f", "a", "m", "i", "l"}) tap(tile(page.letterContainer, letter));
        tap(tile(page.letterContainer, wrong));
        // The wrong letter still fills the sixth blank, so letters go in order whether right or
        // wrong.
        assertEquals("f a m i l " + wrong + " ", page.wordView.getText().toString());
        tap(tile(page.letterContainer, "y"));
        // With all six blanks full, tapping y changes nothing.
        assertEquals("f a m i l " + wrong + " ", page.wordView.getText().toString());

        main.onBackPressed();
        AppDriver.waitFor(() -> main.state instanceof DictationUnit);
        DtTextOnline text = openType(main, 0, R.id.btTextOnline, DtTextOnline.class);
        AppDriver.waitFor(() -> text.adapter != null && text.popupWindow == null);
        text.listView.performItemClick(null, 0, 0);
        tap(tile(text.letterContainer, "M"));
        tap(tile(text.letterContainer, "y"));
        // "My" plus 22 underscores for the other 22 of the sentence's 24 characters.
        assertEquals("My" + "My friend lives near me.".substring(2).replaceAll(".", "_"), text.wordView.getText().toString());
    }

    @Test
    public void aFailedWordFetchLeavesTheShuffleSwitchWorking() {
        MainActivity main = openUnits(1);
        // The next server call of that number fails with this message, which the page shows as a
        // toast.
        StubServer.failNext(33, "单词暂不可用");
        DtWordOnline page = openType(main, 0, R.id.btWordOnline, DtWordOnline.class);
        AppDriver.waitFor(() -> page.popupWindow == null);
        assertEquals("单词暂不可用", ShadowToast.getTextOfLatestToast());
        // Toggling the order switch with no words loaded must not fail, and the adapter stays
        // null.
        page.orderSwitch.setChecked(!page.orderSwitch.isChecked());
        assertEquals(null, page.wordAdapter);
    }

    @Test
    public void aUnitWithNoWordsOrTextsSaysSo() {
        // Book 3's first unit has neither words nor texts, and each page toasts its own message.
        MainActivity main = openUnits(3);
        DtWordPaper words = openType(main, 0, R.id.btWordPaper, DtWordPaper.class);
        AppDriver.waitFor(() -> words.popupWindow == null);
        assertEquals("单元没有单词信息。", ShadowToast.getTextOfLatestToast());
        assertEquals(null, words.wordAdapter);
        main.onBackPressed();
        AppDriver.waitFor(() -> main.state instanceof DictationUnit);
        DtTextPaper texts = openType(main, 0, R.id.btTextPaper, DtTextPaper.class);
        AppDriver.waitFor(() -> texts.popupWindow == null);
        assertEquals("没有课文信息。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoughtBookOpensItsLockedUnits() {
        // The server marks book 1 as bought, and finally resets it so other tests see it unbought.
        StubServer.setBought(1, true);
        try {
            MainActivity main = openUnits(1);
            DtWordPaper page = openType(main, 1, R.id.btWordPaper, DtWordPaper.class);
            AppDriver.waitFor(() -> page.wordAdapter != null && page.popupWindow == null);
            // Row 1 of book 1 is unit 102, whose first word is classroom.
            assertEquals(102, MainApp.currentBook.currentUnit._id);
            assertEquals("classroom", page.wordAdapter.items.get(0).text);
        } finally {
            StubServer.setBought(1, false);
        }
    }
}
