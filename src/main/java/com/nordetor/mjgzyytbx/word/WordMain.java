/*
 * Shows one word of the current unit: the word, meaning, phonetic, stars, two audio icons, an
 * optional video or image, example sentences and several optional detail sections. onViewCreated
 * builds all of it from wordList at unit.StudyingIndex. Moving to another word changes
 * StudyingIndex and navigates to R.id.id_wordmain again, so each word gets a freshly built page
 * rather than an in-place update. Word audio, example audio and auto-next playback all go through
 * mediaPlayer, whose completion listener runs playCallback to chain a spelled-letter clip into the
 * word audio. In study mode 3 with auto-next on, ProgressTicker polls every 100 ms, replays the
 * audio and then advances by itself, while replies to the add-to-book, similar-word and word-group
 * requests come back through onAudioChunk under call types 72, 73 and 74, the numbers those
 * requests are sent with.
 */
package com.nordetor.mjgzyytbx.word;

import app.util.AppUtils;
import app.word.audio.FilePlayTask;
import app.book.model.BookDetail;
import app.dialog.InfoDialog;
import app.dialog.WordSettingsDialog;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.media.ResourceTables;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordMain extends PhoneticFragment {

    /**
     * Set only while a spelled-letter clip is queued. The mediaPlayer completion listener calls
     * it, and it clears itself before starting the word audio, so a later completion does not
     * replay the word.
     */
    public PlayCallback playCallback;
    /**
     * Both are read once, when the fragment object is constructed, so later changes to
     * MainApp.currentBook.currentUnit do not reach this instance; the list must not be empty,
     * because onViewCreated reads the entry at StudyingIndex after clamping it to zero.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList = unit.m_wordlist;
    public BookDetail currentWord;
    /**
     * Created in onViewCreated, then stopped, released and set to null in onDestroyView. The click
     * handlers return early when it is null.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Id of the view whose audio was started last. The prepared and completion listeners and the
     * stop branch of AudioClickListener look it up to reset that icon.
     */
    public int audioViewId;
    /**
     * Full paths built from the word's audioFile and audioFileAlt. They are assigned before the
     * existence check, so they can name a missing file. ProgressTicker alternates between them.
     */
    public String audioPath, audioPath2;
    public TextView wordText;
    public Button prevButton, nextButton;
    public CustomVideoView videoView;
    public TextView playVideoText;
    public ImageView wordImage;
    public ProgressBar progressBar;
    /**
     * Tag returned by addWordToBook. onAudioChunk drops any type-72 reply whose tag differs, so
     * only the reply to the latest add request shows a toast.
     */
    public String pendingRequestTag;
    /**
     * playCount counts auto-next plays started for this word, and its parity picks the audio path.
     * A non-zero pauseFlag holds the ticker. groupIndex records which word-group row was tapped,
     * so the type-74 reply can pick the matching piece.
     */
    public int playCount, pauseFlag, groupIndex;
    /**
     * Video position captured in onPause. Zero makes onResume skip the seek, and onViewCreated
     * resets it to zero for each new page.
     */
    public int savedPosition;
    public ProgressTicker progressTicker;
    public Handler progressHandler;
    /**
     * Contents of Letter.data, or null when that file is missing, empty or unreadable; null turns
     * spelled-letter playback off.
     */
    public byte[] letterData;

    /**
     * audioReady is false while a spelled-letter clip is being built or played, and
     * AudioClickListener ignores taps in that time. videoPlaying records whether the video was
     * running when the page paused.
     */
    public boolean audioReady, videoPlaying;

    /**
     * Run by the mediaPlayer completion listener when playback ends while a callback is
     * registered.
     */
    public interface PlayCallback {
        void onPlayFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Read before pause() is called, because after the pause isPlaying() would always report
        // false and resume could not tell whether to restart.
        videoPlaying = videoView.isPlaying();
        videoView.pause();
        // Read after pausing, so the stored position is where playback actually stopped.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A position of zero means the video never advanced, so it is left as it is.
        if (savedPosition != 0) {
            videoView.seekTo(savedPosition);
            // Only a video that was playing at the pause plays on.
            if (videoPlaying) videoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first so the audio and video completion listeners, which return early while paused,
        // ignore the stop below.
        paused = true;
        // The ticker is removed before the player is released, so no posted tick can reach a
        // released player. Nulling both also makes a tick that is already queued stop without
        // reposting.
        if (progressHandler != null) {
            if (progressTicker != null) {
                progressHandler.removeCallbacks(progressTicker);
                progressTicker = null;
            }
            progressHandler = null;
        }
        if (mediaPlayer != null) {
            // stop() is only called on a playing player, then release() frees it and the field is
            // nulled so the click handlers see no player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Dispatches on callType: 72 is the reply to addWordToBook, 73 the similar-word request and 74
     * the word-group request, matching the numbers these requests are sent with.
     */
    @Override
    public void onAudioChunk(int callType, String requestTag, JSONArray paramValues, String result, byte[] chunkData) {
        if (callType == 72) {
            // A reply for an older add request is ignored, because its tag no longer matches the
            // one stored when the button was last tapped.
            if (!requestTag.equals(pendingRequestTag)) {
                return;
            }
            String msg1;
            if (unit._id == -100) {
                msg1 = "";
            } else {
                msg1 = "";
            }
            String msg2 = currentWord.word;
            StringBuilder builder;
            String extra;
            // An empty result takes the first branch, which also sets isEnabled on the current
            // book. Any other result builds the message with the retry suffix. Both end in the
            // word itself before the toast is shown.
            if (result.equals("")) {
                MainApp.currentBook.isEnabled = true;
                builder = new StringBuilder();
                builder.append(msg1);
                builder.append("");
                builder.append(msg2);
                extra = "";
            } else {
                builder = new StringBuilder();
                builder.append("");
                builder.append(msg1);
                builder.append("");
                builder.append(msg2);
                extra = "，请稍后再试。";
            }
            String msg = builder.append(extra).toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        } else if (callType == 73) {
            // The first two entries of paramValues, each defaulting to empty, go to InfoDialog in
            // swapped order: the second entry as the first text argument and the first entry as
            // the second.
            String s_prefix = paramValues.optString(0, "");
            String s_main = paramValues.optString(1, "");

            InfoDialog infoDialog = new InfoDialog(activity, s_main, "" + s_prefix, null, 12, null);
            infoDialog.show();
        } else if (callType == 74) {
            // The first parameter is a "##"-separated list of "a|b" pieces. For "x|y##p|q" with
            // groupIndex 1 the piece is "p|q", so sub1 is "p" and sub2 is "q". A piece must exist
            // for groupIndex and contain a bar.
            String s_array = paramValues.optString(0, "");
            String[] splitArray = s_array.split("##");
            String data = splitArray[groupIndex];
            // Only the first bar splits the piece, so any later bars stay inside sub2.
            int pos = data.indexOf("|");
            String sub1 = data.substring(0, pos);
            String sub2 = data.substring(pos + 1);
            InfoDialog infoDialog = new InfoDialog(activity, sub2, sub1, null, 12, null);
            infoDialog.show();
        }
    }

    /**
     * Returns the file's bytes, or null when the file is missing, has zero size, yields no bytes
     * on read, or throws IOException. The buffer is sized by available() and filled by one read
     * call, and try-with-resources closes the stream on every path.
     */
    public final byte[] readFileBytes(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        byte[] buffer = null;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // The channel size is checked first, so an empty file returns null before any buffer
            // is allocated.
            if (inputStream.getChannel().size() == 0L) {
                return null;
            }

            buffer = new byte[inputStream.available()];
            int bytesRead = inputStream.read(buffer);

            if (bytesRead <= 0) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return buffer;
    }

    /**
     * Shared by both word audio icons and every example sentence with a playable file. The path to
     * play comes from the tapped view's tag, set in onViewCreated only after the file was found to
     * exist.
     */
    public class AudioClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Taps are ignored when no player exists or while a spelled-letter clip is still in
            // progress.
            if (mediaPlayer == null) {
                return;
            }
            if (!audioReady) {
                return;
            }
            // Stops whatever is playing and hands the previous icon to updatePlayIcon before the
            // new view takes over audioViewId.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View m_audio_icon = rootView.findViewById(audioViewId);
                if (m_audio_icon instanceof ImageView) {
                    updatePlayIcon((ImageView) m_audio_icon);
                }
            }
            // Updated before the tag check, so even a tap that returns next changes which icon the
            // listeners reset.
            audioViewId = view.getId();
            final String filePath = (String) view.getTag(); //播放音频
            // A missing tag or one shorter than three characters counts as no audio.
            if (filePath == null || filePath.length() < 3) {
                return;
            }
            // Only the two word icons can spell the word letter by letter; example sentences go
            // straight to their file.
            if (view.getId() == R.id.ivAudio1 || view.getId() == R.id.ivAudio0) {
                // Spelling needs the letterSound setting, loaded letter data and a displayed word
                // longer than one character; otherwise the word file plays directly.
                if (MainApp.settings.letterSound && letterData != null && wordText.getText().toString().length() > 1) {
                    // ivAudio1 gives base 0 and ivAudio0 base 1. mode is base times two, plus one
                    // for the last letter, so it picks one of four 26-entry blocks in
                    // ResourceTables.offsets.
                    int baseIndex = view.getId() == R.id.ivAudio1 ? 0 : 1;
                    // Further taps are blocked until the callback below runs, after the clip
                    // completes or after writing the clip fails.
                    WordMain.this.audioReady = false;
                    String builder = wordText.getText().toString();

                    // After the letters finish, this clears itself, re-enables taps and plays the
                    // word file through the same player. start() is still called when preparing
                    // threw.
                    final PlayCallback m_callback = new PlayCallback() {
                        public void onPlayFinished() {
                            playCallback = null;
                            audioReady = true;
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(filePath);
                                    mediaPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                mediaPlayer.start();
                            }
                        }
                    };
                    // Registered before the clip is written, so the completion listener finds it
                    // when the clip ends.
                    playCallback = m_callback;
                    // Upper-cased so each letter falls in 'A' to 'Z', which the table index below
                    // expects; any other character would index outside the offset table.
                    String processedWord = builder.replaceAll("", "").toUpperCase();
                    // 拼读
                    byte[] outputBuffer = new byte[320000];
                    // outputBuffer has a fixed capacity, so the chosen letter clips must add up to
                    // no more bytes than it holds, or arraycopy throws.
                    char[] letterArray = processedWord.toCharArray();
                    // Running write position in outputBuffer; at the end it is the number of bytes
                    // to write.
                    int tReadLen = 0;
                    // Each letter's clip is appended in order, so the file holds the letters back
                    // to back.
                    for (int j = 0; j < letterArray.length; j++) {
                        char ltr = letterArray[j];
                        int mode = baseIndex * 2;
                        if(j == letterArray.length -1) {
                            mode++;
                        }
                        // Example: "CAT" from ivAudio0 (base 1) gives C at 2×26+2 = 54, A at 52,
                        // and T, the last letter, at 3×26+19 = 97.
                        int totalIndex = (mode * 26) + ltr - 'A';
                        // Entry i spans letterData from offsets[i] up to offsets[i + 1], so the
                        // table needs one more offset than entries.
                        int diff = ResourceTables.offsets[totalIndex + 1] - ResourceTables.offsets[totalIndex];
                        System.arraycopy(letterData, ResourceTables.offsets[totalIndex], outputBuffer, tReadLen, diff);
                        tReadLen += diff;
                    }
                    try {
                        // The same TempLetter file is reused, and each spelled word overwrites the
                        // previous clip.
                        File file = new File(MainApp.filesDir + "/TempLetter");
                        file.deleteOnExit();
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(outputBuffer, 0, tReadLen);
                        }
                        // Playback is posted to a Handler on the current thread's looper, so it
                        // starts after this click returns; m_callback is passed along.
                        new Handler().post(new FilePlayTask(WordMain.this, file, m_callback));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the clip cannot be written, the callback runs at once, so the word
                        // audio still plays and taps are re-enabled.
                        m_callback.onPlayFinished();
                    }
                } else {
                    // Clears any leftover spelling callback, so finishing the word audio does not
                    // start it again.
                    playCallback = null;
                    WordMain.this.audioReady = true;
                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.start();
                }
            } else {
                // Example sentence path: it drops any spelling callback and plays the tagged file
                // directly. The null check on entry already covered the player.
                playCallback = null;
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Does nothing when the word list is null; otherwise plays the click sound and opens the word
     * settings dialog.
     */
    public class MenuClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (wordList == null) {
                return;
            }
            activity.playClick();
            WordSettingsDialog menuDialog = new WordSettingsDialog(activity);
            menuDialog.show();
        }
    }

    /**
     * Self-reposting poll for auto-next mode. Each run either reposts itself 100 ms later or
     * removes itself, and after the first tick it stops once it is no longer the registered
     * progressTicker.
     */
    public class ProgressTicker implements Runnable {
        /**
         * Milliseconds the player has been silent, counted in 100 ms steps from the first tick on
         * which it was seen stopped.
         */
        public int elapsedMs;
        /**
         * True when the previous counted tick already saw the player stopped, so this tick adds to
         * elapsedMs instead of restarting it.
         */
        public boolean wasPaused = false;
        /**
         * Forces playback on the very first tick, whatever the repeat count or interval.
         */
        public boolean firstTick = true;

        public void run() {
            // Once the page's view is gone the ticker unregisters itself and does not repost,
            // which ends the chain.
            if (getView() == null) {
                if (progressHandler != null) {
                    if (progressTicker != null) {
                        progressHandler.removeCallbacks(progressTicker);
                        progressTicker = null;
                    }
                }
                return;
            }
            // After the first tick, the chain stops quietly when onDestroyView or a finished run
            // has nulled the handler or the ticker.
            if (progressHandler != null && progressTicker != null) {
                // Auto-next waits while the user holds it or the page is paused.
                if (pauseFlag != 0 || paused) {
                    // Holding only reposts. elapsedMs and playCount are left as they are, so the
                    // wait resumes where it stopped.
                    progressHandler.postDelayed(ProgressTicker.this, 100);
                } else {
                    // Copied so the whole tick sees the value it started with; the field is
                    // cleared only at the end of a tick that does not finish.
                    final boolean firstTick = this.firstTick;
                    // 判断是否结束播放
                    boolean isDone = false;
                    if (mediaPlayer != null) {
                        // While audio plays, wasPaused is cleared, so the silence count restarts
                        // from zero when this clip ends.
                        if (mediaPlayer.isPlaying()) {
                            wasPaused = false;
                        } else {
                            // The first silent tick sets elapsedMs to 0, and each later one adds
                            // 100. With autoNextInterval 2, the next play comes after 20 more
                            // silent ticks, about 2000 ms.
                            if (wasPaused) {
                                elapsedMs += 100;
                            } else {
                                wasPaused = true;
                                elapsedMs = 0;
                            }
                            // Playback repeats while playCount is below autoNextRepeat. With a
                            // repeat of 2, the first tick plays (count 1), one interval later it
                            // plays again (count 2), and the next interval ends the word; with 0
                            // or 1 it still plays once.
                            if (firstTick || playCount < MainApp.settings.autoNextRepeat) {
                                if (firstTick || elapsedMs >= MainApp.settings.autoNextInterval * 1000) {
                                    // 播放
                                    String audioPath = null;
                                    // Even counts prefer audioPath and odd counts prefer
                                    // audioPath2, each falling back to the other when empty, so a
                                    // word with only one file repeats that file.
                                    if (playCount % 2 == 0) audioPath = TextUtils.isEmpty(WordMain.this.audioPath) ? WordMain.this.audioPath2 : WordMain.this.audioPath;
                                    else audioPath = TextUtils.isEmpty(WordMain.this.audioPath2) ? WordMain.this.audioPath : WordMain.this.audioPath2;
                                    // Nothing plays when both paths are empty, but playCount still
                                    // grows, so the repeat limit is still reached.
                                    if (!TextUtils.isEmpty(audioPath)) {
                                        try {
                                            WordMain.this.mediaPlayer.reset();
                                            WordMain.this.mediaPlayer.setDataSource(audioPath);
                                            WordMain.this.mediaPlayer.prepare();
                                            WordMain.this.mediaPlayer.start();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    playCount++;
                                }
                            } else {
                                // Once the repeats are used up, the word ends only after one more
                                // full interval of silence.
                                if (!firstTick && elapsedMs >= MainApp.settings.autoNextInterval * 1000) {
                                    isDone = true;
                                }
                            }
                        }
                    } else {
                        // Without a player the word counts as done at once.
                        isDone = true;
                    }
                    // A finished ticker unregisters itself before navigating, so the new page
                    // creates its own.
                    if (isDone) {
                        progressHandler.removeCallbacks(progressTicker);
                        progressTicker = null;
                        // 播放下一个
                        if (unit.StudyingIndex < wordList.size() - 1) {
                            // Advances only when this is not the last word. On the last word the
                            // ticker simply stops and the page stays.
                            unit.StudyingIndex++;
                            activity.navController.navigate(R.id.id_wordmain, null, null);
                        }
                    } else {
                        // Cleared only here, on a tick that did not finish, and the ticker then
                        // reposts itself.
                        this.firstTick = false;
                        progressHandler.postDelayed(ProgressTicker.this, 100);
                    }
                }
            }
        }
    }

    /**
     * Builds the whole page for the current word. The steps run in a set order: make the image
     * folder, clamp the index, create the player and its listeners, fill the views and sections,
     * load the letter data, record progress, and finally start auto-next or the first audio.
     * Loading letter data last but before the first play lets that play spell the word.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 创建图像路径
        String imgPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
        File file = new File(imgPath);
        if (!file.exists() && !file.mkdirs()) {
            return;
        }
        // 索引越界时重置
        if (MainApp.currentBook.currentUnit.StudyingIndex >= wordList.size()) {
            // An index past the end of the list, for example after the list became shorter, falls
            // back to the first word.
            MainApp.currentBook.currentUnit.StudyingIndex = 0;
        }
        // 视频播放
        savedPosition = 0;

        // 音频播放
        audioReady = true;
        // Each new page gets its own player; onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        // When a clip finishes preparing, the icon found by audioViewId is set to level 0.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                View m_audio_icon = rootView.findViewById(audioViewId);
                if (m_audio_icon instanceof ImageView) {
                    ((ImageView) m_audio_icon).setImageLevel(0);
                }
            }
        });
        // This is the only place that continues from one clip to the next: it resets the icon and
        // then runs playCallback.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completions while the page is paused or destroyed are ignored, so no callback
                // chains on.
                if (paused) {
                    return;
                }
                // This mediaPlayer is the listener's parameter, which shadows the field.
                if (mediaPlayer != null) {
                    if (rootView != null) {
                        View m_audio_icon = rootView.findViewById(audioViewId);
                        if (m_audio_icon instanceof ImageView) {
                            updatePlayIcon((ImageView) m_audio_icon);
                        }
                    }
                }
                if (playCallback != null) {
                    playCallback.onPlayFinished();
                }
            }
        });
        // 获取组件对象
        TextView titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        wordText = (TextView) rootView.findViewById(R.id.tvWorden);
        TextView extraView = (TextView) rootView.findViewById(R.id.tvWordfrom);
        TextView tvTrans = (TextView) rootView.findViewById(R.id.tvWordcn);
        TextView tvPhone = (TextView) rootView.findViewById(R.id.tvPhonetic);
        ImageView audio0 = (ImageView) rootView.findViewById(R.id.ivAudio0);
        ImageView audio1 = (ImageView) rootView.findViewById(R.id.ivAudio1);

        // videoView and wordImage share one frame and one set of layout params; the code below
        // shows one and hides the other.
        videoView = (CustomVideoView) rootView.findViewById(R.id.vvWord);
        wordImage = (ImageView) rootView.findViewById(R.id.ivWord);

        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);

        LinearLayout llExample = (LinearLayout) rootView.findViewById(R.id.llExample);
        LinearLayout llAntonym = (LinearLayout) rootView.findViewById(R.id.llAntonym);
        LinearLayout llSynonym = (LinearLayout) rootView.findViewById(R.id.llSynonym);
        LinearLayout llCollocation = (LinearLayout) rootView.findViewById(R.id.llCollocation);
        LinearLayout llSpelling = (LinearLayout) rootView.findViewById(R.id.llSpelling);
        LinearLayout llForms = (LinearLayout) rootView.findViewById(R.id.llForms);
        LinearLayout llNote = (LinearLayout) rootView.findViewById(R.id.llNote);
        LinearLayout llDiffer = (LinearLayout) rootView.findViewById(R.id.llDiffer);
        LinearLayout llWordgroup = (LinearLayout) rootView.findViewById(R.id.llWordgroup);
        LinearLayout llDerived = (LinearLayout) rootView.findViewById(R.id.llDerived);
        LinearLayout llWordFun = (LinearLayout) rootView.findViewById(R.id.llWordFun);
        LinearLayout llWordRoot = (LinearLayout) rootView.findViewById(R.id.llWordRoot);
        playVideoText = (TextView) rootView.findViewById(R.id.tvPlayvideo);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        LinearLayout llStar = (LinearLayout) rootView.findViewById(R.id.llStar);
        ImageView star1 = (ImageView) rootView.findViewById(R.id.ivStar1);
        ImageView star2 = (ImageView) rootView.findViewById(R.id.ivStar2);
        ImageView star3 = (ImageView) rootView.findViewById(R.id.ivStar3);
        // The loading bar stays hidden until a video tap calls showLoading.
        progressBar.setVisibility(View.GONE);
        // 当前单词信息
        currentWord = wordList.get(unit.StudyingIndex);
        // Passes the unit name and the word to the activity's setTitles.
        activity.setTitles(unit.unitname, currentWord.word);
        // 音频播放
        AudioClickListener audioClickListener = new AudioClickListener();
        NavClickListener navClickListener = new NavClickListener();
        Button addButton = (Button) rootView.findViewById(R.id.btAddword);
        Drawable addDrawable;
        // A unit id of -100 marks the word-book list: the back button then returns to id_wordbook
        // and the title uses the word-book format, and here the button gets the remove icon
        // instead of the add icon.
        if (this.unit._id == -100) {
            addButton.setText("");
            addDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addButton.setText("");
            addDrawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        addDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addButton.setCompoundDrawables(null, addDrawable, null, null);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                // Only words with a positive id can be sent; for others the tap does nothing.
                if (currentWord.wordId > 0) {
                    ApiRequestTask requestTask = new ApiRequestTask(activity);
                    // The tag is stored so onAudioChunk can match the reply to this tap; 72 is the
                    // call type that reply arrives under.
                    pendingRequestTag = requestTask.addWordToBook(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(MainApp.currentBook.currentUnit._id), String.valueOf(MainApp.currentBook.currentBookIndex));
                }
            }
        });
        View backButton = rootView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.playClick();
                // Back returns to the word book for unit -100 and to the word list for every other
                // unit.
                int navId = unit._id == -100 ? R.id.id_wordbook : R.id.id_wordlist;
                activity.navController.navigate(navId, null, null);
            }
        });
        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new MenuClickListener());

        // 显示单词信息
        int totalWord = unit.wordcount;
        // The total is unit.wordcount, not the list size. Index 0 of a 20-word unit shows 1/20.
        String titleText = "单词（第%d/%d个）";
        if (unit._id == -100) {
            titleText = "单词本（第%d/%d个）";
        }
        titleView.setText(String.format(Locale.CHINESE, titleText, unit.StudyingIndex + 1, totalWord));
        // Hidden on the first word because there is nothing before it; in auto-next mode it is
        // shown again further down, as the hold button.
        prevButton.setVisibility(this.unit.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText("");
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        wordText.setText(currentWord.word);
        // Only the word-book list shows which unit the word comes from.
        if (unit._id == -100) {
            extraView.setVisibility(View.VISIBLE);
            extraView.setText("" + currentWord.unitName  + "");
        } else {
            extraView.setVisibility(View.GONE);
        }
        // Bars are removed from the meaning before it is shown as HTML; the example section below
        // splits on the same bars.
        tvTrans.setText(Html.fromHtml(currentWord.meaning.replace("|", "")));
        tvPhone.setText(currentWord.phonetic);
        // Stars are hidden in the word book. The first two light up once their counters reach 3.
        if (this.unit._id == -100) {
            llStar.setVisibility(View.GONE);
        } else {
            llStar.setVisibility(View.VISIBLE);
            if (currentWord.star1Count >= 3) star1.setImageResource(R.drawable.ic_star_on);
            else star1.setImageResource(R.drawable.ic_star_off);
            if (currentWord.star2Count >= 3) star2.setImageResource(R.drawable.ic_star_on);
            else star2.setImageResource(R.drawable.ic_star_off);
            // The third star needs readPos and listenPos each negative or at least 3. When both
            // are negative it falls back to the first two counters. Example: readPos 5 and
            // listenPos -1 light it, readPos 2 does not.
            if (currentWord.readPos < 0 && currentWord.listenPos < 0) {
                if (currentWord.star1Count >= 3 && currentWord.star2Count >= 3) star3.setImageResource(R.drawable.ic_star_on);
                else star3.setImageResource(R.drawable.ic_star_off);
            } else if (currentWord.readPos < 0 || currentWord.readPos >= 3) {
                if (currentWord.listenPos < 0 || currentWord.listenPos >= 3) {
                    star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    star3.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }

        // An icon is enabled and given the path tag and click listener only when the file exists,
        // is a regular file and is not empty. A disabled icon is what makes the auto-play step at
        // the end choose the other one.
        if (!TextUtils.isEmpty(currentWord.audioFile)) {
            audioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFile;
            File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L) {
                audio0.setTag(audioPath);
                audio0.setImageLevel(1);
                audio0.setOnClickListener(audioClickListener);
                audio0.setEnabled(true);
            } else {
                audio0.setImageLevel(0);
                audio0.setEnabled(false);
            }
        } else {
            audio0.setImageLevel(0);
            audio0.setEnabled(false);
        }
        // Same check for the second audio file, which also feeds audioPath2 for the ticker's
        // alternation.
        if (!TextUtils.isEmpty(currentWord.audioFileAlt)) {
            audioPath2 = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFileAlt;
            File m_audio_file2 = new File(audioPath2);
            if (m_audio_file2.exists() && m_audio_file2.isFile() && m_audio_file2.length() > 0L) {
                audio1.setTag(audioPath2);
                audio1.setImageLevel(1);
                audio1.setOnClickListener(audioClickListener);
                audio1.setEnabled(true);
            } else {
                audio1.setImageLevel(0);
                audio1.setEnabled(false);
            }
        } else {
            audio1.setImageLevel(0);
            audio1.setEnabled(false);
        }

        // 视频宽度和高度
        videoView.setupView();
        FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The height follows the screen width at a ratio of 0.56, truncated to an int: a width of
        // 1080 gives 1040 × 0.56 = 582.4, so 582.
        videoLayoutParams.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        // The starting size is kept on the view itself, in its originalWidth and originalHeight
        // fields.
        videoView.originalWidth = videoLayoutParams.width;
        videoView.originalHeight = videoLayoutParams.height;
        videoView.setLayoutParams(videoLayoutParams);
        // The image reuses the video's layout params, so both take the same box.
        wordImage.setLayoutParams(videoLayoutParams);

        // Both start hidden, and the play label appears below only once a video source has been
        // set.
        videoView.setVisibility(View.GONE);
        playVideoText.setVisibility(View.GONE);

        // No video is set up when skipAd is on, in study mode 3, or when videoName is null or has
        // two characters or fewer; the empty branch leaves the video hidden.
        if ((MainApp.skipAd || MainApp.settings.studyMode == 3) || this.currentWord.videoName == null || this.currentWord.videoName.length() <= 2) {
        } else {
            // At the end of the video the image comes back and the label returns to its play
            // state. Completions during a pause are ignored.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (paused) {
                        return;
                    }
                    Drawable playDrawable = getResources().getDrawable(R.drawable.ic_play_video);
                    playDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    playVideoText.setCompoundDrawables(playDrawable, null, null, null);
                    playVideoText.setText("");
                    wordImage.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                }
            });
            // Runs each time a video source is prepared: no looping, scale-to-fit, and an info
            // listener.
            videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        public boolean onInfo(MediaPlayer mediaPlayer2, int i, int i1) {
                            // Info code 3 is MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, so the
                            // image is hidden only once the first video frame is drawn, not when
                            // play is tapped.
                            if (i != 3) { return false; }
                            wordImage.setVisibility(View.GONE);
                            return true;
                        }
                    });
                }
            });
            // On a playback error, a local file at videoView.videoPath is deleted; the cache check
            // below then fails on the next visit and the stream is fetched again.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    File srcFile = new File(videoView.videoPath);
                    if (srcFile.isFile() && srcFile.exists()) {
                        srcFile.delete();
                    }
                    mediaPlayer.reset();
                    return false;
                }
            });

            // Cached videos are named by cache folder, book index, an underscore and the video
            // name. A non-empty cached file plays directly.
            String videoUrl = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + currentWord.videoName;
            File videoFile = new File(videoUrl);
            if (videoFile.exists() && videoFile.isFile() && videoFile.length() > 0L) {
                playVideoText.setVisibility(View.VISIBLE);
                videoView.setVideoPath(videoUrl);
            } else {
                // Without a cached copy, the remote URL with the file name appended goes through
                // the app's proxy. The play label appears only when both the URL and the name
                // exist.
                videoUrl = currentWord.videoUrl;
                String videoName = currentWord.videoName;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoName)) {
                    videoUrl = MainApp.getProxy().getProxyUrl(videoUrl + "&filename=" + videoName);
                    playVideoText.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(videoUrl);
                }
            }
            playVideoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label's current text decides whether this tap starts the video, showing
                    // the loading bar and hiding the image, or stops it, pausing it and bringing
                    // the image back.
                    if (playVideoText.getText().toString().equals("")) {
                        videoView.showLoading(progressBar, 0);
                        Drawable pauseDrawable = getResources().getDrawable(R.drawable.ic_play_picture);
                        pauseDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(pauseDrawable, null, null, null);
                        playVideoText.setText("");
                        wordImage.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        Drawable playDrawable = getResources().getDrawable(R.drawable.ic_play_video);
                        playDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideoText.setCompoundDrawables(playDrawable, null, null, null);
                        playVideoText.setText("");
                        wordImage.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });
        }
        // 显示词图片
        if (!TextUtils.isEmpty(currentWord.imageFile) && !TextUtils.isEmpty(currentWord.imageUrl)) {
            // The image needs both a file name and a URL. It is stored in the per-book img folder
            // made at the top of this method.
            String filePath = imgPath + currentWord.imageFile;
            File imgFile = new File(filePath);
            // A non-empty local copy is decoded at once. Otherwise BitmapLoadTask receives the URL
            // and the local path on the shared executor and sets the bitmap when its callback
            // runs.
            if (imgFile.exists() && imgFile.isFile() && imgFile.length() > 0L) {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
            } else {
                // 下载图片
                new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, currentWord.imageUrl, filePath);
            }
        } else {
            // With no image and no video to show, the whole media frame is hidden, so it leaves no
            // empty space.
            if ((MainApp.skipAd || MainApp.settings.studyMode == 3) || (this.currentWord.videoName == null || this.currentWord.videoName.length() <= 2)) {
                FrameLayout flVideo = (FrameLayout) rootView.findViewById(R.id.flVideo);
                flVideo.setVisibility(View.GONE);
            }
        }

        // 显示例句信息
        String[] cnStrArray = this.currentWord.meaning.split("\\|");
        // Entry i of this bar-separated list goes with sense i of the meaning; a missing entry
        // means that sense has no sentences.
        String[] enStrArray = this.currentWord.audioTexts.split("\\|");
        // This "##" list is used in order across all senses through exampleAudioIndex, not per
        // sense, so every sentence that counts takes the next name.
        String[] enAudioArray = this.currentWord.audioFiles.split("##");
        // Second sentence list, aligned with the senses the same way and paired in order with the
        // "##" names from exampleAudiosCn.
        String[] cnAudioStrArray = this.currentWord.exampleTexts.split("\\|");
        String[] cnAudioArray = this.currentWord.exampleAudiosCn.split("##");
        // Set by any sentence that takes an audio slot, including placeholder sentences that show
        // nothing; if it stays false the example section is hidden.
        boolean hasExample = false;
        // The two audio positions live for the whole loop, so they continue across senses instead
        // of restarting at zero.
        for (int i = 0, exampleAudioIndex = 0, cnAudioIndex = 0; i < cnStrArray.length; i++) {
            String str = cnStrArray[i].replace("\r\n", "");
            // Empty senses are skipped before any sentence is read, so they take no audio names.
            if (str.length() <= 0) {
                continue;
            }
            String enStr = "";
            // 添加例句
            if (i < enStrArray.length) {
                enStr = enStrArray[i];
            }
            String cnAudioStr = "";
            if (i < cnAudioStrArray.length) {
                cnAudioStr = cnAudioStrArray[i];
            }
            LinearLayout layout = llExample;
            // A bold heading per sense is added only when there are several senses; a single sense
            // shows its sentences directly.
            if (cnStrArray.length > 1) {
                // 添加释义
                TextView explainTextView = new TextView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                explainTextView.setLayoutParams(params);
                explainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                explainTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                explainTextView.setText(Html.fromHtml(str));
                explainTextView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                layout.addView(explainTextView);
            }
            if (enStr.length() > 0) {
                // Sentences are separated by CRLF.
                String[] sentenceArray = enStr.split("\r\n");
                for (int j = 0; j < sentenceArray.length; j++) {
                    String sentence = sentenceArray[j];
                    // Fragments of three characters or fewer are skipped without taking an audio
                    // name.
                    if (sentence.length() <= 3) {
                        continue;
                    }
                    String audioName = "\\";
                    // Takes the next audio name. A blank name or a used-up list becomes the
                    // backslash marker, which means no audio.
                    if (exampleAudioIndex < enAudioArray.length) {
                        audioName = enAudioArray[exampleAudioIndex];
                        if (audioName.trim().length() == 0) {
                            audioName = "\\";
                        }
                        exampleAudioIndex++;
                    }
                    hasExample = true;
                    // A sentence that is only a backslash takes an audio slot but shows nothing,
                    // which keeps the sentences after it matched to their audio names. Example:
                    // for names "a.mp3## ##c.mp3", the second sentence gets no icon and the third
                    // plays c.mp3.
                    if (sentence.trim().equals("\\")) {
                        continue;
                    }
                    String cnStr = "";
                    // Text after the first "##" is the sentence's translation, shown below it in
                    // smaller grey text.
                    int sep2Index = sentence.indexOf("##");
                    if (sep2Index >= 0) {
                        cnStr = sentence.substring(sep2Index + 2);
                        sentence = sentence.substring(0, sep2Index);
                    }
                    sentence = sentence.replace("", "<u><font color=\"#F96037\">").replace("", "</font></u>");
                    // Builds up the sentence's indent so the translation lines up under its text:
                    // 8dp, plus 24dp of icon and 2dp of padding when there is audio, for 34dp in
                    // all.
                    int sentenceMarginStart = 0;
                    if (sentence.length() > 0) {
                        // 创建一个新的TextView
                        TextView sentenceTextView = new TextView(activity);
                        sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        sentenceTextView.setLayoutParams(params2);
                        sentenceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        sentenceTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        sentenceTextView.setText(Html.fromHtml(sentence));
                        sentenceTextView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        // Only a name that points at an existing, non-empty file gives the
                        // sentence the indicator icon, the path tag and the shared audio listener;
                        // otherwise it is plain text.
                        if (!audioName.trim().equals("\\")) {
                            // 添加音频文件路径信息
                            String mp3Path = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + audioName;
                            File audioFile = new File(mp3Path);
                            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L) {
                                // 例句增加指示按钮
                                sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                if (drawable != null) {
                                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                sentenceTextView.setCompoundDrawables(drawable, null, null, null);
                                // The same 2dp is used as the icon padding, so the indent stays
                                // equal to the space before the text.
                                sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                sentenceTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                sentenceTextView.setTag(mp3Path);
                                sentenceTextView.setOnClickListener(audioClickListener);
                            }
                        }
                        layout.addView(sentenceTextView);
                    }
                    // 添加中文解释
                    if (cnStr.length() > 0) {
                        TextView explainTextView = new TextView(activity);
                        // 左侧边距比例尺
                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Uses the indent built above, so the translation starts where the
                        // sentence text starts.
                        params3.setMarginStart(sentenceMarginStart);
                        explainTextView.setLayoutParams(params3);
                        explainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        explainTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        explainTextView.setText(Html.fromHtml(cnStr));
                        layout.addView(explainTextView);
                    }
                }
            }
            // Same layout as the first list, but names come from cnAudioArray and the position is
            // cnAudioIndex.
            if (cnAudioStr.length() > 0) {
                String[] cnArray = cnAudioStr.split("\r\n");
                for (int j = 0; j < cnArray.length; j++) {
                    String sentence = cnArray[j];
                    if (sentence.length() <= 3) {
                        continue;
                    }
                    String audioName = "\\";
                    if (cnAudioIndex < cnAudioArray.length) {
                        audioName = cnAudioArray[cnAudioIndex];
                        if (audioName.trim().length() == 0) {
                            audioName = "\\";
                        }
                        cnAudioIndex++;
                    }
                    hasExample = true;
                    if (sentence.trim().equals("\\")) {
                        continue;
                    }
                    String cnStr = "";
                    int sep2Index = sentence.indexOf("##");
                    if (sep2Index >= 0) {
                        cnStr = sentence.substring(sep2Index + 2);
                        sentence = sentence.substring(0, sep2Index);
                    }
                    sentence = sentence.replace("", "<u><font color=\"#F96037\">").replace("", "</font></u>");
                    int sentenceMarginStart = 0;
                    if (sentence.length() > 0) {
                        // 创建一个新的TextView
                        TextView sentenceTextView = new TextView(activity);
                        sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params4.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        sentenceTextView.setLayoutParams(params4);
                        sentenceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        sentenceTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        sentenceTextView.setText(Html.fromHtml(sentence));
                        sentenceTextView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        if (!audioName.trim().equals("\\")) {
                            // 添加音频文件路径信息
                            String mp3Path = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + audioName;
                            File audioFile = new File(mp3Path);
                            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0L) {
                                // 例句增加指示按钮
                                sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                if (drawable != null) {
                                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                }
                                sentenceTextView.setCompoundDrawables(drawable, null, null, null);
                                sentenceMarginStart += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                sentenceTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                sentenceTextView.setTag(mp3Path);
                                sentenceTextView.setOnClickListener(audioClickListener);
                            }
                        }
                        layout.addView(sentenceTextView);
                    }
                    // 添加中文解释
                    if (cnStr.length() > 0) {
                        TextView explainTextView = new TextView(activity);
                        // 左侧边距比例尺
                        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params5.setMarginStart(sentenceMarginStart);
                        explainTextView.setLayoutParams(params5);
                        explainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        explainTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        explainTextView.setText(Html.fromHtml(cnStr));
                        layout.addView(explainTextView);
                    }
                }
            }

            // 构建实义项分隔线
            if (i < cnStrArray.length - 1) {
                // A divider goes between senses but not after the last one.
                View divider = new View(activity);
                LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                params6.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                divider.setLayoutParams(params6);
                divider.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                layout.addView(divider);
            }
        }
        // 显示例句信息
        if (!hasExample) {
            // The whole example block is hidden only when no sentence took an audio slot.
            llExample.setVisibility(View.GONE);
        }

        // 显示反义信息
        if (MainApp.currentBook.studyProgress == 1 || this.currentWord.antonym.length() <= 0) {
            // studyProgress 1 hides antonyms, synonyms, collocations, distinctions and word
            // groups. The spelling, forms, note, derived, usage and root sections do not depend on
            // it.
            llAntonym.setVisibility(View.GONE);
        } else {
            llAntonym.setVisibility(View.VISIBLE);
            TextView antonymTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            antonymTextView.setLayoutParams(params);
            antonymTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            antonymTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            antonymTextView.setText(Html.fromHtml(this.currentWord.antonym));
            llAntonym.addView(antonymTextView);
        }
        // 显示同义信息
        if (MainApp.currentBook.studyProgress == 1 || (this.currentWord.synonym.length() <= 0 && this.currentWord.similarId <= 0)) {
            // Shown when there is synonym text or a positive similarId, since the id alone still
            // gives a link.
            llSynonym.setVisibility(View.GONE);
        } else {
            llSynonym.setVisibility(View.VISIBLE);
            TextView synonymTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            synonymTextView.setLayoutParams(params);
            synonymTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            synonymTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // The link asks for the similar-word explanation with call type 73; the reply opens an
            // InfoDialog in onAudioChunk.
            if (this.currentWord.similarId > 0) {
                synonymTextView.setText(Html.fromHtml(this.currentWord.synonym + "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                synonymTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiRequestTask requestTask = new ApiRequestTask(activity);
                        AppUtils.submitTwoEntries("funcid", String.valueOf(73), "similarid", String.valueOf(currentWord.similarId), requestTask);
                        requestTask.requestType = 1;
                        requestTask.url = "https://api.studyapp.example/v3/bookdata/wordsimilar";
                        requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
                    }
                });
            } else {
                synonymTextView.setText(Html.fromHtml(this.currentWord.synonym));
            }
            llSynonym.addView(synonymTextView);
        }
        // 显示短语信息
        if (MainApp.currentBook.studyProgress == 1 || this.currentWord.collocation.length() <= 0) {
            llCollocation.setVisibility(View.GONE);
        } else {
            llCollocation.setVisibility(View.VISIBLE);
            TextView collocationTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            collocationTextView.setLayoutParams(params);
            collocationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            collocationTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            collocationTextView.setText(Html.fromHtml(this.currentWord.collocation));
            llCollocation.addView(collocationTextView);
        }
        // 显示拼写信息
        if (this.currentWord.spelling.length() <= 0) {
            // Sections from here on show plain HTML text from one word field and hide when that
            // field is empty.
            llSpelling.setVisibility(View.GONE);
        } else {
            llSpelling.setVisibility(View.VISIBLE);
            TextView derivedTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            derivedTextView.setLayoutParams(params);
            derivedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            derivedTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            derivedTextView.setText(Html.fromHtml(this.currentWord.spelling));
            llSpelling.addView(derivedTextView);
        }
        // 显示各种词形信息
        if (this.currentWord.forms.length() <= 0) {
            llForms.setVisibility(View.GONE);
        } else {
            llForms.setVisibility(View.VISIBLE);
            TextView roleTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            roleTextView.setLayoutParams(params);
            roleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            roleTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            roleTextView.setText(Html.fromHtml(this.currentWord.forms));
            llForms.addView(roleTextView);
        }
        // 显示注释信息
        if (this.currentWord.note.length() <= 0) {
            llNote.setVisibility(View.GONE);
        } else {
            llNote.setVisibility(View.VISIBLE);
            TextView formsTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            formsTextView.setLayoutParams(params);
            formsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            formsTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            formsTextView.setText(Html.fromHtml(this.currentWord.note));
            llNote.addView(formsTextView);
        }
        // 显示词辨信息
        if (MainApp.currentBook.studyProgress == 1 || this.currentWord.differ.length() <= 0) {
            llDiffer.setVisibility(View.GONE);
        } else {
            llDiffer.setVisibility(View.VISIBLE);
            TextView formsTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            formsTextView.setLayoutParams(params);
            formsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            formsTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            formsTextView.setText(Html.fromHtml(this.currentWord.differ));
            llDiffer.addView(formsTextView);
        }
        // 显示词组信息
        if (MainApp.currentBook.studyProgress == 1 || this.currentWord.wordGroup.length() <= 0 || this.currentWord.groupId <= 0) {
            // Word groups need both the names and a positive groupId. Each "##" name becomes its
            // own tappable row.
            llWordgroup.setVisibility(View.GONE);
        } else {
            llWordgroup.setVisibility(View.VISIBLE);
            String[] groupArray = this.currentWord.wordGroup.split("##");
            for (int i = 0; i < groupArray.length; i++) {
                // Copied into a final local so each row's listener keeps its own position.
                final int groupPos = i;
                String groupNameTag = groupArray[i] + "<u><font color=\"#303F9F\">(点击查看)</font></u>"; // 词组名称
                TextView wordTextView = new TextView(activity);
                // 左侧边距比例尺
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                wordTextView.setLayoutParams(params);
                wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                wordTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                wordTextView.setText(Html.fromHtml(groupNameTag));
                wordTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every row sends the same groupId, and the position stored here picks the
                        // matching piece of the type-74 reply.
                        groupIndex = groupPos;
                        ApiRequestTask requestTask = new ApiRequestTask(activity);
                        AppUtils.submitTwoEntries("funcid", String.valueOf(74), "groupid", String.valueOf(currentWord.groupId), requestTask);
                        requestTask.requestType = 1;
                        requestTask.url = "https://api.studyapp.example/v3/bookdata/wordgroup";
                        requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
                    }
                });
                llWordgroup.addView(wordTextView);
            }
        }
        // 显示衍生词信息
        if (this.currentWord.derived.length() <= 0) {
            llDerived.setVisibility(View.GONE);
        } else {
            llDerived.setVisibility(View.VISIBLE);
            TextView wordGroupTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            wordGroupTextView.setLayoutParams(params);
            wordGroupTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            wordGroupTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            wordGroupTextView.setText(Html.fromHtml(this.currentWord.derived));
            llDerived.addView(wordGroupTextView);
        }
        // 显示词用法信息
        if (this.currentWord.wordFun.length() <= 0) {
            llWordFun.setVisibility(View.GONE);
        } else {
            llWordFun.setVisibility(View.VISIBLE);
            TextView wordFunTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            wordFunTextView.setLayoutParams(params);
            wordFunTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            wordFunTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            wordFunTextView.setText(Html.fromHtml(this.currentWord.wordFun));
            llWordFun.addView(wordFunTextView);
        }
        // 显示词源信息
        if (this.currentWord.wordRoot1.length() <= 0 && this.currentWord.wordRoot2.length() <= 0 && this.currentWord.wordRoot3.length() <= 0) {
            // The root section is shown when any of the three root fields has text, and joins only
            // the non-empty ones.
            llWordRoot.setVisibility(View.GONE);
        } else {
            llWordRoot.setVisibility(View.VISIBLE);
            TextView wordRootTextView = new TextView(activity);
            // 左侧边距比例尺
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            wordRootTextView.setLayoutParams(params);
            wordRootTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            wordRootTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            String rootText = "";
            if (currentWord.wordRoot1.length() > 0) {
                rootText = rootText + "" + currentWord.wordRoot1 + "";
            }
            if (currentWord.wordRoot2.length() > 0) {
                rootText = rootText + "" + currentWord.wordRoot2 + "";
            }
            if (currentWord.wordRoot3.length() > 0) {
                rootText = rootText + "" + currentWord.wordRoot3 + "";
            }
            wordRootTextView.setText(Html.fromHtml(rootText));
            llWordRoot.addView(wordRootTextView);
        }

        // 字母发音数据
        letterData = readFileBytes(MainApp.filesDir + "/Letter.data");

        // 记录开始学习
        if (unit._id > 0) {
            // Only units with a positive id record the last studied word, so the word book (id
            // -100) writes nothing. The key includes the activity's mode, so each mode keeps its
            // own entry.
            SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
            editor.putString("ItemStudied" + activity.mode, "您学习了单词 " + currentWord.word);
            editor.apply();
        }

        // In study mode 3, the labels depend on the mode, and the next button's label also on
        // whether this is the last word; NavClickListener reads these labels to choose its action.
        if (MainApp.settings.studyMode == 3) {
            nextButton.setText((unit.StudyingIndex == totalWord - 1) ? "" : "");
            if (MainApp.settings.autoNext) {
                // Handler and ticker are created only when missing, so there is at most one tick
                // chain for this page.
                if (progressHandler == null) progressHandler = new Handler(Looper.getMainLooper());
                if (progressTicker == null) progressTicker = new ProgressTicker();
                // Counters restart for each word, and the hold is cleared so the ticker can play
                // at once.
                playCount = 0;
                pauseFlag = 0;
                prevButton.setText("");
                // Shown even on the first word, because in this mode it is the hold button for
                // auto-next.
                prevButton.setVisibility(View.VISIBLE);
                // Posted with no delay. The first tick plays the audio whatever the interval,
                // because firstTick is still set.
                progressHandler.postDelayed(progressTicker, 0);
            } else {
                prevButton.setText("");
                // Without auto-next, the page plays its first enabled word icon by calling the
                // shared listener, the same path a tap takes, so spelling can also happen here.
                if (audio0.isEnabled()) {
                    audioClickListener.onClick(audio0);
                } else if (audio1.isEnabled()) {
                    audioClickListener.onClick(audio1);
                }
            }
        } else {
            // Outside study mode 3 the audio plays once on entry, through the same
            // first-enabled-icon choice.
            nextButton.setText("");
            prevButton.setText("");
            if (audio0.isEnabled()) {
                audioClickListener.onClick(audio0);
            } else if (audio1.isEnabled()) {
                audioClickListener.onClick(audio1);
            }
        }
    }

    /**
     * Handles both arrows. It steps by changing unit.StudyingIndex and navigating to this
     * destination again, which rebuilds the page for the new word.
     */
    public class NavClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // In study mode 3 the back button's label decides the tap: set the hold, release it,
            // or step back. The first two return at once and never navigate.
            if (view == prevButton) {
                if (MainApp.settings.studyMode == 3) {
                    if (prevButton.getText() == "") {
                        pauseFlag = 1;
                        prevButton.setText("");
                        return;
                    } else if (prevButton.getText() == "") {
                        pauseFlag = 0;
                        prevButton.setText("");
                        return;
                    }
                    if (prevButton.getText() != "") {
                        return;
                    }
                    // Stepping back stops at the first word.
                    if (unit.StudyingIndex <= 0) {
                        return;
                    }
                    activity.playClick();
                } else {
                    if (unit.StudyingIndex <= 0) {
                        return;
                    }
                    activity.playClick();
                }
                // The index is decremented before navigating, so the new page reads the earlier
                // word.
                unit.StudyingIndex--;
                activity.navController.navigate(R.id.id_wordmain, null, null);
            } else if (view == nextButton) {
                // Outside study mode 3, next does not move to the next word; it opens the
                // id_wordread page for the same word.
                if (MainApp.settings.studyMode != 3) {
                    activity.playClick();
                    activity.navController.navigate(R.id.id_wordread, null, null);
                } else {
                    // In study mode 3 the next button's label decides between going back to the
                    // word book or word list and advancing one word.
                    if (nextButton.getText() == "") {
                        int navId = unit._id == -100 ? R.id.id_wordbook : R.id.id_wordlist;
                        activity.navController.navigate(navId, null, null);
                        return;
                    } else if (nextButton.getText() != "") {
                        return;
                    }
                    // Advancing stops at the last list entry, so the index never passes the end of
                    // wordList.
                    if (unit.StudyingIndex >= wordList.size() - 1) {
                        return;
                    }
                    activity.playClick();
                    unit.StudyingIndex++;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                }
            }
        }
    }
}
