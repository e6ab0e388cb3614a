/*
 * Shows one picture-book word (English, Chinese meaning, phonetic and picture), picked by
 * AppState.currentIndex from the shared summary list, and plays its audio. onViewCreated loads the
 * settings, builds the MediaPlayer, loads the picture from a local file or downloads it, reads
 * Letter.data into letterData, and finally posts one automatic click on the audio icon. When
 * letter sounds are on, AudioClickListener joins per-letter PCM clips into a temp file and hands
 * it to PcmPlayerTask, while LetterTimer highlights one character per tick. Its DoneCallback, also
 * stored in pendingCallback for the completion listener, then plays the word audio itself.
 * audioReady blocks new clicks during that sequence, and onDestroyView releases the player and
 * cancels the timer.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.dialog.SettingsDialog;
import app.media.BitmapLoadTask;
import app.media.ResourceTables;
import app.media.ApiRequestTask;
import app.book.model.BookSummary;
import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;
import app.ui.listener.PcmPlayerTask;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 绘本单词页面。
 */
public class hbWordMain extends PhoneticFragment {

    /**
     * The same list object as AppState.summaries, not a copy; AppState.currentIndex selects the
     * word shown.
     */
    public final ArrayList<BookSummary> wordList = AppState.summaries;
    public MediaPlayer player;
    /**
     * Set only while a letter sequence is pending; the completion listener calls it, and its
     * onDone clears it back to null.
     */
    public DoneCallback pendingCallback;
    /**
     * False from the start of a letter sequence until its callback runs; AudioClickListener
     * returns at once while it is false.
     */
    public boolean audioReady;
    /**
     * Read from the HBLetterSound preference, default true; it decides whether the word is spelled
     * out before the word audio plays.
     */
    public boolean letterSound;
    /**
     * Read from the HBWordAnimate preference, default true; spinWordImage does nothing when it is
     * false.
     */
    public boolean animate;

    public LetterTimer highlightTimer;
    /**
     * Whole contents of Letter.data, or null when the file is missing, empty or unreadable; clips
     * are cut from it with ResourceTables.offsets.
     */
    public byte[] letterData;
    public BookSummary currentWord;
    public TextView wordEnglishView;

    public ImageView audioIcon;
    public ImageView wordImage;

    public Button prevButton, nextButton;

