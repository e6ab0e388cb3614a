/*
 * Checks the book choice page opened from the drawer, with every test starting from book 1 stored.
 * open waits until the state is selectBook and the two books of the preferred type are listed. The
 * first test confirms a book and follows the started activities through Advert to a reloaded
 * MainActivity. The second test switches type, sees a cover loaded from a saved file, cancels, and
 * finds the stored book unchanged and no activity started. curBook reads CurBook from the app's
 * preferences, giving 0 when the key is absent.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.main.selectBook;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Choosing a book: types (61), the type's books (62), the confirm dialog, the reload through Advert. */
@RunWith(RobolectricTestRunner.class)
public class BookChoiceTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    /** Opens the book choice from the drawer's 选择课本 and waits for the preferred type's books. */
    private static selectBook open(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_selectbook, 0);
        // Waiting for two books, not just the class, ensures the server reply for the preferred
        // type has been applied.
        AppDriver.waitFor(() -> main.state instanceof selectBook && ((selectBook) main.state).books.size() == 2);
        return (selectBook) main.state;
    }

    private static int curBook() {
        // The default 0 means no book is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("CurBook", 0);
    }

    @Test
    public void confirmingABookSavesItAndReloadsThroughAdvert() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        selectBook page = open(main);
        // There are three type tabs, and for book 1 the selected one is 高中.
        assertEquals(3, page.tabLayout.getTabCount());
        assertEquals("高中", page.tabLayout.getTabAt(page.tabLayout.getSelectedTabPosition()).getText().toString());
        GridView grid = main.findViewById(R.id.gvBooks);
        // A null view sends the click straight to the listener, and position 1 is the second book
        // of the type. Confirming it stores 2 as CurBook.
        grid.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您选择的是：高中英语 必修二，新课标版 高一下", ((TextView) dialog.findViewById(R.id.tvDetail)).getText().toString());
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(2, curBook());
        // next returns the next started activity. The first must be Advert, and the loop then
        // steps on until MainActivity, whose title names the new book.
        Activity next = AppDriver.next();
        assertTrue(next instanceof Advert);
        while (!(next instanceof MainActivity)) next = AppDriver.next();
        MainActivity reloaded = (MainActivity) next;
        assertEquals("高中英语 必修二", ((TextView) reloaded.findViewById(R.id.tvBarTitle)).getText().toString());
    }

    @Test
    public void anotherTypeListsItsOwnBooksAndCancelKeepsTheBook() throws Exception {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        selectBook page = open(main);
        // The first row of baseLayout holds the other types, and its first child is the type to
        // switch to.
        LinearLayout row = (LinearLayout) page.baseLayout.getChildAt(0);
        TextView other = (TextView) row.getChildAt(0);
        assertEquals("外研版", other.getText().toString());
        // Book 3's cover was fetched before, so the grid shows it from filesDir/app/.
        Files.copy(Paths.get("src/main/res/drawable/ic_alig.png"), Paths.get(MainApp.filesDir, "app", "cover_3.png"), StandardCopyOption.REPLACE_EXISTING);
        other.performClick();
        GridView grid = main.findViewById(R.id.gvBooks);
        // The switch is done once the list holds the single book with id 3.
        AppDriver.waitFor(() -> page.books.size() == 1 && page.books.get(0).bookId == 3);
        // Without measure and layout the GridView creates no child views, so getChildAt(0) would
        // be null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View cell = grid.getChildAt(0);
        // The price is hidden in this book's cell.
        assertEquals(View.GONE, cell.findViewById(R.id.tvPrice).getVisibility());
        grid.performItemClick(null, 0, 0);
        // Cancel keeps CurBook at 1 and starts no activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        assertEquals(1, curBook());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
