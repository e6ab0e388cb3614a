/*
 * Runs the pronunciation-practice page for one word of the current unit. On view creation it picks
 * the word at StudyingIndex, shows its text, meaning and phonetic, and wires the playback,
 * recording, navigation, menu and add/remove-word controls. Playback and recording share the
 * playState gate: 0 lets a tap through, a record tap sets 1 and playback sets 3, and the player's
 * completion listener or a load failure returns it to 0. A recording runs under a
 * ReadCountdownTimer of recordSeconds whose finish stops the recorder. When ScoreResultListener
 * receives a score, it keeps the word's best score, may submit it, and calls refreshScore to
 * recompute unit totals and the star icons.
 */
package com.nordetor.mjgzyytbx.word;

import app.book.model.BookDetail;
import app.word.audio.RecordFinishCallback;
import app.dialog.WordSettingsDialog;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends PhoneticFragment {
    /**
     * Created in onViewCreated and reused for all three playback sources; onDestroyView releases
     * it and sets it to null, which is why the click and completion handlers check for null first.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Fetched lazily from AudioEvents.Holder.INSTANCE on the first granted recording; the timer's
     * onFinish and onDestroyView set it back to null, so the next recording fetches the instance
     * again.
     */
    public AudioEvents recorder;
    public TextView recordText, wordEnText, scoreText, commentText, historyScoreText;
    public LinearLayout shieldLayout, scoreLayout, historyScoreLayout;
    public ImageView audioIcon0, audioIcon1, playRecordIcon,
            recordIcon, shieldIcon1, shieldIcon2, shieldIcon3, shieldIcon4,
            shieldIcon5, starIcon1, starIcon2, starIcon3;
    /**
     * playState is the shared gate described above. lastClickedId holds the view id of the last
     * source that loaded successfully, so the completion and error paths know which icon to
     * refresh. recordSeconds is derived from the word length in onViewCreated.
     */
    public int playState, lastClickedId, recordSeconds;
    public Button nextButton, prevButton;
    /**
     * Each flag is set by one side: scoreReady by a score result, recordDone by playback
     * completion or a load error; each side restores the record prompt only when the other flag is
     * already true.
     */
    public boolean scoreReady, recordDone;
    public ReadCountdownTimer countdownTimer;
    /**
     * Field initializers run when the fragment is constructed, so unitInfo and wordList reflect
     * MainApp.currentBook at that moment, not at view creation.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unitInfo.m_wordlist;
    /**
     * Assigned in onViewCreated from wordList at StudyingIndex; the click, score and reply
     * handlers all read it.
     */
    public BookDetail currentWord;
    /**
     * Holds the tag returned by addWordToBook so onAudioChunk can ignore replies that do not match
     * the latest request.
     */
    public String pendingRequestTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordRead";
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        if (mediaPlayer != null) {
            // stop() is only called while playing; release() then frees the native player, and
            // nulling the field turns later callbacks into no-ops.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (countdownTimer != null) {
            // Cancelling stops a pending onFinish from touching a recorder after the view is gone.
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onAudioChunk(int requestType, String requestTag, JSONArray questionIds, String err, byte[] data) {
        // Only request type 72, the type sent by the add-word button, is handled. Only the exact
        // err text "OK" counts as success; anything else produces the failure toast. The verb is
        // 添加 unless the unit id is -100, where it is 移出, matching the button label chosen in
        // onViewCreated.
        if (requestType == 72) {
            if(!requestTag.equals(pendingRequestTag)) return;
            String op = "添加";
            if (unitInfo._id == -100) op = "移出";
            String tip;
            String word = currentWord.word;
            if (err.equals("OK")) {
                tip = op + "单词“" + word + "”成功。";
                MainApp.currentBook.isEnabled = true;
            } else tip = "未能正确" + op + "单词“" + word + "”，请稍后再试。";
            Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
        }
    }

    //点击播放按钮
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored while recording (1) or another playback (3) is active, and also
            // when the view carries no path tag.
            if (playState != 0) return;
            if ((String) v.getTag() == null) return;
            if (mediaPlayer == null) return;
            // The gate is claimed before loading; both the IOException branch and the completion
            // listener set it back to 0.
            playState = 3;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            try {
                // reset() returns the player to the idle state, which setDataSource requires.
                // prepare() is synchronous, so the file is loaded on the calling thread before
                // start().
                mediaPlayer.reset();
                mediaPlayer.setDataSource((String) v.getTag());
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On a load failure the page returns to idle. Because lastClickedId is only
                // updated after a successful load, the icon refreshed here belongs to the
                // previously played source, not the view just tapped.
                recordIcon.setImageResource(R.drawable.ic_record);
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        updatePlayIcon(audioIcon0);
                        break;
                    case R.id.ivAudio1:
                        updatePlayIcon(audioIcon1);
                        break;
                    case R.id.ivPlayrecord:
                    case R.id.rlPlayRecord:
                    case R.id.tvPlayrecordText:
                        updatePlayIcon(playRecordIcon);
                        break;
                }
                recordDone = true;
                playState = 0;
                String recordTip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordTip);
                return;
            }
            // Right after prepare() the player is not playing, so this branch normally runs. The
            // tapped source's icon is set to level 0 and the other two are passed to
            // updatePlayIcon. The icon, container and text ids all map to the learner's recording
            // because they carry the same path tag.
            if (!mediaPlayer.isPlaying()) {
                lastClickedId = v.getId();
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        audioIcon0.setImageLevel(0);
                        updatePlayIcon(audioIcon1);
                        updatePlayIcon(playRecordIcon);
                        break;
                    case R.id.ivAudio1:
                        audioIcon1.setImageLevel(0);
                        updatePlayIcon(audioIcon0);
                        updatePlayIcon(playRecordIcon);
                        break;
                    case R.id.ivPlayrecord:
                    case R.id.rlPlayRecord:
                    case R.id.tvPlayrecordText:
                        playRecordIcon.setImageLevel(0);
                        updatePlayIcon(audioIcon1);
                        updatePlayIcon(audioIcon0);
                        break;
                }
                mediaPlayer.start();
            }
        }
    }

    //录音按下
    public class RecordClickListener implements View.OnClickListener {
        public final WordRead outer = WordRead.this;

        @Override
        public void onClick(View v) {
            // Uses the same gate as playback; setting 1 before the asynchronous permission request
            // makes further taps return early until a result arrives.
            if (playState != 0) return;
            playState = 1;
            // Request code 9 must match the check in RecordPermissionCallback.onResult, which
            // ignores any other code.
            activity.checkAndRequestPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        //权限判断
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);
                        // The name is bookIndex_wordId; for book 3 and word 42 it is "3_42".
                        // onViewCreated looks for this name plus ".wav" when setting up the
                        // learner-recording playback, so the two paths must stay in step.
                        String fileName = MainApp.currentBook.currentBookIndex + "_" + currentWord.wordId;
                        String tmpFile = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + fileName;
                        if (recorder == null)
                            recorder = AudioEvents.Holder.INSTANCE;
                        recorder.prepare(tmpFile, new RecordFinishCallback(RecordClickListener.this, tmpFile, fileName));
                        // A previous timer is cancelled first so that its onFinish cannot stop the
                        // new recording early.
                        if (countdownTimer != null) countdownTimer.cancel();
                        // The duration is recordSeconds whole seconds with one-second ticks; for
                        // example, 2 seconds gives 2000 ms.
                        countdownTimer = new ReadCountdownTimer(recordSeconds * 1000, 1000); //倒计时类
                        countdownTimer.start();
                        // The recorder starts only after prepare has received the finish callback
                        // and the countdown is running.
                        recorder.start(null);
                    } else {
                        // Without the permission nothing records, so taps start over.
                        playState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }


    }

    //录音评分结果
    public class ScoreResultListener implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int errorCode, String score, int stars, String comment) {
            // Results that arrive while the activity is finishing or the fragment is paused are
            // dropped entirely, so scoreReady stays unset as well.
            if (activity.isFinishing()) return;
            if (paused) return;
            if (errorCode == 0) {
                // score must parse as a double. studyCount stores the best score times ten as an
                // int: "8.6" gives 86, which replaces a stored 80. star1Count keeps the stars of
                // that best attempt, not of the latest one.
                if (Double.parseDouble(score) * 10.0 > currentWord.studyCount) {
                    currentWord.studyCount = (int) (Double.parseDouble(score) * 10.0);
                    currentWord.star1Count = stars;
                    // Only units with a non-negative id submit the result. The attempt count sent
                    // is two plus the number of stored records, and all values go as strings after
                    // the code 111.
                    if (unitInfo._id >= 0) {
                        String m_questionCount = String.valueOf(unitInfo.m_questionCount);
                        String wordId = String.valueOf(currentWord.wordId);
                        String attempts = String.valueOf(2 + currentWord.records.size());
                        String bestScore = String.valueOf(currentWord.studyCount);
                        String writeScore = String.valueOf(currentWord.listenCount);
                        String useScore = String.valueOf(currentWord.writePos);
                        String useScore2 = String.valueOf(currentWord.spellPos);
                        new ApiRequestTask(activity).submitWordResult(String.valueOf(111),
                                m_questionCount, wordId, attempts, bestScore, writeScore, useScore, useScore2);
                    }
                    // Unit totals and star icons are recomputed only when the best score improved.
                    refreshScore();
                }
                DecimalFormat df = new DecimalFormat("0.0");
                // The best-score line is refreshed on every successful result; a studyCount of 86
                // is formatted as "8.6".
                String bestScore = df.format(currentWord.studyCount / 10.f);//记录一位小数乘以10的值
                String hisScore = String.format(Locale.CHINESE, "本人最高得分：%s", bestScore);
                historyScoreText.setText(hisScore);
                historyScoreLayout.setVisibility(View.VISIBLE);
                // Shields one to five are filled up to the star count; with stars = 3, the first
                // three get the full_d image and the last two get full_u.
                if (stars >= 1) shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 2) shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);

                if (stars >= 3) shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);

                if (stars >= 4) shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);

                if (stars >= 5) shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);

                shieldLayout.setVisibility(View.VISIBLE);
            } else shieldLayout.setVisibility(View.INVISIBLE);


            scoreLayout.setVisibility(View.VISIBLE);
            String tip = String.format(Locale.CHINESE, "得分：%s", score);
            scoreText.setText(tip);
            commentText.setText(comment);


            scoreReady = true;
            // The record prompt and icons are restored here only when recordDone is already true;
            // otherwise the completion listener restores the prompt later.
            if (recordDone) {
                String recordTip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordTip);
                recordIcon.setImageResource(R.drawable.ic_record);
                updatePlayIcon(playRecordIcon);
            }
        }
    }

    //录音倒计时
    public class ReadCountdownTimer extends CountDownTimer {
        /**
         * Whole seconds of the total duration, so 3000 ms gives 3. onTick uses it to discard
         * remaining-time values outside 0 to totalSeconds.
         */
        public final int totalSeconds;

        public ReadCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks are ignored while the activity is finishing, while paused, or with no
            // recorder. Only the recording state (1) updates the text, using truncated seconds:
            // 2400 ms left shows 2.
            if (!activity.isFinishing() && !paused) {
                if (recorder == null) return;
                switch (playState) {
                    case 1:
                        int timeLast = (int) (millisUntilFinished / 1000);
                        if (timeLast < 0 || timeLast > totalSeconds) return;
                        String tipText = String.format(Locale.CHINESE, "%d秒后结束", timeLast);
                        recordText.setText(tipText);
                        break;
                }
            }
        }

        @Override
        public void onFinish() {
            // A finish that arrives while finishing leaves the recorder running and referenced.
            if (!activity.isFinishing()) {
                if (recorder != null) {
                    // stop() may throw IllegalStateException, which is caught and printed. The
                    // field is cleared either way, so the next recording fetches the instance
                    // again.
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                // RecordFinishCallback skips a merge that ends while paused, so the page goes
                // back to idle here.
                if (paused) {
                    playState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    updatePlayIcon(playRecordIcon);
                    recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                }
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //返回前一项或下一项，或退出
            if (v == prevButton) {
                activity.playClick();
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                if (MainApp.settings.studyMode != 1) {
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                } else
                    activity.navController.navigate(R.id.id_wordread, null, null);

            } else if (v == nextButton) {
                activity.playClick();
                // The action depends on the button's label text as set in onViewCreated, so the
                // labels here must match those exactly. "继续" keeps the index, "下一个" advances it,
                // and "结束" leaves to the word-book page when the unit id is -100, otherwise to the
                // finish page.
                String toPage = nextButton.getText().toString();
                switch (toPage) {
                    case "继续":
                        activity.navController.navigate(R.id.id_wordwrite, null, null);
                        break;
                    case "下一个":
                        unitInfo.StudyingIndex++;
                        activity.navController.navigate(R.id.id_wordread, null, null);
                        break;
                    case "结束":
                        if (unitInfo._id == -100)
                            activity.navController.navigate(R.id.id_wordbook, null, null);
                        else
                            activity.navController.navigate(R.id.id_wordfinish, null, null);
                        break;
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a word list the tap does nothing, not even the click sound.
            if (wordList == null) return;
            activity.playClick();
            WordSettingsDialog wordSettingsDialog = new WordSettingsDialog(activity);
            wordSettingsDialog.show();
        }
    }

    //刷新本单元的完成数、各项得分和正确率，并更新当前单词的星级
    public void refreshScore() {
        // Units with a negative id keep their totals unchanged, and their star icons are not
        // touched either.
        if (unitInfo._id < 0) return;

        int donecount = 0;
        double readSumScore = 0, writeSumScore = 0, useSumScore = 0;
        int wordRight = 0, wordWrong = 0;

        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            BookDetail detail = unitInfo.m_wordlist.get(i);
            //读、写均大于2星，且运用项未做或大于2分，才算已做
            if ((detail.star1Count > 2) && detail.star2Count > 2 && (detail.writePos == -1 || detail.writePos > 2) && (detail.spellPos == -1 || detail.spellPos > 2))
                donecount++;
            // Only positive values are summed, so -1 entries, which the check above treats as not
            // done, add nothing. studyCount goes to the read sum, listenCount to the write sum,
            // and writePos and spellPos to the shared use sum.
            if (detail.studyCount > 0) readSumScore += detail.studyCount;
            if (detail.listenCount > 0) writeSumScore += detail.listenCount;
            if (detail.writePos > 0) useSumScore += detail.writePos;
            if (detail.spellPos > 0) useSumScore += detail.spellPos;

            // Each of the four star or position fields above 2 adds one right answer. An attempted
            // item (value of 0 or more) whose matching field is below 3 adds one wrong. A word
            // with star1Count 4 and studyCount 80, plus star2Count 1 and listenCount 10, adds one
            // to each count.
            if (detail.star1Count > 2) wordRight++;
            if (detail.star2Count > 2) wordRight++;
            if (detail.readPos > 2) wordRight++;
            if (detail.listenPos > 2) wordRight++;

            if (detail.studyCount >= 0 && detail.star1Count < 3) wordWrong++;
            if (detail.listenCount >= 0 && detail.star2Count < 3) wordWrong++;
            if (detail.writePos >= 0 && detail.readPos < 3) wordWrong++;
            if (detail.spellPos >= 0 && detail.listenPos < 3) wordWrong++;
        }
        unitInfo.donecount = donecount;
        // Read and write averages are taken over wordcount, divided by ten and truncated. A read
        // sum of 1720 over 20 words gives 8.6, stored as 8. A wordcount of 0 gives 0 for both.
        if (unitInfo.wordcount > 0) {
            double readScore = readSumScore / unitInfo.wordcount / 10.0;
            unitInfo.readscore = (int) readScore;
            double writeScore = writeSumScore / unitInfo.wordcount / 10.0;
            unitInfo.writescore = (int) writeScore;
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }

        // The use divisor is the question count minus two per word. With 50 questions and 20 words
        // the divisor is 10, so a use sum of 700 gives a score of 7. When the divisor is not
        // positive, the score is 0.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0) {
            double useScore = useSumScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10.0;
            unitInfo.usescore = (int) useScore;
        } else unitInfo.usescore = 0;
        unitInfo.wordwrongcount = wordWrong;
        DecimalFormat df = new DecimalFormat("0.0");
        // The rate is formatted to one decimal with a percent sign; 37 right out of 50 questions
        // gives "74.0%".
        double wordrightrate = wordRight * 100.0 / unitInfo.m_questionCount;
        String s = df.format(wordrightrate);
        unitInfo.wordrightrate = s + "%";

        // Stars one and two light at a count of 3 or more. Star three follows both of them when
        // readPos and listenPos are both -1; otherwise it stays off if either attempted position
        // is below 3. The early returns are safe because star three is the last step.
        if (currentWord.star1Count >= 3) starIcon1.setImageResource(R.drawable.ic_star_on);
        else starIcon1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.star2Count >= 3) starIcon2.setImageResource(R.drawable.ic_star_on);
        else starIcon2.setImageResource(R.drawable.ic_star_off);

        if (currentWord.readPos == -1 && currentWord.listenPos == -1) {
            if (currentWord.star1Count < 3 || currentWord.star2Count < 3)
                starIcon3.setImageResource(R.drawable.ic_star_off);
            else starIcon3.setImageResource(R.drawable.ic_star_on);
        } else {
            if (currentWord.readPos >= 0 && currentWord.readPos < 3) {
                starIcon3.setImageResource(R.drawable.ic_star_off);
                return;
            }
            if (currentWord.listenPos >= 0 && currentWord.listenPos < 3) {
                starIcon3.setImageResource(R.drawable.ic_star_off);
                return;
            }
            starIcon3.setImageResource(R.drawable.ic_star_on);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These titles are replaced further down, once currentWord is known, by the unit name and
        // word.
        activity.setTitles(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookSelectedHint);
        // An index left past the end of the list wraps back to the first word.
        if (unitInfo.StudyingIndex >= wordList.size()) unitInfo.StudyingIndex = 0;
        // A new player is created for each view and released in onDestroyView.
        mediaPlayer = new MediaPlayer();
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        TextView wordPhoneticText = rootView.findViewById(R.id.tvPhonetic);
        audioIcon0 = rootView.findViewById(R.id.ivAudio0);
        audioIcon1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);


        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);

        RelativeLayout playRecord = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout record = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);

        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordFromText = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        starIcon1 = rootView.findViewById(R.id.ivStar1);
        starIcon2 = rootView.findViewById(R.id.ivStar2);
        starIcon3 = rootView.findViewById(R.id.ivStar3);
        currentWord = wordList.get(unitInfo.StudyingIndex);
        activity.setTitles(unitInfo.unitname, currentWord.word);

        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });
        //绑定菜单，显示设置
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int cntAll = unitInfo.wordcount;
        String pageHint = "读音（第%d/%d个）";
        if (unitInfo._id == -100) pageHint = "单词本-" + pageHint;
        // The total comes from wordcount; index 4 of 20 words gives "第5/20个". The hint gets a
        // prefix when the unit id is -100.
        String pendingHint = String.format(Locale.CHINESE, pageHint, unitInfo.StudyingIndex + 1, cntAll);
        tvTitle.setText(pendingHint);

        if (unitInfo.StudyingIndex == 0) prevButton.setVisibility(Button.INVISIBLE);
        else prevButton.setVisibility(Button.VISIBLE);



        String nextButtonText = "继续";
        // The label is "继续" by default; in studyMode 1 it becomes "下一个", or "结束" when the index is
        // wordcount minus 1. NavClickListener switches on these exact strings.
        if (MainApp.settings.studyMode == 1) {
            nextButtonText = "下一个";
            if (unitInfo.StudyingIndex == cntAll - 1) nextButtonText = "结束";
        }
        nextButton.setText(nextButtonText);

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        Button addWordButton = rootView.findViewById(R.id.btAddword);
        Drawable drawable;
        if (unitInfo._id == -100) {
            addWordButton.setText("移出单词本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addWordButton.setText("加入单词本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }

        // setCompoundDrawables draws the drawable with the bounds it already has, so they are set
        // explicitly to 24dp square.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordButton.setCompoundDrawables(null, drawable, null, null);
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive word ids are sent. The returned tag is kept so that onAudioChunk
                // shows a toast only for this request's reply.
                if (currentWord.wordId > 0) {
                    pendingRequestTag = new ApiRequestTask(activity).addWordToBook(String.valueOf(72),
                            "0",
                            String.valueOf(currentWord.wordId),
                            String.valueOf(unitInfo._id),
                            String.valueOf(MainApp.currentBook.currentBookIndex)
                    );
                }
            }
        });

        wordEnText.setText(currentWord.word);
        // The "|" separators in the meaning become HTML line breaks, so "a|b" is shown on two
        // lines.
        wordCnText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        wordPhoneticText.setText(currentWord.phonetic);

        //录音时长随单词长度增加
        recordSeconds = currentWord.word.length() / 12 + 2;
        // recordSeconds uses integer division: words of 0 to 11 characters get 2 seconds, and
        // words of 12 to 23 characters get 3.
        String recordTip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordTip);


        // When the unit id is -100, the source, stars and history are hidden. Otherwise the best
        // score is shown only once star1Count is positive, with a studyCount of 73 displayed as
        // "7.3", and refreshScore then sets the unit totals and stars.
        if (unitInfo._id == -100) {
            wordFromText.setVisibility(View.INVISIBLE);
            starLayout.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
        } else {
            starLayout.setVisibility(View.VISIBLE);
            wordFromText.setVisibility(View.GONE);
            if (currentWord.star1Count > 0) {
                DecimalFormat df = new DecimalFormat("0.0");
                String bestScore = df.format(currentWord.studyCount / 10.f);//记录一位小数乘以10的值
                String hisScore = String.format(Locale.CHINESE, "本人最高得分：%s", bestScore);
                historyScoreText.setText(hisScore);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            refreshScore();
        }

        //绑定三个播放按钮点击事件,绑定已录单词录音点击事件
        playState = 0;

        // The reference audio lives under filesDir/book<index>/audio. Only an existing, non-empty
        // regular file gets the path tag, the listener and the enabled state, and the auto-play
        // below checks that enabled state.
        String wordAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFile;
        File audioFile = new File(wordAudioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioIcon0.setTag(wordAudioPath);
            audioIcon0.setImageLevel(1);
            audioIcon0.setOnClickListener(audioClickListener);
            audioIcon0.setEnabled(true);
        } else {
            audioIcon0.setImageLevel(0);
            audioIcon0.setEnabled(false);
        }

        String answerAudioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFileAlt;
        File answerAudioFile = new File(answerAudioPath);
        if (answerAudioFile.exists() && answerAudioFile.isFile() && answerAudioFile.length() > 0) {
            audioIcon1.setTag(answerAudioPath);
            audioIcon1.setImageLevel(1);
            audioIcon1.setOnClickListener(audioClickListener);
            audioIcon1.setEnabled(true);
        } else {
            audioIcon1.setImageLevel(0);
            audioIcon1.setEnabled(false);
        }

        // The learner's recording is bookIndex_wordId.wav. Unlike the reference icons, its three
        // views always get the tag and the listener, even when the file is missing; a failed load
        // then goes through the click listener's IOException branch.
        String currentPlayRecord = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + MainApp.currentBook.currentBookIndex + "_" + currentWord.wordId + ".wav";
        File recAudio = new File(currentPlayRecord);
        if (recAudio.exists() && recAudio.isFile() && recAudio.length() > 0) {
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }
        playRecord.setTag(currentPlayRecord);
        playRecord.setOnClickListener(audioClickListener);
        playRecordText.setTag(currentPlayRecord);
        playRecordText.setOnClickListener(audioClickListener);
        playRecordIcon.setOnClickListener(audioClickListener);
        playRecordIcon.setTag(currentPlayRecord);
        record.setOnClickListener(new RecordClickListener());


        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Completion is handled the same way while paused, so playState and the player
                // are reset either way.
                if (mediaPlayer != null) {
                    // reset() returns the player to idle so the next tap can set a new source. The
                    // gate, icons and recordDone are restored, and the prompt is restored only if
                    // a score has already arrived.
                    mediaPlayer.reset();
                    playState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) updatePlayIcon(audioIcon0);
                    else if (lastClickedId == R.id.ivAudio1) updatePlayIcon(audioIcon1);
                    else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText)
                        updatePlayIcon(playRecordIcon);

                    recordDone = true;
                    if (scoreReady) {
                        String recordTip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                        recordText.setText(recordTip);
                    }
                }
            }
        });


        //进入时隐藏评分等信息
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // In studyMode 1 the first available reference recording plays automatically by calling
        // the listener directly. This relies on playState already being 0 and the player already
        // existing.
        if (MainApp.settings.studyMode == 1) {
            if (audioIcon0.isEnabled())
                audioClickListener.onClick(audioIcon0);
            else if (audioIcon1.isEnabled())
                audioClickListener.onClick(audioIcon1);
        }

    }
}
