/*
 * Drives the app under Robolectric from choosing book 1 to a phonics unit page, and checks that
 * unit's letter-group grid. It covers how many groups there are, which cells show a lock, what a
 * tap does on a locked or an open cell, which video file gets chosen, and the full-screen round
 * trip. Each test reaches its page through unit(). The stub server starts once per class, and the
 * @After hook sets book 1 back to unbought, so a purchase made in one test does not carry into the
 * next.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.pindu.PDHome;
import com.nordetor.mjgzyytbx.pindu.PDMain;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/** The phonics letter groups (自然拼读 → a unit), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PhonicsLettersTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        StubServer.setBought(1, false);
    }

    /**
     * Waits at each step instead of assuming loading is synchronous: first the book's unit list,
     * then the home page's units, then the tapped unit's letters. The returned page therefore
     * already has its data; position is the row index in lvPindu.
     */
    private static PDMain unit(int position) {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        AppDriver.tapHomeItem(main, "自然拼读");
        AppDriver.waitFor(() -> main.state instanceof PDHome && ((PDHome) main.state).units != null);
        ListView list = main.state.rootView.findViewById(R.id.lvPindu);
        list.performItemClick(null, position, position);
        AppDriver.waitFor(() -> main.state instanceof PDMain && ((PDMain) main.state).letters != null);
        return (PDMain) main.state;
    }

    private static View cell(GridView grid, int position) {
        // Measuring and laying out on a large area makes the grid create its child views so
        // getChildAt can find them; subtracting getFirstVisiblePosition turns an adapter position
        // into a child index.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 4000);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void aUnitPlaysItsLetterGroupsAndLocksFromTheFourth() {
        PDMain page = unit(0);
        GridView grid = page.rootView.findViewById(R.id.gridView);
        // The first unit has five groups and the cell at index 3 is the first locked one, with its
        // ll overlay shown.
        assertEquals(5, grid.getCount());
        assertEquals("a", ((TextView) page.rootView.findViewById(R.id.tt_tv)).getText().toString());
        VideoView video = page.rootView.findViewById(R.id.video_view);
        assertEquals(new File(MainApp.videoCacheDir, "1_pd_a.mp4").getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(View.VISIBLE, cell(grid, 3).findViewById(R.id.ll).getVisibility());
        int before = AppDriver.buyPrompts();
        // Tapping a locked cell adds exactly one buy prompt and leaves the video on the first
        // group's file.
        grid.performItemClick(cell(grid, 3), 3, 3);
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertEquals(new File(MainApp.videoCacheDir, "1_pd_a.mp4").getAbsolutePath(), shadowOf(video).getVideoPath());
        grid.performItemClick(cell(grid, 1), 1, 1);
        assertEquals("e", ((TextView) page.rootView.findViewById(R.id.tt_tv)).getText().toString());
        grid.performItemClick(cell(grid, 0), 0, 0);
        // Selecting cell 0 marks its letter selected, and the other cells, cell 1 here, show a
        // white background.
        assertTrue(page.letters.get(0).selected);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) cell(grid, 1).findViewById(R.id.tv).getBackground()).getColor());

        // Full screen, and the position handed back.
        page.rootView.findViewById(R.id.qp_bt).performClick();
        // The full-screen button starts an activity for result with the current title and video
        // path; the result code 1234 passed back is what the page stores as savedPosition.
        Intent started = shadowOf(page.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals("a", started.getStringExtra("title"));
        assertEquals(new File(MainApp.videoCacheDir, "1_pd_a.mp4").getAbsolutePath(), started.getStringExtra("url"));
        shadowOf(page.requireActivity()).receiveResult(started, 1234, null);
        assertEquals(1234, page.savedPosition);
    }

    @Test
    public void aBoughtBookOpensEveryLetterGroup() {
        // Once book 1 is bought, the second unit's four groups all hide their lock, and the fourth
        // plays at once.
        StubServer.setBought(1, true);
        PDMain page = unit(1);
        GridView grid = page.rootView.findViewById(R.id.gridView);
        assertEquals(4, grid.getCount());
        assertEquals(View.GONE, cell(grid, 3).findViewById(R.id.ll).getVisibility());
        grid.performItemClick(cell(grid, 3), 3, 3);
        assertEquals("ch", ((TextView) page.rootView.findViewById(R.id.tt_tv)).getText().toString());
    }
}
