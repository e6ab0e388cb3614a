/*
 * Robolectric tests for the word games, run from book 1's home. home() opens the games home and
 * units() opens one game's unit grid. Play then goes through touch events sent to tiles or to the
 * crossword's drag layout. The tests check counts, rate labels, finish dialogs and buy prompts for
 * unpaid content. StubServer.setBought switches whether book 1 counts as bought, and unpaid()
 * turns it off after each test so a purchase does not carry into the next one. Screens load
 * asynchronously, so the helpers poll with AppDriver.waitFor, while looper idling advances timed
 * flashes and the challenge clock.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.games.gameCross;
import com.nordetor.mjgzyytbx.games.gameHome;
import com.nordetor.mjgzyytbx.games.gameLink;
import com.nordetor.mjgzyytbx.games.gameUnit;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.state.AppState;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The word games (home shortcut 游戏), from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        StubServer.setBought(1, false);
    }

    /** Starts the app with book 1 and opens the games home; waits for the parameters (121). */
    private static MainActivity home() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        main.findViewById(R.id.llGames).performClick();
        // Waits both for the games home and for the book's configLoaded flag, so the parameter
        // fields are filled before anything reads them.
        AppDriver.waitFor(() -> main.state instanceof gameHome && MainApp.currentBook.configLoaded);
        return main;
    }

    /** From the games home, opens the unit grid of one game and waits for its units (122). */
    private static gameUnit units(MainActivity main, int entry) {
        // entry is the view id of a game's shortcut on the games home, such as llLinkLink or
        // llCrossWord.
        main.state.rootView.findViewById(entry).performClick();
        // The continue layout turning visible marks the unit list as loaded.
        AppDriver.waitFor(() -> main.state instanceof gameUnit && ((gameUnit) main.state).continueLayout.getVisibility() == View.VISIBLE);
        return (gameUnit) main.state;
    }

    private static void tapUnit(gameUnit page, int position) {
        GridView grid = page.rootView.findViewById(R.id.gvGameUnit);
        // No view is passed and the position doubles as the id; the grid's listener decides
        // whether the unit opens or the buy prompt shows.
        grid.performItemClick(null, position, position);
    }

    private static gameLink link(MainActivity main) {
        // The board is ready once it has tiles and no popup is showing.
        AppDriver.waitFor(() -> main.state instanceof gameLink && ((gameLink) main.state).tiles.size() > 0 && main.state.popupWindow == null);
        return (gameLink) main.state;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(gameLink.Tile tile) {
        // Down then up at (1, 1) in the tile's own coordinates, which lies inside the tile.
        touch(tile.tileView, MotionEvent.ACTION_DOWN, 1, 1);
        touch(tile.tileView, MotionEvent.ACTION_UP, 1, 1);
    }

    /** The other card of the same pair. */
    private static gameLink.Tile partner(gameLink page, gameLink.Tile tile) {
        for (gameLink.Tile t : page.tiles) {
            // Cards of a pair share firstText; only cards in state 0 qualify, so a card that is
            // already matched or flashing is never returned.
            if (t != tile && t.firstText.equals(tile.firstText) && t.state == 0) return t;
        }
        throw new AssertionError("no partner for " + tile.firstText);
    }

    private static gameLink.Tile idle(gameLink page, String notText) {
        for (gameLink.Tile t : page.tiles) {
            // Returns the first idle card whose text differs from notText; passing "" accepts any
            // idle card with non-empty text.
            if (t.state == 0 && !t.firstText.equals(notText)) return t;
        }
        throw new AssertionError("no idle card");
    }

    private static Dialog finishDialog() {
        // The latest dialog has to be showing and contain btNext, which marks it as the finish
        // dialog rather than some other dialog.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btNext) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theGamesHomeLoadsTheParametersOnceAndOpensEitherGame() {
        MainActivity main = home();
        // 121's six values, where the games read them
        assertEquals(60, MainApp.currentBook.totalWords);
        assertEquals(95, MainApp.currentBook.passRate2);
        assertEquals(120, MainApp.currentBook.exerciseCount);
        assertEquals(95, MainApp.currentBook.reviewCount);
        assertEquals(70, MainApp.currentBook.lastUnitIndex);
        assertEquals(98, MainApp.currentBook.pageCount);
        units(main, R.id.llLinkLink);
        // gameMode follows the entry that was opened: 0 for the link game, 1 for the crossword.
        assertEquals(0, MainApp.currentBook.gameMode);
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof gameHome);
        units(main, R.id.llCrossWord);
        assertEquals(1, MainApp.currentBook.gameMode);
    }

    @Test
    public void theUnitGridShowsUnitsAndTheChallengeAndLocksWhatIsUnpaid() {
        MainActivity main = home();
        gameUnit page = units(main, R.id.llCrossWord);
        assertEquals(4, page.units.size());
        assertEquals("Welcome Unit", page.units.get(0).title);
        // The fourth entry has no result yet, so its rate and time show as --.
        assertEquals("--", page.units.get(3).rate);
        assertEquals("--", page.units.get(3).time);
        assertEquals("已连过0关", page.countText.getText().toString());
        assertEquals("总正确率0%", page.rateText.getText().toString());
        // a locked unit and the locked challenge open the buy prompt and stay on the grid
        int prompts = AppDriver.buyPrompts();
        tapUnit(page, 1);
        assertEquals(prompts + 1, AppDriver.buyPrompts());
        page.continueLayout.performClick();
        assertEquals(prompts + 2, AppDriver.buyPrompts());
        // The grid stays the current state after both prompts.
        assertTrue(main.state == page);
    }

    @Test
    public void wordLinkMatchesPairsFinishesAndSendsTheResult() {
        MainActivity main = home();
        tapUnit(units(main, R.id.llLinkLink), 0);
        gameLink page = link(main);
        // Ten cards make five pairs.
        assertEquals(10, page.tiles.size());
        // a wrong pair: both flash wrong, count as an attempt, and come back
        gameLink.Tile first = page.tiles.get(0);
        gameLink.Tile wrong = idle(page, first.firstText);
        tap(first);
        tap(wrong);
        // State 4 marks the wrong flash; the try counts as an attempt but not as a match, so the
        // rate is 0 of 1.
        assertEquals(4, first.state);
        assertEquals(1, page.attemptCount);
        assertEquals(0, page.matchCount);
        assertEquals("正确率  0.00%", page.rateText.getText().toString());
        // Idling for 600 ms lets the flash end, and the card returns to state 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, first.state);
        // a right pair explodes and disappears
        gameLink.Tile other = partner(page, first);
        tap(first);
        tap(other);
        assertEquals(1, page.matchCount);
        // The rate is matches over attempts: 1 of 2 gives 50.00%.
        assertEquals("正确率  50.00%", page.rateText.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After the explosion, both matched cards are in state 5.
        assertEquals(5, first.state);
        assertEquals(5, other.state);
        // the rest of the pairs finish the game
        for (int i = 0; i < 4; i++) {
            gameLink.Tile t = idle(page, "");
            gameLink.Tile p = partner(page, t);
            tap(t);
            tap(p);
        }
        Dialog dialog = finishDialog();
        // tvRate is looked up from the root of the dialog's content view.
        assertEquals("正确率  83.33%", text(dialog.findViewById(android.R.id.content).getRootView(), R.id.tvRate));
        // back to the grid, which shows the sent result
        dialog.findViewById(R.id.btBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof gameUnit && ((gameUnit) main.state).units.size() == 4);
        // The grid shows the sent rate rounded to a whole percent: 83%.
        assertEquals("83%", ((gameUnit) main.state).units.get(0).rate);
    }

    @Test
    public void theNextUnitIsLockedUnpaidAndPlaysWhenBought() {
        MainActivity main = home();
        tapUnit(units(main, R.id.llLinkLink), 0);
        finishLink(link(main));
        int prompts = AppDriver.buyPrompts();
        // With the book unpaid, Next in the finish dialog adds a buy prompt and returns to the
        // grid.
        finishDialog().findViewById(R.id.btNext).performClick();
        AppDriver.waitFor(() -> main.state instanceof gameUnit);
        assertEquals(prompts + 1, AppDriver.buyPrompts());

        StubServer.setBought(1, true);
        // Back is swallowed while the unit list's waiting popup shows (as on a device).
        AppDriver.waitFor(() -> main.state.popupWindow == null || !main.state.popupWindow.isShowing());
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof gameHome);
        tapUnit(units(main, R.id.llLinkLink), 0);
        finishLink(link(main));
        finishDialog().findViewById(R.id.btNext).performClick();
        // Once bought, Next opens the next unit, whose board has 12 cards.
        AppDriver.waitFor(() -> main.state instanceof gameLink && ((gameLink) main.state).tiles.size() == 12);
        assertEquals("102", AppState.userName);
    }

    private static void finishLink(gameLink page) {
        // Matches each pair on the first try until matchCount reaches pairCount.
        while (page.matchCount < page.pairCount) {
            gameLink.Tile t = idle(page, "");
            tap(t);
            tap(partner(page, t));
        }
    }

    @Test
    public void theChallengeCountsDownAndEndsWhenTimeRunsOut() {
        // Bought first, so the challenge entry is not locked.
        StubServer.setBought(1, true);
        MainActivity main = home();
        gameUnit grid = units(main, R.id.llLinkLink);
        grid.continueLayout.performClick();
        gameLink page = link(main);
        // The challenge runs with currentIndex -100 and starts at levelIndex 0.
        assertEquals(-100, AppState.currentIndex);
        assertEquals(0, AppState.levelIndex);
        assertEquals(8, page.tiles.size());
        tap(page.tiles.get(0));
        // After 30 s the label shows level 1 with under a minute left; 31 s more runs the time
        // out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(page.timeText.getText().toString(), page.timeText.getText().toString().startsWith("第1关  剩下  0:"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Dialog dialog = finishDialog();
        View root = dialog.findViewById(R.id.btBack).getRootView();
        assertEquals("您一共连过了1关!", text(root, R.id.tvTime));
        // The challenge's finish dialog reports the levels passed and hides Next.
        assertEquals(View.GONE, root.findViewById(R.id.btNext).getVisibility());
        dialog.findViewById(R.id.btBack).performClick();
        AppDriver.waitFor(() -> main.state instanceof gameUnit && ((gameUnit) main.state).continueLayout.getVisibility() == View.VISIBLE);
        // The grid then shows the passed count.
        assertEquals("已连过1关", ((gameUnit) main.state).countText.getText().toString());
    }

    @Test
    public void theCrosswordLaysOutTheWordsShowsTipsAndFinishes() {
        MainActivity main = home();
        tapUnit(units(main, R.id.llCrossWord), 0);
        AppDriver.waitFor(() -> main.state instanceof gameCross && ((gameCross) main.state).cellViews != null && main.state.popupWindow == null);
        gameCross page = (gameCross) main.state;
        assertEquals("school", page.answer1);
        assertEquals("hello", page.answer4);
        // school and hello share their h: 10 cells, 70% shown, 3 blanks with one option each
        assertEquals(10, page.cellViews.size());
        assertEquals(3, page.rowFill);
        assertEquals(3, page.optionViews.size());
        page.rootView.findViewById(R.id.btTips).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        AppDriver.texts(tips.findViewById(R.id.btBack).getRootView(), shown);
        assertTrue(shown.toString(), shown.contains("school  学校") && shown.contains("hello  你好"));
        tips.findViewById(R.id.btBack).performClick();

        // Waits for layout, so the options have a size and real screen positions for drag to use.
        AppDriver.waitFor(() -> page.optionViews.get(0).getWidth() > 0);
        for (TextView cell : page.cellViews) {
            gameCross.CellTag tag = (gameCross.CellTag) cell.getTag();
            // Cells with status 1 are the blanks; every other cell is skipped.
            if (tag.status != 1) continue;
            drag(page, optionFor(page, tag.answer), cell);
        }
        Dialog dialog = finishDialog();
        assertEquals("正确率  100.00%", text(dialog.findViewById(R.id.btBack).getRootView(), R.id.tvRate));
    }

    private static TextView optionFor(gameCross page, String letter) {
        for (TextView option : page.optionViews) {
            // Only visible options match, so an option that has already been placed and hidden is
            // not picked again.
            if (option.getVisibility() == View.VISIBLE && option.getText().toString().equals(letter)) return option;
        }
        throw new AssertionError("no option " + letter);
    }

    /** Drags an option onto a cell through the drag area's touch handling. */
    private static void drag(gameCross page, TextView from, TextView to) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        // The centres of both views, in screen coordinates.
        float ax = a[0] + from.getWidth() / 2f, ay = a[1] + from.getHeight() / 2f;
        float bx = b[0] + to.getWidth() / 2f, by = b[1] + to.getHeight() / 2f;
        // Down at the option's centre, a move to the cell's centre and up there; these screen
        // coordinates go unchanged to the drag layout.
        touch(page.dragLayout, MotionEvent.ACTION_DOWN, ax, ay);
        touch(page.dragLayout, MotionEvent.ACTION_MOVE, bx, by);
        touch(page.dragLayout, MotionEvent.ACTION_UP, bx, by);
    }
}
