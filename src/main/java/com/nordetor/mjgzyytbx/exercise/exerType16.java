/*
 * Shows one cloze exercise from the current unit's exercise list: a passage with highlighted
 * blanks, then, for each blank, a numbered group of lettered options, an optional hidden analysis
 * and a separator, all built at runtime inside questionsLayout. onViewCreated reads the exercise
 * at unitInfo.StudyingIndex, restores any saved answers from exercise.status, and tags each option
 * group with an OptionTag that the touch listeners and submitAnswers share. Tapping an option sets
 * its selectedIndex. Confirming or moving forward runs submitAnswers, which marks options, reveals
 * analyses, scores the exercise and, for units with a positive _id, sends the result. Navigation
 * changes unitInfo.StudyingIndex first, and showQuestion then opens the fragment for that
 * exercise's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for exercise type 16. Its views are rebuilt on every visit, and the selection, scoring
 * and navigation handlers below all work through the fields declared here.
 */
public class exerType16 extends PhoneticFragment {
    /**
     * Read once, when the fragment object is created, from the book's current unit. StudyingIndex
     * on this shared object selects the exercise, and changing it before navigating is how the
     * next exercise screen learns which item to show.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Taken from the unit's list in onViewCreated, so submitAnswers writes status, score,
     * timeSpent and answered straight into that list entry.
     */
    public ReadingRecord exercise;

