/*
 * Runs a spelling quiz for the word at AppState.currentIndex in the shared summaries list. The
 * word is shown as one "_ " slot per letter, and a shuffled grid of letter tiles fills those slots
 * from left to right. onViewCreated builds the tiles, labels and listeners; the touch listeners
 * edit the text of wordView directly, and checkAnswer reads that same text back, two characters
 * per slot, to colour each letter and set a score and five shield icons. The editing flag and
 * hintCount are shared between the listeners and checkAnswer: every letter tap, delete or clear
 * resets editing so the next check runs, and each inserted letter, delete or peek raises
 * hintCount, which can lower the score.
 */
package com.nordetor.mjgzyytbx.huiben;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import app.util.CommonUtils;
import app.book.model.BookSummary;
import app.state.AppState;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class hbWordWrite extends PhoneticFragment {
    /**
     * Holds the same list object as AppState.summaries, not a copy, so the index and count used
     * here follow whatever that shared list holds.
     */
    public final ArrayList<BookSummary> wordList = AppState.summaries;
    public BookSummary wordItem;
    public TextView scoreView;
    public TextView commentView;
    public ImageView shield1View;
    public ImageView shield2View;
    public ImageView shield3View;
    public ImageView shield4View;
    public ImageView shield5View;
    public TextView wordView;
    public ImageView audioView;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public Button prevButton;
    public Button nextButton;

    public MediaPlayer mediaPlayer;
    /**
     * One "_ " pair per letter of the word, so "_ _ _ " for a three-letter word; the clear action
     * restores wordView to it.
     */
    public String hiddenWord;
    /**
     * True when wordView has not changed since the last check or since the view was built.
     * checkAnswer returns at once while it is true, so repeated checks, including the ones run by
     * navigation, score an attempt only once.
     */
    public boolean editing;
    public int hintCount;
    public TextView hintView;
    public HintTimer hintTimer;

    /**
     * Scores the text in wordView against wordItem.title. Slot i holds its letter at index 2*i and
     * a space at 2*i+1, so for "cat" entered as "c o t " the spans 0–2 and 4–6 turn green and 2–4
     * turns red, giving 2 of 3 right. Matching ignores case, and an unfilled slot keeps its "_"
     * and counts as wrong. Afterwards editing stays true and hintCount is back at 0.
     */
    public static void checkAnswer(hbWordWrite f) {
        if (f.editing) return;
        f.editing = true;

        String answer = f.wordItem.title;
        String word = f.wordView.getText().toString();

        int total = 0;
        int yes = 0;

        StringBuilder sAnswer = new StringBuilder();
        SpannableString ss = new SpannableString(word);
        for (int i = 0; i < answer.length(); i++) {
            total++;

            String cd = answer.substring(i, i + 1);
            String ca = word.substring(2 * i, 2 * i + 1);
            sAnswer.append(ca);
            ForegroundColorSpan foregroundColorSpan;
            if (cd.toLowerCase().equals(ca.toLowerCase())) {
                yes++;
                foregroundColorSpan = new ForegroundColorSpan(Color.GREEN);
            } else {
                foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            }
            ss.setSpan(foregroundColorSpan, 2 * i, 2 * i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        f.wordView.setText(ss);

        double sScore;
        // total is 0 only for an empty title, where the loop never runs.
        if (total > 0) {
            sScore = (double) yes / total;
        } else {
            sScore = 0;
        }
        // hintCount counts letter taps, deletions and peeks since the last check or clear. It only
        // scales the score when it is above zero, which also keeps it from dividing by zero, and
        // that factor is at most 1. For 3 of 4 letters right with 4 actions, 0.75*100*4/4 gives
        // 75.0. One extra delete makes it 0.75*100*4/5, which gives 60.0.
        sScore = sScore * 100;
        if (f.hintCount > 0) {
            sScore = sScore * Math.min(1.0, (double) f.wordItem.title.length() / f.hintCount);
        }

        int sLevel = CommonUtils.getScoreLevel(sScore);
        String sComment = CommonUtils.getScoreComment(sScore);
        // One decimal place, so 66.666… shows as 66.7.
        DecimalFormat df = new DecimalFormat("0.0");
        String sScoreText = df.format(sScore);

        f.scoreView.setText(String.format(Locale.CHINESE, "得分：%s", sScoreText));
        f.commentView.setText(sComment);

        // Shield k shows ic_shield_full_d when the level is at least k and ic_shield_full_u
        // otherwise, so a level of 3 fills the first three.
        if (sLevel >= 1) {
            f.shield1View.setImageResource(R.drawable.ic_shield_full_d);
        } else {
            f.shield1View.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (sLevel >= 2) {
            f.shield2View.setImageResource(R.drawable.ic_shield_full_d);
        } else {
            f.shield2View.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (sLevel >= 3) {
            f.shield3View.setImageResource(R.drawable.ic_shield_full_d);
        } else {
            f.shield3View.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (sLevel >= 4) {
            f.shield4View.setImageResource(R.drawable.ic_shield_full_d);
        } else {
            f.shield4View.setImageResource(R.drawable.ic_shield_full_u);
        }
        if (sLevel >= 5) {
            f.shield5View.setImageResource(R.drawable.ic_shield_full_d);
        } else {
            f.shield5View.setImageResource(R.drawable.ic_shield_full_u);
        }
        // Score and shields start INVISIBLE in onViewCreated and appear only once a check has run.
        f.scoreLayout.setVisibility(View.VISIBLE);
        f.shieldLayout.setVisibility(View.VISIBLE);
        f.hintCount = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "HBWordWrite";
        return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and frees the player and cancels the peek timer, so neither calls back after the
        // views are gone.
        destroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();

            mediaPlayer = null;
        }
        if (hintTimer != null) hintTimer.cancel();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(AppState.bookTitle, "绘本单词");

        // An out-of-range index falls back to the first word before wordList.get uses it below.
        if (AppState.currentIndex >= wordList.size() || AppState.currentIndex < 0) {
            AppState.currentIndex = 0;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Image level 0 is shown while audio plays and level 1 when it is idle and
                // playable; completion switches back to 1 unless the fragment is paused.
                audioView.setImageLevel(0);
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (paused) return;
                audioView.setImageLevel(1);
            }
        });

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        wordView = rootView.findViewById(R.id.tvWorden);
        TextView wordcnView = rootView.findViewById(R.id.tvWordcn);
        TextView phoneticView = rootView.findViewById(R.id.tvPhonetic);
        audioView = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);

        shield1View = rootView.findViewById(R.id.ivShield1);
        shield2View = rootView.findViewById(R.id.ivShield2);
        shield3View = rootView.findViewById(R.id.ivShield3);
        shield4View = rootView.findViewById(R.id.ivShield4);
        shield5View = rootView.findViewById(R.id.ivShield5);

        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);
        hintCount = 0;
        // Starts as true so pressing confirm or leaving before any input skips scoring.
        editing = true;
        wordItem = wordList.get(AppState.currentIndex);

        LinearLayout llLetter = null;
        NavClickListener navClickListener = new NavClickListener();

        ImageView backBtn = rootView.findViewById(R.id.ivBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenwordread, null, null);
            }
        });
        int sCount = wordList.size();
        titleView.setText(String.format(Locale.CHINESE, "单词拼写（第%d/%d个）", AppState.currentIndex + 1, sCount));
        // The previous button hides on the first word, and the next button reads "结束" on the last;
        // NavClickListener dispatches on that label.
        if (AppState.currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (AppState.currentIndex == sCount - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("下一个");
        }
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        hiddenWord = "";
        int wordLength = wordItem.title.length();
        // An empty title leaves hiddenWord empty and builds no tiles.
        if (wordLength > 0) {
            ArrayList<String> letterList = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < wordLength; i++) {
                sb.append("_ ");
                String sLetter = wordItem.title.substring(i, i + 1);
                // Only distinct letters get a tile, compared case-sensitively, so "apple" yields
                // a, p, l and e.
                if (!letterList.contains(sLetter)) {
                    letterList.add(sLetter);
                }
            }
            hiddenWord = sb.toString();
            // dictionaryMode decoy letters are added. With "apple" (4 distinct) and dictionaryMode
            // 4, sTotal is 8, which is below 22, so random lowercase letters (97 is 'a') are drawn
            // until four new ones are in. Otherwise every lowercase letter not yet present is
            // added.
            int sTotal = letterList.size() + MainApp.currentBook.dictionaryMode;
            if (sTotal < 26 - MainApp.currentBook.dictionaryMode) {
                while (letterList.size() < sTotal) {
                    String sLetter = String.valueOf((char) ((int) (Math.random() * 26) + 97));
                    if (!letterList.contains(sLetter)) {
                        letterList.add(sLetter);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    String sLetter = String.valueOf((char) (i + 97));
                    if (!letterList.contains(sLetter)) {
                        letterList.add(sLetter);
                    }
                }
            }
            // Mixes the word's own letters in among the decoys.
            Collections.shuffle(letterList);

            // 把随机字母排满屏幕宽度
            int btWidth;
            btWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            btWidth += 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            // The button count per row is MainApp.screenWidth, less 12dp on each side, divided
            // by a 44dp button plus its 1dp margins.
            int nEachLine = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / btWidth;
            // Rows are balanced rather than packed: with 8 tiles and room for 6 per row, nLines is
            // 2 and nLetters is 4, giving two rows of 4 instead of 6 and 2.
            int nLines = (int) Math.ceil((double) letterList.size() / nEachLine);
            int nLetters = (int) Math.ceil((double) letterList.size() / nLines);

            LetterTouchListener letterTouchListener = new LetterTouchListener();
            for (int i = 0; i < letterList.size(); i++) {
                // A new centred row starts every nLetters tiles; i is 0 first, so llLetter is set
                // before any tile is added to it.
                if (i % nLetters == 0) {
                    llLetter = new LinearLayout(activity);
                    LinearLayout.LayoutParams llp = AppUtils.createLinearParams(llLetter, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.gravity = Gravity.CENTER;
                    llLetter.setLayoutParams(llp);
                    llLetters.addView(llLetter);
                }
                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                // Each tile is 44dp square with 1dp margins, the same width that btWidth assumes.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                );
                llp.gravity = Gravity.CENTER;
                llp.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                );
                textView.setLayoutParams(llp);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textView.setText(letterList.get(i));
                textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                textView.setBackgroundResource(R.drawable.gradual_blue);
                // All tiles share one listener, which reads the letter back from the tile's own
                // text.
                textView.setOnTouchListener(letterTouchListener);
                llLetter.addView(textView);
            }
        }

        wordView.setText(hiddenWord);
        // 带分隔符|的多行
        String xMeaning = wordItem.meaning.replace("|", "<br>");
        wordcnView.setText(Html.fromHtml(xMeaning));
        phoneticView.setText(wordItem.phonetic);
        // The icon is clickable only when the word has an audio name; otherwise it stays at level
        // 0 and disabled.
        if (!TextUtils.isEmpty(wordItem.audioName)) {
            audioView.setImageLevel(1);
            AudioClickListener audioClickListener = new AudioClickListener();
            audioView.setOnClickListener(audioClickListener);
        } else {
            audioView.setImageLevel(0);
        }
        audioView.setEnabled(!TextUtils.isEmpty(wordItem.audioName));
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // ActionTouchListener tells the three buttons apart by their label, so these texts must
        // match its switch cases.
        ActionTouchListener actionTouchListener = new ActionTouchListener();
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button backSpaceButton = rootView.findViewById(R.id.btDel);
        Button confirmButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("清空");
        confirmButton.setText("确定");
        backSpaceButton.setText("删除");
        clearButton.setOnTouchListener(actionTouchListener);
        backSpaceButton.setOnTouchListener(actionTouchListener);
        confirmButton.setOnTouchListener(actionTouchListener);

        // 挖空单词提示
        hintView = rootView.findViewById(R.id.tvSpy);
        hintView.setOnClickListener(new HintClickListener());
        // One 3-second countdown with a single interval; only a peek starts it, and its finish
        // puts the hint label back.
        hintTimer = new HintTimer(3000, 3000);
    }

    /**
     * Times how long a peeked word stays visible. onTick does nothing, and onFinish restores the
     * "点此偷看" prompt unless the fragment is paused or its view or hintView is gone.
     */
    public class HintTimer extends CountDownTimer {

        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (paused) return;
            if (getView() != null) {
                if (hintView != null) {
                    hintView.setText("点此偷看");
                }
            }
        }
    }

    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Acts only while the prompt is shown, so a click during the 3-second reveal is
            // ignored and not counted. A peek adds one to hintCount and restarts the timer.
            if (hintView.getText().equals("点此偷看")) {
                hintCount++;
                hintView.setText(wordItem.title);
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * Shows the pressed look on down, restores it on cancel or up, and acts only on up; returning
     * true consumes every event, so the tile needs no click listener.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Any release counts as an edit, even when no slot is left, so the next check
                // scores again.
                editing = false;
                v.setBackgroundResource(R.drawable.gradual_blue);
                String sAll = wordView.getText().toString();
                // Only the underscore is replaced and its space kept, so tapping t on "c _ _ "
                // gives "c t _ ".
                int nSpace = sAll.indexOf("_ ");
                if (nSpace > -1) {
                    activity.playClick();
                    String sLetter = ((TextView) v).getText().toString();
                    hintCount++;
                    // 用所点字母替换第一个下划线
                    sAll = sAll.substring(0, nSpace) + sLetter + sAll.substring(nSpace + 1);
                    wordView.setText(sAll);
                } else {
                    // Every slot is already filled, so the wrong sound plays instead of inserting.
                    activity.playWrong();
                }
            }
            return true;
        }
    }

    /**
     * Handles the pressed state like the letter tiles but with yellow backgrounds; the action is
     * picked on up from the button's label.
     */
    public class ActionTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String action = ((Button) v).getText().toString();
                int n;
                int lenAll;
                switch (action) {
                    // Restores the blank word and resets hintCount to 0, so penalties from before
                    // the clear no longer count.
                    case "清空":
                        activity.playClick();
                        editing = false;
                        hintCount = 0;
                        wordView.setText(hiddenWord);
                        break;
                    case "删除":
                        activity.playClick();
                        editing = false;
                        hintCount++;
                        String sWord = wordView.getText().toString();
                        String sBefore;
                        String sAfter;
                        // Blanks the slot before the first empty one: "c t _ " has n = 4, so the
                        // two characters from 2 to 4 are cut and "_ " put back, giving "c _ _ ".
                        // With every slot filled n is -1 and the last letter is blanked. With
                        // nothing entered n is 0, and swapping the last "_ " for "_ " leaves the
                        // text as it was, though the delete still counts in hintCount.
                        n = sWord.indexOf("_ ");
                        if (n >= 2) {
                            sBefore = sWord.substring(0, n - 2);
                            sAfter = sWord.substring(n);
                            wordView.setText(sBefore + "_ " + sAfter);
                        } else {
                            lenAll = sWord.length();
                            sBefore = sWord.substring(0, lenAll - 2);
                            wordView.setText(sBefore + "_ ");
                        }
                        break;
                    case "确定":
                        activity.playClick();
                        // Goes through the same editing guard as navigation, so a second press
                        // without edits changes nothing.
                        checkAnswer(hbWordWrite.this);
                        break;
                }
            }
            return true;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by identity.
            if (v == prevButton) {
                activity.playClick();
                // Going back does not score the attempt, and the index stops at 0.
                if (AppState.currentIndex > 0) {
                    AppState.currentIndex--;
                }
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (v == nextButton) {
                activity.playClick();
                String sAction = nextButton.getText().toString();
                switch (sAction) {
                    case "下一个":
                        // Scores the attempt before leaving, unless it was already checked, then
                        // navigates to id_huibenwordmain with the next index stored in AppState.
                        checkAnswer(hbWordWrite.this);
                        AppState.currentIndex++;
                        activity.navController.navigate(R.id.id_huibenwordmain, null, null);
                        break;
                    case "结束":
                        // On the last word the attempt is scored and the index is left unchanged
                        // before going to id_huibenwordlist.
                        checkAnswer(hbWordWrite.this);
                        activity.navController.navigate(R.id.id_huibenwordlist, null, null);
                        break;
                }
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer != null) {
                // Clicks during playback are ignored; otherwise the player is reset so a new data
                // source can be set, and the prepared listener starts playback.
                if (mediaPlayer.isPlaying()) return;
                mediaPlayer.reset();
                try {
                    // A cached file named by book index and audio name is used when it exists and
                    // is non-empty; otherwise audioUrl, with the audio name appended as a filename
                    // parameter, is played through the URL from MainApp.getProxy().
                    String sAudioUrl = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + wordItem.audioName;
                    File fAudio = new File(sAudioUrl);
                    if (fAudio.exists() && fAudio.length() > 0) {
                        mediaPlayer.setDataSource(sAudioUrl);
                    } else {
                        String sUrl = MainApp.getProxy().getProxyUrl(wordItem.audioUrl + "&filename=" + wordItem.audioName);
                        mediaPlayer.setDataSource(sUrl);
                    }
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    // The stack trace is printed and nothing is prepared, so the prepared listener
                    // never runs and the icon keeps its level.
                    e.printStackTrace();
                }
            }
        }
    }
}
