/*
 * Runs an online spelling dictation for the current book unit: it lists the unit's text entries,
 * plays a time-bounded slice of each entry's audio file, and lets the learner spell the entry on a
 * shuffled letter keypad before checking it letter by letter. When the unit has no entries yet,
 * onViewCreated shows a loading popup and requests them, and onAudioChunk parses the JSON reply,
 * queues downloads of audio files not already on disk and fills the list through loadTextList.
 * Playback is a chain: playItem starts the audio and a PlayTimer sized to the slice, the timer's
 * onFinish posts the next playItem call on handler after the chosen interval, and stopPlayback or
 * a new playItem cancels both first. currentItem, repeatIndex, playTimer and handler are the
 * shared state of that chain, and each entry's count field must equal its list position for the
 * row lookups to work. Settings for interval, repeats, order, looping and speed are read from and
 * written back to SharedPreferences.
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import app.book.model.PageInfo;
import app.util.CommonUtils;
import app.dictation.popup.OnlineDictationListener;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Relies on members inherited from PhoneticFragment: activity, rootView, paused, popupWindow, text
 * and destroyed are used here without being declared in this class.
 */
public class DtTextOnline extends PhoneticFragment {
    public TextView intervalText;
    public SeekBar intervalSeekBar;
    public TextView repeatText;
    public SeekBar repeatSeekBar;
    public Switch shuffleSwitch;
    public Switch loopSwitch;
    public SeekBar speedSeekBar;
    public TextView speedText;
    public ListView listView;
    public Button actionButton;
    public ItemAdapter adapter;
    /**
     * Seconds of silence between two plays; the seek bar maps progress 0..10 to 2..12, and the
     * default is 8.
     */
    public int interval;
    /**
     * How many times each entry is played before moving on; seek bar progress 0..4 maps to 1..5,
     * and the default is 3.
     */
    public int repeatCount;
    public boolean shuffle;
    public boolean loop;
    /**
     * Speed in tenths: 10 plays at 1.0x and 15 at 1.5x. The seek bar stores progress + 3, so
     * values set from it start at 3 (0.3x), which keeps the timer-length division in playItem away
     * from zero.
     */
    public int playbackSpeed;
    /**
     * Pending end-of-slice timer; null when no slice is being timed, and onFinish returns early
     * when it finds it null.
     */
    public PlayTimer playTimer;
    /**
     * Holds the delayed call to the next playItem; the stop paths clear its callbacks to drop a
     * pending advance.
     */
    public Handler handler;
    /**
     * Entry now playing or last played; its count is used to find its row and to decide what plays
     * next.
     */
    public PageInfo currentItem;
    /**
     * When true the adapter shows each entry's content under its title.
     */
    public boolean showText = false;

    public ProgressBar loadProgress;
    /**
     * Number of downloads queued by the latest onAudioChunk; it becomes the loading bar's maximum.
     */
    public int totalCount;
    /**
     * Downloads counted as done; compared with totalCount to decide whether the loading popup can
     * close.
     */
    public int loadedCount;
    /**
     * File names already present in the book folder or already queued, so a file name is queued at
     * most once per fragment.
     */
    public List<String> loadedSources;
    /**
     * Book folder path, set in onViewCreated from the app files directory plus the book index;
     * audio paths are this plus an entry's fileName.
     */
    public String baseUrl;
    /**
     * Unit captured when the fragment is created; its m_dttextlist holds the entries and is
     * replaced by onAudioChunk.
     */
    public final BookInfo.UnitInfo unitInfo;
    public MediaPlayer player;
    public TextView wordView;
    /**
     * Row of underscores, one per character of the current entry; the clear action restores the
     * answer field to it.
     */
    public String displayText;
    /**
     * Plays already done for the current entry, counted from 0 by PlayTimer.onFinish.
     */
    public int repeatIndex;
    /**
     * Path last given to the player; playItem skips reset and prepare when the next entry uses the
     * same file.
     */
    public String lastSource;
    /**
     * Holds the keypad rows that playItem builds for the current entry.
     */
    public LinearLayout letterContainer;

    /**
     * Reads the current unit once at construction; onViewCreated returns early when it is null.
     */
    public DtTextOnline() {this.unitInfo =MainApp.currentBook.currentUnit;}

