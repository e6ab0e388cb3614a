/*
 * Runs a picture-matching exercise inside a PhoneticFragment. The current exercise of the shared
 * unit supplies image file names, one per CRLF line, which are laid out in a grid with a blank
 * under each picture. It also supplies caret-separated answer words, which are shown as shuffled
 * chips. Each chip in answerWrap is paired by tags with a hidden floating twin in dragLayout;
 * DragTouchListener shows that twin, moves it, and then drops it on the blank it overlaps most or
 * sends it back. checkAnswer compares blank i with answer word i, scores the attempt, marks the
 * blanks and stores the result on the exercise. The prev, next, menu and back controls move
 * between exercises by changing unitInfo.StudyingIndex and navigating, and add/remove requests are
 * matched to their replies in onAudioChunk.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.phonetic.fragment.PhoneticFragment;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Views are linked through tags. A chip in answerWrap and its twin in dragLayout point at each
 * other, and a blank holds the twin that was dropped on it or null. A blank's parent item layout
 * holds the correction label once one has been added.
 */
public class exerType6 extends PhoneticFragment {
    /**
     * Captured once at construction, so this fragment keeps working on that unit even if
     * MainApp.currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Id returned by the last addExercise call; onAudioChunk ignores replies whose note does not
     * match it.
     */
    public String addRequestId;
    public ReadingRecord currentExercise;
    public LinearLayout questionLayout;
    public RelativeLayout dragLayout;
    public Button prevButton, nextButton;
    public ImageView resultImage;
    public WordWrapView answerWrap;
    /**
     * The floating twin being dragged right now, or null between gestures; MOVE, UP and CANCEL do
     * nothing while it is null.
     */
    public TextView draggedView;
    /**
     * Blanks in image order, so blankViews.get(i) is checked against the i-th caret-separated word
     * of correctAnswer.
     */
    public ArrayList<TextView> blankViews;
    /**
     * Raw screen coordinates of the previous touch event, used to turn each MOVE into a delta.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Size of dragLayout, read in posted runnables after layout; MOVE clamps the dragged twin
     * inside it, and both values stay 0 until the first layout pass.
     */
    public int dragHeight, dragWidth;
    /**
     * Pixel size of the first blank after layout; fitTextSize starts shrinking from this value.
     */
    public float defaultTextSize;
    /**
     * Count of drops that landed on a blank during this view's life; checkAnswer uses it for the
     * efficiency part of the score.
     */
    public int moveCount;

    public exerType6() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited text field to this fragment's type name.
        text = "ExerType6";
        return inflater.inflate(R.layout.fragment_exertype6, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "图片匹配题");

