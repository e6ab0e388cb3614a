/*
 * Runs the phonetics section and the phonics unit list, each test launching MainActivity on book 1
 * and tapping a home grid item. The phonetics section covers the symbol home, intro video, lesson,
 * reading, follow-reading, exercise and say-fast pages. The helpers chain: phoneticHome opens the
 * section, lesson taps a symbol view, read continues into its reading page, and next presses
 * continue_bt, then waits for the expected page class with its root view built. Rows are inspected
 * through row, which lays out the ListView by hand so its children exist. Book 1's bought flag is
 * reset after every test, so only tests that set it see unlocked symbols and units.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.phonetic.PhoneticExercise;
import com.nordetor.mjgzyytbx.phonetic.PhoneticFollow;
import com.nordetor.mjgzyytbx.phonetic.PhoneticHome;
import com.nordetor.mjgzyytbx.phonetic.PhoneticMain;
import com.nordetor.mjgzyytbx.phonetic.PhoneticRead;
import com.nordetor.mjgzyytbx.phonetic.PhoneticSayfast;
import com.nordetor.mjgzyytbx.phonetic.PhoneticYulan;
import com.nordetor.mjgzyytbx.pindu.PDHome;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.book.model.ReadingRecord;
import app.state.AppState;
import stubserver.StubServer;

/** Phonetics (home 国际音标) and phonics (home 自然拼读), from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneticsTest {

    @BeforeClass
    public static void server() {
        // JUnit needs a @BeforeClass method to be static; one server start serves every test in
        // the class.
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        // Tests such as aBoughtBookOpensEverySymbol set the flag, so this reset returns book 1 to
        // its locked state for the next test.
        StubServer.setBought(1, false);
    }

    /** Starts the app with book 1 and taps the home grid item with this title. */
    private static MainActivity open(String title) {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // Waits until the current book's unit list has loaded before tapping the home item.
        AppDriver.waitFor(() -> MainApp.currentBook.unitList != null);
        AppDriver.tapHomeItem(main, title);
        return main;
    }

    private static MainActivity phoneticHome() {
        MainActivity main = open("国际音标");
        AppDriver.waitFor(() -> main.state instanceof PhoneticHome);
        return main;
    }

    /** From the phonetics home, taps a symbol and waits for its lesson (137). */
    private static PhoneticMain lesson(MainActivity main, int symbolId) {
        // The symbol must be free or the book bought, because the wait ends only once a
        // PhoneticMain is current.
        main.state.rootView.findViewById(symbolId).performClick();
        AppDriver.waitFor(() -> main.state instanceof PhoneticMain);
        return (PhoneticMain) main.state;
    }

    private static PhoneticRead read(MainActivity main, int symbolId) {
        lesson(main, symbolId).rootView.findViewById(R.id.continue_bt).performClick();
        AppDriver.waitFor(() -> main.state instanceof PhoneticRead);
        return (PhoneticRead) main.state;
    }

    private static void next(MainActivity main, Class<?> page) {
        main.state.rootView.findViewById(R.id.continue_bt).performClick();
        // The new page can become current before its view exists, so the wait also needs a
        // non-null rootView.
        AppDriver.waitFor(() -> page.isInstance(main.state) && main.state.rootView != null);
    }

    private static int image(View icon) {
        // Compares icons by the resource id the drawable was created from, such as ic_play_accent
        // against ic_pause_accent.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    private static View row(ListView list, int position) {
        // Robolectric lays nothing out on its own. Measuring and laying out into a 1000 by 4000
        // area creates the visible child rows, and getChildAt is indexed from the first visible
        // position, so position is shifted by it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void theHomeSwitchesTabsAndLocksAllButTheFreeSymbols() {
        MainActivity main = phoneticHome();
        View root = main.state.rootView;
        // The consonant tab shows fuyin_ll and hides yuanyin_ll; the vowel tab switches back.
        root.findViewById(R.id.fuyin_bt).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.fuyin_ll).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.yuanyin_ll).getVisibility());
        root.findViewById(R.id.yuanyin_bt).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.yuanyin_ll).getVisibility());
        // ll1 stays visible while the book is unbought; the bought test below finds it gone.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll1).getVisibility());
        int before = AppDriver.buyPrompts();
        // tv_50438 is a locked symbol, so tapping it raises one buy prompt and the page stays on
        // the home.
        root.findViewById(R.id.tv_50438).performClick();
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main.state instanceof PhoneticHome);
    }

    @Test
    public void aBoughtBookOpensEverySymbol() {
        StubServer.setBought(1, true);
        MainActivity main = phoneticHome();
        // With the book bought, ll1 is hidden and the formerly locked symbol opens its lesson.
        assertEquals(View.GONE, main.state.rootView.findViewById(R.id.ll1).getVisibility());
        PhoneticMain page = lesson(main, R.id.tv_50438);
        assertEquals("/æ/", text(page.rootView, R.id.tvWord));
    }

    @Test
    public void theIntroVideoPlaysAndLeadsBackHome() {
        MainActivity main = phoneticHome();
        main.state.rootView.findViewById(R.id.jieshao_bt).performClick();
        AppDriver.waitFor(() -> main.state instanceof PhoneticYulan);
        View root = main.state.rootView;
        VideoView video = root.findViewById(R.id.video_view);
        // The intro came through the video cache under the book's name.
        assertEquals(new File(MainApp.videoCacheDir, "1_yb_intro.mp4").getAbsolutePath(), shadowOf(video).getVideoPath());
        // Play shows the video frame and hides hy_rl.
        root.findViewById(R.id.play_iv).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.flVideo).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.hy_rl).getVisibility());
        // On a device the video view hands itself to its controller when it opens the video;
        // Robolectric's video view opens nothing.
        ((PhoneticYulan) main.state).mediaController.setMediaPlayer(video);
        // The prepared and completion listeners are called by hand; preparing starts playback, and
        // completion restores the play icon and hy_rl.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_iv).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.hy_rl).getVisibility());
        // Continue from the intro returns to the phonetics home.
        next(main, PhoneticHome.class);
    }

    @Test
    public void aLessonPlaysItsSoundsAndExampleWords() {
        MainActivity main = phoneticHome();
        PhoneticMain page = lesson(main, R.id.tv_50435);
        assertEquals("/iː/", text(page.rootView, R.id.tvWord));
        assertEquals("She sees the sea.", text(page.rootView, R.id.tvExample));
        // The play icon turns to pause while the symbol's sound plays.
        page.playIcon.performClick();
        AppDriver.waitFor(() -> image(page.playIcon) == R.drawable.ic_pause_accent);
        page.readIcon.performClick();
        // The sound before is stopped; its icon is back to play.
        assertEquals(R.drawable.ic_play_accent, image(page.playIcon));
        AppDriver.waitFor(() -> image(page.readIcon) == R.drawable.ic_pause_accent);
        // /iː/ has two example words. Each row's play icon turns to ic_pausedd when tapped.
        ListView items = page.rootView.findViewById(R.id.lvItems);
        assertEquals(2, items.getCount());
        View first = row(items, 0);
        assertEquals("see", text(first, R.id.tv1));
        assertEquals("/siː/", text(first, R.id.tv2));
        first.findViewById(R.id.play_iv).performClick();
        AppDriver.waitFor(() -> image(first.findViewById(R.id.play_iv)) == R.drawable.ic_pausedd);

        // Back to the home and another symbol.
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof PhoneticHome);
        // The new lesson shows /ɪ/ with one example word, so the page reloads its content for each
        // symbol.
        PhoneticMain other = lesson(main, R.id.tv_50436);
        assertEquals("/ɪ/", text(other.rootView, R.id.tvWord));
        assertEquals(1, ((ListView) other.rootView.findViewById(R.id.lvItems)).getCount());
    }

    @Test
    public void readingShowsTheLessonVideoAndPlaysTheLines() {
        MainActivity main = phoneticHome();
        PhoneticRead page = read(main, R.id.tv_50435);
        VideoView video = page.rootView.findViewById(R.id.video_view);
        // The lesson video comes from the cache under the book number and symbol id.
        assertEquals(new File(MainApp.videoCacheDir, "1_yb_50435.mp4").getAbsolutePath(), shadowOf(video).getVideoPath());
        ListView lines = page.rootView.findViewById(R.id.lvPhonetic);
        assertEquals(3, lines.getCount());
        View see = row(lines, 0);
        assertEquals("see", text(see, R.id.tv1));
        assertEquals("看见", text(see, R.id.tv2));
        // The line without a sound has no play icon.
        assertEquals(View.GONE, row(lines, 2).findViewById(R.id.play_iv).getVisibility());
        // Clicking the first line starts mediaPlayer and marks that line as playing.
        lines.performItemClick(see, 0, 0);
        AppDriver.waitFor(() -> page.mediaPlayer != null && page.mediaPlayer.isPlaying());
        assertTrue(page.currentItem.playing);

        // Continue loads the exercises (139) into the lesson's records.
        next(main, PhoneticFollow.class);
        // The first book detail's records then hold five entries.
        assertEquals(5, AppState.bookDetails.get(0).records.size());
    }

    @Test
    public void aSymbolWithoutExercisesGoesBackToItsLesson() {
        MainActivity main = phoneticHome();
        PhoneticRead page = read(main, R.id.tv_50444);
        // No lesson video for this symbol.
        assertEquals(View.GONE, page.rootView.findViewById(R.id.flVideo).getVisibility());
        // With no exercises, continue returns to the lesson page and shows the toast 数据整理中....
        page.rootView.findViewById(R.id.continue_bt).performClick();
        AppDriver.waitFor(() -> main.state instanceof PhoneticMain);
        assertEquals("数据整理中...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followRecordsScoresAndPlaysTheOwnTake() {
        AppDriver.microphone(true);
        MainActivity main = phoneticHome();
        read(main, R.id.tv_50435);
        next(main, PhoneticFollow.class);
        PhoneticFollow page = (PhoneticFollow) main.state;
        ListView list = page.rootView.findViewById(R.id.lvPhoneticFollow);
        assertEquals(2, list.getCount());
        View first = row(list, 0);
        assertEquals("She sees the sea.", text(first, R.id.tv1));
        // plays_iv plays the model sentence through the page's mediaPlayer.
        first.findViewById(R.id.plays_iv).performClick();
        AppDriver.waitFor(() -> page.mediaPlayer.isPlaying());

        // The record is held to watch its recording flag, score and audio path change.
        ReadingRecord record = page.items.get(0);
        // The first fayin_iv tap starts recording and shows tvRecording.
        row(list, 0).findViewById(R.id.fayin_iv).performClick();
        assertTrue(record.recording);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvRecording).getVisibility());
        // Once the microphone has given some sound, a second tap stops; the take is converted,
        // scored and played back.
        AppDriver.waitFor(() -> new File(app.media.AudioEvents.Holder.INSTANCE.filePrefix + ".pcm").length() > 0);
        row(list, 0).findViewById(R.id.fayin_iv).performClick();
        // Waits until a score of zero or more is set and recording has ended.
        AppDriver.waitFor(() -> record.score >= 0 && !record.recording);
        // More than 44 bytes means the converted take holds samples beyond a standard PCM WAV
        // header.
        assertTrue(new File(record.audioPath).length() > 44);
        // The row is fetched again because the list is laid out anew after scoring.
        View scored = row(list, 0);
        assertEquals(View.VISIBLE, scored.findViewById(R.id.score_ll).getVisibility());
        assertEquals(View.VISIBLE, scored.findViewById(R.id.hf_iv).getVisibility());
        assertEquals(View.GONE, scored.findViewById(R.id.tvRecording).getVisibility());
        // Tapping ll2 plays the user's own take, which sets playingView to the hf_iv icon.
        scored.findViewById(R.id.ll2).performClick();
        AppDriver.waitFor(() -> page.playingView != null && page.playingView.getId() == R.id.hf_iv);
        next(main, PhoneticExercise.class);
    }

    @Test
    public void theExerciseShowsAWrongAndARightChoiceThenSayFast() {
        MainActivity main = phoneticHome();
        read(main, R.id.tv_50435);
        next(main, PhoneticFollow.class);
        next(main, PhoneticExercise.class);
        PhoneticExercise page = (PhoneticExercise) main.state;
        View root = page.rootView;
        assertEquals("Which one is /iː/?", text(root, R.id.tvQuestion));
        ListView options = root.findViewById(R.id.lvSelectItems);
        assertEquals(3, options.getCount());
        // Option marks stay hidden until a choice is made.
        assertEquals(View.GONE, row(options, 0).findViewById(R.id.iv_ll).getVisibility());
        // Wrong: the chosen one is marked wrong, the right one shown, the third hidden.
        options.performItemClick(row(options, 1), 1, 1);
        assertEquals(R.drawable.word_error, image(row(options, 1).findViewById(R.id.ivSelect)));
        assertEquals(R.drawable.word_correct, image(row(options, 0).findViewById(R.id.ivSelect)));
        assertEquals(View.INVISIBLE, row(options, 2).findViewById(R.id.iv_ll).getVisibility());
        assertEquals("see", text(row(options, 0), R.id.tvSelect2));

        // Continue moves to a second question on the same page, which has no play icon and two
        // options.
        root.findViewById(R.id.continue_bt).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.play_iv).getVisibility());
        assertEquals(2, options.getCount());
        // Right: only the chosen option shows its mark.
        options.performItemClick(row(options, 1), 1, 1);
        assertEquals(R.drawable.word_correct, image(row(options, 1).findViewById(R.id.ivSelect)));
        assertEquals(View.INVISIBLE, row(options, 0).findViewById(R.id.iv_ll).getVisibility());

        // The say-fast list has one line; clicking it plays that line, and continue ends at the
        // home.
        next(main, PhoneticSayfast.class);
        ListView fast = main.state.rootView.findViewById(R.id.listview);
        assertEquals(1, fast.getCount());
        View line = row(fast, 0);
        assertEquals("Three trees, three cheeses.", text(line, R.id.tv));
        fast.performItemClick(line, 0, 0);
        PhoneticSayfast sayfast = (PhoneticSayfast) main.state;
        AppDriver.waitFor(() -> sayfast.mediaPlayer.isPlaying());
        next(main, PhoneticHome.class);
    }

    @Test
    public void withoutSayFastLinesTheExerciseEndsAtTheHome() {
        MainActivity main = phoneticHome();
        read(main, R.id.tv_50436);
        next(main, PhoneticFollow.class);
        next(main, PhoneticExercise.class);
        Button next = main.state.rootView.findViewById(R.id.continue_bt);
        // /ɪ/ has no say-fast lines, so the exercise's continue button reads 回到主页 and leads home.
        assertEquals("回到主页", next.getText().toString());
        next(main, PhoneticHome.class);
    }

    @Test
    public void phonicsUnitsListTheUnitsAndLockedOnesOpenTheBuyPrompt() {
        MainActivity main = open("自然拼读");
        // Waits until PDHome has loaded its units before reading the list.
        AppDriver.waitFor(() -> main.state instanceof PDHome && ((PDHome) main.state).units != null);
        ListView list = main.state.rootView.findViewById(R.id.lvPindu);
        assertEquals(3, list.getCount());
        assertEquals("Unit 1 单个元音字母", text(row(list, 0), R.id.tvUnitName));
        // The first unit is open, so its lock is hidden; the third is locked, so its lock shows.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.llLock).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.llLock).getVisibility());
        int before = AppDriver.buyPrompts();
        // Tapping the locked unit raises one buy prompt, keeps PDHome current and leaves the book
        // not loading.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(before + 1, AppDriver.buyPrompts());
        assertTrue(main.state instanceof PDHome);
        assertFalse(MainApp.currentBook.isLoading);
    }
}