    /**
     * Stops the chain started by playItem: cancels the timer, drops any queued advance, unmarks
     * the current row and pauses the audio. Nothing happens while the activity is finishing, the
     * fragment is paused or the player is missing; currentItem is kept, so the action button
     * restarts from the same entry.
     */
    public static void stopPlayback(DtTextOnline online) {
        if (!(online.activity.isFinishing() || online.paused)) {
            if (online.player != null) {
                if (online.playTimer != null) {
                    online.playTimer.cancel();
                    online.playTimer = null;
                }
                if (online.handler != null) {
                    online.handler.removeCallbacksAndMessages(null);
                }
                if (online.currentItem != null) {
                    online.currentItem.playing = false;
                    View v = online.findChildView(online.listView, online.currentItem.count);
                    if (v != null) {
                        v.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                    }
                }
                if (online.player.isPlaying()) {
                    online.player.pause();
                }
                // The action button's label serves as the play state: its click handler compares
                // it with a fixed string to choose between playItem and stopPlayback.
                online.actionButton.setText("");
            }
        }
    }

    /**
     * Maps an adapter position to the row view on screen. ListView keeps children only for visible
     * rows, so with rows 5..12 visible, position 7 is child 2, and any position outside that range
     * gives null.
     */
    public View findChildView(ListView listView, int itemIndex) {
        if (listView == null) return null;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (itemIndex < firstVisible || itemIndex > lastVisible) return null;
        return listView.getChildAt(itemIndex - firstVisible);
    }

