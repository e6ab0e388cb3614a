/*
 * Robolectric tests that drive the exercise pages for several question types through the real
 * activity, checking the score, status, time and level that grading stores for each item. Each
 * test calls startSet to reach the first item of a fresh set on book 2. It then calls open to jump
 * to an item, and simulates taps, drags and typed letters. The set's order changes from one set to
 * the next, so the helpers find items by id through indexOf over the shared unit() list. The
 * server starts once for the class. Its ExerciseCalls state is reset before each test, and the
 * audio source is cleared after each.
 */
package com.nordetor.mjgzyytbx;

import static com.nordetor.mjgzyytbx.ExerciseTest.chip;
import static com.nordetor.mjgzyytbx.ExerciseTest.drag;
import static com.nordetor.mjgzyytbx.ExerciseTest.item;
import static com.nordetor.mjgzyytbx.ExerciseTest.jump;
import static com.nordetor.mjgzyytbx.ExerciseTest.level;
import static com.nordetor.mjgzyytbx.ExerciseTest.tap;
import static com.nordetor.mjgzyytbx.ExerciseTest.tile;
import static com.nordetor.mjgzyytbx.ExerciseTest.unit;
import static com.nordetor.mjgzyytbx.ExerciseTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.exercise.exerFinish;
import com.nordetor.mjgzyytbx.exercise.exerStart;
import com.nordetor.mjgzyytbx.exercise.exerType11;
import com.nordetor.mjgzyytbx.exercise.exerType6;
import com.nordetor.mjgzyytbx.exercise.exerType7;
import com.nordetor.mjgzyytbx.exercise.exerType8;
import com.nordetor.mjgzyytbx.exercise.exerType9;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.ExerciseCalls;

