/*
 * Gets the unit's sentences either from currentItem.m_textlist, which stays filled from an earlier
 * visit, or from reply 114. That reply fills the list and downloads any missing audio files while
 * a loading popup waits. playSentence loads a file and seeks to the sentence's start, and
 * startProgressTimer starts the player. Its timer alone decides when the sentence ends.
 * onPlayFinished then either queues the next sentence after readTime seconds or stops. recordState
 * lets only one of reading, recording and replay run at a time. After a recording, the buttons
 * reset only once both the replay has ended (recordStopped) and the score has come back
 * (recordFinished), whichever of the two happens last.
 */
package com.nordetor.mjgzyytbx.textbook;

import app.book.model.WordEntry;
import app.dialog.TextSettingsDialog;
import app.media.ApiRequestTask;
import app.media.AudioEvents;
import app.media.AudioScoreRequest;
import app.media.FileDownloadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.textbook.audio.PlaybackTask;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Reads a unit's text: its sentences (reply 114) with their audio, played in turn at the chosen
 * speed, shown in English, Chinese or both; the learner follows a sentence with a recording, which
 * PlaybackTask converts, sends for scoring and plays back.
 */
public class TextbookMain extends PhoneticFragment {
    /**
     * Captured when the fragment is constructed. Reply 114 stores the sentences on this unit
     * object, so a later visit to the same unit skips the request.
     */
    public final BookInfo.UnitInfo currentItem = MainApp.currentBook.currentUnit;
    /**
     * Set by showText to the same list as currentItem.m_textlist; it is null until then, which the
     * play and record listeners check for.
     */
    public ArrayList<WordEntry> wordList;
    /**
     * Index into wordList of the selected sentence; it picks the highlighted row, the recording's
     * sentence and where continuous reading goes next.
     */
    public int wordIndex;
    // The id of the current sentence; it names the sentence's recording.
    public int sentenceNumber;
    public String audioDir;
    public String recordDir;

    public Activity hostActivity;
    public TextView displayText, originalText, meaningText, scoreText;
    public View detailPanel, scorePanel;
    public ProgressBar progressBar;
    public int progress;
    public ListView textListView;
    public TextAdapter adapter;
    public ImageView playButton, recordButton, replayButton, activePlayButton;
    public ProgressBar loadingProgress;
    /**
     * Downloads queued by reply 114 and downloads finished; the loading popup closes once
     * audioDone reaches audioTotal.
     */
    public int audioTotal, audioDone;

    public MediaPlayer mediaPlayer;
    public String playingPath;
    /**
     * progressTimer ends a playback of a sentence or recording; recordTimer ends a recording.
     */
    public CountDownTimer progressTimer, recordTimer;
    /**
     * Holds only the delayed runnable that starts the next sentence;
     * removeCallbacksAndMessages(null) drops it whenever playback restarts or stops.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public AudioEvents recorder;
    // playing: the text is being read in turn (the play button shows pause)
    public boolean playing;
    // recordState: 0 idle, 1 recording, 2 converting, 3 playing the recording
    public int recordState;
    /**
     * recordFinished and recordStopped are cleared when recording starts; replay ending sets
     * recordStopped and a score or a manual replay sets recordFinished, and the buttons reset once
     * both are true.
     */
    public boolean recording, recordFinished, recordStopped;
    public boolean scoringEnabled = true;

    // The settings of TextSettingsDialog (YSMJFiles)
    public int speed, readTime, textMode;
    /**
     * When originalSound is false, playSentence plays the learner's own recording of a sentence
     * when one exists.
     */
    public boolean originalSound, showDetail, readContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity = activity;
        activity.setTitles(currentItem.unitname, "课文详解");

        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Speed is in tenths: 10 plays at 1.0x and 8 at 0.8x.
        speed = sp.getInt("TextSpeed", 10);
        // Seconds of pause between sentences, also added to the recording time.
        readTime = sp.getInt("ReadTime", 3);
        textMode = sp.getInt("ShowTextMode", 0);
        originalSound = sp.getBoolean("OriginalSound", true);
        showDetail = sp.getBoolean("ShowTextDetail", true);
        readContinue = sp.getBoolean("ReadTextContinue", true);

        // Per-book folders for downloaded sentence audio and for the learner's recordings; mkdirs
        // creates both before any download or recording writes into them.
        audioDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/audio/");
        recordDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/record/");
        new File(audioDir).mkdirs();
        new File(recordDir).mkdirs();