    /**
     * 播放完成回调接口。
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * Called both from a picture tap and from every audio click, so the picture spins each time
     * audio starts.
     */
    public static void spinWordImage(hbWordMain self) {
        if (self.animate) {
            // 1. 设置相机深度（3D感）
            self.wordImage.setCameraDistance(30000 * 2.0f);

            // 2. 创建图片绕Y轴旋转 360度 的动画
            ObjectAnimator rotateY = ObjectAnimator.ofFloat(self.wordImage, "rotationY", 0f, 360f);
            rotateY.setDuration(2000); // 动画持续 2 秒
            rotateY.start(); // 启动动画
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the text field inherited from PhoneticFragment.
        text = "HBWordMain";
        return inflater.inflate(R.layout.fragment_hbwordmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(AppState.bookTitle, "绘本单词");

        // Each book keeps its pictures under filesDir/book<index>/img/, which is where downloads
        // are saved.
        String imgFolder = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
        File folder = new File(imgFolder);
        if (!folder.exists()) {
            // If the folder cannot be made, setup stops here, so no views are bound and no
            // listeners are set.
            if (!folder.mkdirs()) {
                return;
            }
        }

        // Resets an out-of-range index to 0 before it is used for the title, the prev button and
        // wordList.get.
        if (AppState.currentIndex >= wordList.size() || AppState.currentIndex < 0) {
            AppState.currentIndex = 0;
        }

        audioReady = true;

        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);//获取SharedPreferences对象
        letterSound = sharedPreferences.getBoolean("HBLetterSound", true);
        animate = sharedPreferences.getBoolean("HBWordAnimate", true);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The icon switches to level 0 once the source is prepared, and the completion
                // listener sets it back to level 1.
                audioIcon.setImageLevel(0);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // While paused, completion neither resets the icon nor runs the pending callback.
                if (paused) {
                    return;
                }
                if (mp != null && rootView != null) {
                    audioIcon.setImageLevel(1);
                }
                if (pendingCallback != null) {
                    pendingCallback.onDone();
                }
            }
        });

        TextView title = rootView.findViewById(R.id.tvTitle);
        wordEnglishView = rootView.findViewById(R.id.tvWorden);
        TextView wordCNView = rootView.findViewById(R.id.tvWordcn);
        TextView wordPhonetic = rootView.findViewById(R.id.tvPhonetic);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        wordImage = rootView.findViewById(R.id.ivWord);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        currentWord = wordList.get(AppState.currentIndex);

        View menu = rootView.findViewById(R.id.ivMenu);

        menu.setOnClickListener(new MenuClickListener());

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });

        int group = wordList.size();

        // Shows the 1-based position, for example index 2 in a list of 10 gives 第3/10个.
        title.setText(String.format(Locale.CHINESE, "趣背单词（第%d/%d个）", AppState.currentIndex + 1, group));

        // There is no previous word at index 0, so the button is hidden but still takes its layout
        // space.
        if (AppState.currentIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        nextButton.setText("继续");

        NavClickListener navPhonicsListener = new NavClickListener();
        prevButton.setOnClickListener(navPhonicsListener);
        nextButton.setOnClickListener(navPhonicsListener);

        wordEnglishView.setText(currentWord.title);
        // The meaning uses | as a line separator, and it is turned into <br> so Html.fromHtml
        // renders separate lines.
        wordCNView.setText(Html.fromHtml(currentWord.meaning.replace("|","<br>")));
        wordPhonetic.setText(currentWord.phonetic);

        AudioClickListener audioClickListener = new AudioClickListener();
        // Words without an audioName get a disabled icon, and this also stops the automatic play
        // below.
        if (!TextUtils.isEmpty(currentWord.audioName)) {
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(audioClickListener);
            audioIcon.setEnabled(true);
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wordImage.getLayoutParams();

        // 高度按屏幕宽度计算
        layoutParams.height = (int) ((MainApp.screenWidth - 40)*0.56);

        // 应用新的布局参数
        wordImage.setLayoutParams(layoutParams);
        String wordImagePath = imgFolder + currentWord.imageName;

        File file = new File(wordImagePath);
        // A non-empty cached file is decoded directly; otherwise the cover URL is downloaded to
        // the same path and shown when loaded, so the next visit reads it from disk.
        if (file.exists() && file.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(wordImagePath);
            wordImage.setImageBitmap(bitmap);
        } else {
            new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, currentWord.cover, wordImagePath); // 传入 URL 和路径
        }

        byte[] bytes = null;

        File f = new File(MainApp.filesDir + "/Letter.data");
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                // The whole file is read in one call, sized by available(); if read returns 0 or
                // less, letterData stays null and letter sounds are skipped.
                if (fis.getChannel().size() != 0) {
                    byte[] data = new byte[fis.available()];
                    int size = fis.read(data);
                    if (size > 0) {
                        bytes = data;
                    }
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        letterData = bytes;

        nextButton.setText("继续");

        prevButton.setText("上一个");

        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinWordImage(hbWordMain.this);
            }
        });

        // 进入页面时自动播放一次单词音频
        if (audioIcon.isEnabled()) {
            // Posting runs the click after the view is attached; the icon passed is ivAudio0, so
            // the listener takes the 700 ms letter set (index 1).
            audioIcon.post(new Runnable() {
                @Override
                public void run() {
                    audioClickListener.onClick(audioIcon);
                }
            });
        }
    }

    /**
     * A countdown that highlights one character per tick, in step with the spliced letter clips.
     */
    public class LetterTimer extends CountDownTimer {
        public LetterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public int letterIndex = 0;

        @Override
        public void onTick(long millisUntilFinished) {
            // The text is read back as a plain String, so the previous tick's spans are dropped
            // and only one character is highlighted at a time.
            String currentText = wordEnglishView.getText().toString();
            SpannableString spannableString = new SpannableString(currentText);

            for (int i = 0; i < currentText.length(); i++) {
                // letterIndex counts characters of the shown text, including non-letters, while
                // the audio holds letters only.
                if (i == letterIndex) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GREEN);
                    spannableString.setSpan(colorSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // 设置字体大小（1.2倍）
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    spannableString.setSpan(sizeSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            wordEnglishView.setText(spannableString);
            letterIndex ++;
        }

        @Override
        public void onFinish() {
            // When not paused, setting the plain String again removes the last highlight.
            if (paused) {
                return;
            }
            String t = wordEnglishView.getText().toString();

            wordEnglishView.setText(t);
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClick();
            // The dialog gets the current flags; it is shown only when it and its window exist,
            // and it cannot be dismissed by back or an outside tap.
            SettingsDialog settingsDialog = new SettingsDialog(activity, letterSound, animate);
            if (settingsDialog.dialog != null && settingsDialog.dialog.getWindow() != null) {
                settingsDialog.dialog.getWindow().setContentView(settingsDialog.view);
                settingsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                settingsDialog.dialog.setCancelable(false);
                settingsDialog.dialog.show();
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Prev lowers the index and navigates to this same page to rebuild it; Next opens the
            // read page and leaves the index unchanged.
            if (view == prevButton) {
                if (AppState.currentIndex <= 0) {
                    return;
                }
                activity.playClick();
                AppState.currentIndex --;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (view == nextButton) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenwordread, null, null);
            }
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (player == null) {
                return;
            }
            if (!audioReady) {
                return;
            }
            // A click during playback stops it first, so the new sequence starts from a stopped
            // player.
            if (player.isPlaying()) {
                player.stop();
                audioIcon.setImageLevel(1);
            }
            spinWordImage(hbWordMain.this);
            // The letter sequence needs the setting on, loaded clip data, and a shown word longer
            // than one character; otherwise the else branch plays only the word audio.
            if (letterSound && letterData != null && wordEnglishView.getText().toString().length() > 1) {
                // index chooses the clip set and the tick length: 0 (from ivAudio1) uses 1100 ms
                // per letter, 1 uses 700 ms.
                int index = (v.getId() == R.id.ivAudio1) ? 0 : 1;

                audioReady = false;

                String current = wordEnglishView.getText().toString();

                // Runs when the letter clips finish. It restores audioReady, then plays the word
                // audio from the cache file videoCacheDir + bookIndex_audioName when that file is
                // non-empty, or else through the proxy URL.
                DoneCallback callback = new DoneCallback() {
                    @Override
                    public void onDone() {
                        pendingCallback = null;
                        audioReady = true;
                        if (player != null) {
                            try {
                                player.reset();
                                String path = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + currentWord.audioName;
                                File file = new File(path);
                                if (!file.exists() || file.length() <= 0) {
                                    path = MainApp.getProxy().getProxyUrl(currentWord.audioUrl+"&filename="+currentWord.audioName);
                                }
                                player.setDataSource(path);
                                player.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            player.start();
                        }
                    }
                };

                int length = 700;

                if (index == 0) {
                    length = 1100;
                }

                // One tick per character plus 100 ms, for example "cat" with index 1 gives 3 * 700
                // + 100 = 2200 ms with ticks every 700 ms.
                highlightTimer = new LetterTimer(current.length() * length + 100, length);

                pendingCallback = callback;

                // Only A to Z are kept and upper-cased, so letter - 'A' is always 0 to 25 when
                // indexing the offsets table.
                current = current.replaceAll("[^a-zA-Z]", "").toUpperCase();

                // A fixed buffer of 320000 bytes that holds all spliced clips; pos tracks how much
                // of it is filled.
                byte[] buf = new byte[160 * 1000 * 2];

                char[] letters = current.toCharArray();
                int pos = 0;
                highlightTimer.start();

                // 按字母拼接读音片段，最后一个字母使用结尾读音
                for (int i = 0; i < letters.length; i ++) {
                    char letter = letters[i];

                    // Each clip set uses two rows of 26 offsets: row index * 2 for inner letters
                    // and row index * 2 + 1 for the last letter, for example rows 2 and 3 when
                    // index is 1.
                    int k = i == letters.length - 1 ? index * 2 + 1 : index * 2;

                    // Clip n of row k spans offsets[k * 26 + n] up to offsets[k * 26 + n + 1], so
                    // the table needs one more entry after each row's last letter.
                    int start = ResourceTables.offsets[k * 26 + letter - 'A'];
                    int end = ResourceTables.offsets[k * 26 + letter - 'A' + 1];
                    System.arraycopy(letterData, start, buf, pos, end - start);
                    pos += end - start;
                }
                try {
                    File temp = new File(MainApp.filesDir + "/TempLetter");
                    // The temp file is overwritten on each click and marked for removal when the
                    // VM exits.
                    temp.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(temp);
                    fos.write(buf, 0, pos);
                    fos.close();

                    // The Handler is bound to the current thread's looper, here the UI thread of
                    // the click, so PcmPlayerTask is posted there together with the file and the
                    // callback.
                    Handler hande = new Handler();

                    hande.post(new PcmPlayerTask(hbWordMain.this, temp, callback));
                } catch (IOException e) {
                    e.printStackTrace();
                    // If writing fails, the callback runs at once, so audioReady is restored and
                    // the word audio still plays.
                    callback.onDone();
                }
            } else {
                // Clears any leftover callback so a completion from this plain playback does not
                // start a letter callback.
                pendingCallback = null;
                audioReady = true;
                if (player != null) {
                    try {
                        player.reset();
                        String path = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + currentWord.audioName;
                        File file = new File(path);
                        if (!file.exists() || file.length() <= 0) {
                            path = MainApp.getProxy().getProxyUrl(currentWord.audioUrl+"&filename="+currentWord.audioName);
                        }
                        player.setDataSource(path);
                        player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    player.start();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the flag inherited from PhoneticFragment.
        destroyed = true;

        // The player belongs to this view and is released here; setting it to null makes the audio
        // listener and the callback skip playback afterwards.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        // Cancelling keeps further ticks from rewriting the text view after the view has been
        // destroyed.
        if (highlightTimer != null) {
            highlightTimer.cancel();
        }
    }
}
