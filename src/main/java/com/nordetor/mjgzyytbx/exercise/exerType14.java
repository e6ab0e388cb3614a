/*
 * Shows one type-14 exercise, the record at unit.StudyingIndex in unit.m_exerlist. It builds a
 * sentence row whose blank is a TextView, a grid of shuffled letter tiles, and delete, clear and
 * OK keys. Tiles append letters to blankView, and the OK key or the next button calls checkAnswer.
 * checkAnswer stores status and score on the ReadingRecord and, for a unit with positive _id,
 * submits them. unit.StudyingIndex is the shared cursor that navigateToExercise follows, choosing
 * the next screen by each record's type. The add/remove button sends request 132, and its reply
 * reaches onAudioChunk, which matches it by pendingRequest.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词填空题 (type 14): a sentence with one blank ("sentence ___ ##tip" in questionText) filled
 * from letter tiles, checked against the "/" alternatives of correctAnswer. Text only: the type
 * carries no image or audio. Built like the other fill-in screens (exerType7).
 */
public class exerType14 extends PhoneticFragment {

    /**
     * Read once when the fragment is created, so this screen keeps that unit even if currentUnit
     * changes later.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ReadingRecord currentExercise;
    public ImageView resultIcon;
    public TextView tipsView, blankView;
    public Button prevButton, nextButton;
    /**
     * Set to the length of the longest "/" alternative; it stays 0 when correctAnswer is null.
     * LetterTileListener allows this many letters plus two.
     */
    public int maxWordLength;
    public HintCountdown tipTimer;
    /**
     * The id that addExercise returns; onAudioChunk ignores replies whose requestid differs.
     */
    public String pendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType14";
        return inflater.inflate(R.layout.fragment_exertype14, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // A unit with _id -400 is shown as 错题本; the same test chooses the back destination, the
        // add/remove label and the reply text.
        activity.setTitles(unit._id == -400 ? "错题本" : "同步练习", "单词填空题");

        // An index past the end leaves at once without building views, so blankView and tipsView
        // stay null.
        if (unit.StudyingIndex >= unit.m_exerlist.size()) {
            activity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        currentExercise = unit.m_exerlist.get(unit.StudyingIndex);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        tipsView = rootView.findViewById(R.id.tvTips);
        LinearLayout llQuestion = rootView.findViewById(R.id.llQuestions);
        LinearLayout llLetter = rootView.findViewById(R.id.llLetters);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();
                // m_Exerstate 0 returns to the list screen; any other value goes to the finish
                // screen.
                if (unit.m_Exerstate == 0)
                    activity.navController.navigate(unit._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());

        int nTotals = unit.m_exerlist.size();
        // For example, index 2 of 10 exercises shows "3/10".
        tvTitle.setText(String.format(Locale.CHINESE, "%s %d/%d", "同步测验（单词填空）", unit.StudyingIndex + 1, nTotals));
        prevButton.setText("上一题");
        prevButton.setVisibility(unit.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // PrevNextListener compares against these exact labels, so changing a label here means
        // changing that comparison too.
        nextButton.setText(unit.StudyingIndex == nTotals - 1 ? "结束" : "继续");

        Space sp = rootView.findViewById(R.id.spGoback);
        if (unit.m_Exerstate == 0) {
            btBack.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        } else {
            btBack.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        ((TextView) rootView.findViewById(R.id.tvExerciseInfo)).setText("    请在空格处填写单词。完成后点击确定按钮。");

        PrevNextListener onClick = new PrevNextListener();
        prevButton.setOnClickListener(onClick);
        nextButton.setOnClickListener(onClick);

        KeypadListener keypad = new KeypadListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        // KeypadListener switches on these labels, so they must match its cases.
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        // Touch listeners are used instead of click listeners so the pressed background can be
        // swapped on down and restored on up.
        btClear.setOnTouchListener(keypad);
        btDel.setOnTouchListener(keypad);
        btOK.setOnTouchListener(keypad);

        String answer = currentExercise.correctAnswer;
        if (answer != null) {
            // The longest "/" alternative caps typing at two letters more.
            String[] arWords = answer.split("/");
            // For example, "color/colour" gives 6, so at most 8 letters can be typed.
            for (String word : arWords) maxWordLength = Math.max(maxWordLength, word.length());

            // The sentence, its words in a row and "___" as the blank; the tip after "##".
            String hints = currentExercise.questionText;
            if (hints != null && hints.trim().length() > 0) {
                // Only the first "##" splits: "I ___ a cat.##verb" gives the sentence "I ___ a
                // cat." and the tip "verb".
                int n = hints.indexOf("##");
                String sentence = n >= 0 ? hints.substring(0, n) : hints;
                String tip = n >= 0 ? hints.substring(n + 2) : "";
                if (tip.length() > 0) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText("点击提示");
                    tipsView.setTag(tip);
                    tipsView.setOnClickListener(new TipClickListener());
                } else tipsView.setVisibility(View.GONE);

                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                llQuestion.addView(row);
                // The sentence is split on single spaces, and a whole word containing "___"
                // becomes the blank, so characters attached to it are not shown; if several words
                // contain it, the last one becomes blankView.
                for (String word : sentence.split(" ")) {
                    TextView tv = new TextView(activity);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    if (word.contains("___")) {
                        blankView = tv;
                        blankView.setGravity(Gravity.CENTER);
                        // Min width is the 20sp text width of the answer plus four X's, so the
                        // longest typed answer fits.
                        blankView.setMinWidth((int) tv.getPaint().measureText(answer + "XXXX"));
                        blankView.setBackgroundResource(R.drawable.layer_edit);
                    } else tv.setText(word);
                    row.addView(tv);
                }
            }

            // Letter tiles: the answer's letters plus dictionaryMode others, shuffled.
            ArrayList<String> letters = new ArrayList<>();
            // Distinct characters with "/" removed, so alternatives share tiles; matching is
            // case-sensitive, and an inner space also becomes a tile.
            for (char c : answer.trim().replace("/", "").toCharArray()) {
                if (!letters.contains(String.valueOf(c))) letters.add(String.valueOf(c));
            }
            // dictionaryMode extra letters, capped at 26 tiles; for example "cat" with 4 extras
            // gives 7 tiles. If the answer alone has more distinct characters than 26, no extras
            // are added.
            int nTiles = Math.min(26, letters.size() + MainApp.currentBook.dictionaryMode);
            while (letters.size() < nTiles) {
                // Yields 'a' to 'z' only; at most 26 lowercase letters are ever needed, so the
                // loop ends.
                String letter = String.valueOf((char) (97 + Math.random() * 26));
                if (!letters.contains(letter)) letters.add(letter);
            }
            Collections.shuffle(letters);
            LetterTileListener letterListener = new LetterTileListener();
            LinearLayout llContainer = null;
            for (int i = 0; i < letters.size(); i++) {
                // A new centred row starts every 7 tiles; 10 tiles make rows of 7 and 3.
                if (i % 7 == 0) {
                    llContainer = new LinearLayout(activity);
                    llContainer.setGravity(Gravity.CENTER);
                    llLetter.addView(llContainer);
                }
                TextView tile = new TextView(activity);
                int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                int m = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                lp.setMargins(m, m, m, m);
                tile.setLayoutParams(lp);
                tile.setGravity(Gravity.CENTER);
                tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tile.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tile.setText(letters.get(i));
                tile.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tile.setBackgroundResource(R.drawable.gradual_blue);
                tile.setOnTouchListener(letterListener);
                llContainer.addView(tile);
            }

            // A revisit shows the stored answer, coloured by its result, and the key.
            if (currentExercise.score >= 0) {
                // Image level 1 means right (score 3 or more), 0 wrong and 2 not yet answered;
                // checkAnswer uses the same levels.
                resultIcon.setImageLevel(currentExercise.score >= 3 ? 1 : 0);
                if (blankView != null && currentExercise.status != null) {
                    blankView.setText(currentExercise.status);
                    blankView.setTextColor(getResources().getColor(currentExercise.score >= 3 ? R.color.colorRight : R.color.colorWrong));
                    tipsView.setText(String.format(Locale.CHINESE, "正确答案：%s", answer.trim()));
                }
            } else resultIcon.setImageLevel(2);
        }

        // Counts 3 s once; TipClickListener starts it each time a tip shows.
        tipTimer = new HintCountdown(3000, 3000);

        final int nWordID = currentExercise.id;
        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        btAdd.setText(unit._id == -400 ? "移出错题本" : "加入错题本");
        Drawable ic = getResources().getDrawable(unit._id == -400 ? R.drawable.ic_remove_word : R.drawable.ic_add_word);
        ic.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAdd.setCompoundDrawables(null, ic, null, null);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only records with a positive id can be added or removed; 132 is the code
                // onAudioChunk waits for.
                if (nWordID > 0) {
                    MainApp.currentBook.isSynced = true;
                    pendingRequest = new ApiRequestTask(activity).addExercise(String.valueOf(132), String.valueOf(nWordID), String.valueOf(unit._id));
                }
            }
        });
    }

    /** Puts the tip prompt back after 3 s. */
    public class HintCountdown extends CountDownTimer {
        public HintCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            if (paused) return;
            // getView is null once the view is destroyed, so a late finish leaves the stale
            // tipsView alone.
            if (getView() != null && tipsView != null) tipsView.setText("点击提示");
        }
    }

    /** Shows the tip kept in the view's tag while the prompt shows. */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts only while the prompt shows, so taps while the tip or the answer key is
            // displayed do nothing.
            if (tipsView.getText().equals("点击提示")) {
                tipsView.setText((String) view.getTag());
                // Cancelling first makes the 3 s count from the latest tap.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    public class PrevNextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClick();
                // The guard keeps the index at 0 or above; navigation happens even when it did not
                // change.
                if (unit.StudyingIndex > 0) unit.StudyingIndex -= 1;
                navigateToExercise(exerType14.this, unit.StudyingIndex);
            } else if (view == nextButton) {
                // The current blank is always scored silently before leaving, so moving on records
                // an empty blank as 0.
                checkAnswer(exerType14.this, false);
                if (nextButton.getText().equals("继续")) {
                    unit.StudyingIndex += 1;
                    navigateToExercise(exerType14.this, unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    public class ExerciseMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unit.m_exerlist == null) return;
            activity.playClick();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            for (int i = 0; i < unit.m_exerlist.size(); i++) {
                // Item ids are index + 1, and onMenuItemClick subtracts the 1 again.
                menu.add(0, i + 1, i, unit.m_exerlist.get(i).title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    unit.StudyingIndex = item.getItemId() - 1;
                    navigateToExercise(exerType14.this, unit.StudyingIndex);
                    return true;
                }
            });
            popup.show();
        }
    }

    /** Appends the tapped tile's letter to the blank, up to two letters past the longest answer. */
    public class LetterTileListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                // A cancelled touch only restores the background and adds no letter.
                if (blankView == null || event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String text = blankView.getText().toString();
                // With maxWordLength 5, up to 7 letters are accepted; the eighth tap plays the
                // wrong sound.
                if (text.length() < maxWordLength + 2) {
                    activity.playClick();
                    blankView.setText(text + ((TextView) view).getText());
                } else activity.playWrong();
            }
            return true;
        }
    }

    /** The delete, clear and OK keys. */
    public class KeypadListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (blankView == null || event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String text = blankView.getText().toString();
                switch (((Button) view).getText().toString()) {
                    case "删除":
                        activity.playClick();
                        // Removes the last character; an empty blank stays empty.
                        if (text.length() > 0) blankView.setText(text.substring(0, text.length() - 1));
                        break;
                    case "清空":
                        activity.playClick();
                        blankView.setText("");
                        break;
                    case "确定":
                        // Each press scores and submits again, overwriting the stored result.
                        checkAnswer(exerType14.this, true);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Scores the blank against each "/" alternative: 5 if one matches, else 0; stores the answer
     * and submits it (130) for a real unit. clicked (the OK key) plays the right or wrong sound.
     */
    public static void checkAnswer(exerType14 that, boolean clicked) {
        String strRight = that.currentExercise.correctAnswer;
        if (strRight == null || that.blankView == null) return;
        // The trimmed blank must equal a trimmed alternative exactly, case included; "colour"
        // against "color/colour" is right.
        String strFinal = that.blankView.getText().toString().trim();
        boolean blRight = false;
        for (String w : strRight.split("/")) {
            if (strFinal.equals(w.trim())) blRight = true;
        }
        int score = blRight ? 5 : 0;
        if (clicked) {
            if (blRight) that.activity.playRight();
            else that.activity.playWrong();
        }
        that.blankView.setTextColor(that.getResources().getColor(blRight ? R.color.colorRight : R.color.colorWrong));
        that.currentExercise.status = strFinal;
        that.currentExercise.score = score;
        if (that.tipTimer != null) that.tipTimer.cancel();
        // Showing the key replaces the tip prompt, so the tip cannot be opened again on this
        // visit.
        that.tipsView.setText(String.format(Locale.CHINESE, "正确答案：%s", strRight.trim()));
        that.resultIcon.setImageLevel(score >= 3 ? 1 : 0);
        // Only units with positive _id submit, so the -400 unit only keeps the result locally.
        if (that.unit._id > 0) {
            that.unit.dataupdated = true;
            new ApiRequestTask(that.activity).submitExercise(String.valueOf(130),
                    String.valueOf(that.currentExercise.position), String.valueOf(that.currentExercise.id),
                    String.valueOf(that.currentExercise.score), "0", that.currentExercise.status);
        }
        that.currentExercise.answered = true;
    }

    public static void navigateToExercise(exerType14 that, int index) {
        int nResId = 0;
        // Types 11 and 13 share one screen. Any other unlisted type leaves nResId 0, and the
        // screen stays put.
        switch (that.unit.m_exerlist.get(index).type) {
            case 1: nResId = R.id.id_exertype1; break;
            case 2: nResId = R.id.id_exertype2; break;
            case 3: nResId = R.id.id_exertype3; break;
            case 4: nResId = R.id.id_exertype4; break;
            case 5: nResId = R.id.id_exertype5; break;
            case 6: nResId = R.id.id_exertype6; break;
            case 7: nResId = R.id.id_exertype7; break;
            case 8: nResId = R.id.id_exertype8; break;
            case 9: nResId = R.id.id_exertype9; break;
            case 11:
            case 13: nResId = R.id.id_exertype11; break;
            case 14: nResId = R.id.id_exertype14; break;
            case 15: nResId = R.id.id_exertype15; break;
            case 16: nResId = R.id.id_exertype16; break;
        }
        if (nResId != 0) that.activity.navController.navigate(nResId, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown so onFinish does not touch the views while the fragment is paused.
        if (tipTimer != null) tipTimer.cancel();
    }

    @Override
    public void onAudioChunk(int what, String requestid, JSONArray data, String info, byte[] audiodata) {
        // Only reply 132 (add or remove) is handled here; info "OK" counts as success.
        if (what == 132) {
            if (!requestid.equals(pendingRequest)) return;
            String cmd = unit._id == -400 ? "移出" : "添加";
            Toast.makeText(activity, info.equals("OK") ? cmd + "错题本成功。" : "未能正确" + cmd + "错题本，请稍后再试。", Toast.LENGTH_SHORT).show();
        }
    }
}