        detailPanel = rootView.findViewById(R.id.llDetail);
        displayText = rootView.findViewById(R.id.tvWorden);
        originalText = rootView.findViewById(R.id.tvOriginal);
        meaningText = rootView.findViewById(R.id.tvWordcn);
        scorePanel = rootView.findViewById(R.id.score_ll);
        scoreText = rootView.findViewById(R.id.tvScore);
        textListView = rootView.findViewById(R.id.lvTextlist);
        progressBar = rootView.findViewById(R.id.pbProgress);
        playButton = rootView.findViewById(R.id.ivPlay);
        recordButton = rootView.findViewById(R.id.ivRecord);
        replayButton = rootView.findViewById(R.id.ivPlayrecord);
        activePlayButton = playButton;
        // Level 1 is the record button's ready state, which resetRecordButtons restores;
        // startRecording sets it to 0.
        recordButton.setImageLevel(1);

        // One player serves the whole view's life: every playback calls reset() on it, and
        // onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        playButton.setOnClickListener(new PlayClickListener());
        recordButton.setOnClickListener(new TextbookPlayer());
        replayButton.setOnClickListener(new ReplayClickListener());
        rootView.findViewById(R.id.ivSettings).setOnClickListener(new SettingsClickListener());
        textListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are ignored while a recording is active or being replayed; otherwise
                // they start continuous reading from the tapped row.
                if (recordState != 0) return;
                playing = true;
                playButton.setImageResource(R.drawable.ic_pause_primary);
                playSentence(position);
            }
        });

        // Sentences already on the unit are shown at once; otherwise a loading popup stays up
        // until reply 114 and its downloads are done.
        if (currentItem.m_textlist != null && currentItem.m_textlist.size() > 0) {
            showText();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingProgress = popupView.findViewById(R.id.pbLoading);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new ApiRequestTask(activity).fetchDictationText(String.valueOf(114));
        }
    }

    @Override
    public void onAudioChunk(int type, String msg, JSONArray data, String extra, byte[] audio) {
        // 114: the unit's sentences, [id, sentence, translation, audio file, its URL, start s, end s]
        if (type != 114 || destroyed) return;
        // Names already in audioDir count as queued, so only missing files are downloaded. Each
        // newly queued name is added too, so sentences that share one audio file, each cut out by
        // its own start and end, fetch it only once.
        ArrayList<String> queued = CommonUtils.listFileNames(audioDir);
        audioTotal = 0;
        audioDone = 0;
        // With null data m_textlist is left unchanged, audioTotal stays 0 and the popup closes
        // below.
        if (data != null) {
            currentItem.m_textlist = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONArray row = data.optJSONArray(i);
                WordEntry entry = new WordEntry();
                entry.id = row.optInt(0, 0);
                entry.word = row.optString(1, "");
                entry.meaning = row.optString(2, "");
                entry.audio = row.optString(3, "");
                entry.link = row.optString(4, "");
                // Times come as strings in seconds, e.g. "12.5" becomes 12.5; parseDouble throws
                // on text that is not a number.
                entry.startTime = Double.parseDouble(row.optString(5, "0"));
                entry.endTime = Double.parseDouble(row.optString(6, "0"));
                entry.index = i;
                currentItem.m_textlist.add(entry);
                // A link of two characters or fewer counts as no link: nothing is downloaded, and
                // the sentence plays only if its file is already on disk.
                if (entry.link.length() > 2 && !queued.contains(entry.audio)) {
                    queued.add(entry.audio);
                    audioTotal++;
                    new FileDownloadTask(new AudioDownloadListener()).executeOnExecutor(ApiRequestTask.cachedExecutor,
                            entry.link, audioDir + entry.audio);
                }
            }
            showText();
        }
        loadingProgress.setMax(audioTotal);
        // If every file was already present, audioTotal is 0 and the popup closes here at once;
        // downloads that finished during the loop are caught here as well.
        if (audioDone >= audioTotal && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /** Counts the finished downloads; the waiting popup closes after the last one. */
    public class AudioDownloadListener implements FileDownloadTask.DownloadCallback {
        @Override
        public void onDownloadProgress(Integer... progress) {
        }

        @Override
        public void onDownloadFinished(String result) {
            // Counted even after the view is gone, so the count stays correct; only the UI updates
            // below are skipped.
            audioDone++;
            if (destroyed) return;
            loadingProgress.setProgress(audioDone);
            // With three files queued, the popup closes on the third finished download.
            if (audioDone >= audioTotal && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public void showText() {
        wordList = currentItem.m_textlist;
        // An empty reply gets no adapter, so the list stays empty, and the size checks in the play
        // and record listeners keep them idle.
        if (wordList.size() == 0) {
            Toast.makeText(getContext(), "本单元没有课文。", Toast.LENGTH_LONG).show();
            return;
        }
        adapter = new TextAdapter();
        textListView.setAdapter(adapter);
        // Sentence 0 is selected before the settings are applied; applySettings then refreshes the
        // adapter with the current display mode.
        selectSentence(0);
        applySettings();
    }

    /** Makes the sentence at index current: shown in the detail panel and recorded next. */
    public void selectSentence(int index) {
        wordIndex = index;
        WordEntry entry = wordList.get(index);
        // The sentence id, not its index, is what recordPath puts into the recording's file name.
        sentenceNumber = entry.id;
        originalText.setText(entry.word);
        // startRecording replaces displayText with a prompt; the next selectSentence restores the
        // sentence.
        displayText.setText(originalText.getText());
        meaningText.setText(entry.meaning);
        scorePanel.setVisibility(View.INVISIBLE);
        // The replay button is enabled (level 1) only if this sentence already has a .wav
        // recording.
        replayButton.setImageLevel(AppUtils.fileExists(recordPath() + ".wav") ? 1 : 0);
        if (adapter != null) adapter.notifyDataSetChanged();
        textListView.setSelection(index);
    }

    /** textMode: 1 English, 2 Chinese, otherwise both; showDetail shows the current sentence above the list. */
    public void applySettings() {
        detailPanel.setVisibility(showDetail ? View.VISIBLE : View.GONE);
        // textMode 2 hides the English and mode 1 hides the Chinese; any other value shows both,
        // here and in every list row.
        displayText.setVisibility(textMode == 2 ? View.GONE : View.VISIBLE);
        meaningText.setVisibility(textMode == 1 ? View.GONE : View.VISIBLE);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** recordDir + userId + "_" + sentence id, without extension. */
    public String recordPath() {
        // With userId 7 and sentence id 42 this gives recordDir + "7_42"; callers append ".wav".
        return AppUtils.appendIntAndString(new StringBuilder().append(recordDir).append(MainApp.settings.userId).append("_"),
                sentenceNumber, "");
    }

    /** Plays the sentence at index: the original audio's segment, or the learner's recording when the voice is set to it. */
    public void playSentence(int index) {
        // The pending next-sentence runnable and the old timer are cleared first; otherwise the
        // old timer's onFinish would cut the new sentence short.
        handler.removeCallbacksAndMessages(null);
        if (progressTimer != null) progressTimer.cancel();
        selectSentence(index);
        WordEntry entry = wordList.get(index);
        String path = audioDir + entry.audio;
        double start = entry.startTime, end = entry.endTime;
        // The learner's recording is played whole, since (0, 0) means the full file to
        // getPlayDuration.
        if (!originalSound && AppUtils.fileExists(recordPath() + ".wav")) {
            path = recordPath() + ".wav";
            start = 0.0;
            end = 0.0;
        }
        // A missing file also ends continuous reading, so the chain does not skip ahead silently.
        if (!AppUtils.fileExists(path)) {
            Toast.makeText(getContext(), "没有找到这句的录音。", Toast.LENGTH_SHORT).show();
            stopPlaying();
            return;
        }
        mediaPlayer.reset();
        try {
            playingPath = path;
            mediaPlayer.setDataSource(playingPath);
            // prepare() is synchronous, so the file is loaded before getDuration and seekTo are
            // used below.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M the speed setting is not applied, and getPlayDuration does not scale
            // the time either, so the two stay in step.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed / 10f));
        }
        // Seconds to milliseconds: a start of 12.5 seeks to 12500 ms.
        mediaPlayer.seekTo((int) (start * 1000));
        activePlayButton = playButton;
        startProgressTimer(getPlayDuration(start, end));
    }

    /** Milliseconds the loaded audio plays from start to end at the player's speed; (0, 0) is the whole file. */
    public long getPlayDuration(double start, double end) {
        long ms;
        // An end of 0 means "to the end of the file". Start 12.5 and end 15.0 give 2500 ms, and at
        // speed 0.8 that becomes 3125 ms; with no end, a 20000 ms file started at 0 plays 20000
        // ms.
        if (end > 0.001) {
            ms = Math.round((end - start) * 1000);
        } else {
            ms = mediaPlayer.getDuration() - Math.round(start * 1000);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ms = Math.round(ms / mediaPlayer.getPlaybackParams().getSpeed());
        }
        return ms;
    }

    /** Starts the loaded audio and drives the progress bar until durationMs has passed. */
    public void startProgressTimer(final long durationMs) {
        if (progressTimer != null) progressTimer.cancel();
        // The bar's maximum and progress are both in milliseconds of playback time.
        progressBar.setMax((int) durationMs);
        progress = 0;
        progressBar.setProgress(progress);
        // The player starts here, not in playSentence; it would run past the sentence's end time,
        // so only this timer's onFinish stops it.
        mediaPlayer.start();
        progressTimer = new CountDownTimer(durationMs, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed milliseconds; ticks come about every 50 ms.
                progress = (int) (durationMs - millisUntilFinished);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {
                progress = (int) durationMs;
                progressBar.setProgress(progress);
                onPlayFinished();
            }
        };
        progressTimer.start();
    }

    /** A sentence or a recording has played to its end. */
    public void onPlayFinished() {
        if (destroyed) return;
        // Pausing here stops the audio at the sentence's end instead of letting it run on into the
        // next sentence.
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        if (recordState == 3) {
            recordStopped = true;
            activePlayButton = playButton;
            // The buttons reset only if the score has already come back; otherwise ScoreCallback
            // resets them when it arrives.
            if (recordFinished) resetRecordButtons();
            return;
        }
        // Continuous reading stops after the last sentence, or when readContinue is off.
        if (playing && readContinue && wordIndex < wordList.size() - 1) {
            // The pause for reading the sentence aloud before the next one
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view may be gone, or reading stopped, when the
                    // delay runs out.
                    if (!destroyed && playing) playSentence(wordIndex + 1);
                }
            }, readTime * 1000L);
        } else {
            stopPlaying();
        }
    }

    public void stopPlaying() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
        if (progressTimer != null) progressTimer.cancel();
        // pause() rather than stop(), so the player is not left in the stopped state.
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        playButton.setImageResource(R.drawable.ic_bottom_play);
    }

    /** After a recording has been played back and scored (or converted): ready to record or replay again. */
    public void resetRecordButtons() {
        recordButton.setImageLevel(1);
        replayButton.setImageLevel(AppUtils.fileExists(recordPath() + ".wav") ? 1 : 0);
        recordState = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page stops reading; the destroyed check skips the player once onDestroyView
        // has released it.
        if (mediaPlayer != null && !destroyed) stopPlaying();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The handler and timers are cleared before the player is released, so no pending callback
        // starts the next sentence or a timer keeps running.
        handler.removeCallbacksAndMessages(null);
        if (progressTimer != null) progressTimer.cancel();
        if (recordTimer != null) recordTimer.cancel();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (mediaPlayer != null) {
            // Released but not set to null; the destroyed flag keeps later callbacks away from it.
            mediaPlayer.release();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class TextAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return wordList.size();
        }

        @Override
        public Object getItem(int position) {
            return wordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_textbook, parent, false);
            }
            WordEntry entry = wordList.get(position);
            TextView en = convertView.findViewById(R.id.tvShowen);
            TextView cn = convertView.findViewById(R.id.tvTxtcn);
            en.setText(entry.word);
            cn.setText(entry.meaning);
            en.setVisibility(textMode == 2 ? View.GONE : View.VISIBLE);
            cn.setVisibility(textMode == 1 ? View.GONE : View.VISIBLE);
            // Only the row at wordIndex gets the selected background; selectSentence redraws the
            // rows through notifyDataSetChanged.
            convertView.setBackgroundResource(position == wordIndex ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            return convertView;
        }
    }

    /** Reads the text in turn from the current sentence, or pauses it. */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing without sentences or while a recording is active or being replayed.
            if (wordList == null || wordList.size() == 0 || recordState != 0) return;
            if (playing) {
                stopPlaying();
                return;
            }
            playing = true;
            playButton.setImageResource(R.drawable.ic_pause_primary);
            // Reading resumes from the selected sentence, not from the first one.
            playSentence(wordIndex);
        }
    }

    /**
     * The record click handler: records the current sentence for its length/12 + ReadTime seconds
     * (a second tap stops early); PlaybackTask takes over when the recording is merged.
     */
    public class TextbookPlayer implements View.OnClickListener {
        /**
         * A reference to the enclosing fragment for whoever holds this listener, such as the
         * PlaybackTask created in startRecording.
         */
        public final TextbookMain outer = TextbookMain.this;

        @Override
        public void onClick(View v) {
            // A second tap while recording cancels the timer and runs its onFinish at once, which
            // stops the recorder and sets it to null.
            if (recordState == 1 && recordTimer != null) {
                recordTimer.cancel();
                recordTimer.onFinish();
                return;
            }
            if (wordList == null || wordList.size() == 0 || recordState != 0) return;
            // The microphone permission is requested with code 9; the recording starts only if the
            // first result is granted.
            activity.checkAndRequestPermissions(9, new BaseActivity.PermissionCallback() {
                @Override
                public void onResult(int requestCode, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording();
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        }

        public void startRecording() {
            // Checked again because the permission result may arrive after the view is gone or
            // another action has begun.
            if (destroyed || recordState != 0) return;
            stopPlaying();
            recordState = 1;
            recording = true;
            recordFinished = false;
            recordStopped = false;
            recordButton.setImageLevel(0);
            replayButton.setImageLevel(0);
            scorePanel.setVisibility(View.INVISIBLE);
            displayText.setText("正在录音，请跟读……");
            final String basePath = recordPath();
            String fileName = MainApp.settings.userId + "_" + sentenceNumber;
            // The recorder is a shared singleton instance, prepared with the base path and a
            // PlaybackTask for this sentence.
            recorder = AudioEvents.Holder.INSTANCE;
            recorder.prepare(basePath, new PlaybackTask(this, basePath, fileName));
            recorder.start(null);
            // A 36-character sentence with readTime 3 gets 36/12 + 3 = 6 s, i.e. 6000 ms; integer
            // division means sentences under 12 characters add nothing.
            final long recordMs = (wordList.get(wordIndex).word.length() / 12 + readTime) * 1000L;
            progressBar.setMax((int) recordMs);
            recordTimer = new CountDownTimer(recordMs, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    progressBar.setProgress((int) (recordMs - millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    // The null check and reset keep an early stop and a later timer end from
                    // stopping the recorder twice; recordState is left unchanged here.
                    if (recorder != null) {
                        recorder.stop();
                        recorder = null;
                    }
                }
            };
            recordTimer.start();
        }
    }

    /** Plays the learner's recording of the current sentence, or stops it while it plays. */
    public class ReplayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A tap during replay ends it early: the timer is cancelled and the normal end-of-play
            // path runs.
            if (recordState == 3) {
                if (progressTimer != null) progressTimer.cancel();
                onPlayFinished();
                return;
            }
            String wav = recordPath() + ".wav";
            // A recording can be replayed only when nothing else is active and its .wav file
            // exists.
            if (recordState != 0 || !AppUtils.fileExists(wav)) return;
            stopPlaying();
            mediaPlayer.reset();
            try {
                playingPath = wav;
                mediaPlayer.setDataSource(playingPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            recordState = 3;
            // A manual replay has no score pending, so recordFinished is set now and
            // onPlayFinished resets the buttons as soon as the replay ends.
            recordFinished = true;
            recordStopped = false;
            activePlayButton = replayButton;
            activePlayButton.setImageLevel(0);
            // (0, 0) plays the whole recording at the current speed.
            startProgressTimer(getPlayDuration(0.0, 0.0));
        }
    }

    /** The settings button and TextSettingsDialog's listener: OK (code 1) takes the new settings, Cancel (0) changes nothing. */
    public class SettingsClickListener implements View.OnClickListener, TextSettingsDialog.SettingsCallback {
        @Override
        public void onClick(View v) {
            TextSettingsDialog settings = new TextSettingsDialog(activity, this, speed, readTime, textMode, originalSound,
                    showDetail, readContinue);
            if (settings.dialog.getWindow() != null) {
                settings.dialog.getWindow().setContentView(settings.view);
                // The dialog takes 88% of the screen width, e.g. 950 px on a 1080 px screen.
                settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so it closes only through its buttons, which report a code back.
                settings.dialog.setCancelable(false);
                settings.dialog.show();
            }
        }

        public void onSettingsChanged(int code, int speed, int readTime, int textMode, boolean originalSound,
                                      boolean showDetail, boolean readContinue) {
            // The new values are kept in the fields only and are not written to YSMJFiles here; a
            // speed change applies from the next playSentence.
            if (code != 1) return;
            TextbookMain.this.speed = speed;
            TextbookMain.this.readTime = readTime;
            TextbookMain.this.textMode = textMode;
            TextbookMain.this.originalSound = originalSound;
            TextbookMain.this.showDetail = showDetail;
            TextbookMain.this.readContinue = readContinue;
            applySettings();
        }
    }

    /** The score of the current sentence's recording, shown with the server's comment, or the error message. */
    public class ScoreCallback implements AudioScoreRequest.ScoreCallback {
        @Override
        public void onScore(int status, String score, int fluency, String message) {
            if (destroyed) return;
            // Status 0 shows the score followed by "分" and the comment, e.g. "85分 " plus the
            // message.
            if (status == 0) {
                scoreText.setText(score + "分 " + message);
            } else {
                scoreText.setText(message);
            }
            recordFinished = true;
            // Resets the buttons now if the replay has already ended; otherwise onPlayFinished
            // does so when it ends.
            if (recordStopped) resetRecordButtons();
        }
    }
}
