/*
 * Shows one matching exercise: each "##"-separated sentence in the record's question text becomes
 * a row with one blank, and each "^"-separated part of its correct answer becomes a shuffled
 * option the user drags onto a blank. When a drag starts, the option is hidden and an invisible
 * twin in the drag area is moved under the finger. On release, the twin lands in the blank it
 * overlaps most, or the option goes back to the pool. Grading compares each blank's text with the
 * correct parts in order, draws right or wrong backgrounds, scores the record, and may submit it.
 * Navigation moves the shared StudyingIndex and opens the fragment for the next record's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Views are linked through tags: each option and its drag-area twin point at each other, a filled
 * blank points at the twin it holds, and a row whose blank was graded wrong points at its
 * correct-answer label, so that label is added only once.
 */
public class exerType5 extends PhoneticFragment {

    /**
     * Set from the current unit's exercise list at StudyingIndex; onViewCreated leaves the page
     * before using it when the index is out of range or the entry is null.
     */
    public ReadingRecord record;
    /**
     * Read once when the fragment object is built, so every method here works on the unit that was
     * current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public Button prevButton, nextButton;
    public ImageView resultImage;
    public LinearLayout questionsLayout;


    public WordWrapView optionsWrap;

    public RelativeLayout dragArea;
    /**
     * Filled by a post after layout and used only to keep a dragged twin inside the drag area;
     * both stay 0 until that post runs.
     */
    public int dragAreaHeight;
    public int dragAreaWidth;
    /**
     * Raw screen coordinates of the previous touch event, so each move shifts the dragged view by
     * the finger's change since then.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * The drag-area twin being moved, or null when no drag is active; the move, up and cancel
     * cases ignore events while it is null.
     */
    public TextView draggedView;
    /**
     * Blank views in sentence order, so index i is compared with the i-th "^" part of the correct
     * answer and filled from the i-th part of a saved status.
     */
    public ArrayList<TextView> blanks;

    /**
     * Counts every accepted drop, including drops that replace an earlier word; grading uses it to
     * scale the 40-point part of the score.
     */
    public int dropCount;

    /**
     * Request id returned by the add/remove call, matched against responses so that only the
     * latest request shows a toast.
     */
    public String pendingRequest;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ExerType5";

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exertype5, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "SetTextI18n"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An _id of -400 marks the wrong-answer book; it changes the titles, the back target, the
        // add/remove button and the toast wording.
        if(unitInfo._id == -400)
            activity.setTitles("错题本","匹配题");
        else
            activity.setTitles("同步练习","匹配题");

        int size;
        boolean onestate = true;

