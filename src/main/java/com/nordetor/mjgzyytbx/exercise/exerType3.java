/*
 * Runs one word-ordering exercise from the current unit: the correct answer is split on carets
 * into an empty blank per piece in questionView and a shuffled word chip per piece in answerView,
 * each chip paired through view tags with a hidden copy in dragLayout. DragTouchListener hit-tests
 * touches on the drag layer, floats that copy under the finger and drops it onto the blank it
 * overlaps most, counting each drop in attemptCount. checkAnswers reads the blanks in order,
 * colors them, turns correct blanks and attempts into a score level, stores it on the record and
 * submits it. Prev, Next and the popup menu change the unit's StudyingIndex, then
 * navigateToExercise routes by the target record's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.util.AppUtils;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.WordWrapView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Reads and writes the shared unit's StudyingIndex and exercise records, so every navigation from
 * here depends on that index being updated first.
 */
public class exerType3 extends PhoneticFragment {

    /**
     * The floating drag copy being moved; non-null only from a pickup on ACTION_DOWN until the
     * release or cancel that clears it, and ACTION_MOVE ignores the gesture while it is null.
     */
    public TextView selectedView;

    /**
     * Raw screen coordinates of the previous touch event; each move shifts the dragged copy by the
     * difference from these and then overwrites them.
     */
    public float lastRawX, lastRawY;

    /**
     * Size of the drag layer, read once after its first layout pass; both stay 0 until that posted
     * runnable runs.
     */
    public int dragHeight, dragWidth;

    public ImageView resultImage;

    public WordWrapView questionView, answerView;

    public RelativeLayout dragLayout;

    public TipCountDownTimer tipTimer;
    /**
     * Counts accepted drops and hint reveals since the view was created; checkAnswers divides
     * correct blanks by it for the efficiency part of the score.
     */
    public int attemptCount;
    public TextView tipsView;

