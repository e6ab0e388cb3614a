/*
 * Shows one fill-in-the-blank exercise from the current unit, the one that unit.StudyingIndex
 * points to, and lets the user build the answer by tapping letter tiles. onViewCreated turns the
 * question text into rows of words around a blank and fills a shuffled grid of tiles with the
 * answer's letters plus extra ones. It also restores an earlier answer and starts the exercise
 * audio. Tiles and the delete/clear/confirm keys edit blankView, and checkAnswer scores that text
 * against the slash-separated answers, stores status and score on the exercise and, for units with
 * a positive id, submits the result. Navigation sets StudyingIndex and goes to the destination for
 * each exercise's type, while onPause stops audio and the hint timer.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

public class exerType7 extends PhoneticFragment {

    /**
     * Read from MainApp once when the fragment object is created; every navigation path below
     * changes this object's StudyingIndex before moving to another destination.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public ReadingRecord currentExercise;
    public ImageView audioIcon, resultIcon;
    public TextView tipsView, blankView;
    public Button prevButton,nextButton;
    /**
     * Length of the longest slash-separated answer; LetterTileListener lets the blank hold at most
     * this many characters plus two.
     */
    public int maxWordLength;
    public MediaPlayer mediaPlayer;
    /**
     * A single 3-second countdown whose onFinish puts the "点击提示" prompt back after a hint or
     * answer has been shown.
     */
    public HintCountdown tipTimer;
    /**
     * Request id returned by addExercise; onAudioChunk ignores any code-132 reply whose requestid
     * does not equal it.
     */
    public String pendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerType7";
        return inflater.inflate(R.layout.fragment_exertype7, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The _id -400 test that picks the first title here also picks the exerbook destinations
        // and the remove label further down.
        activity.setTitles(unit._id==-400?"错题本":"同步练习","填空题");

        // The index is checked before get so that an out-of-range StudyingIndex leaves
        // currentExercise null instead of throwing.
        if (unit.StudyingIndex < unit.m_exerlist.size()) {
            currentExercise = unit.m_exerlist.get(unit.StudyingIndex);
        }

        // With no usable exercise the view navigates away and returns before any lookup, so all
        // later code can rely on currentExercise being non-null.
        if (unit.StudyingIndex >= unit.m_exerlist.size() || currentExercise == null) {
            //练习内容异常
            NavController navController;
            int nResId;

            if (unit._id==-400) {
                navController = activity.navController;
                nResId = R.id.id_exerbook;
            } else {
                navController = activity.navController;
                nResId = R.id.id_exerstart;
            }
            navController.navigate(nResId, null, null);

            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        LinearLayout llQuestion = rootView.findViewById(R.id.llQuestions);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        tipsView = rootView.findViewById(R.id.tvTips);
        LinearLayout llLetter = rootView.findViewById(R.id.llLetters);

        // The destination depends on m_Exerstate: 0 goes to exerbook or exerstart by unit id, and
        // any other value goes to exerfinish.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();

                NavController navController;
                int nResId;

                if (unit.m_Exerstate==0) {
                    if (unit._id==-400) {
                        navController = activity.navController;
                        nResId = R.id.id_exerbook;
                    } else {
                        //练习没完成
                        navController = activity.navController;
                        nResId = R.id.id_exerstart;
                    }
                } else {
                    navController = activity.navController;
                    nResId = R.id.id_exerfinish;
                }
                navController.navigate(nResId, null, null);

            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());

        int nTotals = unit.m_exerlist.size();
        // Shows a 1-based position, for example StudyingIndex 2 in a list of 10 gives "3/10".
        String strStudy = String.format(Locale.CHINESE,"%s %d/%d", "同步测验（单空格填空）",unit.StudyingIndex+1, nTotals);
        tvTitle.setText(strStudy);

        //绑定前一题动作
        prevButton.setText("上一题");
        // The previous button is hidden on the first exercise, and the last one gets the "结束"
        // label that PrevNextListener compares against to end the set.
        prevButton.setVisibility(unit.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(unit.StudyingIndex == nTotals-1 ? "结束" : "继续") ;

        Space sp = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is nonzero, matching the
        // exerfinish branch of the back icon.
        if (unit.m_Exerstate==0) {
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

        //引导说明
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvInfo.setText("    请在空格处填空。完成后点击确认按钮。");

        PrevNextListener onClick = new PrevNextListener();
        prevButton.setOnClickListener(onClick);
        nextButton.setOnClickListener(onClick);

        //监听输入控制按钮
        KeypadListener btnListener = new KeypadListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        // These keys use touch listeners, and KeypadListener picks the action from the button
        // text, so the three labels set just above must equal its switch cases.
        btClear.setOnTouchListener(btnListener);
        btDel.setOnTouchListener(btnListener);
        btOK.setOnTouchListener(btnListener);

        //把问题列表变为带空格的字母
        String answer = currentExercise.correctAnswer;
        // When correctAnswer is null the whole prompt, tile grid and score restore is skipped, and
        // blankView is never created.
        if (answer != null) {
            maxWordLength = 0;

            String strRight = "";
            // For example "cat/cats" gives maxWordLength 4 and strRight "cats"; with equal lengths
            // the first word stays because the test is strictly greater.
            String[] arWords = answer.split("/");
            for(String word : arWords){
                if(word.length() > maxWordLength){
                    maxWordLength = word.length();
                    strRight = word;
                }
            }

            String hintforOptions="";
            String hints = currentExercise.questionText;

            if (hints != null) {
                if (hints.trim().length()>0) {
                    // The question text is expected as "<sentence>##<hint>": the part before the
                    // first "##" is laid out as words, and the rest becomes the hint.
                    int n = hints.indexOf("##");
                    hintforOptions = hints.substring(0,n) ;
                    hints = hints.substring(n+2);

                    // The hint is kept in the view's tag and shown only on tap, and an empty hint
                    // hides the tips view.
                    if (hints.length()>0) {
                        tipsView.setVisibility(View.VISIBLE);
                        tipsView.setText("点击提示");
                        tipsView.setTag(hints);
                        tipsView.setOnClickListener(new TipClickListener());
                    } else
                        tipsView.setVisibility(View.GONE);

                    // The row width budget is MainApp.screenWidth less 64 scaled by density
                    // and rounded. With 1080 and density 1.0 that gives 1016.
                    int maxWidth = MainApp.screenWidth - (int)(MainApp.density*64+0.5f) ;
                    // Each space-separated token becomes its own view, placed left to right in
                    // horizontal rows inside llQuestion.
                    String[] arOptions = hintforOptions.split(" "); //用空格分割
                    LinearLayout llContainer = null;
                    // rowNow holds the pixel width already used in the current row and is
                    // restarted whenever a new row begins.
                    int rowNow = 0;

                    for (String a: arOptions) {
                        String blank = a.trim();
                        n = blank.indexOf("___");
                        // A token containing "___" becomes the input blank and its underscores are
                        // not displayed; with several such tokens blankView keeps the last one.
                        if (n>=0) {
                            blankView = new TextView(activity);

                            blankView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            blankView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            blankView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            blankView.setGravity(Gravity.CENTER);
                            blankView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            // The blank is as wide as the longest answer plus "XXXX" measured in
                            // its own paint, so any accepted answer fits with room to spare.
                            n = (int)blankView.getPaint().measureText(strRight+"XXXX") ;
                            LinearLayout.LayoutParams layoutParamsC = new LinearLayout.LayoutParams(n, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParamsC.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0) ;
                            layoutParamsC.gravity = Gravity.CENTER ;
                            blankView.setLayoutParams(layoutParamsC);
                            blankView.setBackgroundResource(R.drawable.layer_edit);

                            // Wrap test: with maxWidth 1016, a row already at 900 and an item
                            // needing 150 reaches 1050, so a new row starts and rowNow becomes
                            // 150.
                            rowNow += n +2* getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            if (llContainer== null || rowNow > maxWidth) {
                                llContainer = new LinearLayout(activity);
                                LinearLayout.LayoutParams lpl = AppUtils.createLinearParams(llContainer, LinearLayout.HORIZONTAL,Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lpl.gravity = Gravity.LEFT ;
                                llContainer.setLayoutParams(lpl);
                                llQuestion.addView(llContainer);
                                rowNow = n +2* getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            }
                            llContainer.addView(blankView);
                            //处理末尾带标点
                            String strTmp = blank.substring(blank.length()-1);
                            if (strTmp.equals(".")||strTmp.equals("?")||strTmp.equals("!")||strTmp.equals(",")||
                                    strTmp.equals("。")||strTmp.equals("？")||strTmp.equals("！")||strTmp.equals("，"))
                            {
                                TextView tvTemp = new TextView(activity);
                                tvTemp.setGravity(Gravity.CENTER);
                                tvTemp.setPadding(0,0,0,0);
                                tvTemp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                                tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                                tvTemp.setText(strTmp);
                                tvTemp.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                n = tvTemp.getPaddingLeft()+tvTemp.getPaddingRight()+(int)tvTemp.getPaint().measureText(strTmp);
                                rowNow += n;
                                // The punctuation mark may wrap alone onto a new row when it would
                                // push the current row past maxWidth.
                                if(rowNow > maxWidth){
                                    llContainer = new LinearLayout(activity);
                                    LinearLayout.LayoutParams lpl = AppUtils.createLinearParams(llContainer, LinearLayout.HORIZONTAL,Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    lpl.gravity = Gravity.LEFT ;
                                    llContainer.setLayoutParams(lpl);
                                    llQuestion.addView(llContainer);
                                    rowNow = n ;
                                }
                                llContainer.addView(tvTemp);
                            }
                        } else {
                            TextView tvName = new TextView(activity);
                            tvName.setGravity(Gravity.CENTER);
                            tvName.setPadding(0,0,0,0);
                            LinearLayout.LayoutParams layoutParamsW = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParamsW.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0) ;
                            tvName.setLayoutParams(layoutParamsW);
                            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                            tvName.setText(blank);
                            tvName.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            // Unlike the punctuation text, a word's width includes its two side
                            // margins, so the wrap test counts the space it really takes.
                            n = tvName.getPaddingLeft()+tvName.getPaddingRight()+(int)tvName.getPaint().measureText(blank) + 2*getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            rowNow += n;
                            if(llContainer == null || rowNow > maxWidth){
                                llContainer = new LinearLayout(activity);
                                LinearLayout.LayoutParams lpl = AppUtils.createLinearParams(llContainer, LinearLayout.HORIZONTAL,Gravity.LEFT, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                                lpl.gravity = Gravity.LEFT ;
                                llContainer.setLayoutParams(lpl);
                                llQuestion.addView(llContainer);
                                rowNow = n ;
                            }
                            llContainer.addView(tvName);
                        }
                    }
                }
            }

            //排列字母组合
            strRight = answer.trim().replace("/","");
            // The letter pool comes from all answers with the slashes removed, for example
            // "cat/cats" gives "catcats".
            int nRight = strRight.length();
            if (nRight>0){
                ArrayList<String> decomposed;
                //用空格序列生成所有可能使用到的字母
                decomposed = new ArrayList<>();
                // Collects distinct single characters in order of first appearance, for example c,
                // a, t, s; case is kept as written.
                for (int i=0;i<nRight;i++){
                    String letter = strRight.substring(i, i+1);
                    if (!decomposed.contains(letter))
                        decomposed.add(letter);
                }

                // The target count is the distinct letters plus dictionaryMode extras; for example
                // 4 letters with dictionaryMode 6 gives 10, which is below 20, so six random
                // lowercase letters are added.
                nRight = decomposed.size() + MainApp.currentBook.dictionaryMode;
                if (nRight<26-MainApp.currentBook.dictionaryMode) {
                    while (decomposed.size()<nRight) {
                        // 97 plus a value in [0, 26) casts to 'a' through 'z'; duplicates are
                        // rejected, so the loop draws again until the target is reached.
                        String letter = String.valueOf((char)(97+Math.random()*26));
                        if (!decomposed.contains(letter))
                            decomposed.add(letter);
                    }
                }else {
                    // When the target reaches the limit, every missing letter from a to z is added
                    // instead of random ones.
                    for (int i=0;i<26;i++){
                        String letter = String.valueOf((char)(i+97));
                        if (!decomposed.contains(letter))
                            decomposed.add(letter);
                    }
                }

                //随机打乱顺序
                Collections.shuffle(decomposed);

                //填入显示
                int square = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + 2*getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                // Tiles per row is the usable width divided by tile size plus margins; the row
                // count is then rounded up and the per-row count recomputed to balance rows, for
                // example 22 per row and 30 tiles give 2 rows of 15.
                int blocks = (MainApp.screenWidth -2* getResources().getDimensionPixelSize(R.dimen.App_size_dp12))/square;
                int lines = (int) Math.ceil((double) decomposed.size() / (double) blocks); //总行数

                blocks = (int) Math.ceil((double) decomposed.size() / (double) lines);      //单行数量
                LetterTileListener letterListener = new LetterTileListener();
                LinearLayout llContainer = null;
                for (int i=0;i<decomposed.size();i++){
                    // A new centred row begins whenever the tile index is a multiple of the
                    // balanced per-row count.
                    if (i % blocks == 0) {
                        llContainer = new LinearLayout(activity);
                        LinearLayout.LayoutParams lpl = AppUtils.createLinearParams(llContainer, LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lpl.gravity = Gravity.CENTER ;
                        llContainer.setLayoutParams(lpl);
                        llLetter.addView(llContainer);
                    }

                    //添加一项
                    TextView tvName = new TextView(activity);
                    tvName.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    layoutParam.gravity = Gravity.CENTER ;
                    layoutParam.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1)) ;
                    tvName.setLayoutParams(layoutParam);
                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    tvName.setText(decomposed.get(i));
                    tvName.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tvName.setBackgroundResource(R.drawable.gradual_blue);
                    tvName.setOnTouchListener(letterListener);
                    llContainer.addView(tvName);

                }
            }

            //显示得分与指示图标
            if (currentExercise.score >=0) {
                // A score of 0 or more means the exercise was answered before, and level 1 is used
                // for scores of 3 or more; checkAnswer only stores 5 or 0, so that means right
                // answers.
                resultIcon.setImageLevel(currentExercise.score >=3 ? 1:0);
                // The stored text is put back into the blank and coloured by comparing it with
                // each trimmed alternative, the same rule checkAnswer uses.
                if (blankView!=null) {
                    String strTmp = currentExercise.status;
                    if (strTmp!=null) {
                        blankView.setText(strTmp);
                        boolean right = false;
                        for (String w : arWords) {
                            if (strTmp.equals(w.trim())) {  //多正确答案
                                right = true;
                                break;
                            }
                        }
                        blankView.setTextColor(getResources().getColor(right ? R.color.colorRight:R.color.colorWrong));

                        strRight = String.format(Locale.CHINESE,"正确答案：%s",answer.trim());
                        tipsView.setText(strRight);
                    }
                }
            } else {
                resultIcon.setImageLevel(2);
            }
        }

        // Total time and interval are both 3000 ms, so onTick has nothing to do and only onFinish
        // matters.
        tipTimer = new HintCountdown(3000,3000);

        //播放音频
        String aFile = currentExercise.fileName;
        View.OnClickListener btPlay = new AudioClickListener();
        // The path is filesDir/book<index>/audio/<fileName>; the icon is wired only when that file
        // exists and is not empty.
        aFile = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + aFile;
        File file = new File(aFile);
        if (file.exists() && file.isFile() && file.length() > 0) {
            audioIcon.setVisibility(View.VISIBLE);
            audioIcon.setTag(aFile);
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(btPlay);

            // A player is created for this view, and onPause releases it and sets it to null so
            // that later taps on the icon do nothing.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioIcon.setImageLevel(0);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After onPause the completion callback returns early so that it does not
                    // touch the icon.
                    if (paused) return ;
                    if (audioIcon != null) updatePlayIcon(audioIcon);
                }
            });
            // Calls the listener directly so the audio starts as soon as the exercise opens.
            btPlay.onClick(audioIcon);
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setVisibility(View.GONE);
        }

        // Captured here for the button listener; the add/remove request is sent only when this id
        // is positive.
        int nWordID = currentExercise.id;

        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        if (unit._id==-400) {
            btAdd.setText("移出错题本");
            Drawable ic = getResources().getDrawable(R.drawable.ic_remove_word);
            ic.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, ic, null, null);
        } else {
            btAdd.setText("加入错题本");
            Drawable ic = getResources().getDrawable(R.drawable.ic_add_word);
            ic.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAdd.setCompoundDrawables(null, ic, null, null);
        }

        //加入刷题清单
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned id is saved in pendingRequest, and request code 132 is the one
                // onAudioChunk checks when it shows the result toast.
                if (nWordID > 0) {
                    MainApp.currentBook.isSynced = true;
                    pendingRequest = new ApiRequestTask(activity).addExercise(String.valueOf(132), String.valueOf(nWordID),String.valueOf(unit._id));
                }
            }
        });
    }

    /**
     * Counts down once for the length given at construction, and onFinish does nothing when the
     * fragment is paused or its view has been destroyed.
     */
    public class HintCountdown extends CountDownTimer {
        public HintCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            if (paused) return ;
            if (getView() != null && tipsView!=null)
                tipsView.setText("点击提示");
        }
    }

    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A tap reveals the hint only while the prompt text is showing, and the timer restarts
            // from a cancel so a full 3 seconds pass before the prompt returns.
            if (tipsView.getText().equals("点击提示")) {
                String s = (String)view.getTag();
                tipsView.setText(s);
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    /**
     * Shared by both buttons and tells them apart by comparing the view with the stored fields.
     */
    public class PrevNextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view==prevButton){
                activity.playClick();
                // Stops at 0, so on the first exercise the navigation reloads the same index.
                if (unit.StudyingIndex >0)
                    unit.StudyingIndex -= 1;

                navigateToExercise(exerType7.this,unit.StudyingIndex);

            } else if (view== nextButton) {
                // Moving forward always scores the blank first without sound, so skipping an
                // exercise stores whatever is in the blank, empty text included, as status with
                // score 0 unless it matches.
                checkAnswer(exerType7.this,false);
                // The action is chosen from the label set in onViewCreated: "继续" advances the
                // index, and "结束" goes to the finish screen without changing it.
                if (nextButton.getText().equals("继续")) {
                    unit.StudyingIndex += 1;
                    navigateToExercise(exerType7.this,unit.StudyingIndex);
                }
                else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Lists every exercise in the unit by title so the user can jump to any of them.
     */
    public class ExerciseMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unit.m_exerlist ==null) return ;
            activity.playClick();
            PopupMenu popup = new PopupMenu(activity,view);
            Menu menu = popup.getMenu();
            ReadingRecord recordBuf ;
            int nSize = unit.m_exerlist.size();
            for (int i = 0; i < nSize; i++) {
                recordBuf = unit.m_exerlist.get(i);
                // Item ids are the list index plus one, and the click handler subtracts one to get
                // the index back.
                menu.add(0,i+1,i,recordBuf.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    int index = item.getItemId()-1;
                    unit.StudyingIndex = index;

                    navigateToExercise(exerType7.this,index);

                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * One listener is shared by all tiles and reads the letter from the touched tile's own text.
     */
    public class LetterTileListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The pressed background shows on ACTION_DOWN. The letter is added on ACTION_UP
            // only; ACTION_CANCEL just restores the background. Returning true consumes the whole
            // gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundResource(R.drawable.gradual_blue);

                //填空
                String letter = ((TextView)view).getText().toString();
                String text = blankView.getText().toString();
                // For example, with maxWordLength 4 the blank takes up to six characters, and a
                // seventh tap only plays the wrong sound.
                if (text.length()<maxWordLength+2) {
                    activity.playClick();
                    text += letter ;
                    blankView.setText(text);
                } else {
                    activity.playWrong();
                }
            }
            return true;

        }
    }

    /**
     * One listener serves all three keys and dispatches on the button label, so a label that
     * matches no case does nothing.
     */
    public class KeypadListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                view.setBackgroundResource(R.drawable.gradual_yellow);
            } else if(event.getAction() == MotionEvent.ACTION_UP){
                view.setBackgroundResource(R.drawable.gradual_yellow);
                Button bt = (Button) view;
                switch (bt.getText().toString()) {
                    case "删除":
                        activity.playClick();
                        String text = blankView.getText().toString();
                        if (text.length()>0) {
                            // Removes the last character only, and does nothing on an empty blank.
                            text = text.substring(0, text.length() - 1);
                            blankView.setText(text);
                        }
                        break;
                    case "清空":
                        activity.playClick();
                        blankView.setText("");
                        break;
                    case "确定":
                        // The confirm key passes clicked true, so the right or wrong sound plays,
                        // unlike the silent check done when moving on.
                        checkAnswer(exerType7.this,true);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            //播放音频
            String strPath = (String) view.getTag();
            // The path comes from the tag set in onViewCreated, and nothing happens if the file
            // has gone missing since then.
            if (strPath == null) return ;

            if (!AppUtils.fileExists(strPath))  return ;

            if (mediaPlayer!=null) {
                // A tap during playback is ignored rather than restarting the clip.
                if (mediaPlayer.isPlaying()) return ;

                // The reset returns the player to its idle state so that setDataSource can be
                // called again on every replay.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(strPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If preparing fails, start is skipped and the icon stays as it was.
                    return;
                }
                mediaPlayer.start();   // 播放MediaPlayer
            }
        }
    }

    /**
     * Static and takes the fragment as a parameter so that listeners and other callers can all use
     * the same scoring code.
     */
    public static void checkAnswer(exerType7 that,boolean clicked) {
                    String strFinal;
                    int score = -1;
                    boolean blRight = false;
                    // Both sides are trimmed before comparing, so surrounding spaces in the blank
                    // or in an alternative do not affect the result.
                    strFinal = that.blankView.getText().toString().trim();
                    String strRight = that.currentExercise.correctAnswer;
                    if (strRight!=null) {
                        for (String w : strRight.split("/")) {
                            if (strFinal.equals(w.trim())) {  //多正确答案
                                blRight = true;
                                break;
                            }
                        }
                        // A match scores 5 and anything else 0, and the stored status is the
                        // trimmed text actually entered.
                        if (blRight) {
                            score = 5;
                            if (clicked) that.activity.playRight();
                            that.blankView.setTextColor(that.getResources().getColor(R.color.colorRight));
                        } else {
                            score = 0;
                            if (clicked) that.activity.playWrong();
                            that.blankView.setTextColor(that.getResources().getColor(R.color.colorWrong));
                        }
                        that.currentExercise.status = strFinal;
                        that.currentExercise.score = score;

                        strRight = String.format(Locale.CHINESE,"正确答案：%s",strRight.trim());
                        // The timer is cancelled so that the answer now shown in tipsView is not
                        // replaced by the prompt three seconds later.
                        if (that.tipTimer != null) that.tipTimer.cancel();
                        that.tipsView.setText(strRight);
                    }

                    // The score stays -1 only when correctAnswer is null, and that case shows icon
                    // level 2.
                    if (score>=0) {
                        that.resultIcon.setImageLevel(score >= 3 ? 1 : 0);
                    }
                    else {
                        that.resultIcon.setImageLevel(2);
                    }

                    // Only units with a positive id submit the result, using request code 130 with
                    // the exercise's position, id, score, a "0" field and the entered text.
                    if (that.unit._id>0) {
                            that.unit.dataupdated = true;

                            ApiRequestTask call = new ApiRequestTask(that.activity);
                            call.submitExercise(String.valueOf(130),
                                    String.valueOf(that.currentExercise.position),
                                    String.valueOf(that.currentExercise.id),
                                    String.valueOf(that.currentExercise.score),"0",
                                    that.currentExercise.status);
                    }

                    //状态更新
                    that.currentExercise.answered = true;
                }

    /**
     * Maps the exercise type at index to its destination, so navigating to another type-7 exercise
     * reloads this fragment with the new index.
     */
    public static void navigateToExercise(exerType7 that, int index){
                    //导航到指定index的exercise
                    NavController navController = null;
                    int nResId = 0;

                    // Types 11 and 13 share the id_exertype11 destination, while unlisted types
                    // leave nResId at 0 and nothing happens.
                    switch (that.unit.m_exerlist.get(index).type) {
                        case 1:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype1;
                            break;
                        case 2:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype2;
                            break;
                        case 3:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype3;
                            break;
                        case 4:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype4;
                            break;
                        case 5:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype5;
                            break;
                        case 6:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype6;
                            break;
                        case 7:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype7;
                            break;
                        case 8:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype8;
                            break;
                        case 9:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype9;
                            break;
                        case 11:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype11;
                            break;
                        case 13:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype11;
                            break;
                        case 14:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype14;
                            break;
                        case 15:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype15;
                            break;
                        case 16:
                            navController = that.activity.navController;
                            nResId = R.id.id_exertype16;
                            break;
                        default:
                            break;
                    }
                    if (nResId!=0)
                        navController.navigate(nResId, null, null);
                }

    @Override
    public void onPause() {
        super.onPause();
        // The paused flag makes the completion and timer callbacks return early once the fragment
        // is in the background.
        paused = true;

        if (mediaPlayer!=null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            // The player is released and set to null so that AudioClickListener and this method
            // skip it afterwards.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (tipTimer != null)
            tipTimer.cancel();
    }

    @Override
    public void onAudioChunk(int what, String requestid, JSONArray voices, String StrResult, byte[] audiodata) {
        // Only code-132 replies that match pendingRequest are handled, so replies to other
        // requests are ignored here.
        if (what == 132) {
            if (!requestid.equals(pendingRequest)) return;

            // The verb in the toast follows the same unit-id test as the button label, and the
            // success or retry message is chosen by whether StrResult equals "OK".
            String cmd = unit._id == -400?"移出":"添加";
            String strOut;
            if (StrResult.equals("OK")) {
                strOut = AppUtils.startBuilder(cmd).append("错题本成功。").toString();
            } else {
                strOut =  AppUtils.startBuilderWithTwo("未能正确",cmd).append("错题本，请稍后再试。").toString();
            }
            Toast.makeText(activity, strOut, Toast.LENGTH_SHORT).show();
        }
    }
}