    /**
     * Holds, per question, a number TextView, exactly one options LinearLayout, an optional
     * analysis TextView and a plain separator View. submitAnswers treats every LinearLayout child
     * as a question, so no other LinearLayout may be added here.
     */
    public LinearLayout questionsLayout;
    /**
     * Image levels used throughout: 1 for a passing score level (3 or more), 0 for a lower level,
     * 2 when the exercise has no score yet.
     */
    public ImageView resultImage;
    public Button prevButton, nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType16";
        return inflater.inflate(R.layout.fragment_exertype16, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A unit whose _id is -400 is handled as the mistake book here and in the back, redirect,
        // add/remove and toast logic below.
        if (unitInfo._id == -400)
            activity.setTitles("错题本", "完形填空题");
        else
            activity.setTitles("同步练习", "完形填空题");

        // Also assigns the exercise field as a side effect. An index past the end of the list, or
        // a null entry, sends the user back to the list screen for this unit kind, and no views
        // are set up.
        boolean needsRedirect = (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (exercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null);
        if (needsRedirect) {
            if (unitInfo._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        final TextView titleView = rootView.findViewById(R.id.tvTitle),
                promptView = rootView.findViewById(R.id.tvPrompt);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBackButton = rootView.findViewById(R.id.btGoback);

        resultImage = rootView.findViewById(R.id.ivIfdo);
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();

                // In multi-task mode the back arrow goes to the finish screen instead of the start
                // screen.
                if (unitInfo.m_Exerstate == 0) {
                    // 单任务 直接返回
                    activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // Used for both the title counter and the last-question check, e.g. index 4 of 5 shows
        // "5/5" and labels the next button "结束".
        int exerciseCount = unitInfo.m_exerlist.size();

        titleView.setText(String.format(Locale.CHINESE, "同步测验（完形填空） %d/%d",
                unitInfo.StudyingIndex + 1, exerciseCount));

        prevButton.setText("上一题");
        // The first exercise has no previous one, so the button is hidden but still keeps its
        // space (INVISIBLE, not GONE).
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // NavClickListener decides what to do by comparing this label text, so these two strings
        // must stay identical to the ones checked there.
        nextButton.setText((unitInfo.StudyingIndex == exerciseCount - 1) ? "结束" : "继续");

        Space goBackSpace = rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            // 单任务 直接返回
            goBackButton.setVisibility(View.GONE);
            goBackSpace.setVisibility(View.GONE);
        } else {
            // 多任务 返回完成界面
            goBackButton.setVisibility(View.VISIBLE);
            goBackSpace.setVisibility(View.VISIBLE);

            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        TextView exerciseInfoView = rootView.findViewById(R.id.tvExerciseInfo);
        exerciseInfoView.setText("    请为空格处选择最恰当的选项完成文章。");

        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // A touch listener rather than a click listener, so the button can show a pressed
        // background on ACTION_DOWN and restore it on UP or CANCEL.
        ConfirmTouchListener confirmTouchListener = new ConfirmTouchListener();
        Button okButton = rootView.findViewById(R.id.btOK);
        okButton.setText("确认");
        okButton.setOnTouchListener(confirmTouchListener);

        // Captured as a final local so the anonymous click listener below can use it.
        final int wordId = exercise.id;

        Button addWordButton = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            addWordButton.setText("移出错题本");
            // setCompoundDrawables draws a drawable at its current bounds, so the icon is sized to
            // 24dp square before it is attached above the text.
            @SuppressLint("UseCompatLoadingForDrawables") Drawable iconRemove = getResources().getDrawable(R.drawable.ic_remove_word);
            iconRemove.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, iconRemove, null, null);
        } else {
            addWordButton.setText("加入错题本");
            @SuppressLint("UseCompatLoadingForDrawables") Drawable iconAdd = getResources().getDrawable(R.drawable.ic_add_word);
            iconAdd.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, iconAdd, null, null);
        }

        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive ids are sent. requestTag keeps the tag of this request so
                // onAudioChunk can ignore responses to other requests that share request code 132.
                if (wordId > 0) {
                    MainApp.currentBook.isSynced = true;
                    requestTag = new ApiRequestTask(activity).addExercise(String.valueOf(132),
                            String.valueOf(wordId), String.valueOf(unitInfo._id));
                }
            }
        });

        String prompt = exercise.questionText;

        if (!TextUtils.isEmpty(prompt)) {
            // 高亮空格
            prompt = prompt.replace("_____", "<span style=\"background-color: #BDFD60;\">_____</span>");
            promptView.setText(Html.fromHtml(prompt));

            // 给 TextView 注册全局布局监听器
            promptView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 只处理一次，移除监听器
                    promptView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // 获取内容需要的实际高度
                    int textHeight = promptView.getMeasuredHeight();

                    // 高度上限
                    int screenHeight = (int)(MainApp.screenHeight * 0.3);

                    // 内容高度超过上限时，限制高度并允许滚动
                    if (textHeight > screenHeight) {
                        promptView.setHeight(screenHeight);
                        promptView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            });
        }

        // The three fields are parallel "^"-separated lists indexed by question: option blocks,
        // correct option indices and analysis HTML.
        String questions = exercise.optionsText, answerKeys = exercise.correctAnswer, analyses = exercise.submitTs;
        // Options and keys must be non-empty, while the analyses may be empty but not null. On
        // failure the screen keeps its header and buttons but gets no questions.
        if (TextUtils.isEmpty(questions) ||TextUtils.isEmpty(answerKeys) || analyses == null) return;

        String[] answers = null;

        boolean isCompleted = false;
        // A score of 0 or more means a result was saved before. Its saved answers in status are
        // restored, so the options are drawn already marked and the analyses are visible.
        if (exercise.score >= 0) {
            if (exercise.score >= 3) {
                resultImage.setImageLevel(1);
            } else {
                resultImage.setImageLevel(0);
            }

            if (exercise.status != null) {
                answers = exercise.status.split("\\^");
                isCompleted = true;
            }
        } else {
            resultImage.setImageLevel(2);
        }

        int spPadding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        OptionTouchListener optionTouchListener = new OptionTouchListener();

        // Example: optionsText "x\r\ny^z\r\nw" with correctAnswer "1^0" gives two questions with
        // two options each, whose answers are B and A.
        String[] questionList = questions.split("\\^");
        String[] answerKeyList = answerKeys.split("\\^");
        String[] analysisList = analyses.split("\\^");

        // Every entry in questionList gets a number and an options layout. An entry beyond the key
        // list, or an empty one, gets an empty layout that submitAnswers still counts as a
        // question with selectedIndex -1.
        for (int questionIdx = 0; questionIdx < questionList.length; questionIdx++) {
            OptionTag optionTag = new OptionTag();

            // 序号
            TextView tvNumber = new TextView(activity);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpNumber.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            tvNumber.setLayoutParams(lpNumber);
            tvNumber.setTextColor(getResources().getColor(R.color.colorAndroidText));
            tvNumber.setText("(" + (questionIdx + 1) + ").");
            questionsLayout.addView(tvNumber);

            // 选项垂直布局
            LinearLayout optionsLayout = new LinearLayout(activity);
            optionsLayout.setOrientation(LinearLayout.VERTICAL);
            optionsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            optionsLayout.setTag(optionTag);
            optionsLayout.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), 0);
            questionsLayout.addView(optionsLayout);

            if (questionIdx < answerKeyList.length) {
                String options = questionList[questionIdx];

                if (!TextUtils.isEmpty(options)) {
                    // Parsed with -1 as the fallback, the same value OptionTag uses for "no
                    // answer", so a non-numeric key matches no option.
                    optionTag.answerIndex = CommonUtils.parseIntOrDefault(answerKeyList[questionIdx], -1);

                    int chosenIndex = -1;
                    // answers is non-null only when isCompleted is true, and the short-circuit
                    // keeps it from being read otherwise; a saved list shorter than the questions
                    // leaves the rest unselected.
                    if (isCompleted && questionIdx < answers.length) {
                        chosenIndex = optionTag.selectedIndex = CommonUtils.parseIntOrDefault(answers[questionIdx], -1);
                    }

                    @SuppressLint("UseCompatLoadingForDrawables")
                    Drawable icBlank;
                    // A transparent 20 by 32dp placeholder used on the right of every option and
                    // on the left when no mark is shown, so option texts stay aligned whether or
                    // not an icon is present.
                    icBlank = activity.getDrawable(R.drawable.shape_none);
                    if (icBlank != null)
                        icBlank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));

                    // Options within one blank are separated by CRLF line breaks.
                    String[] optionList = options.split("\r\n");

                    for (int optionIdx = 0; optionIdx < optionList.length; optionIdx++) {
                        // Adds 65 to the index to get the letter label: index 0 gives 'A', index 2
                        // gives 'C'.
                        String optionStr = (char)(optionIdx + 65) + ". " + optionList[optionIdx];
                        TextView optionView = new TextView(activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, spPadding, 0, spPadding);
                        optionView.setLayoutParams(layoutParams);
                        optionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        optionView.setText(optionStr);
                        optionView.setTextColor(Color.BLACK);
                        optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        optionView.setPadding(0, spPadding, spPadding, spPadding);

                        optionView.setOnTouchListener(optionTouchListener);
                        // The option's index is stored as its tag. OptionTouchListener reads it
                        // back as an int to set selectedIndex and pick the background.
                        optionView.setTag(optionIdx);

                        optionTag.options.add(optionView);
                        optionsLayout.addView(optionView);

                        Drawable icResult;

                        if (!isCompleted) {
                            optionView.setBackgroundResource(R.drawable.gradual_blue);
                            optionView.setCompoundDrawablePadding(0);
                            icResult = icBlank;
                        } else {
                            // Restored state is drawn the same way as in submitAnswers: the chosen
                            // option gets a light background and a right or wrong mark, and an
                            // unchosen correct option gets the key-answer icon.
                            if (chosenIndex == optionIdx) {
                                optionView.setBackgroundResource(R.drawable.gradual_lblue);
                                if (chosenIndex == optionTag.answerIndex) {
                                    icResult = activity.getDrawable(R.drawable.ic_right);
                                } else {
                                    icResult = activity.getDrawable(R.drawable.ic_wrong);
                                }
                                if (icResult != null)
                                    icResult.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));

                                optionView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            } else {
                                optionView.setBackgroundResource(R.drawable.gradual_blue);

                                if (optionIdx == optionTag.answerIndex) {
                                    icResult  = activity.getDrawable(R.drawable.ic_key_answer);
                                    if (icResult != null)
                                        icResult.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                } else {
                                    icResult = icBlank;
                                }

                                optionView.setCompoundDrawablePadding(0);
                            }
                        }

                        optionView.setCompoundDrawables(icResult, null, icBlank, null);
                    }

                    if (questionIdx < analysisList.length) {
                        String analysis = analysisList[questionIdx];
                        // Entries of three characters or fewer get no view, so analysisView stays
                        // null and submitAnswers has nothing to reveal for that question.
                        if (analysis.length() > 3) {
                            TextView tvAnalysis = new TextView(activity);
                            // Analyses stay hidden until the exercise has been answered.
                            // submitAnswers makes them visible on confirmation.
                            if (isCompleted)
                                tvAnalysis.setVisibility(View.VISIBLE);
                            else
                                tvAnalysis.setVisibility(View.GONE);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, spPadding, 0, spPadding);
                            tvAnalysis.setLayoutParams(layoutParams);
                            tvAnalysis.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            tvAnalysis.setText(Html.fromHtml(analysis));
                            tvAnalysis.setPadding(0, spPadding, spPadding, spPadding);

                            optionTag.analysisView = tvAnalysis;
                            questionsLayout.addView(tvAnalysis);
                        }
                    }
                }
            }

            // 添加横线，但最后一题之后不添加
            if (questionIdx != questionList.length - 1) {
                View view1 = new View(activity);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                view1.setLayoutParams(layoutParams);
                view1.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                questionsLayout.addView(view1);
            }
        }
    }

    /**
     * Per-question state attached as the tag of each options layout. It is shared between
     * rendering, OptionTouchListener and submitAnswers, and -1 in either index means none.
     */
    public static class OptionTag {
        public final ArrayList<TextView> options = new ArrayList<>();
        public int answerIndex = -1;
        public int selectedIndex = -1;
        public TextView analysisView = null;
    }

    /**
     * Handles touches on a single option view. The options layout it sits in must carry an
     * OptionTag, otherwise the event is consumed and nothing changes.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            LinearLayout parentLayout = (LinearLayout)view.getParent();
            if (parentLayout == null) return true;
            OptionTag optionTag = (OptionTag)parentLayout.getTag();
            if (optionTag == null) return true;

            // Returning true consumes every event, so selection happens here rather than through a
            // click listener. ACTION_CANCEL only restores the background.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel the option returns to the selected background only if it is the one
                // currently chosen.
                view.setBackgroundResource((int)view.getTag() == optionTag.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else  if (event.getAction() == MotionEvent.ACTION_UP) {
                // A new choice clears every mark in the group, so a question that was already
                // confirmed goes back to unmarked options until the next submit redraws them.
                optionTag.selectedIndex = (int)view.getTag();

                @SuppressLint("UseCompatLoadingForDrawables")
                Drawable icBlank = activity.getDrawable(R.drawable.shape_none);
                if (icBlank != null)
                    icBlank.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));

                for (int idx = 0; idx < optionTag.options.size(); idx++) {
                    TextView optionView = optionTag.options.get(idx);

                    int imgResId = idx == optionTag.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue;

                    optionView.setBackgroundResource(imgResId);

                    optionView.setCompoundDrawablePadding(0);
                    // The placeholder is reused on both sides of every option in the group, which
                    // removes right, wrong and key-answer icons together.
                    optionView.setCompoundDrawables(icBlank, null, icBlank, null);
                }
            }

            return true;
        }
    }

    /**
     * Restores the normal background on both UP and CANCEL, but only an UP on a button still
     * labelled "确认" submits with sound and result feedback.
     */
    public class ConfirmTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                Button button = (Button) v;
                String buttonText = button.getText().toString();

                if (event.getAction() == MotionEvent.ACTION_UP && "确认".equals(buttonText)) {
                    activity.playClick();
                    submitAnswers(exerType16.this, true);
                }
            }

            return true;
        }
    }

    /**
     * Static and given the fragment explicitly, so the confirm and next handlers share one grading
     * path. showResult only controls the right/wrong sound, while the marks and the saved result
     * are updated every time.
     */
    public static void submitAnswers(exerType16 thisObj, boolean showResult) {
        StringBuilder answerString = new StringBuilder();
        int questions = 0, corrects = 0;

        for (int i = 0; i < thisObj.questionsLayout.getChildCount(); i++) {
            View childView = thisObj.questionsLayout.getChildAt(i);
            // Only options layouts are LinearLayouts among the children, so each question is
            // counted exactly once.
            if (!(childView instanceof LinearLayout)) continue;

            questions++;

            LinearLayout optionsLayout = (LinearLayout)childView;
            OptionTag optionTag = (OptionTag)optionsLayout.getTag();

            Drawable icConfirm;

            @SuppressLint("UseCompatLoadingForDrawables")
            Drawable icBlank = thisObj.activity.getDrawable(R.drawable.shape_none);
            if (icBlank != null)
                icBlank.setBounds(0, 0, thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));

            // A selectedIndex of -1 matches no option, so an unanswered question adds nothing to
            // corrects but still shows its key answer.
            for (int idx = 0; idx < optionTag.options.size(); idx++) {
                TextView optionView = optionTag.options.get(idx);

                if (optionTag.selectedIndex == idx) {
                    if (optionTag.selectedIndex == optionTag.answerIndex) {
                        icConfirm = thisObj.activity.getDrawable(R.drawable.ic_right);
                        corrects++;
                    } else {
                        icConfirm = thisObj.activity.getDrawable(R.drawable.ic_wrong);
                    }

                    if (icConfirm != null)
                        icConfirm.setBounds(thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));

                    optionView.setCompoundDrawablePadding(thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                } else {
                    if (optionTag.answerIndex == idx) {
                        icConfirm  = thisObj.activity.getDrawable(R.drawable.ic_key_answer);
                        if (icConfirm != null)
                            icConfirm.setBounds(0, 0, thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    thisObj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    } else {
                        icConfirm  = icBlank;
                    }

                    optionView.setCompoundDrawablePadding(0);
                }

                optionView.setCompoundDrawables(icConfirm, null, icBlank, null);
            }

            if (optionTag.analysisView != null)
                optionTag.analysisView.setVisibility(View.VISIBLE);

            // Each question appends its selected index followed by "^", e.g. "1^-1^0^" for three
            // questions with the second left blank. This is the format onViewCreated splits to
            // restore answers.
            answerString.append(optionTag.selectedIndex);
            answerString.append("^");
        }

        int scoreLevel = 0, score = 0;

        if (questions > 0) {
            // Both values are rounded fractions of correct answers: 2 of 4 gives 2.5, which rounds
            // to level 3 (a pass) and a score of 500; 3 of 4 gives level 4 and 750. With no
            // questions both stay 0.
            scoreLevel = (int)Math.round(corrects * 5d / questions);
            score = (int)Math.round(corrects * 1000d / questions);
        }

        if (scoreLevel >= 0) {
            if (scoreLevel >= 3) {
                thisObj.resultImage.setImageLevel(1);
                if (showResult) thisObj.activity.playRight();
            } else {
                thisObj.resultImage.setImageLevel(0);
                if (showResult) thisObj.activity.playWrong();
            }
        } else {
            thisObj.resultImage.setImageLevel(2);
        }

        // The score level goes into score and the 0 to 1000 value into timeSpent, matching how
        // onViewCreated reads score to pick the result image.
        thisObj.exercise.status = AppUtils.cutSuffix(answerString, 1,0);
        thisObj.exercise.score = scoreLevel;
        thisObj.exercise.timeSpent = score;

        // Only units with a positive _id are marked as changed and submitted with request code
        // 130, so the mistake book (-400) updates the answer locally only.
        if (thisObj.unitInfo._id > 0) {
            thisObj.unitInfo.dataupdated = true; // 标注记录已修改，需要更新
            String exerciseType =  String.valueOf(thisObj.exercise.position),
                    eid = String.valueOf(thisObj.exercise.id),
                    level = String.valueOf(thisObj.exercise.score),
                    score2 = String.valueOf(thisObj.exercise.timeSpent);

            new ApiRequestTask(thisObj.activity).submitExercise(
                    String.valueOf(130), exerciseType,
                    eid, level, score2, thisObj.exercise.status);
        }

        // Set whether or not anything was sent to the server.
        thisObj.exercise.answered = true;
    }

    /**
     * Shared by the previous and next buttons and told apart by view identity. Both change
     * StudyingIndex on the shared unit and then let showQuestion open the matching screen.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 上一题
            if (v == prevButton) {
                activity.playClick();
                // Guarded against going below 0, although the previous button is already hidden on
                // the first exercise.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;

                showQuestion(exerType16.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // Moving forward always records the answers, silently. selectedIndex starts at the
                // restored answer (or -1) each time the screen is built.
                submitAnswers(exerType16.this, false);
                // The label set in onViewCreated decides the action: "继续" moves to the next index
                // and "结束" goes to the finish screen.
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    showQuestion(exerType16.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    @Override
    public void resumeVideo() {
        // Only records that the lifecycle callback arrived. This fragment has no media to resume.
        lifecycleCalled = true;
    }

    /**
     * Tag of the latest add/remove request from the add-word button, compared in onAudioChunk.
     */
    public String requestTag;

    @Override
    public void onAudioChunk(int requestCode, String tag, JSONArray arguments,
                             String resultMsg, byte[] audioData) {
        // Responds only to code 132 from the add-word button, and only to the latest request. The
        // toast wording depends on whether this unit is the mistake book, and resultMsg "OK"
        // selects the success message.
        if (requestCode == 132) {
            if (!tag.equals(requestTag)) return;

            String action;
            if (unitInfo._id == -400)
                action = "移出";
            else
                action = "添加";
            String result;

            if (resultMsg.equals("OK"))
                result = AppUtils.startBuilder(action).append("错题本成功。").toString();
            else
                result = AppUtils.startBuilderWithTwo("未能正确", action).append("错题本，请稍后再试。").toString();

            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a popup listing every exercise in the unit by title, in list order, so the user can
     * jump to any one of them.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;

            activity.playClick();

            // 显示快捷菜单，选择某题
            PopupMenu popupMenu = new PopupMenu(activity, v);
            final Menu menu = popupMenu.getMenu();

            int exerciseCount = unitInfo.m_exerlist.size();
            for (int i = 0; i < exerciseCount; i++) {
                ReadingRecord exercise = unitInfo.m_exerlist.get(i);
                // Item ids start at 1, and the selection handler subtracts 1 to get back the list
                // index; e.g. the third title has id 3 and selects index 2.
                menu.add(0, i + 1, i, exercise.title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClick();

                    int exerciseIndex = menuItem.getItemId() - 1;
                    // The index is stored before navigating because the opened fragment reads
                    // StudyingIndex from the shared unit.
                    unitInfo.StudyingIndex = exerciseIndex;
                    showQuestion(exerType16.this, exerciseIndex);

                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Opens the fragment for the exercise type at the given index; type 16 reopens this screen,
     * which rebuilds it for the new exercise. Types 11 and 13 share one screen, and any type not
     * listed leaves the current screen in place.
     */
    public static void showQuestion(exerType16 thisObj, int exerciseIndex) {
        int type = thisObj.unitInfo.m_exerlist.get(exerciseIndex).type;

        switch (type) {
            case 1:
                thisObj.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;

            case 2:
                thisObj.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;

            case 3:
                thisObj.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;

            case 4:
                thisObj.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;

            case 5:
                thisObj.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;

            case 6:
                thisObj.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;

            case 7:
                thisObj.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;

            case 8:
                thisObj.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;

            case 9:
                thisObj.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;

            case 11:
            case 13:
                thisObj.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;

            case 14:
                thisObj.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;

            case 15:
                thisObj.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;

            case 16:
                thisObj.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
}
