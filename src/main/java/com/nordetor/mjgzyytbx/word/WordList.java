/*
 * Shows the words of the current unit in a list. From that list the user picks a study mode,
 * starts studying from a tapped word, or plays a word's audio from a per-book folder. When the
 * unit has no cached words, onViewCreated shows a loading popup and sends a request. onAudioChunk
 * then parses the JSON rows into BookDetail objects, stores them on the current unit, queues their
 * pictures and audio through enqueueDownload and binds WordAdapter. The popup doubles as a busy
 * flag: back, menu and row clicks do nothing while it is non-null, and it closes once loadedCount
 * catches up with pendingCount.
 */
package com.nordetor.mjgzyytbx.word;

import app.util.CommonUtils;
import app.book.model.BookDetail;
import app.book.model.ReadingRecord;
import app.phonetic.fragment.PhoneticFragment;
import app.dialog.WordSettingsDialog;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.media.FileDownloadTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment listing the words of the selected unit,
 * providing study-mode shortcuts and audio playback.
 */
public class WordList extends PhoneticFragment {

    /** ListView that shows the word rows. */
    public ListView wordListView;
    /** Adapter that inflates a row layout per word. */
    public WordAdapter wordAdapter;
    /** Reused LayoutInflater instance for the row views. */
    public LayoutInflater inflater;
    /** TextView showing the current unit name in the title bar. */
    public TextView titleView;
    /** Base directory path for word image resources. */
    public String imageBasePath;
    /** Base directory path for word audio resources. */
    public String audioBasePath;
    /** Names of images already downloaded/discovered. */
    public List<String> imageNames;
    /** Names of audio files already downloaded/discovered. */
    public List<String> audioNames;
    /** Running count of items enqueued for download. */
    public int pendingCount;
    /** Running count of items that have finished downloading. */
    public int loadedCount;
    /** ProgressBar bound to pendingCount for visual download progress. */
    public ProgressBar progressBar;
    /** MediaPlayer used to play the word audio. */
    public MediaPlayer mediaPlayer;
    /** Play button of the item whose audio is playing. */
    public ImageView playingImageView;
    /** Click listener attached to each item's play ImageView. */
    public AudioClickListener audioClickListener;

