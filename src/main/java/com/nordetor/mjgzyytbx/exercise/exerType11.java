/*
 * Runs one fill-in-the-blank spelling exercise from the current unit's exercise list.
 * onViewCreated lays out the sentence from the exercise's options text as wrapped rows of words
 * and blank slots, and records the accepted answers for each slot in a BlankHolder. selectBlank
 * then offers a shuffled grid of letter tiles for the chosen slot, and the touch listeners edit
 * that slot's text. judgeAnswers marks every slot, stores the typed answers and a score on the
 * exercise record, and submits them when the unit id is positive. The static matchedIndex is
 * shared by all BlankHolders, so one judging pass checks every blank against the same answer
 * group.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;

import app.media.ApiRequestTask;

import app.phonetic.fragment.PhoneticFragment;

import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 *  提示填空题练习
 */
public class exerType11 extends PhoneticFragment {

    /**
     * Captured once, when the fragment instance is created, so it keeps pointing at the unit that
     * was current then even if MainApp.currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;

    /**
     * Set inside the guard in onViewCreated from m_exerlist at StudyingIndex; judgeAnswers writes
     * status, timeSpent, score and answered back into this record.
     */
    public ReadingRecord currentExercise;
    public LinearLayout letterLayout;
    public ArrayList<BlankHolder> blanks;//所有需要填空的位置
    public TextView tipView;

    /**
     * Index into blanks of the slot being edited; both touch listeners read it and ignore touches
     * when it is outside 0..blanks.size()-1.
     */
    public int selectedIndex;

    public ImageView audioButton;
    /**
     * Created only when the exercise's audio file exists and is non-empty, so every use checks it
     * for null; onDestroy releases it.
     */
    public MediaPlayer mediaPlayer;

    public LetterTouchListener letterTouchListener;

    public Button prevButton;
    public Button nextButton;

    public ImageView resultIcon;

    /**
     * Created only when the exercise has a correct answer; it returns the tip text to the prompt
     * three seconds after the answer is revealed.
     */
    public TipTimer tipTimer;

    /**
     * Answer-group index shared by every BlankHolder through isCorrect: -1 means no group is fixed
     * yet, and the first blank that matches fixes it for the rest. It is static, so onViewCreated
     * and the confirm button reset it before judging.
     */
    public static int matchedIndex;
    /**
     * Request id returned by ApiRequestTask.addExercise; onAudioChunk ignores command-132 replies
     * whose data differs from it, so older or unrelated replies raise no toast.
     */
    public String pendingRequest;