    /**
     * Plays entry itemNext; istart true means the entry is new, so the answer field and keypad are
     * rebuilt, while false replays it and keeps what the learner has typed. An out-of-range index
     * or a missing adapter, list, item or player makes it return before touching any state.
     */
    public static void playItem(DtTextOnline online, int itemNext, boolean istart) {
        if (itemNext < 0) return;
        if (online.adapter == null) return;
        if (online.adapter.items == null) return;
        if (itemNext > online.adapter.items.size() - 1) return;
        PageInfo item = online.adapter.items.get(itemNext);
        if (item == null) return;
        if (online.player == null) return;

        // 清除定时器和Handler
        if (online.playTimer != null) {
            online.playTimer.cancel();
            online.playTimer = null;
        }
        if (online.handler != null) {
            online.handler.removeCallbacksAndMessages(null);
        }

        // 清除已停止的对话项状态
        if (online.currentItem != null) {
            // Only a visible row needs restyling; off-screen rows get their look from
            // ItemAdapter.getView when they scroll in.
            View v = online.findChildView(online.listView, online.currentItem.count);
            if (v != null) {
                AppUtils.styleView(v, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            online.currentItem.playing = false;
        }

        // 设置当前项为正在播放
        online.currentItem = item;
        if(istart){
            online.letterContainer.removeAllViews();
            online.displayText="";
            // Builds one underscore per character and collects each distinct character in order of
            // first use; for "apple" that is "_____" and a, p, l, e. A content of length 0 builds
            // no keypad.
            String word=online.currentItem.content;
            int wordwidth=word.length();
            if(wordwidth>0) {
                StringBuilder seletword = new StringBuilder();
                List<String> charlist=new ArrayList<>();
                for (int i = 0; i < wordwidth; i++) {
                    seletword.append("_");
                    String wordchar = online.currentItem.content.substring(i,i+1);
                    if(!charlist.contains(wordchar)){charlist.add(wordchar);}
                }
                online.displayText= seletword.toString();
                int tonum=charlist.size();
                // dictionaryMode adds that many decoy letters. With 4 distinct letters and mode 2,
                // wordcharnum is 6, which is below 24, so random lowercase letters are drawn until
                // the pool holds 6; otherwise the whole a to z set is merged in.
                int dictionaryMode=MainApp.currentBook.dictionaryMode;
                int wordcharnum=tonum+dictionaryMode;

                if((wordcharnum)<(26-dictionaryMode)){
                    while (charlist.size() < wordcharnum) {
                        String wordchar = String.valueOf((char)(Math.random() * 26 + 'a'));
                        if (!charlist.contains(wordchar)) {
                            charlist.add(wordchar);
                        }
                    }
                } else {
                    for (int i = 0; i < 26; i++) {
                        String wordchar = String.valueOf((char)(97+i));
                        if (!charlist.contains(wordchar)) {
                            charlist.add(wordchar);
                        }
                    }
                }
                // Shuffling hides the answer order; the pool holds every character of the entry
                // with the decoys mixed in.
                Collections.shuffle(charlist);
                // Each key is 44dp wide plus a 1dp margin on both sides; dividing the usable width
                // (screen width less 12dp on each side) by that gives onerwords, the most keys a
                // row can hold.
                int letterboxsize=online.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)+online.getResources().getDimensionPixelSize(R.dimen.App_size_dp1)*2;
                int rowWidth=MainApp.screenWidth-online.getResources().getDimensionPixelSize(R.dimen.App_size_dp12)*2;
                int onerwords=rowWidth/letterboxsize;
                // Spreads keys evenly over the fewest rows: with 18 keys and room for 7 per row,
                // xrowmax = ceil(18/7) = 3 rows and row_num = ceil(18/3) = 6 keys per row, so new
                // rows start at indexes 0, 6 and 12 rather than giving rows of 7, 7 and 4.
                int xrowmax=(int)Math.ceil((double) (charlist.size()) / (double) (onerwords));
                int row_num=(int)Math.ceil((double) charlist.size() / (double) xrowmax);
                LinearLayout r = null;
                // One listener serves all keys; it reads the tapped key's text to learn the
                // letter.
                LetterTouchListener letterTouchListener =online.new LetterTouchListener();
                for (int i = 0; i < charlist.size(); i++) {
                    // i starts at 0, so the first pass creates r before any key is added to it.
                    if (i % row_num == 0) {
                        r = new LinearLayout(online.activity);
                        LinearLayout.LayoutParams rowparams = AppUtils.createLinearParams(r,0,Gravity.CENTER,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
                        rowparams.gravity = Gravity.CENTER;
                        r.setLayoutParams(rowparams);
                        online.letterContainer.addView(r);
                    }
                    TextView button = new TextView(online.activity);
                    button.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                    );
                    params2.gravity = Gravity.CENTER;
                    params2.setMargins(
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            online.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    button.setLayoutParams(params2);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    button.setText(charlist.get(i));
                    button.setTextColor(online.getResources().getColor(R.color.colorLightBlack));
                    button.setBackgroundResource(R.drawable.gradual_blue);
                    button.setOnTouchListener(letterTouchListener);
                    r.addView(button);
                }
            }
            // Reached only for a new entry, so a replay leaves the partial answer in place.
            online.wordView.setText(online.displayText);
        }
        // 设置当前项为正在播放
        View v = online.findChildView(online.listView, online.currentItem.count);
        if (v != null) {
            AppUtils.styleView(v, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        online.currentItem.playing = true;
        // 播放音频
        String currentSource = online.baseUrl  +item.fileName;
        boolean canplay = true;
        // 判断是否需要重新加载音频
        if (!currentSource.equals(online.lastSource)) {
            if(AppUtils.fileExists(currentSource)){
                online.player.reset();
                try {
                    online.lastSource = currentSource;
                    online.player.setDataSource(currentSource);
                    online.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The player was reset, so no source counts as loaded.
                    online.lastSource = null;
                    canplay = false;
                }
            } else {
                // A missing file leaves lastSource as it was and skips playback, but the timer
                // below is still started, so repeats and advancing continue on schedule.
                canplay = false;
            }
        }

        // 设置播放速度
        if (canplay) {
            // setPlaybackParams exists from Android 6.0 (API 23); older devices play at normal
            // speed while the timer still scales by playbackSpeed.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float actspeed = online.player.getPlaybackParams().getSpeed();
                // Parameters are set only when the speed differs by more than 0.01, so repeats at
                // the same speed make no call; a value of 12 gives 1.2x.
                if (Math.abs(actspeed - (float) online.playbackSpeed / 10) > 0.01) {
                    online.player.setPlaybackParams(online.player.getPlaybackParams().setSpeed((float) online.playbackSpeed / 10));
                }
            }

            // price holds the slice start and discount the slice end, both in seconds; 2.5 seeks
            // to 2500 ms.
            online.player.seekTo((int) (item.price * 1000));
            online.player.start();
        }
        int playdelay;
        // A discount of about zero means the slice runs to the end of the file. For price 2.5 and
        // discount 6.0 the slice lasts 3500 ms; with a 40000 ms file and no end set, it lasts
        // 37500 ms.
        if (item.discount > 0.001) {
            playdelay = (int) ((item.discount - item.price) * 1000);
        } else {
            playdelay = online.player.getDuration() - (int) (item.price * 1000);
        }
        // 设置定时器
        long timerLength=playdelay*10L/online.playbackSpeed;
        online.playTimer=online.new PlayTimer(timerLength, 17);

        online.playTimer.start();


        // 滚动列表到当前项
        if (online.currentItem.count < online.listView.getFirstVisiblePosition() ||
                online.currentItem.count > online.listView.getLastVisiblePosition()) {
            online.listView.requestFocusFromTouch();
            online.listView.setSelection(online.currentItem.count);
        }
        online.actionButton.setText("");

    }

    /**
     * Builds the list from a copy of the unit's entries, so shuffling changes only the displayed
     * order and not m_dttextlist. Every entry's count is then rewritten to its position in that
     * copy, the index that playItem, PlayTimer and findChildView rely on; playing flags are
     * cleared and currentItem dropped because old counts no longer match. With no entries it only
     * shows a toast.
     */
    public final void loadTextList() {
        if (this.unitInfo.m_dttextlist != null && this.unitInfo.m_dttextlist.size() > 0) {
            if (this.currentItem != null) {
                this.currentItem.playing=false;this.currentItem =null;
            }
            ArrayList<PageInfo> dttextlist = new ArrayList<>(this.unitInfo.m_dttextlist);
            if (this.shuffle) {
                Collections.shuffle(dttextlist);
            }
            for (int i = 0; i < dttextlist.size(); i++) {
                dttextlist.get(i).count = i;
                dttextlist.get(i).playing = false;
            }
            adapter = new ItemAdapter(this.getContext(),dttextlist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        } else {
            Toast.makeText(this.getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the reply to the request sent from onViewCreated; only mode 114, the code passed to
     * fetchDictationText there, is acted on. Each inner array supplies by position an unused
     * number, the content, the title, the file name, a download address and the slice start and
     * end.
     */
    @Override
    public void onAudioChunk(int mode, String filepath, JSONArray jsonArray, String allowid, byte[] bytes) {
        if (mode == 114) {
            // Counters restart for this reply before new downloads are queued.
            totalCount = 0;
            loadedCount = 0;
            loadProgress.setProgress(0);
            if (jsonArray != null) {
                // Replaces the unit's entries outright, so a second reply does not append
                // duplicates.
                this.unitInfo.m_dttextlist = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONArray innerArray = jsonArray.optJSONArray(i);
                    innerArray.optInt(0, 0); // 如果字段不存在或类型不匹配，返回默认值 0
                    String word = innerArray.optString(1, ""); // 如果字段不存在或类型不匹配，返回默认值 ""
                    String title = innerArray.optString(2, ""); // 如果字段不存在或类型不匹配，返回默认值 ""
                    String sourceFile = innerArray.optString(3, "");
                    String sourceUrl = innerArray.optString(4, "");
                    // Start and end arrive as strings and are parsed with Double.parseDouble,
                    // which throws NumberFormatException on text that is not a number; absent
                    // values default to 0.
                    String price = innerArray.optString(5, "0");
                    String discount = innerArray.optString(6, "0");
                    PageInfo pageInfo = new PageInfo();
                    // Trims and turns line breaks into spaces, then shrinks runs of spaces: three
                    // become one and a pair becomes one, so "a\n\nb" ends as "a b".
                    pageInfo.content = word.trim().replace("\r\n"," ").replace("\n"," ").replace("   "," ").replace("   "," ").replace("  "," ");
                    pageInfo.title = title;
                    pageInfo.fileName = sourceFile;
                    pageInfo.price = Double.parseDouble(price);
                    pageInfo.discount = Double.parseDouble(discount);
                    this.unitInfo.m_dttextlist.add(pageInfo);

                    // Addresses of two characters or fewer count as absent, and nothing is
                    // downloaded for that entry.
                    if (sourceUrl.length() > 2) {
                        String localPath = AppUtils.appendTwoStrings(new StringBuilder(),this.baseUrl, sourceFile);
                        // A file is queued only if its path stays inside the book folder and its
                        // name is neither on disk at start nor queued earlier; each queued file
                        // raises totalCount by one.
                        if (isInsideBase(localPath) && !this.loadedSources.contains(sourceFile)) {
                            this.totalCount++;
                            FileDownloadTask downloader = new FileDownloadTask(new OnlineDictationListener(DtTextOnline.this));
                            // Downloads run on ApiRequestTask.cachedExecutor, and each reports
                            // through an OnlineDictationListener bound to this fragment.
                            downloader.executeOnExecutor(ApiRequestTask.cachedExecutor, sourceUrl, localPath);
                            this.loadedSources.add(sourceFile);
                        }
                    }
                }
                this.loadTextList();
            }
            // The popup closes here only when no download was queued or loadedCount already
            // reached totalCount; otherwise it stays open after this method returns.
            this.loadProgress.setMax(this.totalCount);
            if (this.loadedCount >= this.totalCount && this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes . and .. parts and resolves
     * symbolic links, then accepts the target only if it begins with the base path and its parent
     * is the base folder or the folder above it. A name like ../x resolves outside the base and is
     * rejected; an IOException while resolving also gives false.
     */
    private boolean isInsideBase(String path) {
        try {
            String base = new File(this.baseUrl).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String parent = new File(target).getParent();
            return target.startsWith(base) && (parent.equals(base) || parent.equals(new File(base).getParent()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the inherited text tag before inflating the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text="DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);
    }

    /**
     * Wires the screen: loads saved settings into the fields and controls, either shows the stored
     * entries or opens the loading popup and requests them, creates the player and attaches each
     * control's listener. It returns before calling super when the unit is null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (this.unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("", "课文在线听写");
        // 记录学习记录
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity,"",0);
        editor.putString(AppUtils.startBuilder("ItemStudied").append(activity.mode).toString(), AppUtils.startBuilder("").append(unitInfo.unitname).append("").toString());
        editor.apply();
        // baseUrl is assigned inside the call so the folder listing and later paths use the same
        // value; listing it up front lets onAudioChunk skip files already on disk.
        this.loadedSources = CommonUtils.listFileNames(this.baseUrl = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookIndex, ""));
        TextView title = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        shuffleSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);
        Button spydicbutton=rootView.findViewById(R.id.btSpy);
        wordView=rootView.findViewById(R.id.tvWorden);
        letterContainer=rootView.findViewById(R.id.llLetters);
        Button clearButton = rootView.findViewById(R.id.btClear);
        Button delButton = rootView.findViewById(R.id.btDel);
        Button commitButton = rootView.findViewById(R.id.btOK);
        clearButton.setText("");
        commitButton.setText("");
        delButton.setText("");
        SharedPreferences sharedPreferences = this.activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults apply on first run: 8 s interval, 3 plays, list order, no loop, speed 10
        // (1.0x).
        interval = sharedPreferences.getInt("DTTextOnlineInterval", 8);
        repeatCount = sharedPreferences.getInt("DTTextOnlineRepeat", 3);
        shuffle = sharedPreferences.getBoolean("DTTextOnlineDisturb", false);
        loop = sharedPreferences.getBoolean("DTTextOnlineLoop", false);
        playbackSpeed = sharedPreferences.getInt("DTTextOnlineSpeed", 10);
        // Seek bars store progress, so each value is shifted into its control's range: interval 8
        // shows as progress 6, repeats 3 as progress 2, speed 10 as progress 7.
        intervalSeekBar.setMax(10);
        intervalSeekBar.setProgress(interval - 2);
        intervalText.setText(String.format(Locale.getDefault(), "", interval));
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));
        shuffleSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loop);
        speedSeekBar.setProgress(this.playbackSpeed - 3);
        // Speed label bands: below 6, 6 to 7, 8 to 9, exactly 10, 11 to 12, 13 to 15 and 16 or
        // more each get their own suffix; the same banding recurs below and in the speed listener.
        String speedname = String.format(Locale.CHINESE, "", (double) playbackSpeed / 10);
        String vw3="";
        if (playbackSpeed < 6) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else if (playbackSpeed < 8) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else if (playbackSpeed < 10) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else if (playbackSpeed == 10) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else if (playbackSpeed < 13) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else if (playbackSpeed < 16) {
            vw3 = AppUtils.startBuilder(speedname).append("").toString();
        } else {
            vw3 =AppUtils.startBuilder(speedname).append("").toString();
        }
        speedText.setText(vw3);
        List<PageInfo> dttextlist = this.unitInfo.m_dttextlist;
        // Stored entries are shown at once; otherwise the focusable popup covers the screen while
        // the entries are fetched, and onAudioChunk builds the list when the reply arrives.
        if ((dttextlist != null) && (dttextlist.size() > 0)) {
            this.loadTextList();
        } else {
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setWidth((ViewGroup.LayoutParams.WRAP_CONTENT));
            this.popupWindow.setFocusable(true);
            View pv = View.inflate(this.getContext(), R.layout.popwindow_loading, null);
            this.loadProgress = pv.findViewById(R.id.pbLoading);
            this.loadProgress.setProgress(0);
            this.popupWindow.setContentView(pv);
            this.popupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new ApiRequestTask(activity).fetchDictationText(String.valueOf(114));
        }
        // Starts the repeat count afresh for the first play.
        this.repeatIndex = 0;
        title.setText(String.format(Locale.getDefault(), "", this.unitInfo.unitname));
        actionButton.setText("");
        speedSeekBar.setProgress(playbackSpeed - 3);
        String speednamevw = String.format(Locale.CHINESE, "", (double) playbackSpeed / 10);
        String vw2;
        if (playbackSpeed < 6) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else if (playbackSpeed < 8) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else if (playbackSpeed < 10) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else if (playbackSpeed == 10) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else if (playbackSpeed < 13) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else if (playbackSpeed < 16) {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        } else {
            vw2 = AppUtils.startBuilderWithTwo(speednamevw,"").toString();
        }
        speedText.setText(vw2);

        // The player lives as long as the fragment and is released in onDestroy; playItem reuses
        // it for every entry.
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clears the playing flag and redraws the rows so the play icon goes away; the
                // timer, not this callback, drives the next step.
                if (paused) return;
                if (currentItem != null) {
                    currentItem.playing = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener above is called as well; currentItem is dropped, so the next start
                // begins from entry 0.
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        // 播放按钮
        actionButton.setOnClickListener(new View.OnClickListener() {
            // One branch starts from the current entry, or entry 0 if none, with a fresh repeat
            // count and a rebuilt keypad; the other stops. The branch depends on the label that
            // playItem, stopPlayback and onFinish set.
            public void onClick(View v) {
                if(actionButton.getText().toString().equals("")){
                    repeatIndex =0;
                    int startat=0;
                    if(currentItem != null) startat=currentItem.count;
                    playItem(DtTextOnline.this, startat,true);
                } else {
                    stopPlayback(DtTextOnline.this);
                }
            }
        });
        //间隔时间
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..10 becomes 2..12 seconds; the value is clicked and saved only when
                // it actually changes, and it applies from the next postDelayed.
                int int_interval = progress + 2;
                if (DtTextOnline.this.interval != int_interval) {
                    activity.playClick();
                    String vw1= String.format(Locale.CHINESE, "", int_interval);
                    intervalText.setText(vw1);
                    DtTextOnline.this.interval = int_interval;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity,"",0);
                    editor.putInt("DTTextOnlineInterval", DtTextOnline.this.interval);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // 重复次数
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..4 becomes 1..5 plays; onFinish reads repeatCount each time, so a
                // change also applies to the entry already playing.
                int int_repeat = progress + 1;
                if (int_repeat != DtTextOnline.this.repeatCount) {
                    activity.playClick();
                    String vw1= String.format(Locale.CHINESE, "", int_repeat);
                    repeatText.setText(vw1);
                    DtTextOnline.this.repeatCount = int_repeat;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity,"",0);
                    editor.putInt("DTTextOnlineRepeat", DtTextOnline.this.repeatCount);
                    editor.apply();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // 选择是否循环播放单元所有对话
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onFinish reads loop when the last entry ends, so toggling it mid-run takes
                // effect at the end of the list.
                if (DtTextOnline.this.loop != isChecked) {
                    activity.playClick();
                    DtTextOnline.this.loop = isChecked;
                    SharedPreferences.Editor editor =AppUtils.getPreferencesEditor(activity,"",0);
                    editor.putBoolean("DTTextOnlineLoop", DtTextOnline.this.loop);
                    editor.apply();
                }
            }
        });
        // 选择是否打散对话刷新列表
        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the order stops playback first, because loadTextList renumbers every
                // entry and clears currentItem, so an old count would point at a different row.
                if (DtTextOnline.this.shuffle != isChecked) {
                    activity.playClick();
                    stopPlayback(DtTextOnline.this);
                    DtTextOnline.this.shuffle = isChecked;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity,"",0);
                    editor.putBoolean("DTTextOnlineDisturb", DtTextOnline.this.shuffle);
                    editor.apply();
                    DtTextOnline.this.loadTextList();
                }
            }
        });
        // 播放速度
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener saves on every progress event without checking for a change; the
                // new speed is used by the next playItem call.
                playbackSpeed = progress + 3;
                String vw0= String.format(Locale.CHINESE, "", (double) playbackSpeed / 10);
                String vw1="";
                if (playbackSpeed < 6) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else if (playbackSpeed < 8) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else if (playbackSpeed < 10) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else if (playbackSpeed == 10) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else if (playbackSpeed < 13) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else if (playbackSpeed < 16) {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                } else {
                    vw1 = AppUtils.startBuilder(vw0).append("").toString();
                }
                speedText.setText(vw1);
                SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity,"",0);
                editor.putInt("DTTextOnlineSpeed", playbackSpeed);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spydicbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles showText by the button label and redraws the rows so the content lines
                // appear or hide.
                if(spydicbutton.getText().toString().equals("")) {
                    spydicbutton.setText(""); showText=true;
                } else {
                    spydicbutton.setText("");showText=false;
                }
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        });
        // The clear, delete and check buttons share one listener that tells them apart by their
        // labels.
        ControlTouchListener controlTouchListener=new ControlTouchListener() ;
        clearButton.setOnTouchListener(controlTouchListener);
        delButton.setOnTouchListener(controlTouchListener);
        commitButton.setOnTouchListener(controlTouchListener);
    }
    /**
     * Releases everything that loading and the playback chain may leave behind: the popup, the
     * timer, queued advances and the player, which is stopped if playing and then released so its
     * native resources are freed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed =true;
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Times one audio slice. Only onFinish acts: it pauses the audio, then replays the same entry
     * keeping the typed answer, moves to the next entry with a new keypad, wraps to entry 0 when
     * looping, or ends the run.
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
            if (paused) return;
            // A timer whose reference was already cleared by a stop is ignored.
            if (playTimer == null) return;
            playTimer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || paused || player == null) return;
            if (player.isPlaying()) {
                player.pause();
            }
            if (currentItem == null) return;
            int itemNext;
            boolean bstart;
            // With repeatCount 3, repeatIndex goes from 0 to 1 to 2 across two replays, and on the
            // third finish 2 + 1 >= 3 so the entry is done: three plays in all.
            if((repeatIndex + 1) >= repeatCount) {
                repeatIndex = 0;
                itemNext = -1;
                bstart=false;
                currentItem.playing = false;
                View v = findChildView(listView, currentItem.count);
                if (v != null) {
                    v.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                // Past the last row the run ends unless loop is on, in which case it wraps to
                // entry 0.
                if (currentItem.count >= adapter.items.size() - 1) {
                    if(loop){
                        itemNext = 0;
                        bstart=true;
                    }
                } else {
                    itemNext=currentItem.count + 1;
                    bstart=true;
                }
            } else {
                itemNext = currentItem.count;
                bstart=false;
                repeatIndex++;
            }
            if (itemNext >= 0) {
                // A fresh Handler on the thread running onFinish delays the next call by interval
                // seconds, for example 8000 ms for the default 8.
                handler = new Handler();
                final int nextIndex = itemNext;
                final boolean nextStart = bstart;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextOnline.this, nextIndex, nextStart);
                    }
                }, interval * 1000);
            } else {
                // End of run: the row is unstyled, currentItem is cleared so the next start begins
                // at entry 0, and the action label is reset.
                View v = findChildView(listView, currentItem.count);
                if (v != null) {
                    AppUtils.styleView(v, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }
    }
    /**
     * Tapping a row starts that entry from its first play with a new keypad; position equals the
     * entry's count because loadTextList numbers entries by position.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            repeatIndex =0;
            playItem(DtTextOnline.this, position, true);
        }
    }
    /**
     * Press and release swap the key background, and a release writes the key's letter over the
     * first underscore: for "ap___", tapping l gives "apl__". With no underscore left, a wrong
     * sound plays and the text is unchanged.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String currentText = wordView.getText().toString();
                int lastUnderscoreIndex = currentText.indexOf("_");
                if(lastUnderscoreIndex >-1){
                    activity.playClick();
                    String letter = ((TextView) v).getText().toString();
                    currentText = currentText.substring(0, lastUnderscoreIndex) + letter + currentText.substring(lastUnderscoreIndex + 1);
                    wordView.setText(currentText);
                }else {
                    activity.playWrong();
                }
            }
            return true;
        }
    }

    /**
     * Handles the control buttons by label text: clear restores the blank pattern, delete blanks
     * the last filled character, and check colours each character.
     */
    public class ControlTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                switch ((String) ((Button) v).getText().toString()) {
                    case "清空":
                        activity.playClick();
                        wordView.setText(displayText);
                        break;
                    case "删除":
                        activity.playClick();
                        // 没有正在听写的课文时无可删除
                        if (currentItem == null) {
                            break;
                        }
                        String currentText = wordView.getText().toString();
                        int lastUnderscoreIndex = currentText.indexOf("_");
                        // Blanks the character before the first underscore, so "app__" becomes
                        // "ap___". When no underscore is left (index -1), the last character is
                        // blanked, so "apple" becomes "appl_".
                        if(lastUnderscoreIndex<1){
                            currentText = currentText.substring(0, currentText.length()-1) + "_";
                        } else {
                            currentText = currentText.substring(0, lastUnderscoreIndex-1) + "_" + currentText.substring(lastUnderscoreIndex);
                        }

                        wordView.setText(currentText);
                        break;
                    case "确定":
                        activity.playClick();
                        // 没有正在听写的课文时无法核对
                        if (currentItem == null) {
                            break;
                        }
                        // Compares position by position ignoring case, green for a match and red
                        // otherwise, so "Appel" against "apple" colours A, p, p green and e, l
                        // red.
                        String answert=currentItem.content;
                        String usrwrodanswer=wordView.getText().toString();
                        SpannableString spannableString=new SpannableString(usrwrodanswer);
                        for(int i=0;i<usrwrodanswer.length();i++){
                            String wordans=answert.substring(i,i+1);
                            String usrans=usrwrodanswer.substring(i,i+1);
                            if(wordans.toLowerCase().equals(usrans.toLowerCase())){
                                spannableString.setSpan(new ForegroundColorSpan(Color.GREEN),i,i+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                spannableString.setSpan(new ForegroundColorSpan(Color.RED),i,i+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        wordView.setText(spannableString);
                        break;
                }
            }
            return true;
        }
    }
    /**
     * Row adapter over the list built by loadTextList; an entry's count decides the highlighted
     * background and its playing flag shows the play icon.
     */
    public class ItemAdapter extends BaseAdapter {
        public ArrayList<PageInfo> items;
        public LayoutInflater inflater;
        public ItemAdapter(Context context,ArrayList<PageInfo> items ) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return this.items.size();
        }
        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Inflates only when no recycled row is offered; the ViewHolder kept in the tag saves
            // repeated findViewById calls on reuse.
            if(convertView==null) {
                view = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new ViewHolder();
                holder.playIcon = view.findViewById(R.id.ivclickplay);
                holder.titleText = view.findViewById(R.id.tvShowen);
                holder.subtitleText = view.findViewById(R.id.tvTxtcn);
                view.setTag(holder);
            } else {
                view=convertView;
                holder = (ViewHolder) view.getTag();
            }
            PageInfo item = this.items.get(position);
            // Each branch sets the background, subtitle visibility and icon, because a recycled
            // row still carries the look of the entry it showed before.
            int bcin;if(currentItem != null && item.count == currentItem.count){
                bcin=R.drawable.shape_textview_p;
            } else {
                bcin=R.drawable.shape_textview;
            }
            view.setBackgroundResource(bcin);
            holder.titleText.setText(item.title);
            if(showText){holder.subtitleText.setText(item.content);holder.subtitleText.setVisibility(View.VISIBLE);}else{
                holder.subtitleText.setVisibility(View.GONE);}
            if (item.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            return view;
        }
        public class ViewHolder {
            public ImageView playIcon;
            public TextView titleText;
            public TextView subtitleText;
        }
    }


}