/**
 * Exercises, part 2: types 6, 7, 8, 9, 11 (and 13), 15 and 16, reached from the home screen of
 * book 2, whose free unit 201 holds items of these types (ids 2001-2010, see exercise.json). The
 * set comes shuffled, so each item is found by its id and opened from the jump menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExerciseTypesTest {

    @BeforeClass
    public static void server() {
        // Runs once for the whole class, so every test uses the same server; each test's own
        // isolation comes from freshServer.
        AppDriver.startServer();
    }

    @Before
    public void freshServer() {
        // Resets ExerciseCalls before each test so one test's exchanges cannot show up in
        // another's assertions.
        ExerciseCalls.reset();
    }

    @After
    public void noMicrophone() {
        // Removes any microphone source a test installed, such as the one type8 sets with
        // AppDriver.microphone(true), so later tests start with no recorded input.
        ShadowAudioRecord.clearSource();
    }

    /** Home of book 2 → 同步练习 → the free unit → 开始测验: the first item of the new set. */
    static MainActivity startSet() {
        // openStart(2) lands on the start page of book 2; the click that follows begins a new set.
        MainActivity main = ExerciseTest.openStart(2);
        view(main, R.id.btStart).performClick();
        // The state's text is checked for null before startsWith, because it can be unset while
        // the state is changing; the view must also exist before the page can be driven.
        AppDriver.waitFor(() -> main.state.text != null && main.state.text.startsWith("ExerType") && main.state.getView() != null);
        return main;
    }

    /** Opens the item with this id from the jump menu; returns its index in the set. */
    static int open(MainActivity main, int id, String page) {
        // jump navigates by position and checks that the page it reaches is the given one, so the
        // id is turned into an index first.
        int index = indexOf(id);
        jump(main, index, page);
        return index;
    }

    static int indexOf(int id) {
        // A linear scan that re-reads unit() on each pass, so it searches whatever set is current;
        // it returns the first item with a matching id.
        for (int i = 0; i < unit().m_exerlist.size(); i++) {
            if (unit().m_exerlist.get(i).id == id) return i;
        }
        // An id that is not in the set fails the test here, instead of handing jump an index such
        // as -1.
        throw new AssertionError("no item " + id);
    }

    static void type(MainActivity main, String word) {
        // One tap per character, in order, on the llLetters tile that shows that letter; for "dog"
        // it taps d, then o, then g.
        for (char c : word.toCharArray()) tap(tile(view(main, R.id.llLetters), String.valueOf(c)));
    }

    static String text(MainActivity main, int id) {
        // The cast is unchecked, so the id must belong to a TextView.
        return ((TextView) view(main, id)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void type6GradesTheWordsDraggedUnderThePictures() {
        MainActivity main = startSet();
        int index = open(main, 2001, "ExerType6");
        exerType6 page = (exerType6) main.state;
        ViewGroup answers = view(main, R.id.wwAnswer);
        // Item 2001 has three blanks under its pictures; the words are dragged into them in order.
        assertEquals(3, page.blankViews.size());
        String[] words = {"cat", "dog", "bird"};
        for (int i = 0; i < words.length; i++) {
            // Each drag runs inside the rlDrag area, from the chip that shows the word in the
            // answer group to the i-th blank.
            drag(view(main, R.id.rlDrag), chip(answers, words[i]), page.blankViews.get(i));
        }
        tap(view(main, R.id.btOK));
        // With all three right, the level reads 1, the score is 5, and the status keeps the
        // answers joined by '^' in blank order.
        assertEquals(1, level(main));
        assertEquals(5, item(index).score);
        assertEquals("cat^dog^bird", item(index).status);
        assertTrue(item(index).answered);

        // a wrong match on the other picture item
        int other = open(main, 2010, "ExerType6");
        page = (exerType6) main.state;
        answers = view(main, R.id.wwAnswer);
        drag(view(main, R.id.rlDrag), chip(answers, "moon"), page.blankViews.get(0));
        drag(view(main, R.id.rlDrag), chip(answers, "sun"), page.blankViews.get(1));
        tap(view(main, R.id.btOK));
        // These two drops grade as wrong on item 2010, so the level falls to 0 and the item scores
        // 0.
        assertEquals(0, level(main));
        assertEquals(0, item(other).score);

        // the first item shows its answer again
        open(main, 2001, "ExerType6");
        page = (exerType6) main.state;
        assertEquals(1, level(main));
        // Reopening item 2001 restores its saved status into the blanks, so the second blank shows
        // dog again and the level comes back as 1.
        assertEquals("dog", page.blankViews.get(1).getText().toString());
    }

    @Test
    public void type7GradesTheTypedWordAgainstEachAlternativeAndShowsTheTip() {
        MainActivity main = startSet();
        int index = open(main, 2002, "ExerType7");
        // the question's audio plays at once, and again from the audio button
        exerType7 page = (exerType7) main.state;
        // The audio button's tag holds the clip's path, which ends in book2/audio and is named
        // after the item id.
        assertTrue(view(main, R.id.ivAudio).getTag().toString().endsWith("/book2/audio/exer_2002.mp3"));
        assertTrue(page.mediaPlayer.isPlaying());
        // Waits for autoplay to end, so the check after the click shows that the button starts
        // playback again.
        AppDriver.waitFor(() -> !page.mediaPlayer.isPlaying());
        view(main, R.id.ivAudio).performClick();
        assertTrue(page.mediaPlayer.isPlaying());
        TextView tips = view(main, R.id.tvTips);
        // Clicking the tip reveals its hint text.
        tips.performClick();
        assertEquals("一种宠物", tips.getText().toString());
        // Clearing first removes anything already in the answer field.
        tap(view(main, R.id.btClear));
        type(main, "dog");
        tap(view(main, R.id.btOK));
        // dog matches one of the alternatives cat/dog, so it grades as right; afterwards the tip
        // lists every alternative, separated by '/'.
        assertEquals(1, level(main));
        assertEquals(5, item(index).score);
        assertEquals("dog", item(index).status);
        assertEquals("正确答案：cat/dog", tips.getText().toString());
        // the tip's 3 s run ends without hiding the answer again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        assertEquals("正确答案：cat/dog", tips.getText().toString());

        open(main, 2002, "ExerType7");
        tap(view(main, R.id.btClear));
        // Del removes the last letter of cot, leaving co; that text is saved as the status and
        // grades as wrong, with score 0 and level 0.
        type(main, "cot");
        tap(view(main, R.id.btDel));
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        assertEquals(0, item(index).score);
        assertEquals("co", item(index).status);
    }

    @Test
    public void type8ScoresATakeAndRefusesAFourth() {
        // A loud microphone, not yet allowed: the page asks for it first.
        AppDriver.microphone(true);
        // Denying RECORD_AUDIO makes the first tap on the record button ask for it instead of
        // recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startSet();
        int index = open(main, 2003, "ExerType8");
        exerType8 page = (exerType8) main.state;
        assertEquals("Good morning", text(main, R.id.tvWorden));
        assertEquals("早上好", text(main, R.id.tvWordcn));
        // The prompt audio must finish playing before recording starts.
        AppDriver.waitFor(() -> !page.mediaPlayer.isPlaying());

        // refused, the page says so and a later tap asks again
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        view(main, R.id.rlRecord).performClick();
        // The request that the tap makes is for RECORD_AUDIO alone.
        assertEquals(asked[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        // The denial is delivered by hand with request code 9, with the rationale flag set; the
        // page shows the toast and stays at recordState 0.
        main.onRequestPermissionsResult(9, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recordState);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);

        // Once the permission is granted, each tap records directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0]);
        // Each take taps to start (recordState 1) and waits for the PCM file to pass 16000 bytes.
        // It then taps to stop and waits for a score and for recordState to return to 0.
        for (int take = 1; take <= 3; take++) {
            view(main, R.id.rlRecord).performClick();
            assertEquals(1, page.recordState);
            // The raw take is written under book2/audio as the user id followed by _2003.pcm.
            File pcm = new File(MainApp.filesDir + "/book2/audio/" + MainApp.settings.userId + "_2003.pcm");
            AppDriver.waitFor(() -> pcm.length() > 16000);
            // a second tap stops the take; the stand-in scores the upload, the take plays back
            view(main, R.id.rlRecord).performClick();
            // Copied into an effectively final local so the lambda can use it.
            int done = take;
            // recordCount counts finished takes, and the score label gets its prefix once a result
            // has arrived.
            AppDriver.waitFor(() -> page.recordCount == done && text(main, R.id.tvScore).startsWith("得分："));
            AppDriver.waitFor(() -> page.recordState == 0);
        }
        // After the third take the score reads 100.0, the item scores 5 with timeSpent 1000, and
        // the level reads 1.
        assertEquals("得分：100.0", text(main, R.id.tvScore));
        assertEquals("读得很好！", text(main, R.id.tvComment));
        assertEquals(5, item(index).score);
        assertEquals(1000, item(index).timeSpent);
        assertEquals(1, level(main));
        // A standard WAV header is 44 bytes, so a longer file holds samples as well.
        assertTrue(new File(MainApp.filesDir + "/book2/audio/" + MainApp.settings.userId + "_2003.wav").length() > 44);

        // the own take plays
        view(main, R.id.rlPlayRecord).performClick();
        assertTrue(page.mediaPlayer.isPlaying());
        AppDriver.waitFor(() -> !page.mediaPlayer.isPlaying());

        // a fourth take is refused
        assertEquals("您的录音机会已用完。", text(main, R.id.tvRecordText));
        view(main, R.id.rlRecord).performClick();
        assertEquals(0, page.recordState);
        assertEquals(3, page.recordCount);
    }

    @Test
    public void type9GradesEachSlotAgainstItsAlternatives() {
        MainActivity main = startSet();
        int index = open(main, 2004, "ExerType9");
        exerType9 page = (exerType9) main.state;
        // There are three slots; clicking a slot's text view makes it the target of the letter
        // keyboard.
        assertEquals(3, page.answerSlots.size());
        String[] words = {"am", "student", "is"};
        for (int i = 0; i < words.length; i++) {
            page.answerSlots.get(i).textView.performClick();
            type(main, words[i]);
        }
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        // With all three slots right, timeSpent is 1001 and the score is 5; the tip lists each
        // slot's alternatives in brackets, where the second slot accepts boy or student.
        assertEquals(1001, item(index).timeSpent);
        assertEquals(5, item(index).score);
        assertEquals("am^student^is", item(index).status);
        assertEquals("正确答案：【am】【boy/student】【is】", text(main, R.id.tvTips));

        // reopened with the answer; one slot wrong of three: 667, 3 stars; two wrong: 333, 1 star
        open(main, 2004, "ExerType9");
        page = (exerType9) main.state;
        assertEquals("student", page.answerSlots.get(1).textView.getText().toString());
        page.answerSlots.get(2).textView.performClick();
        // Del on the last slot turns is into i, so one slot of three is now wrong.
        tap(view(main, R.id.btDel));
        tap(view(main, R.id.btOK));
        assertEquals(667, item(index).timeSpent);
        assertEquals(3, item(index).score);
        page.answerSlots.get(0).textView.performClick();
        // Del on the first slot turns am into a, so two slots are now wrong.
        tap(view(main, R.id.btDel));
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        assertEquals(333, item(index).timeSpent);
        assertEquals(1, item(index).score);

        // an empty last slot: the answer still comes back
        page.answerSlots.get(2).textView.performClick();
        // Clear empties the last slot; the saved status then ends with nothing after its last '^'.
        tap(view(main, R.id.btClear));
        tap(view(main, R.id.btOK));
        assertEquals("a^student^", item(index).status);
        open(main, 2004, "ExerType9");
        // The restore still fills the second slot from that status.
        assertEquals("student", ((exerType9) main.state).answerSlots.get(1).textView.getText().toString());
    }

    @Test
    public void type11And13GradeTheBlanksAgainstOneAnswerGroup() {
        MainActivity main = startSet();
        int index = open(main, 2005, "ExerType11");
        exerType11 page = (exerType11) main.state;
        // A type 11 item shows the audio button and starts its clip as soon as it opens.
        assertEquals(View.VISIBLE, view(main, R.id.ivAudio).getVisibility());
        assertTrue(page.mediaPlayer.isPlaying());
        assertEquals("听录音，填空。", text(main, R.id.tvExerciseInfo));
        page.blanks.get(0).textView.performClick();
        type(main, "pen");
        page.blanks.get(1).textView.performClick();
        type(main, "blue");
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        assertEquals(5, item(index).score);
        assertTrue(item(index).answered);

        // type 13: the same screen without audio; a blank of the other group is wrong
        int other = open(main, 2006, "ExerType11");
        page = (exerType11) main.state;
        // Item 2006 is type 13 and uses the same ExerType11 page, but its audio button is GONE.
        assertEquals(View.GONE, view(main, R.id.ivAudio).getVisibility());
        page.blanks.get(0).textView.performClick();
        type(main, "goes");
        page.blanks.get(1).textView.performClick();
        type(main, "sub");
        tap(view(main, R.id.btOK));
        assertEquals(0, level(main));
        // One of the two blanks is right, which gives timeSpent 500 and score 2.
        assertEquals(500, item(other).timeSpent);
        assertEquals(2, item(other).score);
    }

    @Test
    public void type15GradesTheChosenOptionsAndKeepsARestoredAnswerThroughNext() {
        MainActivity main = startSet();
        int index = open(main, 2007, "ExerType15");
        LinearLayout questions = view(main, R.id.llQuestions);
        // The first options group; its child 1 is the option labelled B.
        LinearLayout first = options(questions, 0);
        assertEquals("B. ten", ((TextView) first.getChildAt(1)).getText().toString());
        tap(first.getChildAt(1));
        tap(options(questions, 1).getChildAt(1));
        tap(view(main, R.id.btOK));
        // one of two right: 500, level round(2.5) = 3
        assertEquals("1^1", item(index).status);
        assertEquals(500, item(index).timeSpent);
        assertEquals(3, item(index).score);
        assertEquals(1, level(main));
        assertTrue(item(index).answered);

        // reopened, the answer shows again and Next keeps it
        open(main, 2007, "ExerType15");
        view(main, R.id.btNxt).performClick();
        // Next either moves the studying index or shows another page; afterwards status and
        // timeSpent are unchanged, so the restored answer was not graded again.
        AppDriver.waitFor(() -> unit().StudyingIndex != index || !"ExerType15".equals(main.state.text));
        assertEquals("1^1", item(index).status);
        assertEquals(500, item(index).timeSpent);
    }

    @Test
    public void type16GradesTheClozeAndKeepsARestoredAnswerThroughNext() {
        MainActivity main = startSet();
        int index = open(main, 2008, "ExerType16");
        LinearLayout questions = view(main, R.id.llQuestions);
        // Picks option 0 in the first group and option 1 in the second; the status records the
        // chosen indexes as 0^1.
        tap(options(questions, 0).getChildAt(0));
        tap(options(questions, 1).getChildAt(1));
        tap(view(main, R.id.btOK));
        assertEquals(1, level(main));
        assertEquals("0^1", item(index).status);
        assertEquals(5, item(index).score);
        assertEquals(1000, item(index).timeSpent);

        open(main, 2008, "ExerType16");
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> unit().StudyingIndex != index || !"ExerType16".equals(main.state.text));
        assertEquals("0^1", item(index).status);
        assertEquals(5, item(index).score);
    }

    /** The n-th options group (the n-th LinearLayout child) of a question list. */
    static LinearLayout options(LinearLayout questions, int n) {
        // n is decremented only when the child is a LinearLayout, because && evaluates the
        // instanceof test first. For children [TextView, LL, TextView, LL] and n = 1, the helper
        // returns the LL at index 3.
        for (int i = 0; i < questions.getChildCount(); i++) {
            if (questions.getChildAt(i) instanceof LinearLayout && n-- == 0) return (LinearLayout) questions.getChildAt(i);
        }
        throw new AssertionError("no options group");
    }

    @Test
    public void everyScreenGoesBackAndForthAndAddsToTheMistakeBook() {
        MainActivity main = startSet();
        int index = open(main, 2004, "ExerType9");
        // Adds the current item to the mistake book; the wait ends on the success toast.
        view(main, R.id.btAddexercise).performClick();
        AppDriver.waitFor(() -> "添加错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Pre is tried only when an item comes before this one, since the first item has no
        // previous item.
        if (index > 0) {
            // Keeps the current state so the wait can tell that Pre replaced it.
            Object before = main.state;
            view(main, R.id.btPre).performClick();
            AppDriver.waitFor(() -> main.state != before && main.state.getView() != null && unit().StudyingIndex == index - 1);
        }
        // the last item's Next ends the set on the result sheet; back leads to the start page
        int last = unit().m_exerlist.size() - 1;
        // page() gives the page name for the item's type, with type 13 mapped to ExerType11.
        jump(main, last, page(item(last).type));
        assertEquals("结束", text(main, R.id.btNxt));
        view(main, R.id.btNxt).performClick();
        AppDriver.waitFor(() -> main.state instanceof exerFinish && main.state.getView() != null);
        // Once the set is finished, m_Exerstate is 1.
        assertEquals(1, unit().m_Exerstate);
        main.navigateBack();
        AppDriver.waitFor(() -> main.state instanceof exerStart);
        // Going back from the result sheet leaves the set's item list filled.
        assertFalse(unit().m_exerlist.isEmpty());
    }

    static String page(int type) {
        // For example, type 13 gives ExerType11 and type 7 gives ExerType7.
        return "ExerType" + (type == 13 ? 11 : type);
    }
}
