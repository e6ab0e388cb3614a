/*
 * Runs an online word-dictation screen for the current unit. It fetches the unit's word list once,
 * downloads any missing audio into a per-book folder, and lets the learner replay each word while
 * spelling it on a shuffled letter panel. Interval, repeat count, shuffle, looping and speed are
 * read from shared preferences in onViewCreated and written back whenever a control changes.
 * Playback is a loop: playWord loads and starts the audio plus a PlayTimer sized to the clip, the
 * timer's onFinish picks the same or the next word, and a Handler posts that playWord after the
 * chosen interval. currentWord, repeatIndex, playTimer and handler are shared by these steps, so
 * each entry point cancels the pending timer and handler callbacks before starting anew.
 */
package com.nordetor.mjgzyytbx.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import app.book.model.PageItem;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordOnline extends PhoneticFragment {
    /**
     * Captured once when the fragment object is created, so later changes to the current unit do
     * not reach this screen; onViewCreated does nothing when it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    //时间间隔
    public int intervalSeconds;
    //重复次数
    public int repeatCount;
    //是否打乱顺序
    public boolean shuffleEnabled;
    //是否单词列表循环
    public boolean loop;
    //语速
    public int speed;
    //当前播放的单词
    public PageItem currentWord;
    //播放音频的计数器
    public int repeatIndex;
    //提供音频播放的UI定时器
    public PlayTimer playTimer;
    //播放单词列表音频的对象
    public MediaPlayer mediaPlayer;
    //间隔时间处理器
    public Handler handler;
    //单词列表的适配器
    public WordAdapter wordAdapter;
    //是否在列表中显示单词
    public boolean showText = false;
    //听写单词的内容，以下划线显示
    public String blanks;
    /**
     * Folder that holds this book's audio, built from the app files folder and the book index;
     * file names from the server are appended to it with no separator added.
     */
    public String audioDir;
    /**
     * Names already present in audioDir, extended as downloads are queued so the same file is not
     * fetched twice within one response.
     */
    public List<String> loadedFiles;

    //main_layout
    public TextView intervalLabel; // 间隔时间标签
    /**
     * Range 0 to 8, used directly as the number of seconds between plays.
     */
    public SeekBar intervalSeekBar; // 间隔时间滑动条
    public TextView repeatLabel; // 重复次数标签
    /**
     * Progress 0 to 4 maps to a repeat count of 1 to 5.
     */
    public SeekBar repeatSeekBar ; // 重复次数滑动条
    public Switch orderSwitch; // 打乱顺序开关
    public Switch loopSwitch; // 单词列表循环开关
    /**
     * Progress is speed minus 3, so progress 7 means speed 10, which plays at rate 1.0.
     */
    public SeekBar speedSeekBar ; // 朗读语速滑动条
    public TextView speedLabel; // 朗读语速标签
    public ListView wordList; // 单词列表
    public Button actionButton; // 播放按钮
    public TextView wordView; // 听写时的英文单词
    public LinearLayout letterContainer; // 字母选择容器

    //loading_popup_window
    public ProgressBar progressBar;
    /**
     * Number of downloads queued for the current response; completedCount counts finished ones,
     * and the loading popup closes when the second reaches the first.
     */
    public int totalCount;
    public int completedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTWordOnline";
        return inflater.inflate(R.layout.fragment_dtwordonline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returning before super.onViewCreated leaves the screen without listeners or a media
        // player when there is no current unit.
        if (unitInfo == null) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("", "单词在线听写");
        // Records this unit's name as the last one studied, keyed by the activity's mode.
        AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putString("ItemStudied" + activity.mode, unitInfo.unitname + "").apply();
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "";
        loadedFiles = CommonUtils.listFileNames(audioDir);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        intervalLabel = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatLabel = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedLabel = rootView.findViewById(R.id.tvSpeed);
        wordList = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);
        Button showTextButton = rootView.findViewById(R.id.btSpy);
        wordView = rootView.findViewById(R.id.tvWorden);
        letterContainer = rootView.findViewById(R.id.llLetters);
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button backspaceButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);

        clearButton.setText("");
        okButton.setText("");
        backspaceButton.setText("");

        // Defaults when nothing is saved yet: a 6-second interval, 3 repeats, original order, no
        // looping and speed 10, which is normal rate.
        SharedPreferences savedSettings = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        intervalSeconds = savedSettings.getInt("DTWordOnlineInterval", 6);
        repeatCount = savedSettings.getInt("DTWordOnlineRepeat", 3);
        shuffleEnabled = savedSettings.getBoolean("DTWordOnlineDisturb", false);
        loop = savedSettings.getBoolean("DTWordOnlineLoop", false);
        speed = savedSettings.getInt("DTWordOnlineSpeed", 10);

        intervalSeekBar.setMax(8);
        intervalSeekBar.setProgress(intervalSeconds);
        intervalLabel.setText(String.format(Locale.getDefault(), "", intervalSeconds));

        repeatSeekBar.setMax(4);
        // Stored counts start at 1 while the bar starts at 0, hence the minus one; a count of 3
        // shows as progress 2.
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "", repeatCount));

        orderSwitch.setChecked(shuffleEnabled);
        loopSwitch.setChecked(loop);

        // Speed 10 becomes progress 7; the label shows speed divided by ten, so 10 prints as 1.0,
        // and the branches below pick a suffix by band: below 6, below 8, below 10, exactly 10,
        // below 13, below 16, and 16 or more.
        speedSeekBar.setProgress(speed - 3);
        String speedText = String.format(Locale.CHINESE, "", speed / 10.0);
        if (speed < 6) {
            speedText += "";
        } else if (speed < 8) {
            speedText += "";
        } else if (speed < 10) {
            speedText += "";
        } else if (speed == 10) {
            speedText += "";
        } else if (speed < 13) {
            speedText += "";
        } else if (speed < 16) {
            speedText += "";
        } else {
            speedText += "";
        }
        speedLabel.setText(speedText);

        // A cached list is reused; otherwise a loading popup with a progress bar is shown and the
        // list is requested for this unit with command code 33, the code onAudioChunk checks
        // before it fills m_dtwordlist.
        if (unitInfo.m_dtwordlist == null || unitInfo.m_dtwordlist.size() <= 0) {
            // 加载单词列表并显示进度
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupView = View.inflate(requireActivity(), R.layout.popwindow_loading, null);
            progressBar = popupView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 创建 ApiRequestTask 实例
            ApiRequestTask task = new ApiRequestTask(this.activity);
            // 调用 fetchDictationWords 方法
            task.fetchDictationWords(String.valueOf(33), String.valueOf(MainApp.currentBook.currentUnit._id));
        } else {
            updateWordList();
        }

        // repeatIndex starts at 0 so the first play of a word uses its main audio file.
        repeatIndex = 0;
        tvTitle.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        actionButton.setText("");
        speedSeekBar.setProgress(speed - 3);
        speedLabel.setText(String.format(Locale.CHINESE, "", speed / 10.0) +
                (speed < 6 ? "" : (speed < 8 ? "" : (speed < 10 ? "" : (speed == 10 ? "" : (speed < 13 ? "" : (speed < 16 ? "" : ""))))))
        );

        // One player serves the whole screen; playWord resets and reuses it for each clip and
        // onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // While paused, a finished clip leaves the playing mark in place.
                if (paused)
                    return;
                // Clears the playing mark so the row's icon hides on refresh; the timer, not this
                // listener, decides what plays next.
                if (currentWord != null) {
                    currentWord.playing = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Forgetting currentWord after an error makes the next press of the play button
                // start again from the first word. Returning false reports the error as unhandled,
                // which makes MediaPlayer call the completion listener too.
                if (currentWord != null) {
                    currentWord.playing = false;
                    currentWord = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label carries the play or stop state: playWord sets one label and
                // stopPlayback or the end of the list sets the other, and this comparison picks
                // between restarting from the current word, or from position 0 when none is set,
                // and stopping.
                if (actionButton.getText().toString().equals("")) {
                    repeatIndex = 0;
                    // 从当前单词开始重新播放
                    playWord(DtWordOnline.this, currentWord == null ? 0 : currentWord.index, true);
                } else {
                    stopPlayback(DtWordOnline.this);
                }
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a real change plays the click and saves; the new interval takes effect at
                // the next scheduled gap.
                if (intervalSeconds != progress) {
                    activity.playClick();
                    String text = String.format(Locale.CHINESE, "", progress);
                    intervalLabel.setText(text);
                    intervalSeconds = progress;
                    AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putInt("DTWordOnlineInterval", intervalSeconds).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is shifted by one to become the count, so progress 0 means each word
                // plays once.
                progress++;
                // A new count takes effect at the next timer finish, when repeatIndex is compared
                // against it.
                if (progress != repeatCount) {
                    activity.playClick();
                    String text = String.format(Locale.CHINESE, "", progress);
                    repeatLabel.setText(text);
                    repeatCount = progress;
                    AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putInt("DTWordOnlineRepeat", repeatCount).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        loopSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Looping is read by PlayTimer only at the end of the list, so a change applies
                // without restarting playback.
                if (loop != isChecked) {
                    activity.playClick();
                    loop = isChecked;
                    AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putBoolean("DTWordOnlineLoop", loop).apply();
                }
            }
        });

        orderSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (shuffleEnabled != isChecked) {
                    activity.playClick();
                    // Playback is stopped first because updateWordList renumbers every word's
                    // index and drops currentWord, which would leave the running timer pointing at
                    // a stale position.
                    stopPlayback(DtWordOnline.this);
                    shuffleEnabled = isChecked;
                    AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putBoolean("DTWordOnlineDisturb", shuffleEnabled).apply();
                    updateWordList();
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move saves at once without a change check; the new rate is applied by
                // playWord the next time a clip starts, not to the clip already playing.
                speed = progress + 3;
                String speedText = String.format(Locale.CHINESE, "", speed / 10.0);
                if (speed < 6) {
                    speedText += "";
                } else if (speed < 8) {
                    speedText += "";
                } else if (speed < 10) {
                    speedText += "";
                } else if (speed == 10) {
                    speedText += "";
                } else if (speed < 13) {
                    speedText += "";
                } else if (speed < 16) {
                    speedText += "";
                } else {
                    speedText += "";
                }
                speedLabel.setText(speedText);
                AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE).putInt("DTWordOnlineSpeed", speed).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        showTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label toggles showText, which decides in WordAdapter.getView whether each
                // row also shows the word itself; refreshing the adapter redraws the rows.
                if (showTextButton.getText().toString().equals("")) {
                    showTextButton.setText("");
                    showText = true;
                } else {
                    showTextButton.setText("");
                    showText = false;
                }
                if (wordAdapter != null) {
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });

        // One listener instance serves the three answer buttons and tells them apart by their
        // label text.
        ActionTouchListener actionButtonListener = new ActionTouchListener();
        clearButton.setOnTouchListener(actionButtonListener);
        backspaceButton.setOnTouchListener(actionButtonListener);
        okButton.setOnTouchListener(actionButtonListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
        // The popup belongs to the activity window, so it is dismissed here rather than left on
        // screen after the fragment is gone.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }
        // Removing the handler's callbacks keeps a playWord already posted for after the interval
        // from running once the player is released below.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public void onAudioChunk(int cmd_code, String package_id, JSONArray data, String fileName, byte[] fileCache) {
        // Only responses with command code 33, the one requested in onViewCreated, are handled;
        // the counters reset so the progress bar tracks only this response's downloads.
        if (cmd_code == 33) {
            this.totalCount = 0;
            this.completedCount = 0;
            this.progressBar.setProgress(0);
            if (data != null) {
                // Each row is a JSON array of eight positions: word, meaning, phonetic, main audio
                // name, its link, alternate audio name, its link, and a word type; missing entries
                // default to empty text or type 0.
                unitInfo.m_dtwordlist = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // 获取每一个 JSONArray
                    JSONArray wordEntry = data.optJSONArray(i);
                    // 提取每个字段的值
                    String engword = wordEntry.optString(0, ""); // 英文单词
                    String chnword = wordEntry.optString(1, ""); // 中文释义
                    String uk_yinbiao = wordEntry.optString(2, ""); // 音标
                    String audio = wordEntry.optString(3, ""); // 音频
                    String uk_audioLink = wordEntry.optString(4, ""); // 音频链接
                    String audio1 = wordEntry.optString(5, ""); // 备选音频
                    String us_audioLink = wordEntry.optString(6, ""); // 备选音频链接
                    int type = wordEntry.optInt(7, 0);
                    PageItem _pageItem = new PageItem();
                    _pageItem.text = engword;
                    _pageItem.content = chnword;
                    _pageItem.phonetic = uk_yinbiao;
                    _pageItem.audioName = audio;
                    _pageItem.altAudioName = audio1;
                    _pageItem.wordType = type;
                    unitInfo.m_dtwordlist.add(_pageItem);
                    // A download is queued only when the link is longer than two characters, the
                    // file is not already known, and its name resolves inside audioDir; the name
                    // is added to loadedFiles right away so a repeat in the same response is
                    // skipped.
                    if (uk_audioLink.length() > 2 && !loadedFiles.contains(audio) && isInAudioDir(audio)) {
                        downloadAudio(uk_audioLink, audioDir + audio);
                        loadedFiles.add(audio);
                    }
                    if (us_audioLink.length() > 2 && !loadedFiles.contains(audio1) && isInAudioDir(audio1)) {
                        downloadAudio(us_audioLink, audioDir + audio1);
                        loadedFiles.add(audio1);
                    }
                }
                updateWordList();
            }
            // downloadAudio raised totalCount for each queued file, so the bar's maximum is set
            // after the loop; when nothing was queued both counts are 0 and the popup closes here.
            progressBar.setMax(totalCount);
            if (completedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    //播放指定位置的单词，isFirst 为 true 时重建答案空格和字母面板
    public static void playWord(DtWordOnline dtWordOnline, int index, boolean isFirst) {
        // Out-of-range positions and a missing adapter are ignored; index is a position in
        // wordAdapter.words, which equals each item's index field after updateWordList.
        if (index < 0 || dtWordOnline.wordAdapter == null || dtWordOnline.wordAdapter.words == null || index > dtWordOnline.wordAdapter.words.size() - 1)
            return;
        boolean playSuccess = true;
        PageItem word = dtWordOnline.wordAdapter.words.get(index);
        if (word == null || dtWordOnline.mediaPlayer == null)
            return;
        // Cancelling the timer and pending handler callbacks first keeps a previous sequence from
        // firing on top of this one.
        if (dtWordOnline.playTimer != null) {
            dtWordOnline.playTimer.cancel();
            dtWordOnline.playTimer = null;
        }
        if (dtWordOnline.handler != null) {
            dtWordOnline.handler.removeCallbacksAndMessages(null);
        }
        // The previous word's row, if on screen, is restyled as idle before currentWord moves.
        if (dtWordOnline.currentWord != null) {
            View outView = dtWordOnline.getItemView(dtWordOnline.wordList, dtWordOnline.currentWord.index);
            if (outView != null) {
                AppUtils.styleView(outView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            dtWordOnline.currentWord.playing = false;
        }
        dtWordOnline.currentWord = word;
        // isFirst is true for a fresh word and false for a repeat scheduled by PlayTimer, so a
        // repeat keeps what the learner has already typed.
        if (isFirst) {
            //首次播放时，显示答案空格，并把打乱后的候选字母排列在字母面板中
            dtWordOnline.letterContainer.removeAllViews();
            dtWordOnline.blanks = "";
            // Each character adds one blank followed by a space, so character i sits at offset i*2
            // of the answer text and a five-letter word gives ten characters; the word's distinct
            // characters become the first letters of the panel.
            int length = dtWordOnline.currentWord.text.length();
            if (length > 0) {
                StringBuilder blankBuilder = new StringBuilder();
                List<String> letters = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    blankBuilder.append("_ ");
                    String letter = dtWordOnline.currentWord.text.substring(i, i + 1);
                    if (!letters.contains(letter))
                        letters.add(letter);
                }
                dtWordOnline.blanks = blankBuilder.toString();
                // dictionaryMode extra letters are wanted beyond the distinct ones; for apple, 4
                // distinct letters and a dictionaryMode of 3 give a target of 7. If the target
                // stays under 26 minus dictionaryMode, random distinct lowercase letters are added
                // until it is reached; otherwise every lowercase letter not yet present is added.
                int otherLetterCount = (MainApp.currentBook.dictionaryMode + letters.size());
                if (otherLetterCount < 26 - MainApp.currentBook.dictionaryMode) {
                    while (letters.size() < otherLetterCount) {
                        String letter = String.valueOf((char) (Math.random() * 26 + 'a'));
                        if (!letters.contains(letter))
                            letters.add(letter);
                    }
                } else {
                    for (int i = 0; i < 26; i++) {
                        String letter = String.valueOf((char) ('a' + i));
                        if (!letters.contains(letter))
                            letters.add(letter);
                    }
                }
                // Shuffling keeps the word's own letters from appearing in spelling order.
                Collections.shuffle(letters);
                // Each cell is 44dp plus a 1dp margin on each side, and lineCount is how many
                // cells fit in the screen width less 12dp on each side. rowCount and columnCount
                // then spread the letters evenly: 10 letters with room for 7 give 2 rows of 5
                // rather than 7 and 3.
                int size = dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44) +
                        2 * dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                int lineCount = (MainApp.screenWidth - 2 * dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / size;
                int rowCount = (int) Math.ceil(letters.size() / (double) lineCount);
                int columnCount = (int) Math.ceil(letters.size() / (double) rowCount);
                // One LetterTouchListener serves every tile.
                LetterTouchListener touchListener = dtWordOnline.new LetterTouchListener();
                LinearLayout row = null;
                for (int i = 0; i < letters.size(); i++) {
                    // A new row starts every columnCount letters, so row is always set before the
                    // first letter is added.
                    if (i % columnCount == 0) {
                        row = new LinearLayout(dtWordOnline.activity);
                        LinearLayout.LayoutParams rowParams = AppUtils.createLinearParams(row, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        row.setLayoutParams(rowParams);
                        dtWordOnline.letterContainer.addView(row);
                    }
                    TextView letterView = new TextView(dtWordOnline.activity);
                    letterView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44), dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                    letterParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    letterParams.setMargins(dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), dtWordOnline.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    letterView.setLayoutParams(letterParams);
                    letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    letterView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letterView.setText(letters.get(i));
                    letterView.setTextColor(dtWordOnline.getResources().getColor(R.color.colorLightBlack));
                    letterView.setBackgroundResource(R.drawable.gradual_blue);
                    letterView.setOnTouchListener(touchListener);
                    row.addView(letterView);
                }
            }
            dtWordOnline.wordView.setText(dtWordOnline.blanks);
        }
        // The new row is highlighted and its play icon shown if it is on screen; rows scrolled in
        // later get the same look from getView through currentWord and the playing flag.
        View itemView = dtWordOnline.getItemView(dtWordOnline.wordList, dtWordOnline.currentWord.index);
        if (itemView != null) {
            AppUtils.styleView(itemView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        dtWordOnline.currentWord.playing = true;
        String audioFileName;
        // Even passes use the main audio and odd passes use the alternate audio when there is one,
        // so with 3 repeats a word plays main, alternate, main.
        if (dtWordOnline.repeatIndex % 2 == 0) {
            audioFileName = dtWordOnline.audioDir + word.audioName;
        } else {
            //如果此单词有备选音频，则按备选音频播放
            if (!TextUtils.isEmpty(word.altAudioName)) {
                audioFileName = dtWordOnline.audioDir + word.altAudioName;
            } else {
                audioFileName = dtWordOnline.audioDir + word.audioName;
                //如果此单词只有一个音频，则重复播放此音频
            }
        }
        // reset clears the clip loaded before so setDataSource can take a new one; a missing file
        // or a prepare failure leaves playSuccess false and nothing starts.
        if (AppUtils.fileExists(audioFileName)) {
            dtWordOnline.mediaPlayer.reset();
            try {
                dtWordOnline.mediaPlayer.setDataSource(audioFileName);
                dtWordOnline.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                playSuccess = false;
            }
        } else {
            //如果音频文件不存在，那么播放失败
            playSuccess = false;
        }
        if (playSuccess) {
            // Playback speed can only be set from API level 23, and is changed only when it
            // differs from speed/10 by more than 0.01; speed 15 plays at 1.5 times.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Math.abs(dtWordOnline.mediaPlayer.getPlaybackParams().getSpeed() - dtWordOnline.speed / 10f) > 0.01) {
                dtWordOnline.mediaPlayer.setPlaybackParams(dtWordOnline.mediaPlayer.getPlaybackParams().setSpeed(dtWordOnline.speed / 10f));
            }
            dtWordOnline.mediaPlayer.start();
        }
        //开始计时，计时结束后重复播放或播放下一个单词
        dtWordOnline.playTimer = dtWordOnline.new PlayTimer(10 * dtWordOnline.mediaPlayer.getDuration() / dtWordOnline.speed, 17);
        dtWordOnline.playTimer.start();
        //当前单词不在可见范围内时，滚动单词列表
        if (dtWordOnline.currentWord.index < dtWordOnline.wordList.getFirstVisiblePosition() || dtWordOnline.currentWord.index > dtWordOnline.wordList.getLastVisiblePosition()) {
            dtWordOnline.wordList.requestFocusFromTouch();
            dtWordOnline.wordList.setSelection(dtWordOnline.currentWord.index);
        }
        // Sets the label that the play button's click reads as playing.
        dtWordOnline.actionButton.setText("");
    }

    public static void stopPlayback(DtWordOnline dtWordOnline) {
        // 停止播放
        if (dtWordOnline.activity.isFinishing() || dtWordOnline.paused || dtWordOnline.mediaPlayer == null)
            return;
        if (dtWordOnline.playTimer != null) {
            dtWordOnline.playTimer.cancel();
            dtWordOnline.playTimer = null;
        }
        if (dtWordOnline.handler != null) {
            dtWordOnline.handler.removeCallbacksAndMessages(null);
        }
        if (dtWordOnline.currentWord != null) {
            dtWordOnline.currentWord.playing = false;
            View lastView = dtWordOnline.getItemView(dtWordOnline.wordList, dtWordOnline.currentWord.index);
            if (lastView != null) {
                View playImageView = lastView.findViewById(R.id.ivclickplay);
                playImageView.setVisibility(View.GONE);
            }
        }
        if (dtWordOnline.mediaPlayer.isPlaying()) {
            // The player is paused rather than reset, and repeatIndex is left as is; the play
            // button sets it back to 0 before replaying.
            dtWordOnline.mediaPlayer.pause();
        }
        dtWordOnline.actionButton.setText("");
    }

    // 根据 index 获取 ListView 中对应位置的 View
    public View getItemView(ListView listView, int position) {
        // Only rows on screen exist as children and child 0 is the first visible position, so
        // position 12 with the first visible at 10 gives child 2; off-screen positions give null.
        if (listView == null) {
            return null;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            // 表示 View 不在屏幕上，返回 null
            return null;
        }

        // 返回对应位置的 View
        return listView.getChildAt(position - firstVisiblePosition);
    }

    /**
     * Each tile shows a darker background while pressed and returns to normal on release or
     * cancel; on release its letter fills the first blank.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                v.setBackgroundResource(R.drawable.gradual_blue);
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String wordText = wordView.getText().toString();
                // The blank's underscore at index is replaced and the space after it kept, so a
                // tapped b turns "a _ _ " into "a b _ ". With no blank left the wrong sound plays
                // instead.
                int index = wordText.indexOf("_ ");
                if (index > -1) {
                    activity.playClick();
                    String letter = ((TextView) v).getText().toString();
                    wordText = wordText.substring(0, index) + letter + wordText.substring(index + 1);
                    wordView.setText(wordText);
                } else
                    activity.playWrong();
            }
            // Returning true consumes the whole gesture, so the tile receives ACTION_UP after its
            // ACTION_DOWN.
            return true;
        }
    }

    /**
     * On release the button's label selects clear, delete or confirm; nothing happens while no
     * word is selected.
     */
    public class ActionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (currentWord == null)
                    return false;
                String buttonText = ((Button) v).getText().toString();
                switch (buttonText) {
                    // Clearing restores the blanks built in playWord for the current word.
                    case "清空":
                        activity.playClick();
                        wordView.setText(blanks);
                        break;
                    case "删除":
                        activity.playClick();
                        String wordText = wordView.getText().toString();
                        // Deleting empties the slot just before the first blank: "a b _ " gives
                        // index 4 and becomes "a _ _ ". When every slot is filled (index -1) the
                        // last letter is replaced, so "a b " becomes "a _ "; when nothing is
                        // filled (index 0) the last blank is rewritten as a blank and the text is
                        // unchanged.
                        int index = wordText.indexOf("_ ");
                        if (index >= 2) {
                            wordText = wordText.substring(0, index - 2) + "_ " + wordText.substring(index);
                        } else
                            wordText = wordText.substring(0, wordText.length() - 2) + "_ ";
                        wordView.setText(wordText);
                        break;
                    case "确定":
                        activity.playClick();
                        String inputWord = currentWord.text;
                        String txtWord = wordView.getText().toString();
                        SpannableString spannableString = new SpannableString(txtWord);
                        // Each letter of the word is compared, ignoring case, with the character
                        // at offset i*2 of the answer, and that character with its trailing space
                        // turns green when equal and red otherwise; an unfilled blank counts as
                        // wrong.
                        for (int i = 0; i < inputWord.length(); i++) {
                            String firstWord = inputWord.substring(i, i + 1);
                            String secondWord = txtWord.substring(i * 2, i * 2 + 1);
                            ForegroundColorSpan colorSpan = firstWord.toLowerCase().equals(secondWord.toLowerCase()) ?
                                    new ForegroundColorSpan(Color.GREEN) :
                                    new ForegroundColorSpan(Color.RED);
                            spannableString.setSpan(colorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordView.setText(spannableString);
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Counts down one clip's play time; only onFinish acts.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // A finish while paused is ignored; a null playTimer means playback was stopped or
            // restarted since this countdown began.
            if (paused)
                return;
            if (playTimer == null)
                return;
            // Clearing playTimer marks this countdown as spent before the next play is scheduled.
            playTimer = null;
            if (DtWordOnline.this.handler != null) {
                DtWordOnline.this.handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || paused)
                return;
            if (mediaPlayer == null)
                return;
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            if (currentWord == null)
                return;
            int next = -1;
            boolean isReset = true;
            // repeatIndex counts passes of the current word; with repeatCount 3 the word plays for
            // repeatIndex 0, 1 and 2, then moves on.
            repeatIndex++;
            if (repeatIndex >= repeatCount) {
                //如果单词已经重复播放完成，取消播放中的状态显示
                repeatIndex = 0;
                // After the last word the list wraps to position 0 when looping is on; otherwise
                // next stays -1 and the sequence ends.
                next = currentWord.index >= wordAdapter.words.size() - 1 ? (loop ? 0 : -1) : currentWord.index + 1;
                currentWord.playing = false;
                View mView = getItemView(wordList, currentWord.index);
                if (mView != null) {
                    View childView = mView.findViewById(R.id.ivclickplay);
                    childView.setVisibility(View.GONE);
                }
            } else {
                next = currentWord.index;
                // A repeat keeps the same word and passes isReset false so the typed answer
                // survives.
                isReset = false;
            }
            if (next >= 0) {
                // A fresh Handler carries the delayed play so stopPlayback, playWord and onDestroy
                // can drop it with removeCallbacksAndMessages; an interval of 0 plays the next
                // clip at once. The final copies exist because the Runnable can only capture
                // effectively final locals.
                DtWordOnline.this.handler = new Handler();
                int finalNext = next;
                boolean finalIsReset = isReset;
                DtWordOnline.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWord(DtWordOnline.this, finalNext, finalIsReset);
                    }
                }, DtWordOnline.this.intervalSeconds * 1000);
            } else {
                // At the end of the list without looping, the row goes back to idle, currentWord
                // is cleared so the next press starts from position 0, and the button label
                // returns to its idle form.
                View lastView = getItemView(wordList, currentWord.index);
                if (lastView != null)
                    AppUtils.styleView(lastView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentWord.playing = false;
                currentWord = null;
                actionButton.setText("");
            }
        }
    }

    /**
     * Binds the filtered word list to the ListView rows; positions here are the items' index
     * values.
     */
    public class WordAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<PageItem> words; // 数据源

        public WordAdapter(Context context, ArrayList<PageItem> words) {
            this.words = words;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return words.size(); // 数据长度
        }

        @Override
        public Object getItem(int position) {
            return words.get(position); // 数据项
        }

        @Override
        public long getItemId(int position) {
            return position; // 项的 ID
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.englishText = convertView.findViewById(R.id.tvShowen);
                holder.chineseText = convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so every field is set each time: the background by whether the
            // row holds currentWord and the play icon by the item's playing flag. The first text
            // view shows the item's content, its meaning, and the word itself appears in the
            // second only while showText is on, keeping it hidden during dictation.
            PageItem item = words.get(position);
            convertView.setBackgroundResource(currentWord != null && item.index == currentWord.index ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.englishText.setText(item.content);
            if (showText) {
                holder.chineseText.setText(item.text);
                holder.chineseText.setVisibility(View.VISIBLE);
            } else
                holder.chineseText.setVisibility(View.GONE);

            holder.playIcon.setVisibility(item.playing ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * Caches the row's views in the tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView chineseText;
        }
    }

    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Clicking a row restarts the pass count and rebuilds the answer for that word.
            repeatIndex = 0;
            // 从点击的单词开始播放
            playWord(DtWordOnline.this, pos, true);
        }
    }

    public final void updateWordList() {
        // Keeps only words whose type is enabled in the unit's m_wordtype bits: type 0 needs bit
        // 1, type 1 bit 2, type 3 bit 4 and type 5 bit 8, so m_wordtype 5 keeps types 0 and 3 and
        // any other type is dropped.
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            ArrayList<PageItem> temp = unitInfo.m_dtwordlist;
            ArrayList<PageItem> words = new ArrayList<PageItem>();
            for (PageItem item : temp) {
                if ((item.wordType == 0 && (unitInfo.m_wordtype & 1) > 0) ||
                        (item.wordType == 1 && (unitInfo.m_wordtype & 2) > 0) ||
                        (item.wordType == 3 && (unitInfo.m_wordtype & 4) > 0) ||
                        (item.wordType == 5 && (unitInfo.m_wordtype & 8) > 0)) {
                    words.add(item);
                }
            }
            // currentWord is dropped and every index rewritten to the item's new position after
            // the optional shuffle, so index matches adapter and ListView positions; the items are
            // the same objects as in m_dtwordlist, so their index and playing fields change there
            // too. With no matching word the old adapter stays and a toast is shown.
            if (words.size() > 0) {
                if (currentWord != null) {
                    currentWord.playing = false;
                    currentWord = null;
                }
                if (shuffleEnabled) {
                    Collections.shuffle(words);
                }
                for (int i = 0; i < words.size(); i++) {
                    words.get(i).index = i;
                    words.get(i).playing = false;
                }
                wordAdapter = new WordAdapter(requireActivity(), words);
                wordList.setAdapter(wordAdapter);
                wordList.setOnItemClickListener(new WordItemClickListener());
            } else
                Toast.makeText(requireActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(requireActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
    }

    // 判断音频文件路径是否位于音频目录中
    private boolean isInAudioDir(String fileName) {
        try {
            // Both paths are made canonical, which resolves any ".." parts. The target must start
            // with the folder's path and sit directly in the folder or its parent; since names are
            // joined without a separator, a name with no leading slash lands beside the folder as
            // a file whose name begins with the folder's name, which the parent check admits. A
            // resolution failure counts as outside.
            File base = new File(audioDir).getCanonicalFile();
            File target = new File(audioDir + fileName).getCanonicalFile();
            File parent = target.getParentFile();
            File baseParent = base.getParentFile();
            return target.getPath().startsWith(base.getPath())
                    && (base.equals(parent) || (baseParent != null && baseParent.equals(parent)));
        } catch (IOException e) {
            return false;
        }
    }

    // 下载音频文件，并在完成后更新加载进度
    public final void downloadAudio(String audioLink, String targetPath) {
        // totalCount rises before the task runs so onAudioChunk can set the bar's maximum once all
        // downloads are queued. Each finish raises completedCount and advances the bar, and the
        // popup closes when it reaches totalCount.
        totalCount++;
        FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Integer... values) {
            }

            @Override
            public void onDownloadFinished(String targetPath) {
                completedCount++;
                progressBar.setProgress(completedCount);
                if (completedCount >= totalCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }
        });
        // Downloads run on ApiRequestTask's shared executor, with the link and the target path as
        // arguments.
        downloadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, audioLink, targetPath);
    }
}
