/*
 * Shows one speech-evaluation exercise from the current unit's exercise list and lets the learner
 * hear the question audio, record an attempt, replay it and see its score as a number, a comment
 * and up to five shields. The view setup reads the exercise at StudyingIndex, wires listeners and
 * either shows a stored score or auto-plays the question audio. Playback, recording and scoring
 * share the recordState field, and a single MediaPlayer is reused for both sound sources.
 * Recording goes through the permission callback, a countdown timer and a SpeechScoreTask, and
 * score callbacks land in ScoreResultListener. The previous, next and menu handlers move
 * StudyingIndex and route by exercise type through navigateToExercise.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.util.CommonUtils;
import app.module.common.exercise.SpeechScoreTask;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

public class exerType8 extends PhoneticFragment {
    /**
     * Captured once when the fragment is constructed, so a later change to the current unit does
     * not reach this instance; StudyingIndex, m_exerlist and m_Exerstate are read and written
     * through it.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * answered turns true when any score callback arrives; playbackFinished turns true when any
     * playback completes; both gate refreshing the record hint after the other event.
     */
    public boolean answered, playbackFinished;
    /**
     * Non-null only while a recording is in progress; it is nulled after stop so that timer
     * callbacks and repeated stop taps do nothing.
     */
    public AudioEvents recorder;
    public MediaPlayer mediaPlayer;
    /**
     * recordState is 0 when idle, 1 while recording and 3 while playing; taps on the record
     * control are ignored while it is 2. recordCount counts score callbacks, and three of them use
     * up the recording chances.
     */
    public int clickedViewId, recordCount, recordState, recordSeconds;
    public RecordCountdownTimer recordTimer;
    public ReadingRecord currentExercise;
    /**
     * Holds the value returned by the last add-to or remove-from wrong-answer-book request, so
     * that replies to other requests can be told apart in onAudioChunk.
     */
    public String pendingRequest;
    public Button prevButton, nextButton;
    public LinearLayout shieldLayout, scoreLayout;
    public TextView wordEnText, recordHintText, scoreText, commentText;
    public ImageView questionAudioIcon, playRecordIcon, recordIcon, resultIcon, shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5;
    public ProgressBar scoreProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited text field to this page's tag; the layout is inflated with
        // attachToRoot false because the fragment framework attaches the returned view itself.
        text = "ExerType8";
        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 在这里进行视图的初始化操作

        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "语音测评题");



        // The index can be out of range or the entry can be null; in either case the page leaves
        // for the wrong-answer book (unit id -400) or the exercise start page, and nothing below
        // runs.
        boolean success = false;
        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if (currentExercise != null) {
                success = true;
            }
        }
        if (!success) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook, null, null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }
        // 当前有可执行的测验题

        mediaPlayer = new MediaPlayer();

        TextView titleText = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        questionAudioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playrecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playrecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordHintText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        scoreProgressBar = rootView.findViewById(R.id.pbGetscore);
        AudioPlayClickListener audioPlayListener = new AudioPlayClickListener();
        NavigationClickListener navigationListener = new NavigationClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.playClick();
                // m_Exerstate 0 means the unit has not been finished, so back returns to the list
                // the learner came from; any other value goes to the finish page.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());

        Button goButton = rootView.findViewById(R.id.btGoback);
        final int testCount = unitInfo.m_exerlist.size();
        // Shows a 1-based position; for example StudyingIndex 2 in a list of 10 gives "3/10".
        titleText.setText(String.format(Locale.CHINESE, "同步测验（语音测评） %d/%d", unitInfo.StudyingIndex + 1, testCount));
        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the next button does not
            // move on the first exercise.
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The last exercise gets the "结束" label, and NavigationClickListener compares against this
        // exact text to choose between moving on and finishing.
        if (unitInfo.StudyingIndex == testCount - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }
        Space goSpace = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is not 0, the same test
        // the back arrow uses.
        if (unitInfo.m_Exerstate == 0) {
            goButton.setVisibility(View.GONE);
            goSpace.setVisibility(View.GONE);
        } else {
            goButton.setVisibility(View.VISIBLE);
            goSpace.setVisibility(View.VISIBLE);
            goButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }});
        }

        // Copied into a final local so that the anonymous click handler below can capture it.
        final int exerIndex = currentExercise.id;
        Button addButton = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            addButton.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so both branches
            // size the icon to the 24dp dimension first.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            addButton.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        }
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids of 0 or below send no request; otherwise message type 132 is sent and its
                // returned value is kept in pendingRequest for matching in onAudioChunk.
                if (exerIndex > 0) {
                    MainApp.currentBook.isSynced = true;
                    pendingRequest = new ApiRequestTask(activity).addExercise(String.valueOf(132),
                            String.valueOf(exerIndex), String.valueOf(unitInfo._id));
                }
            }
        });

        prevButton.setOnClickListener(navigationListener);
        nextButton.setOnClickListener(navigationListener);

        // 显示试题及答案
        final String wordText = currentExercise.questionText;
        // When the question text is null, the audio, recording and score views are all left
        // unwired.
        if (wordText != null) {
            wordEnText.setText(wordText);
            wordCnText.setText(currentExercise.optionsText);

            // 播放题目语音
            recordState = 0;
            String questionAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentExercise.fileName;
            File file = new File(questionAudioPath);
            // Only an existing, regular, non-empty file enables the question icon and sets its
            // tag; otherwise the tag stays null, and AudioPlayClickListener returns early when it
            // reads it.
            if (file.exists() && file.isFile() && file.length() > 0) {
                questionAudioIcon.setTag(questionAudioPath);
                questionAudioIcon.setImageLevel(1);
                questionAudioIcon.setOnClickListener(audioPlayListener);
                questionAudioIcon.setEnabled(true);
            } else {
                questionAudioIcon.setImageLevel(0);
                questionAudioIcon.setEnabled(false);
            }

            // 上次录音
            int nIndex = currentExercise.id;
            // The previous attempt's file is named from the user id and the exercise id; the same
            // path is tagged on three views so that tapping any of them plays that file.
            String strLocalAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + MainApp.settings.userId + "_" + nIndex + ".wav";
            playrecordLayout.setTag(strLocalAudioPath);
            playrecordLayout.setOnClickListener(audioPlayListener);
            playrecordText.setTag(strLocalAudioPath);
            playrecordText.setOnClickListener(audioPlayListener);
            playRecordIcon.setOnClickListener(audioPlayListener);
            playRecordIcon.setTag(strLocalAudioPath);
            updatePlayIcon(playRecordIcon);
            recordCount = 0;
            // A negative score means no attempt has been scored. Otherwise it is the shield count
            // from 0 to 5, and 3 or more shows the passing result icon.
            int shieldCount = currentExercise.score;
            if (shieldCount >= 0) {
                // 显示测评结果
                if (shieldCount >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }
                DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                // timeSpent holds ten times the score as an int, so 87 becomes "8.7". The US
                // symbols keep the decimal point a dot, which Double.parseDouble on the next line
                // requires.
                String scoreString = decimalFormat.format(currentExercise.timeSpent / 10.0f);
                String strComment = CommonUtils.getScoreComment(Double.parseDouble(scoreString));
                commentText.setVisibility(View.VISIBLE);
                scoreProgressBar.setVisibility(View.INVISIBLE);
                String scoreValue = String.format(Locale.CHINESE, "得分：%s", scoreString);
                scoreText.setText(scoreValue);
                commentText.setText(strComment);
                // Each of the five shields is lit when the count reaches its position; for example
                // a count of 3 lights shields 1 to 3. ScoreResultListener repeats this logic, so
                // any change must be made in both places.
                if (shieldCount >= 1) {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 2) {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 3) {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 4) {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 5) {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }

                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // 播放试题语音
                resultIcon.setImageLevel(2);
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                audioPlayListener.onClick(questionAudioIcon);
            }

            // 录音、播放录音
            RecordClickListener recordListener = new RecordClickListener();
            recordLayout.setOnClickListener(recordListener);
            recordHintText.setOnClickListener(recordListener);
            // Allows two seconds plus one second per 12 characters, using integer division; a
            // 30-character text gives 30 / 12 + 2 = 4 seconds.
            recordSeconds = wordText.length() / 12 + 2;
            // recordCount was reset to zero above, so on creation the countdown hint is the one
            // shown.
            if (recordCount >= 3) {
                recordHintText.setText("您的录音机会已用完。");
            } else {
                String strRecordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(strRecordHint);
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Completion while paused or finishing is ignored, so state and icons keep
                    // whatever value they had when the page went away.
                    if (activity.isFinishing() || paused) return;
                    if (mediaPlayer != null) {
                        // The player is reset so that the next AudioPlayClickListener call can set
                        // a new data source, and recordState returns to idle so that record and
                        // play taps are accepted again.
                        mediaPlayer.reset();
                        recordState = 0;
                        recordIcon.setImageResource(R.drawable.ic_record);
                        // clickedViewId, set when playback started, tells which of the two icons
                        // was dimmed and must be restored.
                        if (clickedViewId == R.id.ivAudio0) {
                            updatePlayIcon(questionAudioIcon);
                        } else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord || clickedViewId == R.id.tvPlayrecordText) {
                            updatePlayIcon(playRecordIcon);
                        }
                        playbackFinished = true;
                        // If a score arrived while this playback ran, the record hint it skipped
                        // is refreshed here: either the countdown text or the out-of-chances
                        // message once three attempts are scored.
                        if (answered) {
                            // 播放录音结束，提交过评分
                            if (recordCount >= 3) {
                                recordHintText.setText("您的录音机会已用完。");
                            } else {
                                String strRecordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                                recordHintText.setText(strRecordHint);
                            }
                            recordIcon.setImageResource(R.drawable.ic_record);
                            updatePlayIcon(playRecordIcon);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player, recorder and timer are released and nulled, so that late completion, tick or
        // finish callbacks hit their null checks instead of released objects.
        destroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onAudioChunk(int messageType, String param, JSONArray wordsInfo, String result, byte[] audioChunk) {
        switch (messageType) {
            case 132:
                // Only message type 132 is handled, and only when its param equals the request
                // this page sent; a reply to an earlier or foreign request is dropped without a
                // toast.
                if (!param.equals(pendingRequest)) return;
                String strVerb = unitInfo._id == -400 ? "移出" : "添加";
                // A result of exactly "OK" counts as success; any other value shows the retry
                // message, worded for removing or adding depending on the unit.
                String strToHint = result.equals("OK") ? strVerb + "错题本成功。" : "未能正确" + strVerb + "错题本，请稍后再试。";
                Toast.makeText(activity, strToHint, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Routes to the page registered for the exercise type at nIndex. Types 11 and 13 share a page,
     * and a type not listed leaves the current page as it is. The index must be valid for
     * m_exerlist, or get throws.
     */
    public static void navigateToExercise(exerType8 me, int nIndex) {
        int nType = me.unitInfo.m_exerlist.get(nIndex).type;
        switch ( nType ) {
            case 8:
                me.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 1:
                me.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                me.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                me.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                me.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                me.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                me.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                me.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 9:
                me.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                me.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                me.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                me.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                me.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

    /**
     * Counts down one recording and stops the recorder when the time runs out. It is created fresh
     * for each recording with a one-second tick.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        // 计时器结束时自动停止录音

        // 总秒数变量
        public final int totalSeconds;

        // 构造函数
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the full duration, used as the upper bound for the remaining-time
            // text; 4000 ms gives 4.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || paused) return;
            // 每个时间间隔调用的方法
            if ( recorder == null ) return;
            if ( recordState == 1 ) {
                // Remaining time is truncated to whole seconds, so 3999 ms shows as 3; values
                // outside 0..totalSeconds are skipped rather than shown.
                int nCountDown = (int) (millisUntilFinished / 1000);
                if ( nCountDown < 0 || nCountDown > totalSeconds ) return;
                // 获取当前剩余的秒数
                String strRecordHint = String.format(Locale.CHINESE, "点击停止或%d秒后结束", nCountDown);
                recordHintText.setText(strRecordHint);
            }
        }

        @Override
        public void onFinish() {
            // 计时结束时的处理
            if (activity.isFinishing()) return;
            if ( recorder == null ) return;
            try {
                // A recorder that has already stopped can throw IllegalStateException; it is
                // caught so the field is still cleared.
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
            // SpeechScoreTask skips a merge that ends while paused, so the page goes back to idle
            // here.
            if (paused) {
                recordState = 0;
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
                recordHintText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
            }
        }
    }

    public class AudioPlayClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays only from idle, so a tap during recording or during another playback is
            // ignored.
            if (recordState != 0) return;
            String filepath = (String) v.getTag();
            if (filepath == null) return;
            if (!AppUtils.fileExists(filepath)) return;
            if (mediaPlayer == null) return;
            // The state is claimed before preparing, and a failed prepare puts it back to 0 so
            // that later taps are not locked out.
            recordState = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(filepath);
                // prepare is synchronous, so the player is ready, and not yet playing, when the
                // check below runs.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.reset();
                recordState = 0;
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                clickedViewId = v.getId();
                // The playing source's icon is dimmed to level 0, and the other icon is refreshed
                // in case it was dimmed by an earlier playback.
                if (clickedViewId == R.id.ivAudio0) {
                    questionAudioIcon.setImageLevel(0);
                    updatePlayIcon(playRecordIcon);
                } else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord || clickedViewId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    updatePlayIcon(questionAudioIcon);
                }
                mediaPlayer.start();
            }
        }
    }
    
    /**
     * Starts or stops a recording. At most three scored attempts are allowed, and starting goes
     * through the permission request whose result arrives in PermissionResultListener.
     */
    public class RecordClickListener implements OnClickListener {
        public final exerType8 exercise = exerType8.this;
        public class PermissionResultListener implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int code, int[] results) {
                // Code 9 is the request code passed in onClick, so results of other permission
                // requests are ignored.
                if (code == 9) {
                    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);
                        int exerciseIndex = currentExercise.id;
                        String fileName = MainApp.settings.userId + "_" + exerciseIndex;
                        String filePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + fileName;
                        if ( recorder == null ) {
                            // The recorder comes from a shared holder instance rather than being
                            // built here, and a recorder already set is reused.
                            recorder = AudioEvents.Holder.INSTANCE;
                        }
                        // The score task receives this listener and the base file name; the
                        // recorder is prepared before the timer starts so that the countdown
                        // matches the recording.
                        recorder.prepare(filePath, new SpeechScoreTask(RecordClickListener.this, filePath, fileName));
                        // Any earlier timer is cancelled so that only one countdown updates the
                        // hint and stops the recorder.
                        if (recordTimer != null) recordTimer.cancel();
                        recordTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000); // 1000ms = 1s
                        recordTimer.start();
                        recorder.start(null);
                    } else {
                        // Without the permission nothing records, so taps start over.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        @Override
        public void onClick(View v) {
            // After three scored attempts, and while state 2 holds, record taps do nothing.
            if (recordCount >= 3) return;
            if (recordState == 2) return;
            // A tap during playback stops it and then falls through to start a recording; the
            // completion listener is not invoked for a manual stop, so recordState is set directly
            // below.
            if (recordState == 3) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
            // A second tap while recording stops early; the timer keeps running but finds recorder
            // null when it finishes.
            if (recordState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            } else {
                // The state is set to recording before the permission answer arrives; if
                // permission is denied, the callback puts it back to 0.
                recordState = 1;
                activity.checkAndRequestPermissions(9, new PermissionResultListener(), Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    public class NavigationClickListener implements OnClickListener {
        public void onClick(View v) {
            if (v == prevButton) {
                //上一题
                activity.playClick();
                // The index never goes below 0, so on the first exercise this navigates back to
                // the same exercise.
                if (unitInfo.StudyingIndex > 0) {
                    --unitInfo.StudyingIndex;
                }
                int nIndex = unitInfo.StudyingIndex;
                navigateToExercise(exerType8.this, nIndex);
            } else if (v == nextButton) {
                //下一题

                activity.playClick();
                // Results are submitted only once per exercise; when it was already marked
                // answered, or the count is over three, submission is skipped and only navigation
                // runs.
                if (recordCount > 3 || currentExercise.answered) {
                } else {
                    // 提交测试结果到后台
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;
                        String recordId = String.valueOf(currentExercise.position);
                        String index = String.valueOf(currentExercise.id);
                        String shieldLevel = String.valueOf(currentExercise.score);
                        String score = String.valueOf(currentExercise.timeSpent);
                        // The shield count is sent as the level and timeSpent, ten times the
                        // score, as the score.
                        String extra = currentExercise.status;
                        new ApiRequestTask(activity).submitExercise(String.valueOf(130), recordId, index, shieldLevel, score, extra);
                    }
                    currentExercise.answered = true;
                }
                //点击继续
                if (nextButton.getText().equals("继续")) {
                    int nIndex = ++unitInfo.StudyingIndex;
                    navigateToExercise(exerType8.this, nIndex);
                } else if (nextButton.getText().equals("结束")) {
                    //跳出当前页面
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Receives the evaluation result for a recording. It stores it on the current exercise,
     * updates shields, score and comment, and counts the attempt.
     */
    public class ScoreResultListener implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int errorCode, String score, int shieldCount, String strComment) {
            // Results that arrive while paused or finishing are dropped entirely, including the
            // attempt count.
            if (activity.isFinishing() || paused) return;
            if (errorCode == 0) {
                // The score string is stored as an int tenfold and truncated, so "8.75" becomes 87
                // and later shows as "8.7"; a string that is not a number throws here.
                currentExercise.timeSpent = (int) (Double.parseDouble(score) * 10);
                currentExercise.score = shieldCount;
                if (shieldCount >= 1) {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 2) {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 3) {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 4) {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 5) {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
                if (shieldCount >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }
            } else {
                // On error the shields are hidden, but the attempt still counts and the returned
                // score and comment text are still shown.
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            answered = true;
            recordCount++;
            scoreProgressBar.setVisibility(View.INVISIBLE);
            commentText.setVisibility(View.VISIBLE);
            String scoreValueText = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(scoreValueText);
            commentText.setText(strComment);
            // The record hint is refreshed here only if a playback has already finished; otherwise
            // the completion listener refreshes it when playback ends.
            if (playbackFinished && currentExercise.questionText != null) {
                // 播放练习音频结束，并且说了话回来了
                if (recordCount >= 3) {
                    recordHintText.setText("您的录音机会已用完。");
                } else {
                    String strToShow = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintText.setText(strToShow);
                }
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
            }
        }
    }

    public class ExerciseMenuListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Lists every exercise by title; item ids are the list index plus one, and the click
            // handler subtracts one to get the index back.
            if (unitInfo.m_exerlist == null) return;

            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int nCount = unitInfo.m_exerlist.size();
            for (int i = 0; i < nCount; i++) {
                ReadingRecord readingRecord = unitInfo.m_exerlist.get(i);
                menu.add(0, i + 1, i, readingRecord.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    int nIndex = item.getItemId();
                    --nIndex;
                    // StudyingIndex is set before navigating, so the destination page reads the
                    // chosen exercise.
                    unitInfo.StudyingIndex = nIndex;
                    navigateToExercise(exerType8.this, nIndex);

                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
