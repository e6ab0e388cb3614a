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

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
}