    /**
     * Captured once when the fragment is constructed, so this instance keeps working on that unit
     * even if the app's current unit changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ReadingRecord currentExercise;

    public Button btnPrev, btnNext;
    public MediaPlayer player;
    /**
     * Tag returned by the last add-exercise request; onAudioChunk drops replies whose tag differs,
     * so only the latest request shows a toast.
     */
    public String pendingRequestTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType3";
        return inflater.inflate(R.layout.fragment_exertype3, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title and several later choices switch on unit id -400.
        activity.setTitles(unitInfo._id == -400?"错题本":"同步练习","排序题");
        // Short-circuit || means the record is read only when the index is in range; e.g. with 5
        // exercises and StudyingIndex 5 the fragment leaves at once without reading the list.
        boolean bExercompleted = unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                ((currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null);
        if (bExercompleted) {
            // Returning here skips all wiring below, so player, tipTimer and tipsView stay null
            // for this instance.
            if (unitInfo._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        player = new MediaPlayer();

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btnPrev = rootView.findViewById(R.id.btPre);
        btnNext = rootView.findViewById(R.id.btNxt);
        Button btnGoback = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);

        questionView = rootView.findViewById(R.id.wwQuestion);
        answerView = rootView.findViewById(R.id.wwAnswer);

        dragLayout = rootView.findViewById(R.id.rlDrag);
        // Posted so the size is read after layout; reading it directly here would give 0.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());

        attemptCount = 0;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                NavController controller = activity.navController;
                int dest;
                // While m_Exerstate is 0 back returns to the start or error-book screen by unit
                // id; otherwise it goes to the finish screen.
                if (unitInfo.m_Exerstate == 0) {
                    dest = (unitInfo._id == -400) ? R.id.id_exerbook : R.id.id_exerstart;
                } else {
                    dest = R.id.id_exerfinish;
                }
                controller.navigate(dest, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int exerSize = unitInfo.m_exerlist.size();
        // Shows a 1-based position: StudyingIndex 2 of 10 exercises reads 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（排序题） %d/%d", unitInfo.StudyingIndex + 1, exerSize));

        btnPrev.setText("上一题");
        // There is nothing before the first exercise, so Prev is hidden there.
        if (unitInfo.StudyingIndex == 0) {
            btnPrev.setVisibility(View.INVISIBLE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }
        // The last exercise gets the finish label; NavClickListener compares the label text to
        // decide between moving on and finishing.
        btnNext.setText(unitInfo.StudyingIndex == exerSize - 1 ? "结束" : "继续");
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer are shown only when m_Exerstate is nonzero.
        if(unitInfo.m_Exerstate == 0) {
            btnGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }else {
            btnGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btnGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);}
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("拖动单词到空格排序，放错重新拖放。");

        // Copied into a final local so the add-to-error-book listener can use it.
        final int wordId = currentExercise.id;
        String[] dat, newdat;
        String ans = currentExercise.correctAnswer;
        // With an empty answer no blanks, chips, tipsView or tipTimer are created, and
        // checkAnswers does nothing for the same reason.
        if (ans != null && ans.trim().length() > 0) {

            // Each caret-separated piece becomes one blank; e.g. "I^am^fine." gives three blanks,
            // the last shown as "_____." because its last character is one of the listed
            // punctuation marks.
            dat = ans.split("\\^");
            for (String da : dat) {
                da = da.trim();
                TextView tvquestion;
                tvquestion = new TextView(activity);
                tvquestion.setGravity(Gravity.CENTER);
                tvquestion.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvquestion.setLayoutParams(params);
                tvquestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                String thisquestion = "_____";
                // The trailing punctuation stays visible in the blank, while the chip built below
                // drops it, so the user places only the word.
                String lastc = da.substring(da.length() - 1);
                if (lastc.equals(".") || lastc.equals("?") || lastc.equals("!") || lastc.equals(",")
                        || lastc.equals("。") || lastc.equals("？") || lastc.equals("！") || lastc.equals("，"))
                    thisquestion += lastc;
                tvquestion.setText(thisquestion);
                tvquestion.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvquestion.setBackgroundResource(R.drawable.shape_wordquestion);
                questionView.addView(tvquestion);
            }
            tipsView = rootView.findViewById(R.id.tvTips);
            tipsView.setText("点击提示");
            tipsView.setOnClickListener(new TipClickListener());

            // Interval equals duration, so the only callback that does anything is onFinish, 3
            // seconds after each start.
            tipTimer = new TipCountDownTimer(3000L, 3000L);

            // A score of 0 or more marks an exercise already checked, so the result image and
            // the correct answer show at once. Unscored exercises show image level 2.
            if (currentExercise.score >= 0) {
                resultImage.setImageLevel(currentExercise.score >= 3 ? 1 : 0);
                // Restores the user's saved blank texts by position, each colored right or wrong
                // against the trimmed answer piece; these restored blanks get no tag, so
                // DragTouchListener will not pick words out of them.
                String userres = currentExercise.status;
                if (userres != null && userres.trim().length() > 0) {
                    newdat = userres.split("\\^");
                    for (int cu = 0; cu < dat.length; cu++) {
                        String qi = dat[cu].trim();
                        TextView wdnow = (TextView) questionView.getChildAt(cu);
                        wdnow.setText(newdat[cu]);
                        wdnow.setBackgroundResource(newdat[cu].trim().equals(qi) ? R.drawable.shape_wordquestionright : R.drawable.shape_wordquestionwrong);
                    }
                }
                // Carets are replaced by spaces so the full answer reads as one sentence.
                String turetip = "正确答案：" + ans.replace("^", " ");
                tipsView.setText(turetip);
            } else
                resultImage.setImageLevel(2);
            // Arrays.asList is backed by dat, so shuffling reorders dat itself; it must come after
            // the blank and restore loops, which read dat in answer order.
            List<String> answers = Arrays.asList(dat);
            Collections.shuffle(answers);
            int acount = answers.size();
            for (int aa = 0; aa < acount; aa++) {
                String answer = answers.get(aa).trim();
                String thisquestion = answer;
                TextView tvanswer = new TextView(activity);
                tvanswer.setGravity(Gravity.CENTER);
                tvanswer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tvanswer.setLayoutParams(params);
                tvanswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // Strips one trailing punctuation mark; on drop the blank's own punctuation is
                // added back to the word.
                String lastc = thisquestion.substring(thisquestion.length() - 1);
                if (lastc.equals(".") || lastc.equals("?") || lastc.equals("!") || lastc.equals(",")
                        || lastc.equals("。") || lastc.equals("？") || lastc.equals("！") || lastc.equals("，"))
                    thisquestion = thisquestion.substring(0, thisquestion.length() - 1);
                tvanswer.setText(thisquestion);
                tvanswer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvanswer.setBackgroundResource(R.drawable.shape_clicktext);
                answerView.addView(tvanswer);

                // Invisible twin of the chip in the drag layer, sharing the chip's text and layout
                // params; this copy, not the chip, is what moves under the finger.
                TextView touchView = new TextView(activity);
                touchView.setGravity(Gravity.CENTER);
                touchView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                touchView.setLayoutParams(params);
                touchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                touchView.setText(thisquestion);
                touchView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                touchView.setBackgroundResource(R.drawable.shape_clicktext);
                touchView.setVisibility(View.INVISIBLE);
                dragLayout.addView(touchView);
                // the answer word and its draggable copy reference each other
                tvanswer.setTag(touchView);
                touchView.setTag(tvanswer);
            }

        }

        // Label and icon follow unit id -400, and onAudioChunk words its toast the same way.
        Button btnAddexercise = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if (unitInfo._id == -400) {
            btnAddexercise.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btnAddexercise.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so a 24dp square is set
        // first.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btnAddexercise.setCompoundDrawables(null, drawable, null, null);
        btnAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive word ids are sent; the reply arrives in onAudioChunk under request
                // id 132 and is matched by pendingRequestTag.
                if (wordId > 0) {
                    MainApp.currentBook.isSynced = true;
                    ApiRequestTask apiAgent = new ApiRequestTask(activity);
                    pendingRequestTag = apiAgent.addExercise(String.valueOf(132), String.valueOf(wordId), String.valueOf(unitInfo._id));
                }
            }
        });
        NavClickListener listener = new NavClickListener();
        btnPrev.setOnClickListener(listener);
        btnNext.setOnClickListener(listener);

        Button btnSpeaker = rootView.findViewById(R.id.btOK);
        // Swaps the background on press, release and cancel; returning false lets the button's own
        // touch handling run as well.
        btnSpeaker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);

                    String audf = currentExercise.fileName;
                    // A file name of 3 characters or fewer gets only the click sound.
                    if (audf != null && audf.length() > 3) {
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            // Stopping and resetting returns the player to the idle state, the
                            // only state in which MediaPlayer accepts a new data source.
                            player.reset();
                            try {
                                // Path is filesDir/book<current book index>/audio/<fileName>;
                                // prepare is synchronous, and an IOException is only printed.
                                player.setDataSource(MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + audf);
                                player.prepare();
                                player.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else activity.playClick();

                    // Checking runs after the audio starts, whether or not playback succeeded.
                    checkAnswers(exerType3.this);
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Stopped, released and nulled so later callbacks see no player.
        if(player!=null){
            if(player.isPlaying())player.stop();
            player.release();
            player = null;
        }

        // Cancelled so onFinish does not write into tipsView after the view is gone.
        if(tipTimer != null){
            tipTimer.cancel();
        }
    }

    @Override
    public void onAudioChunk(int requestId, String requestTag, JSONArray runresult, String error, byte[] bytes) {
        // 132 matches the id passed to addExercise; other ids are ignored here.
        if (requestId == 132) {
            if (!requestTag.equals(pendingRequestTag)) return;
            String turetip = ((unitInfo._id == -400) ? "移出" : "添加");
            // Success text only when error equals "OK"; any other value gives the retry message.
            if (error.equals("OK")) turetip += "错题本成功。";
            else turetip = "未能正确" + turetip + "错题本，请稍后再试。";
            Toast.makeText(activity, turetip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static and takes the fragment explicitly; both the speaker button and Next call it.
     */
    public static void checkAnswers(exerType3 pthis) {
        // A scored exercise reopened with no new drop keeps its result: its restored blanks carry
        // no attempts, so scoring them again would lose the efficiency part.
        if (pthis.attemptCount == 0 && pthis.currentExercise.score >= 0) return;
        String ans = pthis.currentExercise.correctAnswer;
        if (ans != null && ans.trim().length() > 0) {

            // Blanks are read by position: child i of questionView is compared with trimmed piece
            // i.
            String[] dat = ans.split("\\^");
            int cn = dat.length;
            StringBuilder userView = new StringBuilder();
            int trueResult = 0;
            for (int i = 0; i < cn; i++) {
                String qi = dat[i].trim();
                TextView wdnow = (TextView) pthis.questionView.getChildAt(i);
                String wdnowtext = wdnow.getText().toString();
                // Each blank's text is joined with carets, the same form the restore code in
                // onViewCreated splits again.
                userView.append(wdnowtext).append("^");
                if (wdnowtext.trim().equals(qi)) {
                    wdnow.setBackgroundResource(R.drawable.shape_wordquestionright);
                    trueResult++;
                } else
                    wdnow.setBackgroundResource(R.drawable.shape_wordquestionwrong);
            }
            String userres = AppUtils.cutSuffix(userView, 1, 0);
            // 60 points for correct blanks plus up to 40 for efficiency; e.g. 4 blanks, 3 correct,
            // 6 attempts gives 45 + 20 = 65, and 4 correct in 4 drops with no hints gives 60 + 40
            // = 100.
            double score = 60d * trueResult / cn;
            int attemptCount = pthis.attemptCount;
            // With no attempts only the 60-point part counts, which avoids dividing by zero.
            if(attemptCount >  0)  score +=  Math.min(40d, 40d * trueResult / attemptCount);
            // The level, not the raw score, decides the image: level 3 or more shows image level
            // 1.
            int ifok = CommonUtils.getScoreLevel(score);
            if (ifok >= 3)
                pthis.resultImage.setImageLevel(1);
            else pthis.resultImage.setImageLevel(0);
            ReadingRecord currentExercise = pthis.currentExercise;
            // The record keeps the level, which onViewCreated compares against 3 when the exercise
            // is reopened.
            currentExercise.score = ifok;
            currentExercise.status = userres;

            String turetip = "正确答案：" + ans.replace("^", " ");
            // Cancelled so a pending reset of the tip label cannot overwrite the correct answer;
            // tipTimer exists whenever the answer is non-empty.
            pthis.tipTimer.cancel();
            pthis.tipsView.setText(turetip);

            BookInfo.UnitInfo unitInfo = pthis.unitInfo;
            // Only positive unit ids are submitted, so the error-book unit (-400) is scored
            // locally only. Every scoring call submits again, and both the speaker button and
            // Next call this.
            if (unitInfo._id > 0) {
                unitInfo.dataupdated = true;
                ApiRequestTask apiAgent = new ApiRequestTask(pthis.activity);
                String unitid = String.valueOf(pthis.currentExercise.position);
                String wordid = String.valueOf(pthis.currentExercise.id);
                String scorelvl = String.valueOf(pthis.currentExercise.score);
                apiAgent.submitExercise(String.valueOf(130), unitid, wordid, scorelvl, "0", pthis.currentExercise.status);
            }

            // Marked answered whether or not anything was submitted.
            pthis.currentExercise.answered = true;
        }
    }

    /**
     * One listener for both buttons, told apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnPrev) {
                activity.playClick();
                // The index never goes below 0, and it changes before navigating so the new
                // fragment reads it.
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                navigateToExercise(exerType3.this, unitInfo.StudyingIndex);
            } else if (v == btnNext) {
                activity.playClick();
                checkAnswers(exerType3.this);
                // The label set in onViewCreated decides between moving on and finishing. Next
                // checks the current answer first.
                if (btnNext.getText().equals("继续")) {
                    // Incremented before navigating, because navigateToExercise reads the record
                    // at this new index.
                    unitInfo.StudyingIndex++;
                    navigateToExercise(exerType3.this, unitInfo.StudyingIndex);

                } else if (btnNext.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Maps the target record's type to a fragment; types 11 and 13 share one screen, and any
     * unlisted type returns without navigating although the caller has already changed
     * StudyingIndex.
     */
    public static void navigateToExercise(exerType3 from, int idx) {
        int destination_id;
        switch (from.unitInfo.m_exerlist.get(idx).type) {
            case 1:
                destination_id = R.id.id_exertype1;
                break;
            case 2:
                destination_id = R.id.id_exertype2;
                break;
            case 3:
                destination_id = R.id.id_exertype3;
                break;
            case 4:
                destination_id = R.id.id_exertype4;
                break;
            case 5:
                destination_id = R.id.id_exertype5;
                break;
            case 6:
                destination_id = R.id.id_exertype6;
                break;
            case 7:
                destination_id = R.id.id_exertype7;
                break;
            case 8:
                destination_id = R.id.id_exertype8;
                break;
            case 9:
                destination_id = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                destination_id = R.id.id_exertype11;
                break;
            case 14:
                destination_id = R.id.id_exertype14;
                break;
            case 15:
                destination_id = R.id.id_exertype15;
                break;
            case 16:
                destination_id = R.id.id_exertype16;
                break;
            default:
                return;
        }
        NavController activnavController = from.activity.navController;
        activnavController.navigate(destination_id, null, null);
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a list there are no items to show, so the click is ignored entirely.
            if (unitInfo.m_exerlist == null) return;
            activity.playClick();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();

            // Item ids are 1-based positions and order numbers start at Menu.NONE (0), so items
            // appear in list order.
            int cpos = 0;
            int aaper = Menu.NONE;
            for (ReadingRecord mm : unitInfo.m_exerlist) {
                cpos++;
                menu.add(Menu.NONE, cpos, aaper++, mm.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    // Converts the 1-based item id back to the list index.
                    int idx = item.getItemId() - 1;
                    unitInfo.StudyingIndex = idx;
                    navigateToExercise(exerType3.this, idx);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Resets the tip label after a hint has been shown for the timer's duration.
     */
    public class TipCountDownTimer extends CountDownTimer{

        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Returns early while the parent's paused flag is set, leaving the hint on screen.
            if (paused) return;
            // Guards against a detached fragment or a view that was never built.
            if (getContext() != null && tipsView != null)
                tipsView.setText("点击提示");
        }
    }

    public class TipClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Acts only while the prompt label shows, so clicks during a hint or after the correct
            // answer is shown do nothing.
            if (tipsView.getText().equals("点击提示")) {
                // Each hint reveal counts as an attempt, lowering the efficiency part of the
                // score.
                attemptCount++;
                String hint = currentExercise.questionText;
                if (!TextUtils.isEmpty(hint))
                    tipsView.setText(hint);
                // Restarting from cancel gives each hint a fresh 3 seconds; with an empty hint the
                // label stays, but the attempt still counts.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    public class DragTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Attached to the drag layer; touches are hit-tested against the chips and blanks by
            // screen coordinates.
            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    // Chips are tried first; a point on a chip's edge does not count as a hit.
                    float titx = event.getRawX(), tity = event.getRawY();
                    TextView target = null;
                    int[] b = new int[2];
                    int elementCount = answerView.getChildCount();
                    for (int i1 = 0; i1 < elementCount; i1++) {
                        TextView ti = (TextView) answerView.getChildAt(i1);

                        ti.getLocationOnScreen(b);
                        float v5 = b[0];
                        float v6 = b[1];
                        float v7 = v5 + ti.getWidth();
                        float v4 = v6 + ti.getHeight();
                        if (titx <= v5 || titx >= v7 || tity <= v6 || tity >= v4)
                            continue;

                        target = ti;
                        break;
                    }
                    // No chip was hit, so a word already placed in a blank may be picked up
                    // instead.
                    if (target == null) {
                        elementCount = questionView.getChildCount();
                        for (int i1 = 0; i1 < elementCount; i1++) {
                            TextView ti = (TextView) questionView.getChildAt(i1);
                            ti.getLocationOnScreen(b);
                            float v5 = b[0];
                            float v6 = b[1];
                            float v7 = v5 + ti.getWidth();
                            float v4 = v6 + ti.getHeight();
                            if (titx <= v5 || titx >= v7 || tity <= v6 || tity >= v4)
                                continue;

                            target = ti;
                            break;
                        }
                        if (target == null) return true;
                        // Only blanks tagged with a drag copy hold a placed word; empty and
                        // restored blanks have no tag and are ignored.
                        if (!(target.getTag() instanceof TextView)) return true;
                        if(target.getVisibility() == View.INVISIBLE) return true;
                        // The blank's tag is the drag copy placed on it, and that copy's tag is
                        // its chip.
                        TextView answer = (TextView) target.getTag();
                        TextView matched = (TextView) answer.getTag();
                        String o = target.getText().toString();
                        // The blank goes back to underscores, keeping its trailing punctuation
                        // mark.
                        String newTarText = "_____";
                        String lastc = o.substring(o.length() - 1);
                        if (lastc.equals(".") || lastc.equals("?") || lastc.equals("!") || lastc.equals(",")
                                || lastc.equals("。") || lastc.equals("？") || lastc.equals("！") || lastc.equals("，"))
                            newTarText += lastc;
                        target.setText(newTarText);
                        target.setTag(null);
                        // The copy starts over the blank: the blank's offset inside questionView
                        // plus questionView's own offset.
                        answer.setX(target.getX() + questionView.getX());
                        answer.setY(target.getY() + questionView.getY());
                        answer.setVisibility(View.VISIBLE);
                        // The chip stays hidden while its word is being dragged.
                        matched.setVisibility(View.INVISIBLE);
                        selectedView = answer;
                        lastRawX = event.getRawX();
                    } else {
                        // A chip's tag is its drag copy.
                        TextView matched = (TextView) target.getTag();
                        // A hidden chip has its word in a blank already, so touching that spot
                        // does nothing.
                        if(target.getVisibility() == View.INVISIBLE) return true;
                        // The chip is hidden and its copy shown at the same place, so the word
                        // seems to lift off.
                        target.setVisibility(View.INVISIBLE);
                        matched.setX(target.getX() + answerView.getX());
                        matched.setY(target.getY() + answerView.getY());
                        matched.setVisibility(View.VISIBLE);
                        selectedView = matched;
                        lastRawX = event.getRawX();
                    }
                    // Both pickup paths need the start Y for the first move delta.
                    lastRawY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (selectedView != null) {
                        // New position is the old one plus the finger's movement; e.g. copy at x
                        // 100, last raw x 300, now 320 gives 100 - (300 - 320) = 120.
                        float movex = lastRawX - event.getRawX();
                        float movey = lastRawY - event.getRawY();
                        movey = selectedView.getY() - movey;
                        movex = selectedView.getX() - movex;
                        // keep the dragged word inside the drag area
                        if (movey < 0) {
                            movey = 0;
                        } else if (movey > dragHeight - selectedView.getHeight()) {
                            // E.g. drag height 500 and copy height 40 limit y to 460.
                            movey = dragHeight - selectedView.getHeight();
                        }

                        if (movex < 0) {
                            movex = 0;
                        } else if (movex > dragWidth - selectedView.getWidth()) {
                            movex = dragWidth - selectedView.getWidth();
                        }

                        selectedView.setX(movex);
                        selectedView.setY(movey);

                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        return true;
                    }
                    // Returning false when nothing is picked up leaves the move unhandled.
                    return false;
                case MotionEvent.ACTION_UP:
                    if (selectedView==null)
                        break;
                    Rect position1= new Rect();
                    selectedView.getGlobalVisibleRect(position1);
                    int dragpw=position1.width();
                    int dragph=position1.height();
                    // Area of the dragged copy's visible rectangle; position2 later holds the area
                    // of the best blank.
                    double dragposition=dragph*dragpw, maxdrop=0, position2=0;
                    int i = 0,usefuldrag=questionView.getChildCount(),maxposidx=0;
                    // find the blank that the dragged word overlaps most
                    for(;i<usefuldrag;i++){
                        TextView ti = (TextView) questionView.getChildAt(i);
                        Rect tiRect = new Rect();
                        ti.getGlobalVisibleRect(tiRect);
                        double overlap=CommonUtils.getIntersectionArea(position1,tiRect);
                        if(overlap > maxdrop){
                            int tipw=tiRect.width();
                            position2=tiRect.height()*tipw;
                            maxposidx=i;
                            maxdrop=overlap;
                        }
                    }
                    TextView drzi =null;
                    // A drop needs more than 1 px² of overlap covering over half of either the
                    // word or the blank; e.g. word 4000 px², blank 3200 px², overlap 1700 passes
                    // through the blank's half (1600) though short of the word's (2000).
                    if(maxdrop>1 && (maxdrop > 0.5*dragposition || maxdrop > 0.5*position2)){
                        drzi = (TextView) questionView.getChildAt(maxposidx);
                    }

                    if(drzi!=null){
                        // Every accepted drop counts, including moving a word between blanks.
                        attemptCount++;
                        // A word already in this blank is displaced: its copy is hidden and its
                        // chip shown again in the answer row.
                        if(drzi.getTag()!=null){
                            TextView visibleTxt=(TextView) drzi.getTag();
                            ((TextView)visibleTxt.getTag()).setVisibility(View.VISIBLE);
                            visibleTxt.setVisibility(View.INVISIBLE);
                        }
                        // Tagging the blank with the copy lets a later touch pick the word back
                        // out of it.
                        drzi.setTag(selectedView);
                        String thisTarText = drzi.getText().toString();
                        String selectedText = selectedView.getText().toString();
                        // The blank's trailing punctuation is appended, so "_____." with the word
                        // fine becomes "fine.".
                        String lastc = thisTarText.substring(thisTarText.length() - 1);
                        if (lastc.equals(".") || lastc.equals("?") || lastc.equals("!") || lastc.equals(",")
                                || lastc.equals("。") || lastc.equals("？") || lastc.equals("！") || lastc.equals("，"))
                            selectedText += lastc;

                        drzi.setText(selectedText);
                        ((TextView)selectedView.getTag()).setVisibility(View.INVISIBLE);
                        // Copy and chip both stay hidden while the word sits in the blank.
                        selectedView.setVisibility(View.INVISIBLE);
                        selectedView=null;
                        questionView.postInvalidate();
                    }else{
                        ((TextView)selectedView.getTag()).setVisibility(View.VISIBLE);
                        selectedView.setVisibility(View.INVISIBLE);
                        selectedView=null;
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like a missed drop, returning the word to the answer row.
                    if (selectedView==null)
                        break;
                    ((TextView)selectedView.getTag()).setVisibility(View.VISIBLE);
                    selectedView.setVisibility(View.INVISIBLE);
                    selectedView=null;
                    return true;
            }
            // Reached from the break of release or cancel with nothing picked up, and for unlisted
            // actions.
            return false;
        }
    }
}