    /**
     * Opens the screen for the exercise at index by its type code. Types 11 and 13 both go to the
     * id_exertype11 destination, and a type with no case leaves navigation unchanged. Callers set
     * StudyingIndex before calling, and the target screen reads it.
     */
    public static void navigateToExercise(exerType11 exer, int index) {
        int exerType = exer.currentUnit.m_exerlist.get(index).type;
        switch (exerType) {
            case 1:
                exer.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                exer.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                exer.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                exer.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                exer.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                exer.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                exer.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                exer.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                exer.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
                exer.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 13:
                exer.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                exer.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                exer.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                exer.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // text is a field of the base fragment, set here to this screen's name before the layout
        // is inflated.
        text = "ExerType11";
        View root = inflater.inflate(R.layout.fragment_exertype11, container, false);
        return root;
    }


    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Called first so the base class can set rootView and activity, which every findViewById
        // and title call below relies on.
        super.onViewCreated(view, savedInstanceState);

        // A unit id of -400 marks the mistake-book (错题本) unit; the same test chooses the back
        // destination, the add/remove button and the toast wording.
        if (currentUnit._id == -400) {
            activity.setTitles("错题本", "提示填空题");
        } else {
            activity.setTitles("同步练习", "提示填空题");
        }

        // Leaves for the start screen, or the mistake book, when StudyingIndex is past the list or
        // points at a null entry; the assignment to currentExercise happens only when the index
        // check passes.
        if (currentUnit.StudyingIndex >= currentUnit.m_exerlist.size() || (currentExercise = currentUnit.m_exerlist.get(currentUnit.StudyingIndex)) == null) {
            if (currentUnit._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btnGoBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);
        tipView = rootView.findViewById(R.id.tvTips);
        letterLayout = rootView.findViewById(R.id.llLetters);
        audioButton = rootView.findViewById(R.id.ivAudio);

        // Clears any answer group fixed by an earlier exercise, because matchedIndex is static and
        // outlives fragment instances.
        matchedIndex = -1;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();

                // While m_Exerstate is 0, back returns to where the session began; otherwise it
                // goes to the finish screen.
                if ( currentUnit.m_Exerstate == 0 ) {

                    if (currentUnit._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook,null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }

                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }

            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // For example, with 5 exercises and StudyingIndex 4 the title reads 5/5, the previous
        // button is visible and the next button reads 结束 (end).
        int num = currentUnit.m_exerlist.size();

        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", currentUnit.StudyingIndex + 1, num));

        prevButton.setText("上一题");
        if (currentUnit.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currentUnit.StudyingIndex == num - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }

        Space spGoback = rootView.findViewById(R.id.spGoback);

        // The go-back button and its spacer only appear when m_Exerstate is not 0, and both open
        // the finish screen.
        if ( currentUnit.m_Exerstate == 0 ) {
            btnGoBack.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btnGoBack.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);

            btnGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText(currentExercise.questionText);

        // One listener serves both buttons and tells them apart by comparing the view with
        // prevButton and nextButton.
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Touch listeners are used instead of click listeners so the buttons can swap their
        // pressed background on ACTION_DOWN and act only on ACTION_UP.
        ControlTouchListener controlTouchListener = new ControlTouchListener();
        letterTouchListener = new LetterTouchListener();

        Button button = rootView.findViewById(R.id.btClear);
        Button button2 = rootView.findViewById(R.id.btDel);
        Button button3 = rootView.findViewById(R.id.btOK);

        button.setText("清空");
        button3.setText("确定");
        button2.setText("删除");

        // ControlTouchListener picks the action from each button's text, so these three labels
        // must match its switch cases exactly.
        button.setOnTouchListener(controlTouchListener);
        button2.setOnTouchListener(controlTouchListener);
        button3.setOnTouchListener(controlTouchListener);

        String audioName = currentExercise.fileName;
        AudioClickListener audioClickListener = new AudioClickListener();
        // The path is built by AppUtils.appendIntAndStrings from the files directory, "/book", the
        // current book index, "/audio/" and the exercise's file name.
        String audioPath = AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookIndex, "/audio/", audioName);
        File audioFile = new File(audioPath);

        // The audio button is shown only for an existing, non-empty regular file; otherwise it is
        // hidden and no MediaPlayer is created.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioButton.setVisibility(View.VISIBLE);
            // AudioClickListener reads the file path back from this tag.
            audioButton.setTag(audioPath);
            audioButton.setImageLevel(1);
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setOnClickListener(audioClickListener);
            // The prepared listener shows the pause icon, and the completion listener restores the
            // play icon unless the base class's paused flag is set.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    audioButton.setImageResource(R.drawable.ic_pausedd);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!paused && audioButton != null) {
                        audioButton.setImageResource(R.drawable.ic_playdd);
                    }
                }
            });
            // Plays the audio once as soon as the exercise opens, through the same path as a tap.
            audioClickListener.onClick(audioButton);
        } else {
            audioButton.setImageResource(R.drawable.ic_playdd);
            audioButton.setVisibility(View.GONE);
        }


        int nId = currentExercise.id;
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        Drawable myFabSrc;
        // In the mistake book the button removes the exercise; in other units it adds it. Both
        // send the same request below.
        if ( currentUnit._id == -400 ) {
            btAddExercise.setText("移出错题本");
            myFabSrc = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAddExercise.setText("加入错题本");
            myFabSrc = getResources().getDrawable(R.drawable.ic_add_word);
        }

        Drawable drawable = myFabSrc;
        drawable.setBounds(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddExercise.setCompoundDrawables(null,drawable,null,null);

        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exercises with id 0 or less send nothing.
                if (nId > 0) {

                    MainApp.currentBook.isSynced = true;
                    String wordList = String.valueOf(nId);
                    String bookId = String.valueOf(currentUnit._id);
                    // The returned id is kept so that onAudioChunk can match the reply with
                    // command 132.
                    pendingRequest = new ApiRequestTask(activity).addExercise(String.valueOf(132), wordList, bookId);

                }
            }

        });

        String answerText = currentExercise.correctAnswer;
        if (!TextUtils.isEmpty(answerText)) {
            // Wraps each answer word in 【】. For example, "ab^cd/ef^gh" becomes
            // "【ab】【cd】/【ef】【gh】": slash-separated groups keep their slash, and caret-separated
            // words in a group sit side by side.
            String tipText = AppUtils.startBuilder("【").append(answerText.replace("/", "】/【").replace("^", "】【")).append("】").toString();

            tipView.setVisibility(View.VISIBLE);
            tipView.setText("点击偷看");
            // TipClickListener reads the revealed text from this tag and shows it only while the
            // prompt 点击偷看 is displayed.
            tipView.setTag(tipText);
            tipView.setOnClickListener(new TipClickListener());
            // Tick interval equals the total time, so onTick does no work and only onFinish
            // matters.
            tipTimer = new TipTimer(3 * 1000, 3 * 1000);

        } else {
            tipView.setVisibility(View.GONE);
        }

        // Set to an empty list before the early return, so selectBlank and the listeners find a
        // non-null list even when the exercise has no blanks.
        blanks = new ArrayList<>();
        String blankText = currentExercise.optionsText;
        if (TextUtils.isEmpty(answerText) || TextUtils.isEmpty(blankText)) {
            return;
        }

        // 拆分多组答案
        ArrayList<String[]> allAnswers = new ArrayList<>();
        // correctAnswer holds alternative answer groups split by "/", each listing one word per
        // blank split by "^". For example, "ab^cd/ef^gh" gives groups [ab, cd] and [ef, gh].
        for (int i = 0; i < answerText.split("/").length; i++) {
            allAnswers.add(answerText.split("/")[i].split("\\^"));
        }

        // Current row of words; it is reset to null after each sentence line so every line starts
        // a new row.
        LinearLayout curlinear = null;
        for (String str : blankText.split("\\^")) {
            // 每行可用的最大宽度
            int maxlength = MainApp.screenWidth - (int) (MainApp.density * 64.0F + 0.5F);
            int totalLength = 0;
            // Words are separated by single spaces, and a word that is exactly ___ becomes an
            // input slot.
            for (String word : str.split(" ")) {
                if (word.equals("___")) {
                    // 找到一个空位置
                    BlankHolder blank = new BlankHolder();
                    // A new holder starts with answers null, so this gives it an empty array to
                    // grow.
                    if ( blank.answers == null) {
                        blank.answers = new String[0];
                    }
                    // 获得每组答案中该空位置的单词
                    for (String[] an: allAnswers) {
                        // answers grows by one entry per answer group, so answers[g] is this
                        // blank's word in group g.
                        String[] temp = Arrays.copyOf(blank.answers, blank.answers.length + 1);
                        blank.answers = temp;

                        // blanks.size() is this blank's position, since it has not been added yet.
                        // A group with fewer words than blanks gives "" for this slot.
                        if ( blanks.size() < an.length ) {
                            blank.answers[blank.answers.length - 1] = an[blanks.size()];
                            // 选出长度最长的单词
                            if ( an[blanks.size()].length() > blank.maxLength ) {
                                // Keeps the longest accepted word for sizing. displayText collects
                                // every group's word behind a slash, e.g. "/ab/ef", and later
                                // supplies the letter tiles.
                                blank.maxLength = an[blanks.size()].length();
                                blank.longestOption = an[blanks.size()];
                            }
                            blank.displayText += "/" + an[blanks.size()];

                        } else {
                            blank.answers[blank.answers.length - 1] = "";
                        }
                    }
                    // The index is read by the click listener below, so tapping a slot selects it.
                    blank.index = blanks.size();
                    blanks.add(blank);

                    blank.textView = new TextView(activity);
                    blank.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    blank.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    blank.textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                            ,getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    blank.textView.setGravity(Gravity.CENTER);

                    Paint textPaint = blank.textView.getPaint();
                    // Four extra X characters leave room for typing past the longest answer;
                    // LetterTouchListener allows up to maxLength + 2 characters.
                    float textWidth = textPaint.measureText(blank.longestOption + "XXXX");

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)textWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    layoutParams.gravity = Gravity.CENTER;
                    blank.textView.setLayoutParams(layoutParams);

                    // Adds twice the 4dp spacing to the measured width when deciding where to
                    // wrap. The wrap test is the same for blanks and plain words.
                    int newLength = (int) (textWidth + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                    int curtotal = totalLength + newLength;
                    // A word that would push the row past maxlength starts a new row and becomes
                    // its first width. A word wider than the whole line still gets a row of its
                    // own.
                    if ( curlinear == null || curtotal > maxlength) {
                        curlinear = new LinearLayout(activity);
                        LinearLayout.LayoutParams param6 = AppUtils.createLinearParams(curlinear, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        param6.gravity = Gravity.LEFT;
                        curlinear.setLayoutParams(param6);
                        llQuestions.addView(curlinear);
                        totalLength = newLength;
                    } else {
                        totalLength = curtotal;
                    }
                    curlinear.addView(blank.textView);

                    blank.textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            selectBlank(blank.index);
                        }
                    });

                } else {
                    // 非填空部分
                    TextView tv = new TextView(activity);
                    tv.setGravity(Gravity.CENTER);
                    tv.setPadding(0, 0, 0, 0);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0);
                    layoutParams.gravity = Gravity.BOTTOM;
                    tv.setLayoutParams(layoutParams);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tv.setText(word);
                    tv.setGravity(Gravity.BOTTOM);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    Paint textPaint = tv.getPaint();
                    float textWidth = textPaint.measureText(word);

                    // Plain words are measured with their own text, and their zero padding is
                    // counted for completeness.
                    int newLength = (int) (textWidth + tv.getPaddingLeft() + tv.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                    int curtotal = totalLength + newLength;
                    if ( curlinear == null || curtotal > maxlength) {
                        curlinear = new LinearLayout(activity);
                        LinearLayout.LayoutParams param6 = AppUtils.createLinearParams(curlinear, 0, Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        param6.gravity = Gravity.LEFT;
                        curlinear.setLayoutParams(param6);
                        llQuestions.addView(curlinear);
                        totalLength = newLength;
                    } else {
                        totalLength = curtotal;
                    }
                    curlinear.addView(tv);
                }
            }

            // 每行下面加入一个横线区分
            View sep = new View(activity);
            // A 1px gray line closes each sentence line split by "^" in optionsText.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            sep.setLayoutParams(layoutParams);
            sep.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
            llQuestions.addView(sep);
            curlinear = null;
        }

        // Selects the first slot, which fills the letter grid; with no blanks the loop in
        // selectBlank finds nothing and the grid is left unchanged.
        selectBlank(0);

        // A score of 0 or more means the exercise was judged before, so the result icon, the
        // earlier answers and the correct answer are restored. A negative score shows icon level
        // 2.
        int stars = currentExercise.score;
        if (stars >= 0) {
            if (stars >= 3) {
                resultIcon.setImageLevel(1);
            }
            else {
                resultIcon.setImageLevel(0);
            }
            if ( blanks != null ) {
                String answers = currentExercise.status;
                if ( answers != null ) {
                    // The -1 limit keeps trailing empty fields, so a last blank left empty still
                    // counts and the length matches the number of blanks.
                    String[] testList = answers.split("\\^", -1);
                    // Saved answers are shown only when their count matches the blanks, so a
                    // record from a different layout is ignored.
                    if ( blanks.size() == testList.length ) {
                        for ( int i = 0; i < blanks.size(); i++ ) {

                            BlankHolder blank = blanks.get(i);
                            String text = testList[i];
                            // Coloured with isCorrect, which shares the static matchedIndex reset
                            // at the top of this method. The first matching blank therefore fixes
                            // the group used to check the rest.
                            blank.textView.setText(Html.fromHtml("<b>"+ text +"</b>"));
                            if (blank.isCorrect(text)) {
                                blank.textView.setTextColor(getResources().getColor(R.color.colorRight));
                            } else {
                                blank.textView.setTextColor(getResources().getColor(R.color.colorWrong));
                            }
                        }
                    }
                }

                // Once judged, the tip shows the correct answer for good; TipClickListener then
                // does nothing because the text is no longer the prompt.
                String exerciseInfo = AppUtils.startBuilder("【").append(answerText.replace("/", "】/【").replace("^", "】【")).append("】").toString();
                String answer = String.format(Locale.CHINESE, "正确答案：%s", exerciseInfo);
                tipView.setText(answer);
            }

        } else {
            resultIcon.setImageLevel(2);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed is a base-class flag set so later callbacks can see that the fragment is gone.
        destroyed = true;

        // Stops playback before release so no sound outlives the screen, and clears the field so
        // later null checks see it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cancelling keeps onFinish from writing to tipView after destruction.
        if (tipTimer != null) {
            tipTimer.cancel();
        }
    }

    /**
     * Handles network replies for this screen; only command 132, the add or remove request, is
     * used.
     */
    @Override
    public void onAudioChunk(int cmd, String data, JSONArray param, String flag, byte[] array) {

        switch (cmd) {
            case 132 :
            {
                // Drops replies to any other request.
                if ( !data.equals(pendingRequest) ) return;

                String memo;
                if ( currentUnit._id == -400 ) {
                    memo = "移出";
                } else {
                    memo = "添加";
                }

                String info;
                // A flag of "OK" gives the success toast; any other flag gives the try-later
                // message.
                if ( flag.equals("OK") ) {
                    info = AppUtils.startBuilder(memo).append("错题本成功。").toString();
                } else {
                    info = AppUtils.startBuilderWithTwo("未能正确", memo).append("错题本，请稍后再试。").toString();
                }
                Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
            }
            break;
            default:
        }
    }
    /*
    切换填空位置显示字符选项区
    @param index 当前鼠标点击的填空对象
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int index) {
        // Either list being null means the view was never built, so selection does nothing.
        if (blanks == null) return;
        if (letterLayout == null) return;

        selectedIndex = index;

        // Marks the chosen slot with the editing background and every other slot with the plain
        // one; an index with no slot leaves all plain and returns below.
        BlankHolder selBlank = null;
        for (int i = 0; i < blanks.size(); i++) {
            BlankHolder blank = blanks.get(i);
            if (i == index) {
                blank.textView.setBackgroundResource(R.drawable.layer_editing);
                selBlank = blank;
            } else {
                blank.textView.setBackgroundResource(R.drawable.layer_edit);
            }
        }

        if (selBlank == null) return;
        // 清空之前的选项区
        letterLayout.removeAllViews();

        // 将当前正确答案的每个字符拆分, 同时随机加入其他字符
        String options = selBlank.displayText.trim();
        // Removes the group separators from displayText, e.g. "/ab/ef" becomes "abef". Each
        // distinct character then becomes one tile.
        options = options.replace("/", "");
        int length = options.length();
        if ( length > 0 ) {
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                String letter = options.substring(i, i+1);
                if (!letters.contains(letter)) {
                    letters.add(letter);
                }
            }

            // 随机加入其他小写字母补足选项, 数量不够时加入全部字母
            int reqCount = letters.size() + MainApp.currentBook.dictionaryMode;
            // The random fill runs only while the target stays below 26 - dictionaryMode;
            // otherwise every missing lowercase letter is added.
            if (reqCount < 26 - MainApp.currentBook.dictionaryMode) {
                while ( letters.size() < reqCount) {
                    String letter = String.valueOf((char) (Math.random() * 26 + 97));
                    if (!letters.contains(letter)) {
                        letters.add(letter);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    String letter = String.valueOf((char) (i+97));
                    if (!letters.contains(letter)) {
                        letters.add(letter);
                    }
                }
            }
            // Shuffled so the answer letters do not appear in order.
            Collections.shuffle(letters);

            // Each tile takes 44dp plus 1dp of margin on each side.
            int cellwidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // At first this is how many tiles fit across the screen width minus 12dp on each side.
            int rowCount = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / cellwidth;

            // The two ceil steps turn tiles-per-line into a number of lines and back into a
            // balanced count per line. For example, 15 tiles with 7 fitting gives 3 lines, then 5
            // tiles on each.
            rowCount = (int) Math.ceil((double) letters.size() / rowCount);
            rowCount = (int) Math.ceil((double) letters.size() / rowCount);

            LinearLayout llRow = null;
            for (int i = 0; i < letters.size(); i++) {

                // Starts a new centered row every rowCount tiles.
                if ((i % rowCount) == 0) {
                    llRow = new LinearLayout(activity);

                    LinearLayout.LayoutParams param6 = AppUtils.createLinearParams(llRow, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param6.gravity = Gravity.CENTER;
                    llRow.setLayoutParams(param6);
                    letterLayout.addView(llRow);
                }

                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                        ,getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv.setText(letters.get(i));
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv.setBackgroundResource(R.drawable.gradual_blue);
                // One shared listener serves all tiles; it reads the tile's text and appends it to
                // the selected slot.
                tv.setOnTouchListener(letterTouchListener);
                llRow.addView(tv);
            }
        }
    }

    /*
    填空信息
     */
    public static class BlankHolder {
        public int index = -1;//当前填空对象
        /**
         * Created in onViewCreated and added to the sentence rows; judging and the touch listeners
         * read and set its text.
         */
        public TextView textView;
        public String[] answers;//填坑正确答案集
        public String displayText = "";//当前填空对象各答案拼接, 用于生成字符选项
        /**
         * Longest accepted word for this slot, used only to size its TextView; maxLength is its
         * length.
         */
        public String longestOption = "";
        public int maxLength = 0;//正确答案最大字符数

        /**
         * Compares text with this slot's accepted words, one per answer group.
         */
        public boolean isCorrect(String text) {
             // matchedIndex是最近一次匹配上的答案序号
             if (matchedIndex >= 0) {
                 return answers[matchedIndex].equals(text);
             } else { // 没有匹配直接从第一项开始匹配
                 // With no group fixed, the first equal word fixes its group index for every later
                 // blank. Empty text matches an "" entry from a shorter group.
                 for (int i = 0; i < answers.length; i++) {

                     if (answers[i].equals(text)) {
                         matchedIndex = i;
                         return true;
                     }
                 }
             }
             return false;
        }
    }
    /*
    定时将提示恢复为"点击偷看"
     */
    public class TipTimer extends CountDownTimer {

        /**
         * Both times are milliseconds; onViewCreated passes 3000 for each.
         */
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Skips the reset while the base fragment is paused.
            if (paused) {
                return;
            }
            // Guards against the timer firing after the fragment has left its context.
            if (getContext() != null && tipView != null) {
                tipView.setText("点击偷看");
            }
        }
    }

    /*
    播放发音
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The path comes from the button's tag, set in onViewCreated; a missing tag or file
            // does nothing.
            String path = (String) view.getTag();
            if ( path == null ) return;
            if (!AppUtils.fileExists(path)) return;

            if (mediaPlayer != null) {

                // A tap during playback is ignored, so playback is never restarted midway.
                if (mediaPlayer.isPlaying()) {
                    return;
                }

                // The player must be reset before setDataSource can be called again on it.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(path);
                    // Prepares synchronously, so the prepared callback sets the pause icon before
                    // start. On an IOException nothing plays.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }
    /*
    下拉菜单选择练习题
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // The menu lists every exercise in the unit, so nothing is shown without a list.
            if ( currentUnit.m_exerlist == null ) return;

            activity.playClick();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();

            int index = 0;
            for (ReadingRecord rd: currentUnit.m_exerlist) {
                index++;
                // Item ids start at 1 and the order is the list position, so getItemId() - 1 below
                // gives back the list index.
                menu.add(Menu.NONE, index, index - 1, rd.title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    activity.playClick();

                    int index = menuItem.getItemId() - 1;
                    // StudyingIndex is set before navigating because the target screen reads it to
                    // choose its exercise.
                    currentUnit.StudyingIndex = index;

                    navigateToExercise(exerType11.this, index);

                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /*
    切换前一题目或后一题目
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (v == prevButton) {
                activity.playClick();

                // Already at the first exercise, the index stays at 0 and the same exercise
                // reopens.
                if (currentUnit.StudyingIndex > 0) {
                    currentUnit.StudyingIndex--;
                }

                navigateToExercise(exerType11.this, currentUnit.StudyingIndex);

            } else if (v == nextButton) {

                // Judges and saves the answers silently (check false) before leaving, so moving on
                // records the attempt.
                judgeAnswers(exerType11.this, false);

                // The label set in onViewCreated decides the step: 继续 (continue) moves to the next
                // exercise and 结束 (end) opens the finish screen.
                if (nextButton.getText().equals("继续")) {

                    currentUnit.StudyingIndex++;

                    navigateToExercise(exerType11.this, currentUnit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {

                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /*
    下排3个控制按钮响应事件: 删除, 清空, 确认
     */
    public class ControlTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (blanks == null) return true;
            // Touches are consumed but ignored when no slot is selected.
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankHolder blank = blanks.get(selectedIndex);
            // The button changes look on ACTION_DOWN, but the action runs only on ACTION_UP;
            // ACTION_CANCEL only restores the look. Other actions, such as moves, are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else {
                return true;
            }

            if (event.getAction() != MotionEvent.ACTION_UP) return true;

            // The action is chosen from the button label, so the labels set in onViewCreated must
            // match these cases.
            String value = ((Button) v).getText().toString();
            switch (value) {
                case "删除":
                    activity.playClick();

                    // Delete removes the last character and redraws the rest in bold; an empty
                    // slot is left as it is.
                    String originText = blank.textView.getText().toString();
                    if (originText.length() > 0) {
                        originText = originText.substring(0, originText.length() - 1);
                        blank.textView.setText( Html.fromHtml("<b>"+ originText +"</b>") );
                    }
                    break;

                case "清空":
                    activity.playClick();

                    // Clear also restores the normal colour that judging may have changed.
                    blank.textView.setText("");
                    blank.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    break;

                case "确定":
                    // Clears the fixed answer group first so the whole set of blanks is matched
                    // afresh, then judges with sounds on.
                    matchedIndex = -1;
                    judgeAnswers(exerType11.this, true);
                    break;

                default:
            }
            return true;
        }
    }

    /*
    点击屏幕下方的字符, 加入到当前的填空对象中
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are consumed but ignored when no slot is selected.
            if (blanks == null) return true;
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) return true;
            BlankHolder blank = blanks.get(selectedIndex);
            // Letters are added on release; a cancelled touch only restores the background.
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // 鼠标被按下
                v.setBackgroundResource(R.drawable.gradual_blue_d);

            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // 鼠标被弹起, 即动作完成
                v.setBackgroundResource(R.drawable.gradual_blue);

                String letter = ((TextView) v).getText().toString();

                // 检查是否超过最大字符数
                String originText = blank.textView.getText().toString();
                // Accepts up to maxLength + 2 characters, so a slot whose longest answer has 5
                // letters takes at most 7; past that the wrong sound plays and nothing is added.
                if ( originText.length() < blank.maxLength + 2) {
                    activity.playClick();

                    // The slot is redrawn as bold HTML, and its plain text is read back from the
                    // view on the next touch.
                    originText += letter;
                    blank.textView.setText( Html.fromHtml("<b>"+ originText +"</b>") );
                } else {
                    activity.playWrong();
                }
            }
            return true;
        }
    }

    /*
    点击题目提示的响应事件
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Reveals the answer only while the prompt is shown, and restarts the three-second
            // timer that brings the prompt back.
            if (tipView.getText().equals("点击偷看")) {
                String correctAnswer = (String) v.getTag();

                tipView.setText(correctAnswer);
                if ( tipTimer != null ) {
                    tipTimer.cancel();
                    tipTimer.start();
                }
            }
        }
    }

    /*
    计算并自动批改试题
     */
    public static void judgeAnswers(exerType11 exer, boolean check) {
        // With no blanks nothing is judged, so the record's score and status stay as they were.
        if (exer.blanks == null || exer.blanks.size() <= 0) return;
        int score = 0;
        // Builds the typed answers in blank order, each followed by "^"; onViewCreated later
        // splits the stored status on "^" to restore them.
        StringBuilder 答案 = new StringBuilder();
        for (BlankHolder blank : exer.blanks) {
            String txtAnswer = blank.textView.getText().toString();
            答案.append(txtAnswer).append("^");
            // Every blank is checked through isCorrect, so the shared matchedIndex ties all blanks
            // to one answer group during this pass.
            if (blank.isCorrect(txtAnswer)) {
                score++;
                blank.textView.setTextColor(exer.getResources().getColor(R.color.colorRight));
            } else {
                blank.textView.setTextColor(exer.getResources().getColor(R.color.colorWrong));
            }
        }
        // The joined answers are passed through AppUtils.cutSuffix and stored as status.
        exer.currentExercise.status = AppUtils.cutSuffix(答案, 1, 0);
        // The 0..1001 grade uses integer division before rounding. For 3 blanks: 3 right gives
        // 1001, 2 right gives 667, 1 gives 333 and 0 gives 0.
        exer.currentExercise.timeSpent = Math.round(score * 1001 / exer.blanks.size());
        // Dividing by 200 maps those grades to scores of 5, 3, 1 and 0, so 2 of 3 correct still
        // reaches the score of 3 needed for icon level 1.
        exer.currentExercise.score = exer.currentExercise.timeSpent / 200;

        // 标准答案和判断
        String answerText = exer.currentExercise.correctAnswer;
        String exerciseInfo = AppUtils.startBuilder("【").append(answerText.replace("/", "】/【").replace("^", "】【")).append("】").toString();
        String answer = String.format(Locale.CHINESE, "正确答案：%s", exerciseInfo);
        // Cancelling stops the tip timer from replacing the correct answer with the prompt.
        if (exer.tipTimer != null) exer.tipTimer.cancel();
        exer.tipView.setText(answer);

        int stars = exer.currentExercise.score;
        if (stars >= 0) {
            if (stars >= 3) {
                exer.resultIcon.setImageLevel(1);
                if (check) {
                    exer.activity.playRight();
                }
            }
            else {
                exer.resultIcon.setImageLevel(0);
                if (check) {
                    exer.activity.playWrong();
                }
            }
        } else {
            exer.resultIcon.setImageLevel(2);
        }
        // Only units with a positive id mark their data as updated and submit the result (command
        // 130); mistake-book results stay local.
        if ( exer.currentUnit._id > 0) {
            exer.currentUnit.dataupdated = true;

            String totalIndex = String.valueOf(exer.currentExercise.position);
            String wordId = String.valueOf(exer.currentExercise.id);
            String stars2 = String.valueOf(exer.currentExercise.score);
            String grade = String.valueOf(exer.currentExercise.timeSpent);

            new ApiRequestTask(exer.activity).submitExercise(String.valueOf(130), totalIndex, wordId, stars2, grade, exer.currentExercise.status);

        }
        // Set after every judging, whether triggered by the confirm button or by moving to the
        // next exercise.
        exer.currentExercise.answered = true;
    }
}
