/*
 * Exercises the textbook pages reached from the home grid: TextbookUnit's unit grid with its buy
 * prompt, TextbookMain reading its sentences in turn, the settings dialog and a followed sentence
 * with its score. units() launches with a book and opens the grid, text() opens one unit; both
 * wait until main.state is the expected page with popupWindow cleared and its adapter set.
 * AppDriver.SpeedMediaPlayer is installed as a shadow so playback speed and position can be read.
 * Each test is followed by resetting the bought flag, the ShadowAudioRecord source and the
 * YSMJFiles preferences the pages write.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.textbook.TextbookMain;
import com.nordetor.mjgzyytbx.textbook.TextbookUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import stubserver.StubServer;

/** Textbook (课文详解): the unit grid, reading a text in turn, follow-reading with a score, the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.SpeedMediaPlayer.class)
public class TextbookTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void reset() {
        StubServer.setBought(1, false);
        ShadowAudioRecord.clearSource();
        // commit rather than apply, so the preferences are empty before the next test reads them.
        prefs().edit().clear().commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
    }

    /** Starts the app with the book and taps 课文详解 on the home grid; returns the unit grid. */
    private static GridView units(MainActivity[] out, int book) {
        AppDriver.chooseBook(book);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // the text's audio files are 3 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The activity goes back through the array because the method already returns the grid.
        out[0] = main;
        AppDriver.tapHomeItem(main, "课文详解");
        AppDriver.waitFor(() -> main.state instanceof TextbookUnit && main.state.popupWindow == null
                && ((GridView) main.state.rootView.findViewById(R.id.gvUnitlist)).getAdapter() != null);
        return main.state.rootView.findViewById(R.id.gvUnitlist);
    }

    /** Taps the unit and waits for its text with the audio fetched. */
    private static TextbookMain text(MainActivity main, GridView grid, int position) {
        grid.performItemClick(null, position, position);
        AppDriver.waitFor(() -> main.state instanceof TextbookMain && main.state.popupWindow == null
                && ((TextbookMain) main.state).adapter != null);
        return (TextbookMain) main.state;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static float speedOf(TextbookMain page) {
        return page.mediaPlayer.getPlaybackParams().getSpeed();
    }

    @Test
    public void theUnitGridOpensAFreeUnitsTextAndALockedUnitsBuyPromptUntilBought() {
        MainActivity[] main = new MainActivity[1];
        GridView grid = units(main, 1);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("课文详解", ((TextView) main[0].findViewById(R.id.tvSubBarTitle)).getText().toString());
        // buyPrompts counts every dialog shown so far, so the difference proves that tapping the
        // locked unit 1 opened exactly one new prompt while the grid stayed.
        int before = AppDriver.buyPrompts();
        grid.performItemClick(null, 1, 1);
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main[0].state instanceof TextbookUnit);

        TextbookMain page = text(main[0], grid, 0);
        assertEquals(3, page.textListView.getAdapter().getCount());
        assertEquals("Hello, everyone.", text(page.rootView, R.id.tvWorden));
        assertEquals("大家好。", text(page.rootView, R.id.tvWordcn));
        // Opening the unit fetched its audio into the files directory, including the second file
        // the third sentence uses.
        assertTrue(new File(MainApp.filesDir + "/book1/audio/dt_text_101b.mp3").length() > 0);

        // A new launch after setBought makes the grid read the bought state again, so unit 1 now
        // opens its text.
        StubServer.setBought(1, true);
        MainActivity[] bought = new MainActivity[1];
        GridView paid = units(bought, 1);
        TextbookMain unit1 = text(bought[0], paid, 1);
        assertEquals(1, unit1.textListView.getAdapter().getCount());
        assertEquals("This is our classroom.", text(unit1.rootView, R.id.tvWorden));
        assertEquals("Unit 1", ((TextView) bought[0].findViewById(R.id.tvBarTitle)).getText().toString());
    }

    @Test
    public void theTextIsReadInTurnAtTheChosenSpeedAndBackReturnsToTheUnits() {
        // TextSpeed 5 plays at 0.5, the stored value divided by 10, as 10 gives 1.0 and 15 gives
        // 1.5 further on.
        prefs().edit().putInt("TextSpeed", 5).putInt("ReadTime", 1).commit();
        MainActivity[] main = new MainActivity[1];
        GridView grid = units(main, 1);
        TextbookMain page = text(main[0], grid, 0);
        page.rootView.findViewById(R.id.ivPlay).performClick();
        assertTrue(page.playing);
        assertTrue(page.mediaPlayer.isPlaying());
        assertTrue(page.playingPath.endsWith("/book1/audio/dt_text_101.mp3"));
        assertEquals(0.5f, speedOf(page), 0.001f);
        // 0 to 1.2 s of the file at half speed
        assertEquals(2400, page.progressBar.getMax());

        AppDriver.waitFor(() -> page.wordIndex == 1);
        assertEquals("Welcome to our school.", text(page.rootView, R.id.tvWorden));
        // The second sentence starts at 1200 ms of the file and its bar maximum of 3200 at half
        // speed means it spans 3200 × 0.5 = 1600 ms, up to 2800.
        assertEquals(1200, page.mediaPlayer.getCurrentPosition());
        assertEquals(3200, page.progressBar.getMax());
        AppDriver.waitFor(() -> page.wordIndex == 2);
        assertTrue(page.playingPath.endsWith("/book1/audio/dt_text_101b.mp3"));
        // the whole file
        assertEquals(6000, page.progressBar.getMax());
        // The third sentence plays the second file whole, 3000 ms at 0.5 giving the 6000 maximum;
        // after it playing stops at index 2, the last of the three.
        AppDriver.waitFor(() -> !page.playing);
        assertEquals(2, page.wordIndex);
        assertFalse(page.mediaPlayer.isPlaying());

        // Back returns to the unit grid, which fills its adapter again with the same 4 units.
        main[0].navigateBack();
        AppDriver.waitFor(() -> main[0].state instanceof TextbookUnit
                && ((GridView) main[0].state.rootView.findViewById(R.id.gvUnitlist)).getAdapter() != null);
        assertEquals(4, ((GridView) main[0].state.rootView.findViewById(R.id.gvUnitlist)).getAdapter().getCount());
    }

    @Test
    public void theSettingsDialogOkChangesTextModeAndSpeedAndCancelChangesNothing() {
        MainActivity[] main = new MainActivity[1];
        GridView grid = units(main, 2);
        TextbookMain page = text(main[0], grid, 0);
        assertEquals("My friend lives near me.", text(page.rootView, R.id.tvWorden));
        View row = page.textListView.getAdapter().getView(0, null, page.textListView);
        // textMode 0 shows each row's Chinese line.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvTxtcn).getVisibility());

        page.rootView.findViewById(R.id.ivSettings).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        ((RadioButton) cancelled.findViewById(R.id.rbZh)).setChecked(true);
        ((SeekBar) cancelled.findViewById(R.id.sbSpeed)).setProgress(12);
        ((Button) cancelled.findViewById(R.id.btCancel)).performClick();
        assertFalse(cancelled.isShowing());
        // Cancel drops both changes: textMode stays 0, speed stays 10 and nothing is written to
        // the preferences.
        assertEquals(0, page.textMode);
        assertEquals(10, page.speed);
        assertEquals(View.VISIBLE, page.displayText.getVisibility());
        assertFalse(prefs().contains("ShowTextMode"));

        page.rootView.findViewById(R.id.ivSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // A speed of 10 shows as 1.0 normal.
        assertEquals("语速：1.0 正常", text(settings.findViewById(android.R.id.content), R.id.tvSpeed));
        ((RadioButton) settings.findViewById(R.id.rbEn)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.sbSpeed)).setProgress(12);
        ((Button) settings.findViewById(R.id.btOK)).performClick();
        assertFalse(settings.isShowing());
        assertEquals(View.GONE, page.meaningText.getVisibility());
        row = page.textListView.getAdapter().getView(0, null, page.textListView);
        assertEquals(View.GONE, row.findViewById(R.id.tvTxtcn).getVisibility());
        assertEquals(1, prefs().getInt("ShowTextMode", 0));
        // Seek bar progress 12 is saved as TextSpeed 15, the bar's value plus 3, and the next
        // tapped sentence plays at 15 / 10 = 1.5.
        assertEquals(15, prefs().getInt("TextSpeed", 0));

        page.textListView.performItemClick(null, 0, 0);
        assertEquals(1.5f, speedOf(page), 0.001f);
    }

    @Test
    public void aFollowedSentenceIsScoredShownAndThenPlayedInsteadOfTheOriginalWhenChosen() {
        // Recording needs the microphone turned on through AppDriver before the page opens.
        AppDriver.microphone(true);
        MainActivity[] main = new MainActivity[1];
        GridView grid = units(main, 1);
        TextbookMain page = text(main[0], grid, 0);
        page.textListView.performItemClick(null, 1, 1);
        // Stops the sentence the tap started, so recording begins from silence.
        page.stopPlaying();
        page.rootView.findViewById(R.id.ivRecord).performClick();
        // recordState is 1 while recording and returns to 0 after scoring and playback.
        assertEquals(1, page.recordState);
        assertEquals("正在录音，请跟读……", page.displayText.getText().toString());

        AppDriver.waitFor(() -> page.scoreText.getText().toString().startsWith("100.0分"));
        assertEquals("100.0分 读得很好！", page.scoreText.getText().toString());
        assertEquals(View.VISIBLE, page.scorePanel.getVisibility());
        assertEquals("Welcome to our school.", page.displayText.getText().toString());
        // The file name is built from the user id and the sentence's number; more than 44 bytes
        // means audio data beyond a WAV header.
        String wav = MainApp.filesDir + "/book1/record/" + MainApp.settings.userId + "_10102.wav";
        assertTrue(new File(wav).length() > 44);
        AppDriver.waitFor(() -> page.recordState == 0);
        assertEquals(1, ((ImageView) page.rootView.findViewById(R.id.ivPlayrecord)).getDrawable().getLevel());
        assertEquals(1, ((ImageView) page.rootView.findViewById(R.id.ivRecord)).getDrawable().getLevel());

        // the voice set to the learner's recording: the recorded sentence plays it, the others the original
        page.originalSound = false;
        page.textListView.performItemClick(null, 1, 1);
        // With originalSound off, only the sentence that has a recording plays the learner's file.
        assertEquals(wav, page.playingPath);
        page.textListView.performItemClick(null, 0, 0);
        assertTrue(page.playingPath.endsWith("/book1/audio/dt_text_101.mp3"));
    }
}
