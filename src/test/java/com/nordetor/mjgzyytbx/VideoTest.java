/*
 * Walks the video pages reached from HomeFragment: videoUnit's unit list, videoList's videos of a
 * unit, videoMain playing one with subtitles, recording, favourites and settings, favoriteList and
 * findVideo listing saved and searched videos, and FilmPlayOnActivity for full screen. The helpers
 * chain the navigation: home() waits for the function grid, units() taps 视频学习, list() waits for a
 * page of the given class with its adapter set, and watch() goes through both lists until
 * videoPath is set. The pages fill MainApp.currentBook.currentUnit, so tests read video lists from
 * it. Book 1's bought flag and the audio record source are reset after each test.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.video.FilmPlayOnActivity;
import com.nordetor.mjgzyytbx.video.favoriteList;
import com.nordetor.mjgzyytbx.video.findVideo;
import com.nordetor.mjgzyytbx.video.videoList;
import com.nordetor.mjgzyytbx.video.videoMain;
import com.nordetor.mjgzyytbx.video.videoUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

/** Videos: units, a unit's videos, favourites, song search, watching, full screen and the settings, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        StubServer.setBought(1, false);
        ShadowAudioRecord.clearSource();
    }

    /** Starts the app with book 1 and waits for the home grid. */
    private static MainActivity home() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        AppDriver.waitFor(() -> main.state instanceof HomeFragment && ((HomeFragment) main.state).functionItems.size() > 0);
        return main;
    }

    /** Taps the home grid's 视频学习 and waits for the unit list. */
    private static ListView units(MainActivity main) {
        AppDriver.tapHomeItem(main, "视频学习");
        return list(main, videoUnit.class, R.id.lvUnitlist);
    }

    private static ListView list(MainActivity main, Class<?> page, int id) {
        // isInstance lets one wait serve every list page; a null popupWindow marks loading done,
        // and the adapter check keeps callers from reading a list not yet filled.
        AppDriver.waitFor(() -> page.isInstance(main.state) && main.state.popupWindow == null
                && ((ListView) main.state.rootView.findViewById(id)).getAdapter() != null);
        return main.state.rootView.findViewById(id);
    }

    /** Opens unit row, then video row, and waits for the video page. */
    private static videoMain watch(MainActivity main, int unit, int video) {
        units(main).performItemClick(null, unit, unit);
        list(main, videoList.class, R.id.lvSectionlist).performItemClick(null, video, video);
        // Waiting for videoPath keeps callers from acting before the page has a file to play.
        AppDriver.waitFor(() -> main.state instanceof videoMain && ((videoMain) main.state).videoPath != null);
        return (videoMain) main.state;
    }

    /** Buy prompts shown so far. */
    private static int buyPrompts() {
        int n = 0;
        // Every shown dialog holding btSelect counts as a buy prompt; callers compare counts
        // before and after a tap, so earlier prompts do not matter.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btSelect) != null) n++;
        }
        return n;
    }

    @Test
    public void videoUnitsOpenTheirVideosALockedUnitOpensTheBuyPrompt() {
        MainActivity main = home();
        ListView units = units(main);
        assertEquals(4, units.getAdapter().getCount());
        int before = buyPrompts();
        // Unit 1 is locked while book 1 is unbought: one more prompt, and the page stays on
        // videoUnit.
        units.performItemClick(null, 1, 1);
        assertEquals(before + 1, buyPrompts());
        assertTrue(main.state instanceof videoUnit);

        units.performItemClick(null, 0, 0);
        ListView videos = list(main, videoList.class, R.id.lvSectionlist);
        assertEquals(3, videos.getAdapter().getCount());
        // Opening the list also filled currentUnit.m_videolist, so list and shared unit agree on 3
        // videos.
        assertEquals(3, MainApp.currentBook.currentUnit.m_videolist.size());
        assertEquals("Hello Song", MainApp.currentBook.currentUnit.m_videolist.get(2).get("VideoName"));
    }

    @Test
    public void aVideoPlaysThroughTheCacheWithItsSubtitlesLineByLine() {
        videoMain page = watch(home(), 0, 0);
        // The cache file name joins the book number, the video id and its name under
        // videoCacheDir.
        assertEquals(MainApp.videoCacheDir + "1_v1001_school.mp4", page.videoPath);
        assertTrue(new File(page.videoPath).length() > 0);
        assertEquals("Welcome to our new school.", text(page.rootView, R.id.tvEnglish));
        assertEquals("欢迎来到我们的新学校。", text(page.rootView, R.id.tvChinese));

        page.rootView.findViewById(R.id.btNext).performClick();
        assertEquals("My name is Li Ming.", text(page.rootView, R.id.tvEnglish));
        // btNext seeks to the start of the next subtitle line, 2500 ms, and btPre seeks back to
        // the first line at 0.
        assertEquals(2500, page.videoView.getCurrentPosition());
        page.rootView.findViewById(R.id.btPre).performClick();
        assertEquals("Welcome to our new school.", text(page.rootView, R.id.tvEnglish));
        assertEquals(0, page.videoView.getCurrentPosition());
    }

    @Test
    public void aLineIsRecordedScoredAndPlayedBack() {
        AppDriver.microphone(true);
        videoMain page = watch(home(), 0, 1);
        assertEquals("无录音", text(page.rootView, R.id.tvPlayrecordText));
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        assertEquals("点击停止", text(page.rootView, R.id.tvRecordText));
        // "It is my first day." is recorded for 19/12+2 = 3 seconds, scored and played back
        AppDriver.waitFor(() -> text(page.rootView, R.id.tvScore).length() > 0);
        assertEquals("100.0分 太棒了，满分！", text(page.rootView, R.id.tvScore));
        assertEquals(View.VISIBLE, page.scoreLayout.getVisibility());
        // The file name is built from the user id, the video id and the line index 0; more than 44
        // bytes means audio beyond a WAV header.
        assertTrue(new File(MainApp.filesDir + "/book1/video/" + MainApp.settings.userId + "_1002_0.wav").length() > 44);
        AppDriver.waitFor(() -> page.recordState == 0);
        assertEquals("播放录音", text(page.rootView, R.id.tvPlayrecordText));
        assertEquals("点击录音", text(page.rootView, R.id.tvRecordText));
    }

    @Test
    public void aUnitWithOneVideoLoadsItsListOnTheVideoPage() {
        StubServer.setBought(1, true);
        MainActivity main = home();
        ListView units = units(main);
        // Unit 3, open once bought, has a single video, so the tap goes straight to videoMain,
        // which loads the unit's list itself.
        units.performItemClick(null, 3, 3);
        AppDriver.waitFor(() -> main.state instanceof videoMain && ((videoMain) main.state).videoPath != null);
        videoMain page = (videoMain) main.state;
        assertEquals(1, MainApp.currentBook.currentUnit.m_videolist.size());
        assertEquals("The earthquake hit the city.", text(page.rootView, R.id.tvEnglish));
    }

    @Test
    public void favouritesAreAddedListedLockedUntilBoughtAndRemoved() {
        MainActivity main = home();
        videoMain page = watch(main, 0, 2);
        assertEquals("收藏", text(page.rootView, R.id.btFavorite));
        page.rootView.findViewById(R.id.btFavorite).performClick();
        AppDriver.waitFor(() -> "已加入收藏夹。".equals(ShadowToast.getTextOfLatestToast()));
        page.rootView.findViewById(R.id.btFavorite).performClick();
        // A second tap on the same video is refused with a toast, so the favourite is saved only
        // once.
        AppDriver.waitFor(() -> "已经收藏过了。".equals(ShadowToast.getTextOfLatestToast()));

        // Returning to the home through navController makes the llFavorite entry reachable.
        main.navController.navigate(R.id.id_home, null, null);
        AppDriver.waitFor(() -> main.state instanceof HomeFragment);
        main.findViewById(R.id.llFavorite).performClick();
        ListView favorites = list(main, favoriteList.class, R.id.lvSectionlist);
        assertEquals(1, favorites.getAdapter().getCount());
        int before = buyPrompts();
        favorites.performItemClick(null, 0, 0);
        // The saved video belongs to locked content, so while unbought its tap opens the buy
        // prompt instead of playing.
        assertEquals(before + 1, buyPrompts());

        StubServer.setBought(1, true);
        // A new launch after setBought reads the bought state, so the same favourite now plays.
        MainActivity bought = home();
        bought.findViewById(R.id.llFavorite).performClick();
        list(bought, favoriteList.class, R.id.lvSectionlist).performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> bought.state instanceof videoMain && ((videoMain) bought.state).videoPath != null);
        videoMain favorite = (videoMain) bought.state;
        assertEquals("Hello, hello, how are you?", text(favorite.rootView, R.id.tvEnglish));
        assertEquals("取消收藏", text(favorite.rootView, R.id.btFavorite));
        favorite.rootView.findViewById(R.id.btFavorite).performClick();
        AppDriver.waitFor(() -> "已从收藏夹删除。".equals(ShadowToast.getTextOfLatestToast()));

        bought.onBackPressed();
        AppDriver.waitFor(() -> bought.state instanceof favoriteList && bought.state.popupWindow == null);
        // After the removal, back leads to favoriteList with nothing to list, so the tips view
        // shows.
        assertEquals(View.VISIBLE, bought.state.rootView.findViewById(R.id.tvTips).getVisibility());
    }

    @Test
    public void songSearchListsMatchesTheSecondIsLockedAndTheSearchIsKept() {
        MainActivity main = home();
        main.findViewById(R.id.llFindSong).performClick();
        AppDriver.waitFor(() -> main.state instanceof findVideo);
        findVideo page = (findVideo) main.state;
        page.inputEdit.setText("song");
        page.rootView.findViewById(R.id.btQuery).performClick();
        ListView songs = list(main, findVideo.class, R.id.lvSectionlist);
        assertEquals(3, songs.getAdapter().getCount());
        int before = buyPrompts();
        songs.performItemClick(null, 1, 1);
        // The second match is locked while unbought, so its tap opens one more prompt; the first
        // match plays.
        assertEquals(before + 1, buyPrompts());
        songs.performItemClick(null, 0, 0);
        AppDriver.waitFor(() -> main.state instanceof videoMain && ((videoMain) main.state).videoPath != null);
        assertEquals("Hello, hello, how are you?", text(main.state.rootView, R.id.tvEnglish));

        main.onBackPressed();
        // Back brings findVideo back with the query and its 3 results kept.
        AppDriver.waitFor(() -> main.state instanceof findVideo);
        findVideo again = (findVideo) main.state;
        assertEquals("song", again.inputEdit.getText().toString());
        assertEquals(3, ((ListView) again.rootView.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
        again.rootView.findViewById(R.id.btClear).performClick();
        assertEquals("", again.inputEdit.getText().toString());
        // Clearing the box also hides the clear button.
        assertEquals(View.GONE, again.clearButton.getVisibility());
    }

    @Test
    public void aSearchWithoutMatchesShowsTheTipAndAnEmptyBoxSendsNothing() {
        MainActivity main = home();
        main.findViewById(R.id.llFindSong).performClick();
        AppDriver.waitFor(() -> main.state instanceof findVideo);
        findVideo page = (findVideo) main.state;
        page.inputEdit.setText("   ");
        page.rootView.findViewById(R.id.btQuery).performClick();
        // A blank query sends nothing, and the clear button stays hidden.
        assertEquals(View.GONE, page.clearButton.getVisibility());

        page.inputEdit.setText("zebra");
        page.rootView.findViewById(R.id.btQuery).performClick();
        AppDriver.waitFor(() -> page.tipsView.getVisibility() == View.VISIBLE);
        // With no match the tips view shows and the shared video list is left empty.
        assertEquals(0, MainApp.currentBook.currentUnit.m_videolist.size());
    }

    @Test
    public void fullScreenPlaysHidesItsControlsAndHandsThePositionBack() {
        MainActivity main = home();
        videoMain page = watch(main, 0, 0);
        page.rootView.findViewById(R.id.btFullscreen).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilmPlayOnActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Welcome to senior high", intent.getStringExtra("title"));
        assertEquals(page.videoPath, intent.getStringExtra("url"));

        // The started intent is reused with a start position of 1500 ms, the value the full screen
        // page seeks to.
        intent.putExtra("time", 1500);
        FilmPlayOnActivity film = Robolectric.buildActivity(FilmPlayOnActivity.class, intent).setup().get();
        assertEquals("Welcome to senior high", text(film.getWindow().getDecorView(), R.id.tvTitle));
        // The video view is not prepared on its own under Robolectric, so the test fires the
        // prepared listener, which applies the start position.
        shadowOf(film.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(1500, film.videoView.getCurrentPosition());
        assertEquals(View.VISIBLE, film.controlsLayout.getVisibility());
        // After 6 seconds without touch the controls and title hide; a touch brings the controls
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, film.controlsLayout.getVisibility());
        assertEquals(View.GONE, film.titleLayout.getVisibility());
        long t = SystemClock.uptimeMillis();
        film.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, film.controlsLayout.getVisibility());

        film.videoView.seekTo(4000);
        film.findViewById(R.id.ivBack).performClick();
        assertTrue(film.isFinishing());
        // The result code carries the position in milliseconds, here 4000; delivering it to main
        // seeks the embedded video to the same point.
        assertEquals(4000, shadowOf(film).getResultCode());
        shadowOf(main).receiveResult(intent, 4000, null);
        assertEquals(4000, page.videoView.getCurrentPosition());
    }

    @Test
    public void settingsOkKeepsTheVideoChoicesCancelChangesNothing() {
        videoMain page = watch(home(), 0, 0);
        page.rootView.findViewById(R.id.btSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rbPlayNext).getVisibility());
        dialog.findViewById(R.id.rbEn).performClick();
        dialog.findViewById(R.id.rbPlayNext).performClick();
        dialog.findViewById(R.id.btOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.tvChinese).getVisibility());
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertEquals(1, sp.getInt("VideoShowTextMode", -1));
        assertEquals(2, sp.getInt("OnCompleteMode", -1));
        // OK writes only the video keys, VideoShowTextMode 1 and OnCompleteMode 2, and leaves
        // PatternShowTextMode unset.
        assertFalse(sp.contains("PatternShowTextMode"));

        page.rootView.findViewById(R.id.btSettings).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.rbZh).performClick();
        again.findViewById(R.id.btCancel).performClick();
        assertFalse(again.isShowing());
        // Cancel drops the Chinese choice: textMode stays 1 and the stored value is unchanged.
        assertEquals(1, page.textMode);
        assertEquals(1, sp.getInt("VideoShowTextMode", -1));
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.tvEnglish).getVisibility());
        assertEquals(View.GONE, page.rootView.findViewById(R.id.tvChinese).getVisibility());

        // Play-next: at the end the unit's next video opens
        MainActivity main = page.activity;
        // Firing completion with play-next chosen opens a new videoMain for the unit's next video,
        // index 1, and the English-only text mode carries over.
        shadowOf(page.videoView).getOnCompletionListener().onCompletion(null);
        AppDriver.waitFor(() -> main.state instanceof videoMain && main.state != page && ((videoMain) main.state).videoPath != null);
        assertEquals(1, MainApp.currentBook.currentUnit.StudyingIndex);
        assertEquals("It is my first day.", text(main.state.rootView, R.id.tvEnglish));
        assertEquals(View.GONE, main.state.rootView.findViewById(R.id.tvChinese).getVisibility());
    }
}
