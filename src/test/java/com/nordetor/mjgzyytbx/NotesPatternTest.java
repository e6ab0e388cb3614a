/*
 * Runs the notes and sentence-pattern sections end to end under Robolectric. Each test chooses a
 * book, launches MainActivity and taps a home grid item, then follows the current page through
 * main.state, using AppDriver.waitFor until that page and its list adapter are ready. The helpers
 * chain: open leads to units, units to tap, and tap to note or pattern. StubServer starts once for
 * the class. Book 1's bought flag and the recorder's audio source are reset after every test, so
 * an earlier purchase or microphone setting never carries into the next test.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.notes.notesList;
import com.nordetor.mjgzyytbx.notes.notesMain;
import com.nordetor.mjgzyytbx.notes.notesUnit;
import com.nordetor.mjgzyytbx.pattern.patternFollow;
import com.nordetor.mjgzyytbx.pattern.patternList;
import com.nordetor.mjgzyytbx.pattern.patternMain;
import com.nordetor.mjgzyytbx.pattern.patternUnit;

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

import stubserver.StubServer;

/** Notes (学霸笔记) and sentence patterns (重点句型), from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotesPatternTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        // Tests that call setBought(1, true) depend on this reset, so each test starts with book
        // 1's later units locked.
        StubServer.setBought(1, false);
        // Removes the audio source that AppDriver.microphone installs, so a test that records must
        // choose its own microphone behaviour.
        ShadowAudioRecord.clearSource();
    }

    /** Starts the app with book 1 and taps the home grid item with this title. */
    private static MainActivity open(String title) {
        // Book 1 is the default here; open(3, ...) is used where another book's units are needed.
        return open(1, title);
    }

    private static MainActivity open(int book, String title) {
        // The book is chosen before launchTo, so the launched activity starts with it selected.
        AppDriver.chooseBook(book);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        AppDriver.tapHomeItem(main, title);
        return main;
    }

    /**
     * Waits for three things: the current page has the given class, no popup window is showing,
     * and the unit list has an adapter. Checking the adapter keeps callers from reading the list
     * before its data has arrived.
     */
    private static ListView units(MainActivity main, Class<?> page) {
        AppDriver.waitFor(() -> page.isInstance(main.state) && main.state.popupWindow == null
                && ((ListView) main.state.rootView.findViewById(R.id.lvUnitlist)).getAdapter() != null);
        return main.state.rootView.findViewById(R.id.lvUnitlist);
    }

    private static void tap(ListView list, int position) {
        // With a null view and the position reused as the row id, this fires the list's item-click
        // listener without any laid-out rows.
        list.performItemClick(null, position, position);
    }

    private static notesMain note(MainActivity main) {
        AppDriver.waitFor(() -> main.state instanceof notesMain);
        return (notesMain) main.state;
    }

    private static String html(notesMain page) {
        // getLastLoadData reports only the most recent loadData call on the web view, so after
        // btPre or btNext the result is the newly loaded note's HTML.
        return shadowOf(page.webView).getLastLoadData().data;
    }

    // ---- notes ----

    @Test
    public void aUnitsNotesAreListedAndANoteShowsItsHtmlStepsOnAndIsRecorded() {
        MainActivity main = open("学霸笔记");
        ListView list = units(main, notesUnit.class);
        // Book 1 has four notes units, and unit 0 holds two notes (see the count below).
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("学霸笔记", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        tap(list, 0);
        AppDriver.waitFor(() -> main.state instanceof notesList && main.state.popupWindow == null);
        ListView notes = main.state.rootView.findViewById(R.id.lvSectionlist);
        assertEquals(2, notes.getAdapter().getCount());
        tap(notes, 1);
        notesMain page = note(main);
        assertEquals("自我介绍", text(page.rootView, R.id.tvTitle));
        assertTrue(html(page).contains("Nice to meet you."));
        // Opening a note stores a studied message under "ItemStudied" plus the activity's mode.
        assertEquals("您学习了笔记“自我介绍", RuntimeEnvironment.getApplication()
                .getSharedPreferences("", Context.MODE_PRIVATE).getString("ItemStudied" + main.mode, null));

        // From note 1, btPre steps back to note 0. A second btPre on the first note leaves the
        // page and returns to the notes list.
        page.rootView.findViewById(R.id.btPre).performClick();
        assertEquals("问候语", text(page.rootView, R.id.tvTitle));
        page.rootView.findViewById(R.id.btPre).performClick();
        AppDriver.waitFor(() -> main.state instanceof notesList);
        // Back from the notes list lands on the units page.
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof notesUnit);
    }

    @Test
    public void aNoteWithImagesNotYetCachedFetchesThemAndShowsTheFilesNextTime() {
        MainActivity main = open("学霸笔记");
        tap(units(main, notesUnit.class), 0);
        AppDriver.waitFor(() -> main.state instanceof notesList && main.state.popupWindow == null);
        // The image file must be absent before the note opens, so the later wait shows that the
        // page itself downloaded it.
        File image = new File(MainApp.filesDir + "/book1/Notes/note_101_1.png");
        assertFalse(image.exists());
        tap(main.state.rootView.findViewById(R.id.lvSectionlist), 0);
        notesMain page = note(main);
        // On the first visit the HTML still points at the server's copy of the image, while the
        // file downloads in the background. The wait on its length confirms the download finished.
        assertTrue(html(page).contains("https://api.learning.example/v3/files/note_101_1.png"));
        AppDriver.waitFor(() -> image.length() > 0);

        // Stepping next and back reloads note 0. Now that the file is cached, the HTML uses a
        // local file URL and no https address at all.
        page.rootView.findViewById(R.id.btNext).performClick();
        page.rootView.findViewById(R.id.btPre).performClick();
        assertTrue(html(page).contains("file:///" + image.getPath()));
        assertFalse(html(page).contains("https://"));
    }

    @Test
    public void aLockedNotesUnitOpensTheBuyPromptAndOnceBoughtItsSingleNoteOpensDirectly() {
        MainActivity main = open("学霸笔记");
        ListView list = units(main, notesUnit.class);
        // buyPrompts counts purchase prompts shown so far. A rise of exactly one, with the page
        // still on notesUnit, shows the locked unit opened the prompt instead of its notes.
        int before = AppDriver.buyPrompts();
        tap(list, 1);
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main.state instanceof notesUnit);

        StubServer.setBought(1, true);
        // Returns to home first; open then launches the activity again, so the unit list is built
        // after the server reports the book as bought.
        main.navController.navigate(R.id.id_home, null, null);
        MainActivity bought = open("学霸笔记");
        // Unit 1 holds a single note, so tapping it skips the notes list and opens notesMain
        // directly.
        tap(units(bought, notesUnit.class), 1);
        notesMain page = note(bought);
        assertEquals("学科名称", text(page.rootView, R.id.tvTitle));
        // a single note: the buttons step between units
        assertEquals("下一单元笔记", text(page.rootView, R.id.btNext));
        page.rootView.findViewById(R.id.btNext).performClick();
        // The next unit has two notes, so a list page appears. Waiting for its adapter keeps the
        // count from being read before the list is filled.
        AppDriver.waitFor(() -> bought.state instanceof notesList && bought.state.popupWindow == null
                && ((ListView) bought.state.rootView.findViewById(R.id.lvSectionlist)).getAdapter() != null);
        assertEquals(2, ((ListView) bought.state.rootView.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
    }

    @Test
    public void aSingleNoteStepsOnlyIntoOpenUnits() {
        // Book 3's first unit holds a single note.
        MainActivity main = open(3, "学霸笔记");
        tap(units(main, notesUnit.class), 0);
        notesMain page = note(main);
        assertEquals("字母书写", text(page.rootView, R.id.tvTitle));
        int before = AppDriver.buyPrompts();
        // Book 3 is unbought, so stepping into the next unit opens the buy prompt instead.
        // currentUnitIndex stays 0 and the same page object remains current.
        page.rootView.findViewById(R.id.btNext).performClick();
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertEquals(0, MainApp.currentBook.currentUnitIndex);
        assertTrue(main.state == page);
        // btPre on the first unit's single note returns to the units page, because there is no
        // earlier note to show.
        page.rootView.findViewById(R.id.btPre).performClick();
        AppDriver.waitFor(() -> main.state instanceof notesUnit);
    }

    // ---- patterns ----

    private static patternMain pattern(MainActivity main, int position) {
        MainActivity m = main;
        // Always opens unit 0 of book 1, whose list holds three patterns; position picks one of
        // them.
        tap(units(m, patternUnit.class), 0);
        AppDriver.waitFor(() -> m.state instanceof patternList && m.state.popupWindow == null);
        ListView list = m.state.rootView.findViewById(R.id.lvSectionlist);
        assertEquals(3, list.getAdapter().getCount());
        tap(list, position);
        AppDriver.waitFor(() -> m.state instanceof patternMain);
        return (patternMain) m.state;
    }

    @Test
    public void aUnitsPatternsAreListedAndAPatternShowsItsSentenceAndMeaningAndStepsOn() {
        MainActivity main = open("重点句型");
        ListView list = units(main, patternUnit.class);
        // Book 1 has four pattern units.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("重点句型", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        patternMain page = pattern(main, 1);
        assertEquals("What's your name?", text(page.rootView, R.id.tvWorden));
        assertEquals("你叫什么名字？", text(page.rootView, R.id.tvWordcn));
        assertTrue(page.rootView.findViewById(R.id.ivAudio0).isEnabled());
        // Opening a pattern downloads its audio and image into filesDir/book1/pattern, each named
        // by the pattern id.
        AppDriver.waitFor(() -> new File(MainApp.filesDir + "/book1/pattern/pattern_10102.mp3").length() > 0
                && new File(MainApp.filesDir + "/book1/pattern/pattern_10102.png").length() > 0);

        // btNxt creates a new patternMain for the next pattern, so the wait checks identity as
        // well as type.
        page.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof patternMain && main.state != page);
        assertEquals("Nice to meet you.", text(main.state.rootView, R.id.tvWorden));
        // Pattern 2 is the last of the three, so btNxt from it returns to the pattern list.
        main.state.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof patternList);
        // Two backs climb from the list to the units page, then to home.
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof patternUnit);
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof HomeFragment);
    }

    @Test
    public void aLockedPatternUnitOpensTheBuyPromptUntilTheBookIsBought() {
        MainActivity main = open("重点句型");
        int before = AppDriver.buyPrompts();
        tap(units(main, patternUnit.class), 1);
        // Unit 1 is locked while book 1 is unbought, so tapping it only raises the prompt and the
        // page stays on patternUnit.
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main.state instanceof patternUnit);

        StubServer.setBought(1, true);
        MainActivity bought = open("重点句型");
        tap(units(bought, patternUnit.class), 1);
        AppDriver.waitFor(() -> bought.state instanceof patternList && bought.state.popupWindow == null);
        // Once bought, unit 1 opens to a list of two patterns.
        assertEquals(2, ((ListView) bought.state.rootView.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
    }

    @Test
    public void aPatternRecordingIsScoredAndPlayedBack() {
        // A sounding microphone lets the take be scored as well read; the silent test below gets
        // the low comment instead.
        AppDriver.microphone(true);
        MainActivity main = open("重点句型");
        patternMain page = pattern(main, 0);
        // Refused the microphone, the page says so and a later tap records.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        main.onRequestPermissionsResult(9, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recordState);
        // Once the permission is granted, the same tap starts recording at once (recordState 1).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        // "Good morning, Miss Li!" is recorded for 22/12+2 = 3 seconds, then scored
        AppDriver.waitFor(() -> page.scoreReceived);
        assertEquals("读得很好！", text(page.rootView, R.id.tvComment));
        // The take is saved as userId_patternId.wav; more than 44 bytes means the file holds
        // samples beyond a standard PCM WAV header.
        File wav = new File(MainApp.filesDir + "/book1/pattern/" + MainApp.settings.userId + "_10101.wav");
        assertTrue(wav.length() > 44);
        AppDriver.waitFor(() -> page.recordState == 0);
        // When recording ends, the play-record icon's drawable is switched to level 1.
        assertEquals(1, ((ImageView) page.rootView.findViewById(R.id.ivPlayrecord)).getDrawable().getLevel());

        // away and back (the home button): the page records and plays again
        page.onPause();
        // After pause and resume, a tap must still record (state 1) and then reach playback (state
        // 3) with the player running.
        page.onResume();
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        AppDriver.waitFor(() -> page.recordState == 3);
        assertTrue(page.player.isPlaying());
    }

    @Test
    public void aSilentPatternRecordingGetsTheLowComment() {
        // A silent microphone gives a recording too quiet to score well.
        AppDriver.microphone(false);
        patternMain page = pattern(open("重点句型"), 2);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        AppDriver.waitFor(() -> page.scoreReceived);
        assertEquals("声音太小了，请大声朗读。", text(page.rootView, R.id.tvComment));
    }

    @Test
    public void aPatternWithAVideoIsFollowedRecordedScoredAndItsSettingsKept() {
        AppDriver.microphone(true);
        MainActivity main = open("重点句型");
        pattern(main, 0);
        // The page fetches the video on the first visit, into the cache the follow page reads.
        AppDriver.waitFor(() -> new File(MainApp.videoCacheDir + "1_pattern_10101.mp4").length() > 0);
        // Pattern 0 has a video, so btNxt opens the follow page instead of the next pattern.
        main.state.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof patternFollow);
        patternFollow follow = (patternFollow) main.state;
        assertEquals("Good morning, Miss Li!", text(follow.rootView, R.id.tvWorden));

        // One tap records and scores the take. The score text begins with 100.0分 and the score
        // layout becomes visible.
        follow.rootView.findViewById(R.id.rlRecord).performClick();
        AppDriver.waitFor(() -> text(follow.rootView, R.id.tvScore).startsWith("100.0分"));
        assertEquals(View.VISIBLE, follow.scoreLayout.getVisibility());
        AppDriver.waitFor(() -> follow.recordState == 0);
        assertEquals("播放录音", text(follow.rootView, R.id.tvPlayrecordText));
        // away and back (the home button): the recording still plays
        follow.onPause();
        follow.onResume();
        // rlPlayRecord toggles playback: the first tap sets the label to 点击停止, the second stops
        // it.
        follow.rootView.findViewById(R.id.rlPlayRecord).performClick();
        assertEquals("点击停止", text(follow.rootView, R.id.tvPlayrecordText));
        follow.rootView.findViewById(R.id.rlPlayRecord).performClick();

        follow.rootView.findViewById(R.id.ivSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        ((Button) settings.findViewById(R.id.btOK)).performClick();
        assertEquals(View.GONE, follow.rootView.findViewById(R.id.tvWordcn).getVisibility());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE)
                .getInt("PatternShowTextMode", 0));

        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof patternMain);
        main.state.rootView.findViewById(R.id.btNxt).performClick();
        // A fresh patternFollow reads the stored mode, so the Chinese line is hidden again without
        // reopening the dialog.
        AppDriver.waitFor(() -> main.state instanceof patternFollow && main.state != follow);
        assertEquals(View.GONE, main.state.rootView.findViewById(R.id.tvWordcn).getVisibility());
        // From the follow page, btNxt moves on to the next pattern in the unit.
        main.state.rootView.findViewById(R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof patternMain);
        assertEquals("What's your name?", text(main.state.rootView, R.id.tvWorden));
    }
}