    /**
     * Keeps the inflater for WordAdapter.getView, which inflates every row with it, and sets the
     * inherited text field before returning the layout without attaching it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        text = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The whole screen depends on a unit chosen elsewhere; with none, the user is sent to the
        // unit destination and nothing below runs, so this instance gets no listeners and no
        // player.
        BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
        if (unitInfo == null) {
            activity.navController.navigate(R.id.id_wordunit, null, null);
            return;
        }

        activity.setTitles("单词学习", unitInfo.unitname);
        // Each visit starts in mode 0, which matches the primary background given to the study
        // button below; the four mode buttons then switch among modes 0 to 3.
        MainApp.settings.studyMode = 0;

        // Assets are kept per book, so book index 3 gives <filesDir>/book3/img/ and
        // <filesDir>/book3/audio/; the trailing slash lets file names be appended directly.
        imageBasePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
        audioBasePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
        // The folders are created before they are listed, so both the listing and later downloads
        // have a directory to work in.
        new File(imageBasePath).mkdirs();
        new File(audioBasePath).mkdirs();

        // The names already on disk seed these two lists, so onAudioChunk skips files that are
        // present. It also adds each name it queues, so a name repeated within one response is
        // fetched only once.
        imageNames = CommonUtils.listFileNames(imageBasePath);
        audioNames = CommonUtils.listFileNames(audioBasePath);

        audioClickListener = new AudioClickListener();
        // One player serves every row for the life of the view; AudioClickListener resets it for
        // each clip and onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Reset the play icon level once the audio is prepared
                if (playingImageView != null) {
                    playingImageView.setImageLevel(0);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // paused comes from the base class; while it is set, a clip that finishes leaves
                // the play button untouched.
                if (paused) {
                    return;
                }
                // Reset play icon once playback finishes
                if (playingImageView != null) {
                    updatePlayIcon(playingImageView);
                }
            }
        });

        wordListView = rootView.findViewById(R.id.lvWords);

        titleView = rootView.findViewById(R.id.tvTitle);
        titleView.setText(MainApp.currentBook.currentUnit.unitname);

        // Back is ignored while the loading popup is up, so leaving is blocked until the downloads
        // counted toward its dismissal are done.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    return;
                }
                activity.navigateBackTopLevel();
                activity.navController.navigate(R.id.id_wordunit, null, null);
            }
        });

        View ivMenu = rootView.findViewById(R.id.ivMenu);
        MenuClickListener menuClickListener = new MenuClickListener();
        ivMenu.setOnClickListener(menuClickListener);

        // Stash references to the bottom nav buttons for tab-indicator updates
        final Button btStudy = rootView.findViewById(R.id.btStudy);
        final Button btFollow = rootView.findViewById(R.id.btFollow);
        final Button btDictation = rootView.findViewById(R.id.btDictation);
        final Button btRead = rootView.findViewById(R.id.btRead);

        // Each mode button works in two steps: the first tap selects and highlights its mode, and
        // a tap on the already selected button starts studying from word 0 in that mode.
        btStudy.setBackgroundResource(R.drawable.ic_button_primary);
        btStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.studyMode == 0) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.studyMode = 0;
                    btStudy.setBackgroundResource(R.drawable.ic_button_primary);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }

            }
        });

        btFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.studyMode == 1) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.studyMode = 1;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_primary);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        btDictation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.studyMode == 2) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.studyMode = 2;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_primary);
                    btRead.setBackgroundResource(R.drawable.ic_button_accent);
                }

            }
        });
        btRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.settings.studyMode == 3) {
                    navigateToStudy(WordList.this, 0);
                } else {
                    MainApp.settings.studyMode = 3;
                    btStudy.setBackgroundResource(R.drawable.ic_button_accent);
                    btFollow.setBackgroundResource(R.drawable.ic_button_accent);
                    btDictation.setBackgroundResource(R.drawable.ic_button_accent);
                    btRead.setBackgroundResource(R.drawable.ic_button_primary);
                }

            }
        });

        // A missing or empty list means nothing is cached for this unit, so the words are fetched
        // instead of bound; the adapter is attached either in the else branch or later in
        // onAudioChunk.
        ArrayList<BookDetail> wordList = MainApp.currentBook.currentUnit.m_wordlist;
        if (wordList == null || wordList.size() == 0) {
            // The popup is neither focusable nor touchable, so it only shows progress; its
            // non-null value is what the click handlers test to ignore input during loading.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);

            View contentView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            // progressBar is created only here; onAudioChunk and the download callbacks write to
            // it.
            progressBar = contentView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            final ApiRequestTask request = new ApiRequestTask(this.activity);
            // onAudioChunk processes only callbacks carrying id 110, so this value and the check
            // there must stay equal.
            String funcId = String.valueOf(110);
            String unitid = String.valueOf(MainApp.currentBook.currentUnit._id);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcId);
            params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
            params.put("unitid", unitid);
            params.put("exercise", "1");
            params.put("type", "(1,2)");
            params.put("count", "2");
            params.put("random", "1");
            request.addSignedParams(params);
            request.requestType = 1;
            request.url = "https://learning.example/v3/bookdata/wordlist3";
            request.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);

        } else {
            // The adapter keeps a reference to the unit's own list rather than a copy, so changes
            // to that list appear after notifyDataSetChanged.
            wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
            wordListView.setAdapter(wordAdapter);
            wordListView.setOnItemClickListener(new ItemClickListener());
        }
    }

    /**
     * Sets the base class's destroyed flag, closes the popup, then stops, releases and nulls the
     * player; a click arriving afterwards hits the null check in AudioClickListener and does
     * nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Rebuilds the unit's word list from a response. Each element of data is one word stored as a
     * JSON array read by position, and missing positions fall back to 0 or the empty string
     * through optInt and optString. Every file a word needs is queued through enqueueDownload, and
     * the adapter is bound before the popup is considered for closing.
     */
    @Override
    public void onAudioChunk(int funcId, String endpoint, JSONArray data, String error, byte[] rawBytes) {
        if (funcId != 110) {
            return;
        }
        // Both counters restart for this response, so the bar's maximum, set after the loop,
        // equals the number of downloads queued here.
        pendingCount = 0;
        loadedCount = 0;
        progressBar.setProgress(0);

        ArrayList<BookDetail> wordList = MainApp.currentBook.currentUnit.m_wordlist;
        // Clearing the old list also empties it for any adapter still holding that same instance,
        // before the unit is given a fresh list.
        if (wordList != null) {
            wordList.clear();
            wordList.trimToSize();
            MainApp.currentBook.currentUnit.m_wordlist = null;
        }
        MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
        BookDetail wordDetail;
        // questionCount grows by 2 for each word and by 1 for each of its records; for example,
        // three words with 1, 2 and 0 records give 6 + 3 = 9, which is stored as m_questionCount.
        int questionCount = 0;
        if (data != null) {
            for (int wordIdx = 0; wordIdx < data.length(); wordIdx++) {
                JSONArray wordRow = data.optJSONArray(wordIdx);
                questionCount += 2;

                wordDetail = new BookDetail();
                // Word rows use fixed positions: 0 is the id, 1 the word, 2 the meaning and 3 the
                // phonetic. Positions 4 to 11 hold audio and image names and URLs, 14 to 28 hold
                // usage, origin, phrase and example lists and pronunciations, and 29 to 40 hold
                // level, order, counts and stage positions.
                int _id = wordRow.optInt(0, 0);
                String word = wordRow.optString(1, "");
                String wordCn = wordRow.optString(2, "");
                String pronunciation = wordRow.optString(3, "");
                String audioFile = wordRow.optString(4, "");
                String audioUrl = wordRow.optString(5, "");
                String audioFileAlt = wordRow.optString(6, "");
                String audioUrlAlt = wordRow.optString(7, "");
                String audioFileB = wordRow.optString(8, "");
                String audioFileC = wordRow.optString(9, "");
                String imageFile = wordRow.optString(10, "");
                String imageUrl = wordRow.optString(11, "");
                String usage = wordRow.optString(14, "");
                String usageCn = wordRow.optString(15, "");
                String origin = wordRow.optString(16, "");
                String imageName = wordRow.optString(17, "");
                String audioName = wordRow.optString(18, "");
                String phrase_audios = wordRow.optString(19, "");
                String phrase_texts = wordRow.optString(20, "");
                String example_audios = wordRow.optString(21, "");
                String example_texts = wordRow.optString(22, "");
                String example_audios_cn = wordRow.optString(23, "");
                String example_texts_cn = wordRow.optString(24, "");
                String pronunciationUk = wordRow.optString(25, "");
                String pronunciationUs = wordRow.optString(26, "");
                String pronunciationAm = wordRow.optString(27, "");
                String tags = wordRow.optString(28, "");
                int level = wordRow.optInt(29, 0);
                int sn = wordRow.optInt(30, 0);
                wordRow.optInt(31, 0);
                int errcount = wordRow.optInt(33, 0);
                int star1count = wordRow.optInt(34, 0);
                int listen_count = wordRow.optInt(35, 0);
                int star2count = wordRow.optInt(36, 0);
                int readpos = wordRow.optInt(37, 0);
                int writepos = wordRow.optInt(38, 0);
                int listenpos = wordRow.optInt(39, 0);
                int spellpos = wordRow.optInt(40, 0);
                wordRow.optInt(41, 0);
                // Position 42 holds the word's records, and each record is itself an array read by
                // position from 1 to 10.
                JSONArray records = wordRow.optJSONArray(42);
                wordRow.optString(43, "");
                ArrayList<ReadingRecord> allreading = new ArrayList<ReadingRecord>();
                ReadingRecord reading;
                // Process associated records for this word
                for (int readIdx = 0; readIdx < records.length(); readIdx++) {
                    questionCount++;
                    JSONArray read = records.optJSONArray(readIdx);
                    int sn2 = read.optInt(1, 0);
                    String word_et = read.optString(2, "");
                    String word2_cn = read.optString(3, "");
                    String img_src = read.optString(4, "");
                    String img_res = read.optString(5, "");
                    String audio = read.optString(6, "");
                    String audio_url = read.optString(7, "");
                    String audio_cn = read.optString(8, "");
                    String audio_cn_url = read.optString(9, "");
                    String word_stu = read.optString(10, "");

                    // Only records of type 2 and type 1 queue downloads; a record of any other
                    // type is just stored as a ReadingRecord.
                    if (sn2 == 2) {
                        // Type-2 record: download its pictures and its audio
                        if (img_src != null && img_src.trim().length() > 0 && img_res != null && img_res.trim().length() > 0) {
                            // Picture names and URLs are CRLF-separated lists paired by index; the
                            // loop stops at the shorter list, so unpaired entries are skipped. A
                            // URL of 2 characters or fewer is skipped.
                            String[] pictureNames = img_src.split("\r\n");
                            String[] pictureUrls = img_res.split("\r\n");
                            for (int i = 0; i < pictureUrls.length && i < pictureNames.length; i++) {
                                if (pictureUrls[i].length() > 2) {
                                    if (imageNames.contains(pictureNames[i]) == false) {
                                        enqueueDownload(pictureUrls[i], imageBasePath + pictureNames[i]);
                                        imageNames.add(pictureNames[i]);
                                    }
                                }
                            }
                        }

                        // The type-2 audio is fetched from the URL at record position 8 into the
                        // audio folder, under the name at position 7, when that URL is longer than
                        // 2 characters.
                        if (audio_cn.length() > 2) {
                            if (audioNames.contains(audio_url) == false) {
                                enqueueDownload(audio_cn, audioBasePath + audio_url);
                                audioNames.add(audio_url);
                            }
                        }
                    } else if (sn2 == 1) {
                        // Type-1 record: download its picture
                        if (audio_cn.length() > 2) {
                            // Type 1 uses the same positions 8 and 7, but saves into the image
                            // folder and checks imageNames instead.
                            if (imageNames.contains(audio_url) == false) {
                                enqueueDownload(audio_cn, imageBasePath + audio_url);
                                imageNames.add(audio_url);
                            }
                        }
                    }
                    // A record is stored whether or not a download was queued for it, so
                    // allreading has one entry per element of the records array.
                    reading = new ReadingRecord();
                    reading.type = sn2;
                    reading.word = word2_cn;
                    reading.imageNames = img_src;
                    reading.word2 = audio;
                    reading.fileName = audio_url;
                    reading.word4 = word_et;
                    reading.dataA = audio_cn_url;
                    reading.dataB = word_stu;
                    allreading.add(reading);
                }

                wordDetail.records = allreading;
                // Line breaks and ^ become <br>, and then doubled breaks are collapsed in one
                // pass. For example, "a\r\n^b" becomes "a<br><br>b" and then "a<br>b"; three
                // breaks in a row end as two, because replace does not rescan its own output.
                wordCn = wordCn.replace("\r\n", "<br>");
                wordCn = wordCn.replace("^", "<br>");
                wordCn = wordCn.replace("<br><br>", "<br>");

                wordDetail.wordId = _id;
                wordDetail.word = word;
                wordDetail.meaning = wordCn;
                wordDetail.phonetic = pronunciation;
                wordDetail.usage = usage;
                wordDetail.usageCn = usageCn;
                wordDetail.imageName = imageName;
                wordDetail.audioName = audioName;
                wordDetail.audioFiles = phrase_audios;
                wordDetail.audioTexts = example_audios;
                wordDetail.origin = origin;
                wordDetail.exampleTexts = example_texts;
                wordDetail.exampleAudiosCn = example_audios_cn;
                wordDetail.studyCount = errcount;
                wordDetail.star1Count = star1count;
                wordDetail.listenCount = listen_count;
                wordDetail.star2Count = star2count;
                // Position fields depend on how many records the word has; -1 marks a missing stage
                if (allreading.size() == 0) {
                    wordDetail.readPos = -1;
                    wordDetail.writePos = -1;
                    wordDetail.listenPos = -1;
                    wordDetail.spellPos = -1;
                } else if (allreading.size() == 1) {
                    wordDetail.readPos = readpos;
                    wordDetail.writePos = writepos;
                    wordDetail.listenPos = -1;
                    wordDetail.spellPos = -1;
                } else {
                    wordDetail.readPos = readpos;
                    wordDetail.writePos = writepos;
                    wordDetail.listenPos = listenpos;
                    wordDetail.spellPos = spellpos;
                }
                wordDetail.pronunciation = pronunciationUk;
                wordDetail.pronunciationUs = pronunciationUs;
                wordDetail.pronunciationUk = pronunciationAm;
                wordDetail.tags = tags;
                wordDetail.level = level;
                wordDetail.sortOrder = sn;
                // The pinyin and extra fields are set to empty strings for every word built from
                // this response.
                wordDetail.pinyin = "";
                wordDetail.pinyinTone = "";
                wordDetail.extraA = "";
                wordDetail.extraB = "";
                wordDetail.audioFile = audioFile;
                wordDetail.audioFileAlt = audioFileAlt;
                wordDetail.audioFileB = audioFileB;
                wordDetail.audioFileC = audioFileC;
                wordDetail.imageFile = imageFile;
                wordDetail.imageUrl = imageUrl;

                // The main and alternate audio are queued only when their URL (position 5 or 7) is
                // longer than 2 characters and their file name (position 4 or 6) is not yet known.
                if (audioUrl.length() > 2) {
                    if (audioNames.contains(audioFile) == false) {
                        enqueueDownload(audioUrl, audioBasePath + audioFile);
                        audioNames.add(audioFile);
                    }
                }
                if (audioUrlAlt.length() > 2) {
                    if (audioNames.contains(audioFileAlt) == false) {
                        enqueueDownload(audioUrlAlt, audioBasePath + audioFileAlt);
                        audioNames.add(audioFileAlt);
                    }
                }

                // Phrase and example downloads pair two "##"-separated lists by index, taking
                // names from the first string and URLs from the second; "a.mp3##b.mp3" with
                // "u1##u2" queues u1 into a.mp3 and u2 into b.mp3.
                if (phrase_audios != null && phrase_audios.trim().length() > 0 && phrase_texts != null && phrase_texts.trim().length() > 0) {
                    String[] phraseNames = phrase_audios.split("##");
                    String[] phraseUrls = phrase_texts.split("##");
                    for (int i = 0; i < phraseUrls.length; i++) {
                        if (phraseUrls[i].length() > 2) {
                            if (audioNames.contains(phraseNames[i]) == false) {
                                enqueueDownload(phraseUrls[i], audioBasePath + phraseNames[i]);
                                audioNames.add(phraseNames[i]);
                            }
                        }
                    }
                }
                if (example_audios_cn != null && example_audios_cn.trim().length() > 0 && example_texts_cn != null && example_texts_cn.trim().length() > 0) {
                    String[] exampleNames = example_audios_cn.split("##");
                    String[] exampleUrls = example_texts_cn.split("##");
                    for (int i = 0; i < exampleUrls.length; i++) {
                        if (exampleUrls[i].length() > 2) {
                            if (audioNames.contains(exampleNames[i]) == false) {
                                enqueueDownload(exampleUrls[i], audioBasePath + exampleNames[i]);
                                audioNames.add(exampleNames[i]);
                            }
                        }
                    }
                }

                MainApp.currentBook.currentUnit.m_wordlist.add(wordDetail);
            }
        }

        // The maximum is set only after all downloads are queued, because only then is
        // pendingCount final for this response.
        progressBar.setMax(pendingCount);
        // The adapter is bound before the popup check below, so the list appears even while
        // downloads are still running.
        if (MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {

            wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
            wordListView.setAdapter(wordAdapter);
            wordListView.setOnItemClickListener(new WordList.ItemClickListener());
        } else {
            // No words received: show a placeholder title
            titleView.setText("数据整理中...");
        }
        MainApp.currentBook.currentUnit.m_questionCount = questionCount;
        // When nothing was queued, both counters are 0 and the popup closes here; otherwise the
        // callback in enqueueDownload closes it when the last file finishes.
        if (loadedCount >= pendingCount) {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Enqueues a single asset download and hooks its completion callback.
     *
     * @param srcUrl download source URL
     * @param dstPath local path the downloaded file should be written to
     */
    public final void enqueueDownload(String srcUrl, String dstPath) {
        // Only a destination whose canonical path lies inside the image or audio folder is
        // accepted. A name such as ../x.mp3 resolves outside both and is dropped before
        // pendingCount changes, so a dropped file does not hold the popup open.
        if (!isWithin(imageBasePath, dstPath) && !isWithin(audioBasePath, dstPath)) {
            return;
        }
        // pendingCount is raised before the task starts, so the callback's comparison includes
        // this file.
        pendingCount++;
        FileDownloadTask file = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadFinished(String file) {
                // Each finished download advances the bar. When loadedCount reaches pendingCount,
                // the popup closes and notifyDataSetChanged makes the rows draw again with the
                // files now downloaded.
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= pendingCount) {
                    // Close the loading popup once every download has finished
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        wordAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onDownloadProgress(Integer... progress) {
            }
        });
        // Downloads run on the shared cachedExecutor, with the source URL and the destination path
        // as the two task arguments.
        file.executeOnExecutor(ApiRequestTask.cachedExecutor, srcUrl, dstPath);

    }

    /**
     * Returns whether the given path resolves to a location inside the base directory.
     */
    private static boolean isWithin(String baseDir, String path) {
        // Both paths are canonicalised, which resolves ".." and symbolic links, and the target
        // must then start with the base plus a separator. For base /f/book1/img,
        // /f/book1/img/a.png passes, while /f/book1/img2/a.png and the folder itself fail; an
        // IOException counts as outside.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Navigates to the read/write/default study fragment for the given start position.
     *
     * @param list the WordList fragment used as navigation origin
     * @param pos index of the word to begin studying from
     */
    public static void navigateToStudy(WordList list, int pos) {
        // The start position is stored on the current unit before navigating; row clicks pass the
        // adapter position, which indexes the same m_wordlist the adapter shows.
        list.activity.navigateBackTopLevel();
        MainApp.currentBook.currentUnit.StudyingIndex = pos;
        // Mode 0, mode 3 and any other value reach the default destination; only modes 1 and 2
        // have their own.
        switch (MainApp.settings.studyMode) {
            case 0:
            default:
                list.activity.navController.navigate(R.id.id_wordmain, null, null);
                break;
            case 1:
                list.activity.navController.navigate(R.id.id_wordread, null, null);
                break;
            case 2:
                list.activity.navController.navigate(R.id.id_wordwrite, null, null);
                break;
        }
    }

    /** OnItemClickListener that opens the tapped word in the current study mode. */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row taps are ignored while the loading popup is showing.
            if (popupWindow != null) {
                return;
            }
            navigateToStudy(WordList.this, position);
        }
    }

    /**
     *  Adapter that binds a list of BookDetail vocabulary records to ListView rows.
     */
    public class WordAdapter extends BaseAdapter {
        /**
         * The list is held by reference and may be null, in which case getCount reports 0 rows.
         */
        public final ArrayList<BookDetail> wordList;

        /**
         * @param wordListP vocabulary records to display
         */
        public WordAdapter(ArrayList<BookDetail> wordListP) {
            wordList = wordListP;
        }

        public int getCount() {
            return wordList != null ? wordList.size() : 0;
        }

        public Object getItem(int i) {
            return wordList.get(i);
        }

        public long getItemId(int i) {
            // The id is simply the row position.
            return i;
        }

        // View holder that caches inflated item views for reuse
        public class WordViewHolder {
            public TextView wordView;       // target-language word
            public TextView meaningView;    // HTML phonetic + meaning
            public ImageView playButton;    // audio playback button
            public ImageView wordImageView; // optional illustration
            public ImageView star1;         // lit when star1Count reaches 3
            public ImageView star2;         // lit when star2Count reaches 3
            public ImageView star3;         // lit when the remaining stages are done
        }

        /**
         * Reuses the row's WordViewHolder when a recycled view is passed in, otherwise inflates a
         * row and stores a new holder in its tag. Then it assigns text, picture, all three stars
         * and the play button for the word at this position, so a recycled row keeps nothing from
         * its previous word.
         */
        public View getView(int position, View theView, ViewGroup container) {
            WordViewHolder holder;
            if (theView == null) {
                theView = inflater.inflate(R.layout.item_wordlist, container, false);
                holder = new WordViewHolder();
                holder.playButton = (ImageView) theView.findViewById(R.id.ivclickplay);
                holder.wordView = (TextView) theView.findViewById(R.id.tvWord);
                holder.meaningView = (TextView) theView.findViewById(R.id.tvWordcn);
                holder.star1 = (ImageView) theView.findViewById(R.id.ivStar1);
                holder.star2 = (ImageView) theView.findViewById(R.id.ivStar2);
                holder.star3 = (ImageView) theView.findViewById(R.id.ivStar3);
                holder.wordImageView = (ImageView) theView.findViewById(R.id.ivWord);
                theView.setTag(holder);
            } else {
                holder = (WordViewHolder) theView.getTag();
            }

            final BookDetail item = wordList.get(position);

            holder.wordView.setText(item.word);

            // The shown text is the phonetic followed by the meaning, with | and <br> turned into
            // spaces before HTML parsing; phonetic "/a/" and meaning "n. x<br>v. y" appear as
            // "/a/n. x v. y".
            String s1 = item.meaning.replace("|", " "), s2;
            s2 = item.phonetic + s1.replace("<br>", " ");
            holder.meaningView.setText(Html.fromHtml(s2));

            // Show the word's picture, downloading it when it is not cached yet
            holder.wordImageView.setImageBitmap(null);
            // Clearing the bitmap and tag first stops a recycled row from showing the previous
            // word's picture, and the null tag keeps that word's pending load from drawing here.
            holder.wordImageView.setTag(null);
            // A picture is shown only when both its file name and URL are set and the name
            // resolves inside the image folder; otherwise the row has no picture.
            if (!TextUtils.isEmpty(item.imageFile) && !TextUtils.isEmpty(item.imageUrl)
                    && isWithin(imageBasePath, imageBasePath + item.imageFile)) {
                final String imagefile = imageBasePath + item.imageFile;
                holder.wordImageView.setTag(imagefile);

                File image = new File(imagefile);
                // A file that is missing, not a regular file or empty is fetched with
                // BitmapLoadTask using the URL and the local path; an existing file is decoded
                // from disk at once.
                boolean state = (image.exists() == false || image.isFile() == false || image.length() <= 0);
                if (state) {
                    final ImageView imageView = holder.wordImageView;
                    BitmapLoadTask imgTask = new BitmapLoadTask(
                            new BitmapLoadTask.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    // The tag check discards the bitmap if the row was rebound to
                                    // another word while the picture was loading.
                                    if (imagefile.equals(imageView.getTag())) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            },
                            true
                    );
                    imgTask.executeOnExecutor(ApiRequestTask.cachedExecutor, item.imageUrl, imagefile);
                } else {
                    holder.wordImageView.setImageBitmap(BitmapFactory.decodeFile(imagefile));
                }
            }

            // Each of the first two stars lights at a count of 3 or more, so star1Count 2 stays
            // off and 3 turns it on.
            if (item.star1Count >= 3) {
                holder.star1.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star1.setImageResource(R.drawable.ic_star_off);
            }
            if (item.star2Count >= 3) {
                holder.star2.setImageResource(R.drawable.ic_star_on);
            } else {
                holder.star2.setImageResource(R.drawable.ic_star_off);
            }
            // -1 marks a stage the word has no records for; a position of 3 or more counts as done.
            if (item.readPos == -1 && item.listenPos == -1) {
                // With no records, star3 needs both of the other stars, so both counts must be 3
                // or more.
                if (item.star1Count >= 3 && item.star2Count >= 3) {
                    holder.star3.setImageResource(R.drawable.ic_star_on);
                } else {
                    holder.star3.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                // Examples: readPos 1 turns star3 off; readPos -1 with listenPos 4 turns it on;
                // readPos 3 with listenPos 0 turns it off.
                if (item.readPos >= 0 && item.readPos < 3) {
                    holder.star3.setImageResource(R.drawable.ic_star_off);
                } else if (item.listenPos >= 0 && item.listenPos < 3) {
                    holder.star3.setImageResource(R.drawable.ic_star_off);
                } else {
                    holder.star3.setImageResource(R.drawable.ic_star_on);
                }
            }
            // The shared listener reads the clip path from the button's tag, so the tag must be
            // set on every bind.
            holder.playButton.setOnClickListener(audioClickListener);
            holder.playButton.setTag(audioBasePath + item.audioFile);
            updatePlayIcon(holder.playButton);

            return theView;
        }

    }

    /**
     * Click listener that opens the word settings dialog.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The settings dialog opens only when no loading popup is showing and the book's unit
            // list has been loaded.
            if (popupWindow != null) {
                return;
            }
            if (MainApp.currentBook.unitList == null) {
                return;
            }
            activity.navigateBackTopLevel();

            WordSettingsDialog dialog = new WordSettingsDialog(WordList.this.activity);
            dialog.show();

        }
    }

    /**
     * Click listener bound to each row's play button — handles audio playback
     * and tracks the playing row's button.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The null check covers clicks that arrive after onDestroyView has released the
            // player.
            if (mediaPlayer == null) {
                return;
            }
            String path = (String) view.getTag();
            File file = new File(path);
            // A missing or empty file makes the tap do nothing.
            if (file.exists() == false || file.length() <= 0) {
                return;
            }

            if (mediaPlayer.isPlaying()) {
                // Stop any currently playing item before switching to the new one
                updatePlayIcon(playingImageView);
                mediaPlayer.pause();
            }
            // The tapped button becomes playingImageView before preparing, so the prepared and
            // completion listeners act on this row's button.
            playingImageView = (ImageView) view;
            // reset returns the player to the idle state that setDataSource requires, whether or
            // not a clip was loaded before; prepare is synchronous, so start runs only after it
            // succeeds.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }
}
