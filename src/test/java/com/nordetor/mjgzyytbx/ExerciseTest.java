package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.exercise.exerStart;
import com.nordetor.mjgzyytbx.exercise.exerUnit;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Exercises, part 1: units, start page, mistake book, result sheet, types 1 to 5 and 14. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    /** Home → 同步练习: the unit list with its scores. */
    static MainActivity openUnits() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        AppDriver.waitFor(() -> main.state instanceof HomeFragment && ((HomeFragment) main.state).functionItems != null
                && MainApp.currentBook.unitList != null);
        HomeFragment home = (HomeFragment) main.state;
        GridView grid = main.findViewById(R.id.gvFunctions);
        int position = -1;
        for (int i = 0; i < home.functionItems.size(); i++) {
            if ("同步练习".equals(home.functionItems.get(i).title)) position = i;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppDriver.waitFor(() -> main.state instanceof exerUnit && ((exerUnit) main.state).listView.getAdapter() != null);
        return main;
    }

    static List<String> texts(android.view.View view) {
        List<String> out = new ArrayList<>();
        AppDriver.texts(view, out);
        return out;
    }

    @Test
    public void unitsShowTheirScoresAndALockedUnitOpensTheBuyPrompt() {
        MainActivity main = openUnits();
        ListView list = ((exerUnit) main.state).listView;
        assertEquals(4, list.getAdapter().getCount());
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertTrue(texts(first).contains("得分：87.5"));
        assertTrue(texts(first).contains("免费"));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("未测"));
        Dialog before = ShadowDialog.getLatestDialog();
        list.performItemClick(null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.state instanceof exerUnit);
        list.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> main.state instanceof exerStart);
    }

    /** Units → the free unit's start page, loaded. */
    static MainActivity openStart() {
        MainActivity main = openUnits();
        ((exerUnit) main.state).listView.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> main.state instanceof exerStart && ((exerStart) main.state).startButton.isEnabled());
        return main;
    }

    @Test
    public void theStartPageLoadsBothSetsAndStartsTheNewOne() {
        MainActivity main = openStart();
        exerStart start = (exerStart) main.state;
        assertEquals("    本次测验共8题。", ((TextView) main.findViewById(R.id.tvExerCount)).getText().toString());
        assertEquals(3, start.unit.m_exerlist.size());
        assertTrue(start.retryButton.isEnabled() && start.checkButton.isEnabled());
        assertEquals(null, start.popupWindow);
        main.findViewById(R.id.btStart).performClick();
        assertEquals(8, start.unit.m_exerlist.size());
        assertEquals(0, start.unit.m_Exerstate);
        int type = start.unit.m_exerlist.get(0).type;
        AppDriver.waitFor(() -> main.state.text.equals("ExerType" + type));
    }
}
