/*
 * Launches the app into MainActivity with and without a chosen book and checks what the home
 * shows: the selection dialog, the book title, the function grid and the drawer menu, plus the
 * toast Advert shows when the book reply fails. AppDriver.chooseBook stores the book before the
 * launch, and launchTo follows the start to the given activity.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The start, from the launcher through Advert to the home screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @Test
    public void withoutABookTheHomeAsksForOne() {
        // No chooseBook call, so no book is stored and the home opens the selection dialog.
        AppDriver.launchTo(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请选择年级和课本", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void withABookTheHomeShowsItsFunctionsTitleAndDrawer() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        assertTrue(main.state instanceof HomeFragment);
        assertEquals("高中英语 必修一", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        GridView grid = main.findViewById(R.id.gvFunctions);
        // The function titles are read only once the book's unit list has arrived.
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Titles come from functionItems by grid position, so the list's size equals the grid
            // adapter's count, 10 here.
            titles.add(((HomeFragment) main.state).functionItems.get(i).title);
        }
        assertEquals(10, titles.size());
        assertEquals("单词学习", titles.get(0));
        assertTrue(titles.contains("同步练习"));
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("选择课本", menu.getItem(0).getSubMenu().getItem(1).getTitle().toString());
        assertEquals("联系我们", menu.getItem(1).getSubMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void aFailedBookReplyShowsItsMessage() {
        AppDriver.chooseBook(1);
        // The next reply to call 55 fails with this message; Advert toasts it and does not finish.
        StubServer.failNext(55, "服务器正忙");
        Advert advert = AppDriver.launchTo(Advert.class);
        AppDriver.waitFor(() -> "服务器正忙".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!advert.isFinishing());
    }
}