        // An index past the list end, or a null entry, sends the user back to the list screen. The
        // early return skips all view wiring, so blankViews and the listeners are never created.
        boolean needjump = false;
        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            needjump = currentExercise == null;
        } else
            needjump = true;

        if (needjump) {
            // Unit id -400 picks the alternative destination here, as it does for the titles, the
            // back button and the add/remove button.
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle;
        tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);
        Button btGoback = (Button) rootView.findViewById(R.id.btGoback);
        resultImage = (ImageView) rootView.findViewById(R.id.ivIfdo);
        answerWrap = (WordWrapView) rootView.findViewById(R.id.wwAnswer);
        dragLayout = (RelativeLayout) rootView.findViewById(R.id.rlDrag);
        // Width and height are 0 until layout, so they are read in a runnable posted to run after
        // the first pass.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());

        // Every new view starts a fresh drop count, including one reached by navigating back to
        // the same question.
        moveCount = 0;
        // Image names from optionsText are resolved under this book-specific img folder of the
        // app's files directory.
        String strPrefix = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();
                // While m_Exerstate is 0 the back button returns to the start or list screen;
                // otherwise it goes to the finish screen, like btGoback.
                if (unitInfo.m_Exerstate == 0)
                    activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());

        int cnter = unitInfo.m_exerlist.size();
        // Shows a 1-based position, so StudyingIndex 2 in a list of 5 reads as 3/5.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（图片匹配题） %d" + '/' + "%d", unitInfo.StudyingIndex + 1, cnter));
        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // The label decides what next does later: the last index gets the finish label, and every
        // other index gets the continue label.
        nextButton.setText(unitInfo.StudyingIndex == cnter - 1 ? "结束" : "继续");
        Space spSpace = (Space) rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spSpace.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spSpace.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        TextView tvExerciseInfo = (TextView) rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");

        blankViews = new ArrayList<>();
        questionLayout = (LinearLayout) rootView.findViewById(R.id.llQuestions);
        // Empty or blank optionsText builds no pictures and no blanks.
        if (currentExercise.optionsText != null && currentExercise.optionsText.trim().length() > 0) {
            String[] imgAry = currentExercise.optionsText.split("\r\n");
            LinearLayout llRow = null;
            int imgCount = imgAry.length;
            int imgWidth, imgHeight;
            int maxCount;
            // Up to four images sit two per row at fixed dimension sizes. More images go three per
            // row, with a width taken from the screen: if dp16 resolves to 48 px and dp8 to 24 px
            // on a 1080 px screen, the width is (1080 − 96) / 3 − 48 = 280 px and the height is
            // 280 × 2 / 3 = 186 px.
            if (imgCount <= 4) {
                maxCount = 2;
                imgWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);
                imgHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
            } else {
                maxCount = 3;
                imgWidth = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / 3 - getResources().getDimensionPixelSize(R.dimen.App_size_dp8) * 2;
                imgHeight = imgWidth * 2 / 3;
            }

            LinearLayout.LayoutParams params;
            for (int i = 0; i < imgAry.length; i++) {
                // A new row starts at every multiple of maxCount, so five images with maxCount 3
                // make one row of three and one row of two.
                if (i % maxCount == 0) {
                    llRow = new LinearLayout(activity);
                    params = AppUtils.createLinearParams(llRow, LinearLayout.HORIZONTAL, Gravity.CENTER, MATCH_PARENT, WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    llRow.setLayoutParams(params);
                    questionLayout.addView(llRow);
                }
                LinearLayout llItem = new LinearLayout(activity);
                llItem.setOrientation(LinearLayout.VERTICAL);
                llItem.setGravity(Gravity.CENTER);
                // Zero width with weight 1 gives each item an equal share of its row's width.
                params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.gravity = Gravity.CENTER;
                llItem.setLayoutParams(params);
                llRow.addView(llItem);

                ImageView ivPic = new ImageView(activity);
                params = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                params.gravity = Gravity.CENTER;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                ivPic.setLayoutParams(params);
                ivPic.setBackgroundResource(R.drawable.gradual_bluefull);
                File file = new File(AppUtils.startBuilder(strPrefix).append(imgAry[i]).toString());
                // A missing image file shows the load-failure drawable scaled to the cell size
                // instead.
                if (file.exists())
                    ivPic.setImageURI(Uri.fromFile(file));
                else
                    ivPic.setImageBitmap(CommonUtils.drawableToBitmap(activity, R.drawable.img_load_failure, imgWidth, imgHeight, false));
                ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
                llItem.addView(ivPic);

                TextView tvQues = new TextView(activity);
                tvQues.setGravity(Gravity.CENTER);
                params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tvQues.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tvQues.setLayoutParams(params);
                tvQues.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // Underscores mark an empty blank; DragTouchListener writes the same text back
                // when a word is lifted out of a blank.
                tvQues.setText("_____");
                tvQues.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvQues.setBackgroundResource(R.drawable.shape_wordquestion);
                llItem.addView(tvQues);
                blankViews.add(tvQues);
            }
        }

        if (currentExercise.correctAnswer != null && currentExercise.correctAnswer.trim().length() > 0) {
            // The shuffle only changes chip order on screen; scoring still compares against the
            // unshuffled correctAnswer.
            List<String> wordAny = Arrays.asList(currentExercise.correctAnswer.split("\\^"));
            Collections.shuffle(wordAny);
            int wrdCnter = wordAny.size();
            for (int i = 0; i < wrdCnter; i++) {
                String word = wordAny.get(i).trim();
                TextView tvAnswer = new TextView(activity);
                tvAnswer.setGravity(Gravity.CENTER);
                tvAnswer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tvAnswer.setLayoutParams(params);
                tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvAnswer.setText(word);
                tvAnswer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvAnswer.setBackgroundResource(R.drawable.shape_clicktext);
                // The visible chip stays inside the wrap layout, and the twin built below lives in
                // dragLayout, where it can be placed by absolute X and Y while dragged.
                answerWrap.addView(tvAnswer);

                TextView tvOption = new TextView(activity);
                tvOption.setGravity(Gravity.CENTER);
                tvOption.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tvOption.setLayoutParams(params);
                tvOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvOption.setText(word);
                tvOption.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tvOption.setBackgroundResource(R.drawable.shape_clicktext);
                tvOption.setVisibility(View.INVISIBLE);
                dragLayout.addView(tvOption);

                // The mutual tags let a touch on either view find its partner: a chip finds the
                // twin to drag, and a twin finds the chip to show again.
                tvAnswer.setTag(tvOption);
                tvOption.setTag(tvAnswer);
            }

            // A score of 0 or more means the exercise was already checked. Its level picks the
            // result image, with level 3 and up shown as level 1 and below that as level 0; an
            // unchecked exercise shows level 2.
            if (currentExercise.score >= 0) {
                resultImage.setImageLevel(currentExercise.score >= 3 ? 1 : 0);

                // Restores the saved answers from status, caret-separated in blank order. The
                // restored blanks get text only and no twin tag, so touching them does not lift
                // anything out.
                if (currentExercise.status != null && currentExercise.status.trim().length() > 0) {
                    String[] sampAry = currentExercise.correctAnswer.split("\\^");
                    String[] userAry = currentExercise.status.split("\\^");
                    // Loops over the answer count and indexes the saved words and the blanks at
                    // the same i.
                    for (int i = 0; i < wrdCnter; i++) {
                        String word = sampAry[i].trim();
                        TextView tvOption = blankViews.get(i);
                        String answer = userAry[i].trim();
                        tvOption.setText(answer);
                        if (answer.equals(word))
                            tvOption.setBackgroundResource(R.drawable.shape_wordquestionright);
                        else {
                            tvOption.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                            TextView tvAnswer = new TextView(activity);
                            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                            ((LinearLayout.LayoutParams) params).setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                            tvAnswer.setLayoutParams(params);
                            tvAnswer.setGravity(Gravity.CENTER);
                            tvAnswer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tvAnswer.setText(word);
                            tvAnswer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            tvAnswer.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                            LinearLayout llParent = (LinearLayout) tvOption.getParent();
                            llParent.addView(tvAnswer);
                            // Caching the label on the item layout lets checkAnswer find it and
                            // not add a second one.
                            llParent.setTag(tvAnswer);
                        }
                    }
                }
            } else {
                resultImage.setImageLevel(2);
            }

            PrevNextClickListener clickListener = new PrevNextClickListener();
            prevButton.setOnClickListener(clickListener);
            nextButton.setOnClickListener(clickListener);

            Button btOK = (Button) rootView.findViewById(R.id.btOK);
            btOK.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Scoring runs on release only; cancel just restores the look. Returning false
                    // leaves the event to the button's own handling.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        view.setBackgroundResource(R.drawable.gradual_yellow_d);
                    else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                        view.setBackgroundResource(R.drawable.gradual_yellow);
                    else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The dragLayout size is re-read after checking, because the correction
                        // labels added by checkAnswer can change the layout.
                        view.setBackgroundResource(R.drawable.gradual_yellow);
                        activity.playClick();
                        checkAnswer(exerType6.this);
                        dragLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                dragHeight = dragLayout.getHeight();
                                dragWidth = dragLayout.getWidth();
                            }
                        });
                    }
                    return false;
                }
            });
        }

        // Runs after layout, because fitTextSize needs the measured widths of each blank's parent.
        questionLayout.post(new Runnable() {
            @Override
            public void run() {
                // getTextSize returns pixels, so the 18sp blank size becomes the pixel starting
                // point for fitTextSize.
                if (blankViews.size() > 0)
                    defaultTextSize = blankViews.get(0).getTextSize();
                for (TextView tvQues : blankViews)
                    fitTextSize(tvQues);
            }
        });

        // Copied into a final local so the click listener below can use it.
        final int wordId = currentExercise.id;
        Button btAddexercise = (Button) rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable dlwAdd = getResources().getDrawable(R.drawable.ic_remove_word);
            dlwAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, dlwAdd, null, null);
        } else {
            btAddexercise.setText("加入错题本");
            Drawable dlwAdd = getResources().getDrawable(R.drawable.ic_add_word);
            dlwAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, dlwAdd, null, null);
        }

        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only positive exercise ids are sent. The flag is set and the request id kept so
                // the reply can be matched in onAudioChunk.
                if (wordId > 0) {
                    MainApp.currentBook.isSynced = true;
                    ApiRequestTask apiTask = new ApiRequestTask(activity);
                    // 132 is also the ssmlId that onAudioChunk waits for when it handles the
                    // reply.
                    addRequestId = apiTask.addExercise(String.valueOf(132), String.valueOf(wordId), String.valueOf(unitInfo._id));
                }
            }
        });
    }

    @Override
    public void pauseVideo() {
        // Only sets the inherited lifecycle flag; this fragment has no playback to pause.
        lifecycleCalled = true;
    }

    @Override
    public void onAudioChunk(int ssmlId, String note, JSONArray request_info, String status, byte[] audioChunk) {
        // Other ssmlIds, and replies to any request but the latest one from this fragment, are
        // ignored.
        if (ssmlId == 132) {
            if (!note.equals(addRequestId))
                return;

            // The verb in the toast follows the same -400 test that labelled the button, and the
            // status text "OK" picks the success message.
            String dotword = unitInfo._id == -400 ? "移出" : "添加";
            String sText = status.equals("OK") ? AppUtils.startBuilder(dotword).append("错题本成功。").toString() :
                    AppUtils.startBuilderWithTwo("未能正确", dotword).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, sText, Toast.LENGTH_SHORT).show();
        }
    }

    public final void fitTextSize(TextView textView) {
        LinearLayout parent = (LinearLayout) textView.getParent();
        // The space left for text is the parent's width minus the parent's padding and the blank's
        // own padding.
        float maxWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - textView.getPaddingLeft() - textView.getPaddingRight();
        float textSize = defaultTextSize;
        float minTextSize = 2;

        // shrink the text in steps of 2px until it fits the cell
        do {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2;
        } while (textSize > minTextSize && textView.getPaint().measureText(textView.getText().toString()) > maxWidth);
    }

    /**
     * Prev and next share this listener; it tells the buttons apart by comparing the view with the
     * fragment's fields.
     */
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The local named activity is this fragment; activity.activity is the inherited host,
            // which owns playClick and navController.
            exerType6 activity = exerType6.this;
            if (view == activity.prevButton) {
                activity.activity.playClick();
                // Index 0 is not decremented, so prev then reloads the first question.
                if (activity.unitInfo.StudyingIndex > 0)
                    activity.unitInfo.StudyingIndex--;
                navigateToQuestion(activity, activity.unitInfo.StudyingIndex);
            } else if (view == activity.nextButton) {
                activity.activity.playClick();
                // Going forward checks and submits the current answers first, even if some blanks
                // are still empty.
                checkAnswer(activity);
                // Acts on the label set in onViewCreated: continue moves to the next index, and
                // finish opens the finish screen.
                if (activity.nextButton.getText().equals("继续"))
                    navigateToQuestion(activity, ++activity.unitInfo.StudyingIndex);
                else if (activity.nextButton.getText().equals("结束"))
                    activity.activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        }
    }

    /**
     * Static, and reaches everything through the fragment passed in, so both the OK button and the
     * next button can call it.
     */
    public static void checkAnswer(exerType6 activity) {
        String answer = activity.currentExercise.correctAnswer;
        // Blank or missing correctAnswer skips scoring entirely, and the exercise is not marked
        // answered.
        if (answer != null && answer.trim().length() > 0) {
            String[] sampAry = answer.split("\\^");
            int wrdCnter = sampAry.length;
            StringBuilder sbWord = new StringBuilder();
            String query, answer1;
            int score = 0;
            TextView tvOption;
            // Blank i is compared with word i after trimming. For "cat^dog^sun" with blanks
            // holding cat, sun and underscores, only the first matches, so the count is 1.
            for (int i = 0; i < wrdCnter; i++) {
                query = sampAry[i].trim();
                tvOption = activity.blankViews.get(i);
                answer1 = tvOption.getText().toString().trim();
                // Collects what every blank holds, underscores included, joined with carets in
                // blank order; this becomes the saved status.
                sbWord.append(answer1).append('^');
                if (answer1.trim().equals(query)) {
                    score++;
                    tvOption.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else {
                    tvOption.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    LinearLayout llParent = (LinearLayout) tvOption.getParent();
                    TextView tvAnswer = (TextView) llParent.getTag();
                    // A label cached on the item layout by an earlier check or by the restore step
                    // is reused, so repeated checks add at most one label per blank.
                    if (tvAnswer == null) {
                        tvAnswer = new TextView(activity.activity);
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        ((LinearLayout.LayoutParams) params).setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
                        tvAnswer.setLayoutParams(params);
                        tvAnswer.setGravity(Gravity.CENTER);
                        tvAnswer.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp2), activity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        tvAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvAnswer.setText(query);
                        tvAnswer.setTextColor(activity.getResources().getColor(R.color.colorAndroidText));
                        tvAnswer.setBackgroundColor(activity.getResources().getColor(R.color.colorLightText));
                        llParent.addView(tvAnswer);
                        llParent.setTag(tvAnswer);
                    }
                }
            }

            // The joined answers are passed through AppUtils.cutSuffix before being saved as
            // status.
            String paramAnswer = AppUtils.cutSuffix(sbWord, 1, 0);
            // 60 points for correct answers, 40 points for correct answers per drag
            double rightCount = score;
            // Correct answers give up to 60 points. When any drops were made, up to 40 more come
            // from correct answers per drop. With 4 blanks, 3 correct and 5 drops: 60 × 3 / 4 =
            // 45, plus min(40, 3 × 40 / 5 = 24), so 69 goes to getScoreLevel. Four correct answers
            // in four drops give 60 + 40 = 100.
            double correctRate = 60.0 * rightCount / wrdCnter;
            score = CommonUtils.getScoreLevel(activity.moveCount > 0 ? correctRate + Math.min(40.0, rightCount * 40.0 / activity.moveCount) : correctRate);
            // As on load, level 3 and up shows image level 1 and anything lower shows level 0.
            activity.resultImage.setImageLevel(score >= 3 ? 1 : 0);
            activity.currentExercise.score = score;
            activity.currentExercise.status = paramAnswer;
            // Only units with a positive id are marked updated and submitted; the result is still
            // kept on the exercise for the others.
            if (activity.unitInfo._id > 0) {
                activity.unitInfo.dataupdated = true;
                ApiRequestTask apiTask = new ApiRequestTask(activity.activity);
                apiTask.submitExercise(String.valueOf(130), String.valueOf(activity.currentExercise.position), String.valueOf(activity.currentExercise.id),
                        String.valueOf(activity.currentExercise.score), "0", activity.currentExercise.status);
            }
            activity.currentExercise.answered = true;
        }
    }

    /**
     * Maps an exercise type to its fragment destination. Types 11 and 13 share one destination,
     * and a type with no case here leaves navigation unchanged.
     */
    public static void navigateToQuestion(exerType6 activity, int studyIndex) {
        switch (activity.unitInfo.m_exerlist.get(studyIndex).type) {
            case 1:
                activity.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                activity.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                activity.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                activity.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                activity.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                activity.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                activity.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                activity.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                activity.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                activity.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                activity.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                activity.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                activity.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    public class QuestionMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A null exercise list shows no menu at all.
            if (unitInfo.m_exerlist == null)
                return;

            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int cnter = unitInfo.m_exerlist.size();
            for (int i = 0; i < cnter; i++) {
                ReadingRecord item = unitInfo.m_exerlist.get(i);
                // Item ids are the list index plus 1, and the click handler subtracts that 1 again
                // to get the index.
                menu.add(0, i + 1, i, item.title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClick();
                    int index = menuItem.getItemId() - 1;
                    // StudyingIndex is set before navigating, because the destination fragment
                    // reads the current exercise from it.
                    unitInfo.StudyingIndex = index;
                    navigateToQuestion(exerType6.this, index);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    public class DragTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // The masked action is used so pointer-index bits in the action do not stop the cases
            // from matching.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are compared with getLocationOnScreen bounds, so hit
                    // tests do not depend on which view got the event.
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();
                    int[] location = new int[2];
                    TextView tvOption = null;
                    int cnter = answerWrap.getChildCount();
                    TextView tvAnswer = null;
                    for (int i = 0; i < cnter; i++) {
                        tvAnswer = (TextView) answerWrap.getChildAt(i);
                        tvAnswer.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = left + tvAnswer.getWidth();
                        float bottom = top + tvAnswer.getHeight();
                        // Bounds are strict, so a touch exactly on a chip's edge pixel is not a
                        // hit.
                        if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                            tvOption = (TextView) tvAnswer.getTag();
                            // An invisible chip means its word is already in a blank or being
                            // dragged; the touch is used up and nothing is lifted.
                            if (tvAnswer.getVisibility() != View.INVISIBLE) {
                                tvAnswer.setVisibility(View.INVISIBLE);
                                // The twin is placed over the chip using the wrap's offset plus
                                // the chip's offset inside it, so the drag starts where the chip
                                // was.
                                tvOption.setX(answerWrap.getX() + tvAnswer.getX());
                                tvOption.setY(answerWrap.getY() + tvAnswer.getY());
                                tvOption.setVisibility(View.VISIBLE);
                            } else
                                return true;
                            draggedView = tvOption;
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();
                            return true;
                        }
                        // Cleared after each miss, so tvAnswer is null after the loop whenever no
                        // chip was hit.
                        tvAnswer = null;
                    }
                    if (tvAnswer == null) {
                        // no free option was hit: pick an option back out of a filled blank
                        cnter = blankViews.size();
                        for (int i = 0; i < cnter; i++) {
                            tvOption = blankViews.get(i);
                            tvOption.getLocationOnScreen(location);
                            float left = location[0];
                            float top = location[1];
                            float right = left + tvOption.getWidth();
                            float bottom = top + tvOption.getHeight();
                            if (touchX > left && touchX < right && touchY > top && touchY < bottom) {
                                tvAnswer = tvOption;
                                break;
                            }
                        }
                        if (tvAnswer == null)
                            return true;
                        // A blank with no twin tag (empty or restored) or an invisible blank gives
                        // nothing to lift.
                        if (!(tvAnswer.getTag() instanceof TextView) || tvAnswer.getVisibility() == View.INVISIBLE)
                            return true;

                        tvOption = (TextView) tvAnswer.getTag();
                        TextView tvSrc = (TextView) tvOption.getTag();
                        // Lifting empties the blank and clears its tag, then shows the twin over
                        // the blank, using the item and row offsets, to be dragged from there.
                        tvAnswer.setText("_____");
                        fitTextSize(tvAnswer);
                        tvAnswer.setTag(null);
                        ViewGroup parent = (ViewGroup) tvAnswer.getParent();
                        ViewGroup grandparent = (ViewGroup) parent.getParent();
                        tvOption.setX(grandparent.getX() + parent.getX() + tvAnswer.getX());
                        tvOption.setY(grandparent.getY() + parent.getY() + tvAnswer.getY());
                        tvOption.setVisibility(View.VISIBLE);
                        tvSrc.setVisibility(View.INVISIBLE);
                    }

                    draggedView = tvOption;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null)
                        return false;

                    // Moves the twin by the finger's change since the last event. For a twin at x
                    // 100 with raw x going from 500 to 530, the delta is −30 and the new x is 130.
                    float deltaX = lastTouchX - event.getRawX();
                    float deltaY = lastTouchY - event.getRawY();
                    float newY = draggedView.getY() - deltaY;
                    float newX = draggedView.getX() - deltaX;
                    // Clamped so the whole twin stays inside dragLayout's measured size.
                    if (newY < 0)
                        newY = 0;
                    else if (newY > dragHeight - draggedView.getHeight())
                        newY = dragHeight - draggedView.getHeight();

                    if (newX < 0)
                        newX = 0;
                    else if (newX > dragWidth - draggedView.getWidth())
                        newX = dragWidth - draggedView.getWidth();

                    draggedView.setX(newX);
                    draggedView.setY(newY);
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();

                    return true;
                case MotionEvent.ACTION_UP:
                    if (draggedView == null)
                        return false;

                    TextView targetView;

                    Rect draggedRect = new Rect();
                    draggedView.getGlobalVisibleRect(draggedRect);
                    // Area of the dropped twin's visible rectangle, used in the half-covered test
                    // below.
                    int draggedW = draggedRect.width();
                    int draggedH = draggedRect.height();
                    double maxOverlapArea = 0;
                    double overlapArea;
                    double viewOver = 0;
                    Rect viewRect;
                    int number = 0;
                    int vW, vH;
                    draggedW *= draggedH;
                    cnter = blankViews.size();
                    for (int i = 0; i < cnter; i++) {
                        tvOption = blankViews.get(i);
                        viewRect = new Rect();
                        tvOption.getGlobalVisibleRect(viewRect);
                        overlapArea = CommonUtils.getOverlapArea(draggedRect, viewRect);
                        // Strict comparison keeps the first blank when two have the same largest
                        // overlap.
                        if (overlapArea > maxOverlapArea) {
                            maxOverlapArea = overlapArea;
                            number = i;
                            vW = viewRect.width();
                            vH = viewRect.height();
                            viewOver = vW;
                            viewOver *= vH;
                        }
                    }
                    // drop onto the blank only if it covers half of the option or half of the blank
                    if (maxOverlapArea <= 1.0)
                        targetView = null;
                    else {
                        if (maxOverlapArea > (draggedW * 0.5) || maxOverlapArea > (viewOver * 0.5))
                            targetView = blankViews.get(number);
                        else
                            targetView = null;
                    }

                    if (targetView != null) {
                        // Only drops that land on a blank are counted.
                        moveCount++;
                        // A blank that already held a word gives it back: that word's chip is
                        // shown in the wrap again and its twin is hidden.
                        if (targetView.getTag() != null) {
                            TextView tvOldTag = (TextView) targetView.getTag();
                            TextView tvOldAs = (TextView) tvOldTag.getTag();
                            tvOldAs.setVisibility(View.VISIBLE);
                            tvOldTag.setVisibility(View.INVISIBLE);
                        }
                        // The blank now holds the twin as its tag, so a later touch can lift this
                        // word back out.
                        targetView.setTag(draggedView);
                        targetView.setText(draggedView.getText().toString());
                        fitTextSize(targetView);

                        // Both the chip and its twin stay hidden while the word sits in the blank.
                        tvAnswer = (TextView) draggedView.getTag();
                        tvAnswer.setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;

                        questionLayout.postInvalidate();
                    } else {
                        // A drop that misses every blank shows the chip in the wrap again and
                        // hides the twin.
                        tvAnswer = (TextView) draggedView.getTag();
                        tvAnswer.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView == null)
                        return false;

                    // A cancelled gesture is handled like a missed drop, so the word goes back to
                    // the wrap.
                    tvAnswer = (TextView) draggedView.getTag();
                    tvAnswer.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
            }
            return false;
        }
    }
}