        // Without a valid record at StudyingIndex the page cannot be built, so the flag stays true
        // and the user is sent back to the start page.
        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            record = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if (null != record) {
                onestate = false;
            }
        }

        if(onestate) {
            int id;
            if(unitInfo._id == -400)
                id = R.id.id_exerbook;
            else
                id = R.id.id_exerstart;
            // Returning right after navigating keeps the rest of setup from dereferencing a null
            // record.
            activity.navController.navigate(id, null, null);
            return;
        }

        View btnMenu;
        TextView title;
        Button goBack;
        Space spgoback;

        title = rootView.findViewById(R.id.tvTitle);
        this.prevButton = rootView.findViewById(R.id.btPre);
        this.nextButton = rootView.findViewById(R.id.btNxt);
        goBack = rootView.findViewById(R.id.btGoback);
        this.resultImage = rootView.findViewById(R.id.ivIfdo);
        this.questionsLayout = rootView.findViewById(R.id.llQuestions);

        this.optionsWrap = rootView.findViewById(R.id.wwAnswer);

        this.dragArea = rootView.findViewById(R.id.rlDrag);
        // Width and height are only known after layout, so they are read in a post; a drag before
        // that clamps against zero sizes.
        this.dragArea.post(new Runnable() {
            @Override
            public void run() {
                dragAreaHeight = dragArea.getHeight();
                dragAreaWidth = dragArea.getWidth();
            }
        });

        this.dragArea.setOnTouchListener(new DragTouchListener());
        dropCount = 0;

        //返回按钮按下时，返回到上页
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id;
                activity.playClick();
                // While m_Exerstate is 0 the back icon returns to the start page; otherwise it
                // goes to the finish page.
                if(unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400)
                        id = R.id.id_exerbook;
                    else
                        id = R.id.id_exerstart;
                }
                else
                    id = R.id.id_exerfinish;
                activity.navController.navigate(id, null, null);
            }
        });

        btnMenu = rootView.findViewById(R.id.ivMenu);
        btnMenu.setOnClickListener(new MenuClickListener());

        size = unitInfo.m_exerlist.size();
        // Shows a 1-based position, so index 2 of 5 records reads "3/5".
        title.setText(String.format(Locale.CHINESE,"同步测验（匹配题） %d/%d",
            unitInfo.StudyingIndex + 1, size));

        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // The next button's text also chooses its action: NavClickListener moves on when it reads
        // "继续" and opens the finish page when it reads "结束".
        if (unitInfo.StudyingIndex == size - 1) {
            this.nextButton.setText("结束");
        }
        else {
            this.nextButton.setText("继续");
        }

        spgoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer are shown and wired only when m_Exerstate is not 0,
        // and then they open the finish page.
        if (unitInfo.m_Exerstate == 0) {
            goBack.setVisibility(View.GONE);
            spgoback.setVisibility(View.GONE);
        }
        else {
            goBack.setVisibility(View.VISIBLE);
            spgoback.setVisibility(View.VISIBLE);
            goBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView exerinfo = rootView.findViewById(R.id.tvExerciseInfo);
        exerinfo.setText("拖动选项到空格，放错重新拖放。");

        this.blanks = new ArrayList<>();

        // Rows and blanks are built only for a non-blank question text; otherwise blanks stays
        // empty and no options are added.
        if (record.questionText != null && record.questionText.trim().length() > 0) {
            LinearLayout layContainer;

            int wordIndex = 0;
            // Each "##" segment yields exactly one row and one blank, so the number of blanks
            // equals the number of segments.
            String[] wordItems = record.questionText.split("##");

            while (wordIndex < wordItems.length) {
                layContainer = new LinearLayout(activity);
                LinearLayout.LayoutParams linearly = AppUtils.createLinearParams(layContainer,0,3,-1,-2);
                linearly.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                linearly.gravity = Gravity.LEFT;
                layContainer.setLayoutParams(linearly);
                layContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                layContainer.setBackgroundResource(R.drawable.shape_item_view);

                this.questionsLayout.addView(layContainer);

                // A '^' inside a sentence is shown as a space.
                String sentence = wordItems[wordIndex].trim().replace("^", " ");
                // A sentence without "___" gets a blank appended at its end; otherwise its first
                // three underscores are widened to five, and only the first blank found is used.
                if (!sentence.contains("___")) {
                    sentence = AppUtils.concatTwo(sentence,"  _____");
                }
                else {
                    sentence = sentence.replace("___", "_____");
                }

                int blanksStart = sentence.indexOf("_____");
                String leftPart = sentence.substring(0, Math.max(0, blanksStart - 1));
                String rightPart = sentence.substring(blanksStart + 5);
                // The index is raised before the label is set, so the labels read 1., 2., and so
                // on.
                wordIndex++;

                TextView tvIndex = new TextView(activity);
                tvIndex.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tvIndex.setLayoutParams(linearlp);
                tvIndex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                tvIndex.setText(wordIndex + ". ");
                tvIndex.setTextColor(getResources().getColor(R.color.colorAndroidText));
                layContainer.addView(tvIndex);

                TextView tvVocab = new TextView(activity);
                tvVocab.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tvVocab.setLayoutParams(linearlp);
                tvVocab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                tvVocab.setText(leftPart);
                tvVocab.setTextColor(getResources().getColor(R.color.colorAndroidText));
                layContainer.addView(tvVocab);

                TextView target = new TextView(activity);
                target.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                target.setLayoutParams(linearlp);
                target.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                target.setText("_____");
                target.setTextColor(getResources().getColor(R.color.colorAndroidText));
                target.setBackgroundResource(R.drawable.shape_wordquestion);

                layContainer.addView(target);

                // Each blank starts showing "_____" with a null tag, which means it holds no
                // dragged word.
                blanks.add(target);

                // A sentence that ends with the blank adds no suffix view, so its row has three
                // children.
                if(!rightPart.isEmpty()) {
                    TextView suffix = new TextView(activity);
                    suffix.setPadding(0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    suffix.setLayoutParams(linearlp);
                    suffix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    suffix.setText(rightPart);
                    suffix.setTextColor(getResources().getColor(R.color.colorAndroidText));

                    layContainer.addView(suffix);
                }
            }

            if (record.correctAnswer != null && record.correctAnswer.trim().length() > 0) {
                String[] answers = record.correctAnswer.split("\\^");
                List<String> answerList = Arrays.asList(answers);
                // Arrays.asList is backed by the array, so this shuffles only the display order.
                // Grading re-splits correctAnswer, so the correct order is kept there.
                Collections.shuffle(answerList);
                size = answerList.size();

                // Each option in the wrap view gets an invisible twin with the same text in the
                // drag area; only the twin ever moves, and the option is hidden while its twin is
                // away.
                for (int i = 0;i < size;i++) {
                    String ans = answerList.get(i).trim();
                    TextView answer = new TextView(activity);
                    answer.setGravity(Gravity.CENTER);
                    answer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    answer.setLayoutParams(params2);
                    answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                    answer.setText(ans);
                    answer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    answer.setBackgroundResource(R.drawable.shape_clicktext);
                    optionsWrap.addView(answer);

                    //在拖放区域，生成“影点”
                    TextView ghostanswer = new TextView(activity);
                    ghostanswer.setGravity(Gravity.CENTER);
                    ghostanswer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ghostanswer.setLayoutParams(params2);
                    ghostanswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                    ghostanswer.setText(ans);
                    ghostanswer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    ghostanswer.setBackgroundResource(R.drawable.shape_clicktext);
                    ghostanswer.setVisibility(View.INVISIBLE);

                    // The twin is added without position rules; its x and y are set each time a
                    // drag starts.
                    dragArea.addView(ghostanswer);

                    // These cross-links let a drop or cancel find the option to show again from
                    // the twin, and a drag start find the twin from the option.
                    answer.setTag(ghostanswer);
                    ghostanswer.setTag(answer);
                }

                // A score of 0 or more means the record was graded before, so the result image
                // and, when a status was saved, the blank contents are restored.
                if (record.score >= 0) {
                    if (record.score >= 3) {
                        resultImage.setImageLevel(1);
                    }
                    else {
                        resultImage.setImageLevel(0);
                    }

                    if (record.status != null && record.status.trim().length() > 0) {
                        String userans;
                        // The saved status uses the same "^" format as the correct answer; each
                        // blank gets its saved text and a right or wrong background, but no tag,
                        // so it cannot be dragged from.
                        String[] rightAnswers = record.correctAnswer.split("\\^");
                        String[] usransArr = record.status.split("\\^");
                        int front = 0;
                        while (front < rightAnswers.length) {
                            TextView answer = blanks.get(front);
                            userans = usransArr[front].trim();
                            answer.setText(userans);
                            userans = userans.trim();
                            String rightans = rightAnswers[front].trim();
                            if (userans.equals(rightans)) {
                                answer.setBackgroundResource(R.drawable.shape_wordquestionright);
                            }
                            else {
                                answer.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                                // A wrong blank gets a small label with the correct part appended
                                // to its row, and the row's tag points at it so that later grading
                                // does not add it again.
                                TextView correct = new TextView(activity);
                                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                params3.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                        0,
                                        0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                correct.setLayoutParams(params3);
                                correct.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                correct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                                correct.setText(rightans);
                                correct.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                correct.setBackgroundColor(getResources().getColor(R.color.colorLightText));

                                LinearLayout checkboxes = (LinearLayout)answer.getParent();
                                checkboxes.addView(correct);
                                checkboxes.setTag(correct);
                            }
                            front++;
                        }
                    }
                }
                else {
                    // A negative score gives image level 2.
                    resultImage.setImageLevel(2);
                }
            }
        }

        int wordId = record.id;
        Button btAddWord = rootView.findViewById(R.id.btAddexercise);
        Drawable topDrawable;

        if(unitInfo._id == -400) {
            btAddWord.setText("移出错题本");
            topDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
        }
        else {
            btAddWord.setText("加入错题本");
            topDrawable = getResources().getDrawable(R.drawable.ic_add_word);
        }

        topDrawable.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddWord.setCompoundDrawables(null,topDrawable,null,null);

        btAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A id of 0 or less sends nothing.
                if(wordId > 0) {
                    MainApp.currentBook.isSynced = true;
                    // The returned request id is kept so that onAudioChunk can ignore responses to
                    // other requests.
                    pendingRequest = new ApiRequestTask(activity)
                            .addExercise(String.valueOf(132),
                                    String.valueOf(wordId), String.valueOf(unitInfo._id));
                }
            }
        });

        // One listener serves both buttons and tells them apart by comparing the clicked view.
        NavClickListener navListen = new NavClickListener();
        prevButton.setOnClickListener(navListen);
        nextButton.setOnClickListener(navListen);

        Button btCheck = rootView.findViewById(R.id.btOK);
        // The background swaps while the button is pressed. Grading runs on UP only.
        // Returning false leaves normal click handling in place.
        btCheck.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                }
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    activity.playClick();
                    checkAnswers(exerType5.this);
                }
                return false;
            }
        });

        //要让字大小一致，必须在页面生成完后
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                // Rows are shrunk only in this post, because a row's width is 0 before layout and
                // shrinkTextToFit would do nothing.
                int tsize = blanks.size();
                for (int i = 0;i < tsize;i++) {
                    TextView answer = blanks.get(i);
                    LinearLayout checkboxes = (LinearLayout)answer.getParent();
                    shrinkTextToFit(checkboxes);
                }
            }
        });
    }

    /**
     * Fits one row on a single line: it adds up each child's measured text width, padding and
     * margins, and while the sum exceeds the row's inner width it lowers every child's text size
     * by 2 px and measures again. Every child must be a TextView with margin layout params. For a
     * row with 300 px inside and 340 px of content, all children shrink in 2 px steps until the
     * total is 300 or less.
     */
    public final void shrinkTextToFit(LinearLayout checkboxes) {
        int j;
        int childcnt = checkboxes.getChildCount();
        TextView child;
        float totallen = 0.0f;
        float childrenWidth;
        for (j = 0;j < childcnt;j++) {
            child = (TextView) checkboxes.getChildAt(j);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            float tv_width = child.getPaint().measureText(child.getText().toString());
            totallen += tv_width + child.getPaddingLeft() + child.getPaddingRight() + lp.leftMargin;
            totallen += lp.rightMargin;
        }

        // The space children may use is the row width minus its own left and right padding.
        childrenWidth = checkboxes.getWidth() - checkboxes.getPaddingLeft() - checkboxes.getPaddingRight();

        // The lower bounds stop the loop when nothing has been measured or the row has no width
        // yet.
        while (totallen > 1.0f  && childrenWidth > 1.0f && totallen > childrenWidth) {
            totallen = 0.0f;
            for (j = 0; j < childcnt; j++) {
                child = (TextView) checkboxes.getChildAt(j);
                // getTextSize returns pixels, so the new size is set in pixel units to take
                // exactly 2 px off.
                child.setTextSize(TypedValue.COMPLEX_UNIT_PX, child.getTextSize() - 2.0f);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                float tv_width = child.getPaint().measureText(child.getText().toString());
                totallen += tv_width + child.getPaddingLeft() + child.getPaddingRight() + lp.leftMargin;
                totallen += lp.rightMargin;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sets the paused flag held by the base fragment.
        this.paused = true;
    }

    /**
     * Previous steps the shared index back by one, unless it is already 0, and opens that record's
     * page; next grades the current answers first, then either advances or finishes.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int state;
            exerType5 self;

            self = exerType5.this;
            if (v == self.prevButton){
                self.activity.playClick();
                state = self.unitInfo.StudyingIndex;
                // At index 0 the index stays 0 and the first record's page is opened again.
                if (state > 0) {
                    state--;
                    self.unitInfo.StudyingIndex = state;
                }
                navigateToQuestion(self,state);
            }
            else if (v == self.nextButton){
                //按下继续或结束按钮
                self.activity.playClick();
                // Grading runs before leaving, so the record keeps its status and score even if
                // the user never pressed the check button.
                checkAnswers(self);
                if (self.nextButton.getText().equals("继续")) {
                    // The shared index is raised before navigating, so the next page reads its
                    // record from the new position.
                    state = ++self.unitInfo.StudyingIndex;
                    navigateToQuestion(self,state);
                }
                else if (self.nextButton.getText().equals("结束")) {
                    self.activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Opens the page that matches the record's type at the given index; types 11 and 13 share one
     * page, and any type not listed causes no navigation.
     */
    public static void navigateToQuestion(exerType5 self,int index) {

        switch (self.unitInfo.m_exerlist.get(index).type) {
            case 1:
                self.activity.navController.navigate(R.id.id_exertype1,null,null);
                break;
            case 2:
                self.activity.navController.navigate(R.id.id_exertype2,null,null);
                break;
            case 3:
                self.activity.navController.navigate(R.id.id_exertype3,null,null);
                break;
            case 4:
                self.activity.navController.navigate(R.id.id_exertype4,null,null);
                break;
            case 5:
                self.activity.navController.navigate(R.id.id_exertype5,null,null);
                break;
            case 6:
                self.activity.navController.navigate(R.id.id_exertype6,null,null);
                break;
            case 7:
                self.activity.navController.navigate(R.id.id_exertype7,null,null);
                break;
            case 8:
                self.activity.navController.navigate(R.id.id_exertype8,null,null);
                break;
            case 9:
                self.activity.navController.navigate(R.id.id_exertype9,null,null);
                break;
            case 11:
            case 13:
                self.activity.navController.navigate(R.id.id_exertype11,null,null);
                break;
            case 14:
                self.activity.navController.navigate(R.id.id_exertype14,null,null);
                break;
            case 15:
                self.activity.navController.navigate(R.id.id_exertype15,null,null);
                break;
            case 16:
                self.activity.navController.navigate(R.id.id_exertype16,null,null);
                break;
        }
    }

    /**
     * Grades the blanks against the "^" parts of the correct answer and saves the result in the
     * record. A correct answer that is null or blank leaves the record untouched.
     */
    public static void checkAnswers(exerType5 self) {
        if(self.record.correctAnswer == null || self.record.correctAnswer.trim().length() <= 0)
            return;

        int right = 0;
        // The loop reads blanks.get(i) for each part, so it expects at least as many blanks as
        // answer parts.
        String[] ansCorrect = self.record.correctAnswer.split("\\^");
        int len = ansCorrect.length;

        String ans;
        TextView answer;
        StringBuilder total = new StringBuilder();

        for (int i = 0;i < len;++i) {
            String checkval = ansCorrect[i].trim();
            answer = self.blanks.get(i);
            ans = answer.getText().toString();
            ans = ans.trim();
            // The user's answers are joined with '^' in blank order, the same format as
            // correctAnswer, so they can be restored later.
            total.append(ans);
            total.append("^");
            if (ans.equals(checkval)) {
                answer.setBackgroundResource(R.drawable.shape_wordquestionright);
                right++;
            }
            else {
                answer.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                // The row's tag shows whether this row already has a correct-answer label, so
                // grading more than once adds no duplicates.
                LinearLayout checkboxesLine = (LinearLayout) answer.getParent();
                TextView correctans = (TextView)checkboxesLine.getTag();
                if (correctans == null) {
                    correctans = new TextView(self.activity);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params3.setMargins(self.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            0,
                            0,
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    correctans.setLayoutParams(params3);
                    correctans.setPadding(self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    correctans.setTextSize(TypedValue.COMPLEX_UNIT_SP,12.0f);
                    correctans.setText(checkval);
                    correctans.setTextColor(self.getResources().getColor(R.color.colorAndroidText));
                    correctans.setBackgroundColor(self.getResources().getColor(R.color.colorLightText));

                    checkboxesLine.addView(correctans);
                    checkboxesLine.setTag(correctans);
                }
                // Only rows with a wrong answer are shrunk again, since only they may have gained
                // a label.
                self.shrinkTextToFit(checkboxesLine);
            }
        }

        // The joined text ends with an extra '^', and AppUtils.cutSuffix is called on it with 1
        // and 0 before it is stored as the status.
        String selectAns = AppUtils.cutSuffix(total,1,0);
        // Up to 60 points come from correct blanks and up to 40 from drop accuracy. With 4 blanks,
        // 3 right and 5 drops: 60*3/4 = 45, plus 40*min(1, 3/5) = 24, for 69 before
        // CommonUtils.getScoreLevel turns it into a level.
        double doScore = 60.0 * right / len;

        if (self.dropCount > 0) {
            doScore += 40.0 * Math.min(1.0, (double) right / self.dropCount);
        }

        // The stored score is a level, not the raw points; a level of 3 or more shows image level
        // 1.
        int score = CommonUtils.getScoreLevel(doScore);
        if(score >= 3)
            self.resultImage.setImageLevel(1);
        else
            self.resultImage.setImageLevel(0);

        self.record.score = score;
        self.record.status = selectAns;

        // Only units with a positive _id are marked as updated and submitted, so the wrong-answer
        // book (-400) is graded locally only.
        if (self.unitInfo._id > 0) {
            self.unitInfo.dataupdated = true;
            String mId = String.valueOf(self.record.position);
            String mWordId = String.valueOf(self.record.id);
            String mScore = String.valueOf(self.record.score);
            new ApiRequestTask(self.activity)
                    .submitExercise(String.valueOf(130),
                            mId, mWordId, mScore, "0", self.record.status);
        }

        // The record is marked answered even when nothing was submitted.
        self.record.answered = true;
    }

    /**
     * Lists every record title in the unit in a popup and jumps to the chosen one by setting the
     * shared index and opening the page for its type. A null exercise list makes the click do
     * nothing.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if ( unitInfo.m_exerlist  == null)
                return;
            activity.playClick();
            ReadingRecord record;
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int size = unitInfo.m_exerlist.size();
            for (int i = 0;i < size;i++) {
                record = unitInfo.m_exerlist.get(i);
                // Item ids are the list index plus one, and the order follows the list.
                menu.add(Menu.NONE, i + 1, i, record.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    activity.playClick();
                    // Subtracting one turns the item id back into the list index used by
                    // navigateToQuestion.
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    navigateToQuestion(exerType5.this,index);

                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Runs the whole drag on the drag area: down picks an option or a filled blank and shows its
     * twin there, move drags the twin within the area's bounds, up drops it into the
     * most-overlapped blank or returns it, and cancel returns it.
     */
    public class DragTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getActionMasked()) {
                // 用户按下时
                case MotionEvent.ACTION_DOWN:
                    // 记录手指的初始坐标
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();

                    // Options are hit-tested with screen coordinates from getLocationOnScreen, the
                    // same space as getRawX and getRawY; the loop leaves view set to the hit
                    // option, or null.
                    TextView view = null;
                    int[] location = new int[2];
                    int cnt = optionsWrap.getChildCount();
                    for (int i = 0;i < cnt;i++){
                        view = (TextView)optionsWrap.getChildAt(i);
                        view.getLocationOnScreen(location);
                        float left = (float)location[0];
                        float top = (float)location[1];
                        float right = left + view.getWidth();
                        float bottom = top + view.getHeight();

                        // The bounds are strict, so a touch exactly on an option's edge does not
                        // count as a hit.
                        if ((rawX > left)&&(rawX < right)&&(rawY > top)&&(rawY < bottom))
                            break;
                        else
                            view = null;
                    }
                    // A touch that misses every option is tested against the blanks, so a word
                    // already dropped can be dragged out again.
                    if(view == null) {
                        cnt = blanks.size();
                        for (int i = 0;i < cnt;i++){
                            view = blanks.get(i);
                            view.getLocationOnScreen(location);
                            float left = (float)location[0];
                            float top = (float)location[1];
                            float right = left + view.getWidth();
                            float bottom = top + view.getHeight();

                            if ((rawX > left)&&(rawX < right)&&(rawY > top)&&(rawY < bottom))
                                break;
                            else
                                view = null;
                        }

                        if(view == null) return true;
                        // A blank with no placed ghost, including blanks filled from a restored
                        // status, cannot be dragged from.
                        if(!(view.getTag() instanceof TextView)) return true;
                        if(view.getVisibility() == View.INVISIBLE) return true;

                        TextView tv = (TextView)view.getTag();
                        //从空格中取回已放入的单词，空格恢复
                        TextView tag = (TextView)tv.getTag();   //原单词

                        // The blank is cleared and its tag set to null before the twin is moved,
                        // so the blank counts as empty while its word is being dragged.
                        view.setText("_____");
                        view.setTag(null);

                        ViewGroup parent = (ViewGroup) view.getParent();
                        // The twin is placed where the blank sits, using the blank's position
                        // within its row plus the row's position.
                        rawX = parent.getX() + view.getX();
                        tv.setX(rawX);
                        rawY = parent.getY() +  view.getY();
                        tv.setY(rawY);

                        tv.setVisibility(View.VISIBLE);
                        tag.setVisibility(View.INVISIBLE);
                        view = tv;
                    }
                    else if(view.getVisibility() != View.INVISIBLE) {
                        TextView realview = (TextView)view.getTag();     //物理位置在拖放区的单词框
                        view.setVisibility(View.INVISIBLE);   //隐去真身单词
                        rawX = optionsWrap.getX() + view.getX();
                        realview.setX(rawX);
                        rawY = optionsWrap.getY() + view.getY();
                        realview.setY(rawY);
                        realview.setVisibility(View.VISIBLE);                    //显出拖放区中的单词
                        view = realview;
                    }
                    else
                        return true;

                    // From here on, move, up and cancel act on the twin, never on the option or
                    // the blank.
                    draggedView = (TextView)view;

                    // Raw screen coordinates are stored so the first move measures its change from
                    // this touch.
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    // Return true to indicate the event has been handled.
                    return true;
                // 用户移动时
                case MotionEvent.ACTION_MOVE:
                    // 获取用户当前的触摸坐标
                    if(draggedView == null) return false;
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();

                    // 计算用户手指移动的距离
                    float deltaX = lastTouchX - touchX;
                    float deltaY = lastTouchY - touchY;

                    // 更新 View 的新坐标
                    float fx = draggedView.getX() - deltaX;
                    // Subtracting the reversed change moves the view with the finger: with a last
                    // touch x of 100 and a current x of 112, deltaX is -12 and the view moves 12
                    // px right.
                    float fy = draggedView.getY() - deltaY;

                    // The new position is clamped so the twin stays fully inside the drag area,
                    // using the size read after layout.
                    if(fx < 0.0f) fx = 0.0f;
                    else if(fx > (dragAreaWidth - draggedView.getWidth()))
                        fx = dragAreaWidth - draggedView.getWidth();

                    if(fy < 0.0f) fy = 0.0f;
                    else if(fy > (dragAreaHeight - draggedView.getHeight()))
                        fy = dragAreaHeight- draggedView.getHeight();

                    draggedView.setX(fx);
                    draggedView.setY(fy);

                    // 记录本次触摸坐标
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    // Return true to indicate the event has been handled.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Without an active drag the release is left for other handling.
                    if(draggedView == null) return false;

                    // The dragged twin's on-screen rectangle is compared with each blank's
                    // rectangle, both taken from getGlobalVisibleRect.
                    Rect rectf1 = new Rect();
                    draggedView.getGlobalVisibleRect(rectf1);
                    double selectedarea = rectf1.width() * rectf1.height();

                    Rect rectf2;
                    TextView answercb = null;
                    double thisarea, maxarea = 0.0;
                    cnt = blanks.size();
                    double maxcomperatea = 0.0;
                    int j = 0;
                    // The blank with the largest value from CommonUtils.getIntersectionArea wins;
                    // because the comparison is strict, the earlier blank wins a tie.
                    for (int i = 0;i < cnt;i++){
                        view = blanks.get(i);
                        rectf2 = new Rect();
                        view.getGlobalVisibleRect(rectf2);
                        thisarea = CommonUtils.getIntersectionArea(rectf1,rectf2);
                        if (thisarea > maxarea) {
                            maxarea = thisarea;
                            maxcomperatea = rectf2.width() * rectf2.height();
                            j = i;
                        }
                    }

                    // A drop counts when the overlap is over 1 and covers more than half of either
                    // the twin or the winning blank. With a twin of 200x50 = 10000, a blank of
                    // 150x60 = 9000 and an overlap of 4600, half the blank is 4500, so the drop is
                    // accepted.
                    if (maxarea > 1.0 && ((maxarea > 0.5 * selectedarea)||(maxarea > 0.5 * maxcomperatea)))
                        answercb = blanks.get(j);

                    if(answercb!=null) {
                        // Every accepted drop counts, including one that replaces a word, which
                        // lowers the drop-accuracy part of the score.
                        dropCount++;
                        TextView oldview;
                        // If the blank already held a word, that word's option is shown in the
                        // pool again and its twin is hidden.
                        if (answercb.getTag() != null) {
                            oldview = (TextView)answercb.getTag();
                            ((TextView)oldview.getTag()).setVisibility(View.VISIBLE);
                            oldview.setVisibility(View.INVISIBLE);
                        }
                        // The blank keeps the twin in its tag so that a later drag can pull this
                        // word out and restore its option.
                        answercb.setTag(draggedView);       //空格记下拖入的单词
                        answercb.setText(draggedView.getText().toString());
                        ((TextView) draggedView.getTag()).setVisibility(View.INVISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        questionsLayout.postInvalidate();       //地宫立马更新
                    }
                    else {
                        // A drop that matches no blank sends the word back: its option is shown
                        // again and the twin is hidden.
                        TextView tagView = (TextView)draggedView.getTag();
                        tagView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if(draggedView == null) return false;
                    // A cancelled gesture undoes the drag in the same way as a missed drop, and
                    // dropCount is not changed.
                    TextView sourceView = (TextView)draggedView.getTag();
                    sourceView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    // Return true to indicate the event has been handled.
                    return true;
            }
            // Return false to allow further processing of the event.
            return false;
        }
    }

    /**
     * Handles replies to the add/remove request (id 132) by showing a success or failure toast;
     * replies with other ids are ignored here.
     */
    @Override
    public void onAudioChunk(int id, String requestId, JSONArray sentences, String status, byte[] audioData) {
        if(id == 132) {
            // A reply whose request id does not match the last one sent is dropped, so an older
            // request cannot show a toast.
            if(!requestId.equals(pendingRequest))
                return;
            // The toast says "移出" (remove) in the wrong-answer book and "添加" (add) elsewhere; a
            // status of "OK" gives the success text.
            String prefix = this.unitInfo._id == -400 ? "移出" : "添加";
            Toast.makeText(activity,status.equals("OK") ?
                    AppUtils.startBuilder(prefix).append("错题本成功。").toString() :
                    AppUtils.startBuilderWithTwo("未能正确", prefix).append("错题本，请稍后再试。").toString(),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
