/*
 * Walks the exercise pages under Robolectric: the home screen, the unit list, the start page, the
 * question pages of types 1 to 5 and 14, the result sheet and the mistake book. home, openUnits,
 * openStart and startSet each build on the one before, and every wait checks main.state and its
 * view until the expected page is attached. The set and its scores live in
 * MainApp.currentBook.currentUnit, and unit() and item() read it live. jump and next change pages
 * and wait for a new state object. tap sends raw touch events, drag feeds the drag area's touch
 * listener, and level reads the right/wrong indicator.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.book.model.ReadingRecord;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.exercise.exerBook;
import com.nordetor.mjgzyytbx.exercise.exerFinish;
import com.nordetor.mjgzyytbx.exercise.exerStart;
import com.nordetor.mjgzyytbx.exercise.exerUnit;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.media.ApiRequestTask;
import stubserver.ExerciseCalls;

/**
 * Exercises, part 1: units, start page, mistake book, result sheet, types 1 to 5 and 14, reached
 * from the home screen against the stand-in server. Book 1's free unit 101 gives a set of 9 in
 * this order: 0 type 14 (subject), 1 type 2 (picture 2), 2 type 1 (answer B), 3 type 2 (picture 1),
 * 4 type 4 (B), 5 type 4 (C), 6 type 3 (This is my school), 7 type 5 (walks, play), 8 type 1 (A).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExerciseTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class, so every test shares the same server.
        AppDriver.startServer();
    }

    @Before
    public void freshServer() {
        // Runs before each test, so each test starts from the same server-side exercise state; the
        // mistake-book counts and the scores shown on the start page depend on this.
        ExerciseCalls.reset();
    }

    // ---- the way there ----

    static MainActivity home(int book) {
        AppDriver.chooseBook(book);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // Waits both for the home tiles and for the book's unit list, which the exercise pages
        // read.
        AppDriver.waitFor(() -> main.state instanceof HomeFragment && ((HomeFragment) main.state).functionItems != null
                && MainApp.currentBook.unitList != null);
        return main;
    }

    /** Home → 同步练习: the unit list with its scores. */
    static MainActivity openUnits(int book) {
        MainActivity main = home(book);
        AppDriver.tapHomeItem(main, "同步练习");
        // A non-null adapter means the unit list has loaded.
        AppDriver.waitFor(() -> main.state instanceof exerUnit && ((exerUnit) main.state).listView.getAdapter() != null);
        return main;
    }

    /** Units → the free unit's start page, loaded. */
    static MainActivity openStart(int book) {
        MainActivity main = openUnits(book);
        ((exerUnit) main.state).listView.performItemClick(null, 0, 0);
        // The start button becomes enabled only after the page has loaded, which is what later
        // steps rely on.
        AppDriver.waitFor(() -> main.state instanceof exerStart && ((exerStart) main.state).startButton.isEnabled());
        return main;
    }

    /** The start page's 开始测验: item 0 of the new set. */
    static MainActivity startSet() {
        MainActivity main = openStart(1);
        view(main, R.id.btStart).performClick();
        // Each page's state.text names its page type, and the view check waits until the new
        // fragment is attached.
        AppDriver.waitFor(() -> "ExerType14".equals(main.state.text) && main.state.getView() != null);
        return main;
    }

    /** The jump menu of an exercise screen: opens item index. */
    static void jump(MainActivity main, int index, String page) {
        Object before = main.state;
        view(main, R.id.ivMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item ids are the index plus one, so findItem(index + 1) opens item index. The
        // listener is called directly rather than through a real popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(index + 1));
        // A new state object is required, so a jump to a page of the same type still waits. The
        // StudyingIndex check confirms that the unit moved to the chosen item.
        AppDriver.waitFor(() -> main.state != before && page.equals(main.state.text) && main.state.getView() != null
                && unit().StudyingIndex == index);
    }

    static void next(MainActivity main, String page) {
        Object before = main.state;
        view(main, R.id.btNxt).performClick();
        // Uses the same wait as jump, without the index check.
        AppDriver.waitFor(() -> main.state != before && page.equals(main.state.text) && main.state.getView() != null);
    }

    /** A view of the page on screen (the page being left may still be attached). */
    static <T extends View> T view(MainActivity main, int id) {
        // The lookup is scoped to the current page's view, because the outgoing page may still be
        // attached and may use the same ids.
        return main.state.getView().findViewById(id);
    }

    static BookInfo.UnitInfo unit() {
        // The unit is read live each time, so after a set is replaced, item() sees the new list.
        return MainApp.currentBook.currentUnit;
    }

    static ReadingRecord item(int index) {
        return unit().m_exerlist.get(index);
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point go through the view's own touch handling,
        // unlike performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Drags the view from's centre onto to's centre, through the drag area's own touch listener. */
    static void drag(View area, View from, View to) {
        // Waits for layout first; with zero sizes the computed centres would be wrong.
        AppDriver.waitFor(() -> from.getWidth() > 0 && to.getWidth() > 0 && area.getHeight() > 0);
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        // The centres of both views, in screen coordinates, become the event positions.
        float x0 = a[0] + from.getWidth() / 2f, y0 = a[1] + from.getHeight() / 2f;
        float x1 = b[0] + to.getWidth() / 2f, y1 = b[1] + to.getHeight() / 2f;
        View.OnTouchListener listener = shadowOf(area).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        listener.onTouch(area, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // One move straight to the target, then a release there, makes the whole drag.
        listener.onTouch(area, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        listener.onTouch(area, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        AppDriver.texts(view, out);
        return out;
    }

    static int level(MainActivity main) {
        // The tests read 1 after a right answer, 0 after a wrong one and 2 on an item not yet
        // answered.
        return ((ImageView) view(main, R.id.ivIfdo)).getDrawable().getLevel();
    }

    /** The visible chip of a word-wrap answer area with this text. */
    static View chip(ViewGroup answers, String text) {
        for (int i = 0; i < answers.getChildCount(); i++) {
            TextView t = (TextView) answers.getChildAt(i);
            // Hidden chips with the same text are skipped.
            if (t.getVisibility() == View.VISIBLE && t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError("no chip " + text);
    }

    // ---- jobs ----

    @Test
    public void unitsShowTheirScoresAndALockedUnitOpensTheBuyPrompt() {
        MainActivity main = openUnits(1);
        ListView list = ((exerUnit) main.state).listView;
        // Book 1 has four units. Only the first is free; the second has no score yet.
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(texts(first).contains("得分：87.5"));
        assertTrue(texts(first).contains("免费"));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("未测"));
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(null, 1, 1);
        // A tap on the locked unit shows a new dialog and stays on the unit list. The free unit
        // then opens normally.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.state instanceof exerUnit);
        list.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> main.state instanceof exerStart);
    }

    @Test
    public void theStartPageLoadsBothSetsAndStartsTheNewOne() {
        MainActivity main = openStart(1);
        exerStart start = (exerStart) main.state;
        assertEquals("    本次测验共9题。", ((TextView) view(main, R.id.tvExerCount)).getText().toString());
        // Before 开始测验, the unit holds the last set of 3. Pressing it swaps in the new set of 9 and
        // sets m_Exerstate to 0.
        assertEquals(3, start.unit.m_exerlist.size());
        assertTrue(start.retryButton.isEnabled() && start.checkButton.isEnabled());
        // the pictures of the new set are on disk
        assertTrue(start.totalCount > 0);
        // The counts match once every picture of the new set has been downloaded.
        assertEquals(start.totalCount, start.loadedCount);
        assertTrue(new java.io.File(start.imageBaseUrl + "exer_1002_b.png").isFile());
        view(main, R.id.btStart).performClick();
        assertEquals(9, start.unit.m_exerlist.size());
        assertEquals(0, start.unit.m_Exerstate);
        AppDriver.waitFor(() -> "ExerType14".equals(main.state.text) && main.state.getView() != null);
        // The title shows the question type and the position 1/9.
        assertEquals("同步测验（单词填空） 1/9", ((TextView) view(main, R.id.tvTitle)).getText().toString());
    }

    @Test
    public void theStartPageRetriesAndShowsTheLastSetAndItsMenuDisablesLockedUnits() {
        MainActivity main = openStart(1);
        view(main, R.id.ivMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(4, menu.size());
        assertTrue(menu.getItem(0).isEnabled());
        // The menu lists the four units, and the locked unit 1 is disabled.
        assertFalse(menu.getItem(1).isEnabled());

        view(main, R.id.btCheck).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish);
        // A state of 1 marks a finished set. Starting a new set returns it to 0, as checked at the
        // end of the result-sheet test.
        assertEquals(1, unit().m_Exerstate);
        // 5 + 0 + unanswered of 15 → 33.3; one of three right
        assertEquals("33.3", ((TextView) view(main, R.id.tvScore)).getText().toString());
        assertEquals("33.3%", ((TextView) view(main, R.id.tvRightrate)).getText().toString());

        view(main, R.id.btPre).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerStart && ((exerStart) main.state).retryButton.isEnabled());
        view(main, R.id.btTryagain).performClick();
        AppDriver.waitFor(() -> "ExerType1".equals(main.state.text) && main.state.getView() != null);
        assertEquals(3, unit().m_exerlist.size());
        // 重来 reruns the last set of 3 with every score cleared to -1, starting on its type 1 item.
        // The return button stays hidden because the sheet did not open the page.
        assertEquals(-1, item(0).score);
        assertEquals(2, level(main));
        assertEquals(View.GONE, view(main, R.id.btGoback).getVisibility());
    }

    @Test
    public void type1GradesTheChosenOption() {
        MainActivity main = startSet();
        jump(main, 2, "ExerType1");
        LinearLayout options = view(main, R.id.llItems);
        // Child 1 is option B, the right answer for item 2.
        assertEquals("B. are", ((TextView) options.getChildAt(1)).getText().toString());
        tap(options.getChildAt(1));
        assertEquals(1, level(main));
        next(main, "ExerType2");
        assertEquals(5, item(2).score);
        // A right first choice scores 5, and status holds the index of the chosen child as text.
        assertEquals("1", item(2).status);
        assertTrue(item(2).answered);

        jump(main, 8, "ExerType1");
        // On the last item, the next button reads 结束 and leads to the result sheet.
        assertEquals("结束", ((TextView) view(main, R.id.btNxt)).getText().toString());
        // Option C is wrong for item 8, whose answer is A.
        tap(((LinearLayout) view(main, R.id.llItems)).getChildAt(2));
        assertEquals(0, level(main));
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        assertEquals(0, item(8).score);

        // 重来 and straight to the end: the sheet sends the new attempt, which 上次结果 then shows
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> "ExerType14".equals(main.state.text) && main.state.getView() != null);
        jump(main, 8, "ExerType1");
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        // Waits until the request executor is idle, so the new attempt has reached the server
        // before a fresh launch reads it back.
        AppDriver.waitFor(() -> ((ThreadPoolExecutor) ApiRequestTask.cachedExecutor).getActiveCount() == 0);
        MainActivity again = openStart(1);
        view(again, R.id.btCheck).performClick();
        AppDriver.waitFor(() -> again.state instanceof exerFinish && again.state.getView() != null);
        // The second attempt left everything unanswered, so its last result scores 0.0.
        assertEquals("0.0", ((TextView) view(again, R.id.tvScore)).getText().toString());
    }

    @Test
    public void type2GradesThePicturePlaysItsWordAndShowsTheTip() {
        MainActivity main = startSet();
        jump(main, 1, "ExerType2");
        assertEquals("apple", ((TextView) view(main, R.id.tvQuestion)).getText().toString());
        // the word's audio was preloaded: the question word plays it as the audio button does
        com.nordetor.mjgzyytbx.exercise.exerType2 page = (com.nordetor.mjgzyytbx.exercise.exerType2) main.state;
        assertTrue(view(main, R.id.ivAudio).getTag().toString().endsWith("/audio/exer_1002.mp3"));
        // Any playback of the preloaded audio has to finish first, so isPlaying after the click
        // proves that the click started it.
        AppDriver.waitFor(() -> !page.mediaPlayer.isPlaying());
        view(main, R.id.tvQuestion).performClick();
        assertTrue(page.mediaPlayer.isPlaying());
        TextView tips = view(main, R.id.tvTips);
        tips.performClick();
        assertEquals("一种水果", tips.getText().toString());
        LinearLayout rows = view(main, R.id.llQuestions);
        // Row 0, child 1 is the second picture, which is right for item 1.
        tap(((ViewGroup) rows.getChildAt(0)).getChildAt(1));
        assertEquals(1, level(main));
        next(main, "ExerType1");
        // the tip counts as an attempt: 60 + 40·1/2 → level 4
        assertEquals(4, item(1).score);

        jump(main, 3, "ExerType2");
        rows = view(main, R.id.llQuestions);
        tap(((ViewGroup) rows.getChildAt(0)).getChildAt(1));
        assertEquals(0, level(main));
        next(main, "ExerType4");
        // Only the range of the wrong answer's score is asserted.
        assertTrue(item(3).score >= 0 && item(3).score < 3);
    }

    @Test
    public void type14GradesTheTypedWord() {
        MainActivity main = startSet();
        assertEquals("同步测验（单词填空） 1/9", ((TextView) view(main, R.id.tvTitle)).getText().toString());
        LinearLayout letters = view(main, R.id.llLetters);
        for (char c : "subject".toCharArray()) {
            // Taps one tile per letter. The word has no repeated letter, so tile's first match is
            // always the one needed.
            tap(tile(letters, String.valueOf(c)));
        }
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        assertEquals(5, item(0).score);
        assertEquals("subject", item(0).status);
        // After grading, the tip shows the correct answer, and status holds the typed word.
        assertEquals("正确答案：subject", ((TextView) view(main, R.id.tvTips)).getText().toString());

        tap(view(main, R.id.btClear));
        // After clearing, a single "s" is graded wrong, so the same item can be graded again with
        // score 0.
        tap(tile(letters, "s"));
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        assertEquals(0, item(0).score);
        next(main, "ExerType2");
    }

    /**
     * Scans the letter rows one by one and returns the first tile with exactly that text.
     */
    static View tile(LinearLayout letters, String letter) {
        for (int r = 0; r < letters.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) letters.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (((TextView) row.getChildAt(i)).getText().toString().equals(letter)) return row.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + letter);
    }

    @Test
    public void type4GradesTheHeardOption() {
        MainActivity main = startSet();
        jump(main, 4, "ExerType4");
        LinearLayout options = view(main, R.id.llItems);
        // Item 4 offers two options; child 1 is right for it.
        assertEquals(2, options.getChildCount());
        tap(options.getChildAt(1));
        assertEquals(1, level(main));
        next(main, "ExerType4");
        assertEquals(5, item(4).score);

        // Child 0 is wrong for item 5, which is also type 4.
        tap(((LinearLayout) view(main, R.id.llItems)).getChildAt(0));
        assertEquals(0, level(main));
        next(main, "ExerType3");
        assertEquals(0, item(5).score);
    }

    @Test
    public void type5GradesTheAnswersDraggedIntoTheSentences() {
        MainActivity main = startSet();
        jump(main, 7, "ExerType5");
        View area = view(main, R.id.rlDrag);
        ViewGroup answers = view(main, R.id.wwAnswer);
        com.nordetor.mjgzyytbx.exercise.exerType5 page = (com.nordetor.mjgzyytbx.exercise.exerType5) main.state;
        drag(area, chip(answers, "walks"), page.blanks.get(0));
        drag(area, chip(answers, "play"), page.blanks.get(1));
        assertEquals("walks", page.blanks.get(0).getText().toString());
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        assertEquals(5, item(7).score);
        // status joins the dragged answers with "^" in blank order.
        assertEquals("walks^play", item(7).status);

        jump(main, 7, "ExerType5");
        // Reopening gives a new page object with fresh views, so the page, the chips and the drag
        // area are fetched again.
        page = (com.nordetor.mjgzyytbx.exercise.exerType5) main.state;
        answers = view(main, R.id.wwAnswer);
        drag(view(main, R.id.rlDrag), chip(answers, "play"), page.blanks.get(0));
        drag(view(main, R.id.rlDrag), chip(answers, "walks"), page.blanks.get(1));
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        assertEquals(0, item(7).score);
        assertEquals("play^walks", item(7).status);
    }

    @Test
    public void type3GradesTheWordsDraggedIntoOrder() {
        MainActivity main = startSet();
        jump(main, 6, "ExerType3");
        View area = view(main, R.id.rlDrag);
        ViewGroup blanks = view(main, R.id.wwQuestion);
        ViewGroup answers = view(main, R.id.wwAnswer);
        String[] words = {"This", "is", "my", "school"};
        for (int i = 0; i < words.length; i++) {
            // Each word goes into the blank with the same position in the question row.
            drag(area, chip(answers, words[i]), blanks.getChildAt(i));
        }
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        assertEquals(5, item(6).score);
        assertEquals("This^is^my^school", item(6).status);
        // reopened, Next moves on and keeps the score
        jump(main, 6, "ExerType3");
        next(main, "ExerType5");
        assertEquals(5, item(6).score);

        jump(main, 6, "ExerType3");
        area = view(main, R.id.rlDrag);
        blanks = view(main, R.id.wwQuestion);
        answers = view(main, R.id.wwAnswer);
        for (int i = 0; i < words.length; i++) {
            // The words are dragged in reverse order, which is graded wrong.
            drag(area, chip(answers, words[words.length - 1 - i]), blanks.getChildAt(i));
        }
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        assertEquals(0, item(6).score);
    }

    @Test
    public void theResultSheetShowsRightWrongAndUnansweredItemsOpensOneAndStartsAgain() {
        MainActivity main = startSet();
        // OK is never pressed, yet item 0 ends up scoring 5, so moving on grades the typed
        // letters.
        for (char c : "subject".toCharArray()) tap(tile(view(main, R.id.llLetters), String.valueOf(c)));
        next(main, "ExerType2");
        jump(main, 2, "ExerType1");
        // Option A is wrong for item 2, whose answer is B.
        tap(((LinearLayout) view(main, R.id.llItems)).getChildAt(0));
        next(main, "ExerType2");
        jump(main, 8, "ExerType1");
        // Item 8 is left unanswered and the set is finished.
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        assertEquals("ExerFinish", main.state.text);
        assertEquals("成绩单", ((TextView) view(main, R.id.tvWorden)).getText().toString());
        LinearLayout rows = view(main, R.id.llResult);
        ViewGroup row0 = (ViewGroup) rows.getChildAt(0);
        assertEquals("01到05题：", ((TextView) row0.getChildAt(0)).getText().toString());
        // Items are grouped five to a label: rows 0 and 2 carry the labels for items 1 to 5 and 6
        // to 9.
        assertEquals("06到09题：", ((TextView) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).getText().toString());
        // item 0 right, item 2 wrong, item 8 skipped, item 5 never opened: both unanswered (-1)
        assertEquals(5, item(0).score);
        assertEquals(0, item(2).score);
        assertEquals(-1, item(8).score);
        assertEquals(-1, item(5).score);
        assertTrue(item(5).answered);
        // One right of nine gives 5 of 45 points, which is 11.1 and a rate of 11.1%. exerlastscore
        // stores the score times ten, which is 111.
        assertEquals("11.1", ((TextView) view(main, R.id.tvScore)).getText().toString());
        assertEquals("11.1%", ((TextView) view(main, R.id.tvRightrate)).getText().toString());
        assertEquals(1, unit().m_Exerstate);
        assertEquals(111, unit().exerlastscore);

        // an oval opens its item, with the way back to the sheet
        row0.getChildAt(3).performClick();
        AppDriver.waitFor(() -> "ExerType1".equals(main.state.text) && main.state.getView() != null);
        assertEquals(2, unit().StudyingIndex);
        assertEquals(0, level(main));
        // The return button appears only when an item was opened from the sheet.
        assertEquals(View.VISIBLE, view(main, R.id.btGoback).getVisibility());
        view(main, R.id.btGoback).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);

        // back on the sheet leads to the start page, whose last set is this one with its results
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof exerStart && ((exerStart) main.state).checkButton.isEnabled());
        view(main, R.id.btCheck).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        assertEquals("11.1", ((TextView) view(main, R.id.tvScore)).getText().toString());

        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> "ExerType14".equals(main.state.text) && main.state.getView() != null);
        // A new set from the sheet clears the scores, resets m_Exerstate and hides the return
        // button.
        assertEquals(-1, item(0).score);
        assertEquals(0, unit().m_Exerstate);
        assertEquals(View.GONE, view(main, R.id.btGoback).getVisibility());
    }

    @Test
    public void theMistakeBookCountsByTypeAndRemovesAnItem() {
        MainActivity main = home(1);
        view(main, R.id.llExerBook).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerBook && ((exerBook) main.state).loadFinished);
        assertEquals("您的错题本共3题。其中：", ((TextView) view(main, R.id.tvExerCount)).getText().toString());
        assertEquals("    选择题2题；", ((TextView) view(main, R.id.tvType1Count)).getText().toString());
        assertEquals("    排序题1题；", ((TextView) view(main, R.id.tvType3Count)).getText().toString());
        // A type with no items hides its count line.
        assertEquals(View.GONE, view(main, R.id.tvType2Count).getVisibility());

        view(main, R.id.btStart).performClick();
        AppDriver.waitFor(() -> "ExerType1".equals(main.state.text) && main.state.getView() != null);
        // Mistake-book practice runs in a unit with _id -400, and the button offers removal
        // because the item is already in the book.
        assertEquals(-400, unit()._id);
        TextView add = view(main, R.id.btAddexercise);
        assertEquals("移出错题本", add.getText().toString());
        add.performClick();
        AppDriver.waitFor(() -> "移出错题本成功。".equals(ShadowToast.getTextOfLatestToast()));

        // back on an exercise leads to the mistake book, which loads again (2 left)
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof exerBook && ((exerBook) main.state).loadFinished);
        assertEquals("您的错题本共2题。其中：", ((TextView) view(main, R.id.tvExerCount)).getText().toString());
        view(main, R.id.btCheck).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        // Nothing was answered, so the result is 0.0.
        assertEquals("0.0", ((TextView) view(main, R.id.tvScore)).getText().toString());
    }

    // ---- rules and error paths ----

    @Test
    public void addingToTheMistakeBookCountsOnlyTheReplyThatEchoesTheLatestNonce() {
        MainActivity main = startSet();
        jump(main, 2, "ExerType1");
        TextView add = view(main, R.id.btAddexercise);
        assertEquals("加入错题本", add.getText().toString());
        int toasts = ShadowToast.shownToastCount();
        // two taps before any reply: the first reply echoes the first nonce, not the one the page waits for
        add.performClick();
        add.performClick();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // time for the other reply to arrive too
        long until = System.currentTimeMillis() + 1500;
        AppDriver.waitFor(() -> System.currentTimeMillis() > until);
        // Exactly one toast appears for the two taps, even after both replies had time to arrive.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("添加错题本成功。", ShadowToast.getTextOfLatestToast());
        // The book is also marked as synced after the counted reply.
        assertTrue(MainApp.currentBook.isSynced);
    }
}
