/*
 * Runs a paper dictation screen for one textbook unit: it lists text segments, each tied to a time
 * range inside an audio file, and plays them one at a time through a single MediaPlayer. When the
 * unit has no segment list yet, a request is sent, and onAudioChunk builds the list from the JSON
 * reply and starts background downloads of missing audio files. playItem seeks to a segment's
 * start and starts a PlaybackTimer sized to the segment. The timer's onFinish pauses the player
 * and, after the chosen interval, uses a Handler to replay the same segment or move to the next.
 * pausePlayback and onDestroyView cancel both the timer and the Handler so no queued replay fires
 * later, and the control settings are read from and written back to SharedPreferences.
 */
package com.nordetor.mjgzyytbx.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.book.model.PageInfo;
import app.phonetic.fragment.PhoneticFragment;
import app.dictation.popup.PaperDictationListener;
import app.media.FileDownloadTask;
import app.media.ApiRequestTask;

/**
 * Fragment that owns the player, the timer and the list; the static helpers take the fragment
 * explicitly and are also called from its own listeners.
 */
public class DtTextPaper extends PhoneticFragment {
    /**
     * Read once when the fragment instance is created, so a later change of the current unit is
     * not seen by this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public TextView intervalText, repeatText, speedText;
    public SeekBar intervalSeekBar, repeatSeekBar, speedSeekBar;
    public Switch shuffleSwitch, loopSwitch;
    public ListView textListView;
    public TextListAdapter adapter;
    public Button actionButton;
    /**
     * interval is the pause between plays in seconds (0 to 8), repeatCount is how many times each
     * segment plays (1 to 5), repeatCounter is the plays already finished for the current segment,
     * and speed is in tenths, so 10 is normal speed; audioTotal and audioDone drive the download
     * progress bar.
     */
    public int interval, repeatCount, repeatCounter, speed, audioTotal, audioDone;
    public boolean shuffle, loop;
    /**
     * The segment being played; its count field equals its row position in the adapter, and the
     * list highlighting and timer logic both rely on that.
     */
    public PageInfo currentItem;
    public MediaPlayer mediaPlayer;
    public PlaybackTimer timer;
    /**
     * currentPath is the file now loaded into the player, which lets segments from the same file
     * skip the reload and just seek.
     */
    public String basePath, currentPath;
    /**
     * File names already present in basePath or already queued for download, used so one file is
     * fetched at most once.
     */
    public List<String> queuedIds;
    public Handler handler;
    public ProgressBar loadingProgress;

    // 暂停播放
    public static void pausePlayback(DtTextPaper f) {
        // Does nothing when the activity is finishing, the inherited paused flag is set, or the
        // player has been released.
        if (!f.activity.isFinishing() && !f.paused && f.mediaPlayer != null) {
            if (f.timer != null) {
                f.timer.cancel();
                f.timer = null;
            }
            if (f.handler != null) {
                // Drops the delayed replay that PlaybackTimer.onFinish may have posted, otherwise
                // playback would resume after the interval.
                f.handler.removeCallbacksAndMessages(null);
            }
            if (f.currentItem != null) {
                f.currentItem.playing = false;
                View v = f.getViewAtPosition(f.textListView, f.currentItem.count);
                if (v != null) {
                    View c = v.findViewById(R.id.ivclickplay);
                    c.setVisibility(View.GONE);
                }
            }
            // Pauses only when the player is actually playing, since MediaPlayer does not accept
            // pause from every state.
            if (f.mediaPlayer.isPlaying()) {
                f.mediaPlayer.pause();
            }
            f.actionButton.setText("");
        }
    }

    // 播放指定项
    public static void playItem(DtTextPaper f, int index) {
        // An index outside 0..size-1, or a missing adapter, makes the call do nothing.
        if (index >= 0 && f.adapter != null && f.adapter.items != null && index <= f.adapter.items.size()-1) {
            PageInfo item = f.adapter.items.get(index);
            if (item == null || f.mediaPlayer == null) return;
            // The old timer and any pending replay are cleared first so two segments never drive
            // the sequence at once.
            if (f.timer != null) {
                f.timer.cancel();
                f.timer = null;
            }
            if (f.handler != null) {
                f.handler.removeCallbacksAndMessages(null);
            }
            // Unstyles the previous row only if it is on screen; rows off screen are restyled by
            // getView when they scroll back in.
            if (f.currentItem != null) {
                View v = f.getViewAtPosition(f.textListView, f.currentItem.count);
                if (v != null) {
                    AppUtils.styleView(v, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                f.currentItem.playing = false;
            }
            f.currentItem = item;
            View v = f.getViewAtPosition(f.textListView, f.currentItem.count);
            if (v != null) {
                AppUtils.styleView(v, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
            }
            f.currentItem.playing = true;
            boolean y = true;
            // The path is basePath and the file name joined as given, with no separator added.
            String al = f.basePath + item.fileName;
            // Reloading happens only for a different file; repeating a segment, or moving to
            // another segment of the same file, just seeks.
            if (!al.equals(f.currentPath)) {
                // A name that resolves outside basePath, or a file not yet on disk, leaves y false
                // so nothing is started.
                if (isInsideBase(f.basePath, item.fileName) && AppUtils.fileExists(al)) {
                    f.mediaPlayer.reset();
                    try {
                        f.currentPath = al;
                        f.mediaPlayer.setDataSource(al);
                        f.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The player was reset, so no source counts as loaded.
                        f.currentPath = null;
                        y = false;
                    }
                } else {
                    y = false;
                }
            }
            // When y is false the player is not started, but the timer below still runs, so the
            // sequence advances after the segment's delay.
            if (y) {
                // 若播放速度不一致时需要重新设置速度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float speed = f.mediaPlayer.getPlaybackParams().getSpeed();
                    // The stored speed in tenths becomes the player rate, e.g. 15 becomes 1.5; the
                    // 0.01 tolerance avoids resetting an equal rate.
                    if (Math.abs(speed - f.speed / 10f) > 0.01) {
                        f.mediaPlayer.setPlaybackParams(f.mediaPlayer.getPlaybackParams().setSpeed(f.speed / 10f));
                    }
                }
                // price holds the segment's start in seconds, e.g. 2.5 becomes a seek to 2500 ms.
                f.mediaPlayer.seekTo((int) (item.price * 1000));
                f.mediaPlayer.start();
            }
            int delay = 0;
            // discount holds the end in seconds; 0 means the segment runs to the file's end, so
            // the delay is the duration minus the start.
            if(item.discount > 0.001) {
                delay = (int)((item.discount - item.price) * 1000);
            } else {
                delay = f.mediaPlayer.getDuration() - (int) (item.price * 1000);
            }
            // The timer length is the segment length scaled by speed, e.g. a 1500 ms segment at
            // speed 15 gives 1500*10/15 = 1000 ms; the cast to long happens before the multiply,
            // and onTick is empty so only onFinish matters.
            f.timer = f.new PlaybackTimer((long) delay * 10 / f.speed, 17);
            f.timer.start();
            // Scrolls the list only when the new row is outside the visible range.
            if (f.currentItem.count < f.textListView.getFirstVisiblePosition() || f.currentItem.count > f.textListView.getLastVisiblePosition()) {
                f.textListView.requestFocusFromTouch();
                f.textListView.setSelection(f.currentItem.count);
            }
            f.actionButton.setText("");
        }
    }

    @Override
    public void onAudioChunk(int taskId, String kind, JSONArray arr, String filename, byte[] raw) {
        // Only the reply to request 114, the id sent from onViewCreated, is handled.
        switch (taskId) {
            case 114: {
                // The progress counters restart for each reply so the bar reflects only this
                // batch.
                audioTotal = 0;
                audioDone = 0;
                loadingProgress.setProgress(0);
                if (arr != null) {
                    String url, fn, word, mean, price, discount;
                    JSONArray ja;
                    // Each element is an array: index 1 the text, 2 the meaning, 3 the audio file
                    // name, 4 the download URL, 5 the start second and 6 the end second, with
                    // defaults for missing entries.
                    unitInfo.m_dttextlist = new ArrayList<>();
                    for (int i = 0;i< arr.length();i++) {
                        ja = arr.optJSONArray(i);
                        ja.optInt(0, 0);
                        word = ja.optString(1, "");
                        mean = ja.optString(2, "");
                        fn = ja.optString(3, "");
                        url = ja.optString(4, "");
                        price = ja.optString(5, "0");
                        discount = ja.optString(6, "0");
                        PageInfo answer = new PageInfo();
                        answer.content = word;
                        answer.title = mean;
                        answer.fileName = fn;
                        // Double.parseDouble throws NumberFormatException for a start or end that
                        // is not numeric.
                        answer.price = Double.parseDouble(price);
                        answer.discount = Double.parseDouble(discount);
                        unitInfo.m_dttextlist.add(answer);
                        // A URL of two characters or fewer adds the segment but starts no
                        // download.
                        if (url.length() > 2) {
                            // Several segments can share one audio file; queuedIds ensures it is
                            // downloaded once, and files already in basePath are skipped.
                            if(!queuedIds.contains(fn) && isInsideBase(basePath, fn)) {
                                String path = basePath + fn;
                                // audioTotal counts only downloads actually started.
                                audioTotal++;
                                new FileDownloadTask(new PaperDictationListener(this)).
                                        executeOnExecutor(ApiRequestTask.cachedExecutor, url, path);

                                queuedIds.add(fn);
                            }
                        }
                    }
                    setupList();
                }
                // The bar maximum is set after the loop; when no download was started both
                // counters are 0 and the loading popup closes at once.
                loadingProgress.setMax(audioTotal);
                if (audioDone >= audioTotal && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTTextPaper";
        return inflater.inflate(R.layout.fragment_dttextpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit the view is left as inflated and super.onViewCreated is not
        // called.
        if (unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", "课文纸质听写");
        // 记录当前学习的单元
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
        // Remembers which unit was studied, keyed by the activity mode.
        editor.putString("ItemStudied" + activity.mode, "" + unitInfo.unitname + "");
        editor.apply();

        // 获取资源存放目录及示范文件清单
        basePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "";
        queuedIds = CommonUtils.listFileNames(basePath);

        // 获取控件使用引用（基本不变部件）
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        shuffleSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        textListView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);


        // 获取配置信息参数
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults when nothing is stored: interval 0 s, 3 repeats, no shuffle, no loop, speed 10.
        interval = prefs.getInt("DTTextInterval", 0);
        repeatCount = prefs.getInt("DTTextRepeat", 3);
        shuffle = prefs.getBoolean("DTTextDisturb", false);
        loop = prefs.getBoolean("DTTextLoop", false);
        speed = prefs.getInt("DTTextSpeed", 10);

        // 值范围0~8，默认为0
        intervalSeekBar.setMax(8);
        // 取已定义的间隔累积数，默认为0。
        intervalSeekBar.setProgress(interval);
        // 显示间隔秒数
        intervalText.setText(String.format(Locale.getDefault(), "", interval));
        // 值范围0~4，默认为2
        repeatSeekBar.setMax(4);
        // 取已定义的跟读次数，默认3。
        repeatSeekBar.setProgress(repeatCount - 1);
        // 显示跟读次数
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));
        // 打乱顺序开关，默认为关
        shuffleSwitch.setChecked(shuffle);
        // 循环播放开关，默认为关
        loopSwitch.setChecked(loop);
        // 默认为10
        // 播放速度
        speedSeekBar.setProgress(speed - 3);
        String str = String.format(Locale.CHINESE, "", speed / 10d);
        // The label suffix is picked from speed bands: below 6, 6 to 7, 8 to 9, exactly 10, 11 to
        // 12, 13 to 15, and 16 or more.
        if (speed < 6) {
            str += "";
        } else if (speed < 8) {
            str += "";
        } else if (speed < 10) {
            str += "";
        } else if (speed == 10) {
            str += "";
        } else if (speed < 13) {
            str += "";
        } else if (speed < 16) {
            str += "";
        } else str += "";
        speedText.setText(str);

        // With no stored segments a loading popup is shown and the list is built later in
        // onAudioChunk; otherwise the list is built straight away.
        if(unitInfo.m_dttextlist == null ||unitInfo.m_dttextlist.size() <= 0) {
            // 启动下载任务
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            View view2 = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingProgress = view2.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
            new ApiRequestTask(activity).fetchDictationText(String.valueOf(114));
        } else setupList();

        // 当前重复次数清零
        repeatCounter = 0;
        // 显示单元名称
        titleText.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        actionButton.setText("");

        speedSeekBar.setProgress(speed - 3);

        str = String.format(Locale.CHINESE, "", speed / 10d);
        if (speed < 6) {
            str += "";
        } else if (speed < 8) {
            str += "";
        } else if (speed < 10) {
            str += "";
        } else if (speed == 10) {
            str += "";
        } else if (speed < 13) {
            str += "";
        } else if (speed < 16) {
            str += "";
        } else str += "";
        speedText.setText(str);

        // 设置各按键的事件监听
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完毕事件。
                if(paused) return;
                // Only clears the playing mark and redraws; moving to the next segment is driven
                // by the timer, not by this listener.
                if (currentItem != null) {
                    // 将当前播放项的播放中状态去掉
                    currentItem.playing = false;
                    // 更新显示，标识未选中
                    adapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 播放出错事件。
                // 播放错误时非法停止播放并重置当前播放项
                if (currentItem != null) {
                    // 将当前播放项的播放中状态去掉并清空
                    currentItem.playing = false;
                    currentItem = null;
                    // 更新显示，标识未选中
                    adapter.notifyDataSetChanged();
                }
                // Returning false makes MediaPlayer also call the completion listener, which then
                // finds currentItem cleared.
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text decides whether the press starts playback or pauses it.
                if (actionButton.getText().toString().equals("")) {
                    repeatCounter = 0;
                    // Resumes from the current row, or from row 0 when nothing is selected, and
                    // restarts its repeat count.
                    playItem(DtTextPaper.this, currentItem != null ? currentItem.count : 0);
                } else pausePlayback(DtTextPaper.this);
            }
        });
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onProgressChanged also fires from setProgress; the comparison skips the click
                // sound and the preference write when the value is unchanged.
                if (interval != progress) {
                    activity.playClick();
                    String str = String.format(Locale.CHINESE, "", progress);
                    intervalText.setText(str);
                    interval = progress;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTTextInterval", interval);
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
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar progress 0 to 4 maps to 1 to 5 plays per segment.
                progress = progress + 1;
                if (progress != repeatCount) {
                    activity.playClick();
                    String str = String.format(Locale.CHINESE, "", progress);
                    repeatText.setText(str);
                    repeatCount = progress;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTTextRepeat", repeatCount);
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
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loop != isChecked) {
                    activity.playClick();
                    loop = isChecked;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextLoop", loop);
                    editor.apply();
                }
            }
        });
        shuffleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (shuffle != isChecked) {
                    activity.playClick();
                    // Playback is paused before the list is rebuilt, because setupList drops
                    // currentItem and renumbers rows, which a running timer would still refer to.
                    pausePlayback(DtTextPaper.this);
                    shuffle = isChecked;
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putBoolean("DTTextDisturb", shuffle);
                    editor.apply();
                    setupList();
                }
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new speed takes effect at the next playItem; a segment already running keeps
                // the timer length computed with the old speed.
                speed = progress + 3;
                String str = String.format(Locale.CHINESE, "", speed / 10d);
                if (speed < 6) {
                    str += "";
                } else if (speed < 8) {
                    str += "";
                } else if (speed < 10) {
                    str += "";
                } else if (speed == 10) {
                    str += "";
                } else if (speed < 13) {
                    str += "";
                } else if (speed < 16) {
                    str += "";
                } else str += "";
                speedText.setText(str);
                SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                editor.putInt("DTTextSpeed", speed);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // destroyed is an inherited flag set so later callbacks can tell the view is gone.
        destroyed = true;
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Timer, Handler and player are torn down so no callback reaches a released player.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 显示或刷新听写内容列表
    public final void setupList() {
        // An empty or missing list shows a toast and keeps the old adapter.
        if(unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            // The previous selection cannot be kept, because row numbers are about to change.
            if(currentItem != null) {
                currentItem.playing = false;
                currentItem = null;
            }
            // Shuffling a copy keeps the unit's stored order, but the PageInfo objects are shared,
            // so their count and playing fields are rewritten.
            ArrayList<PageInfo> items = new ArrayList<>(unitInfo.m_dttextlist);
            // 随机项
            if(shuffle) Collections.shuffle(items);
            // 重算项编号
            for(int i=0;i<items.size();i++) {
                // count becomes the row position, which playItem, getViewAtPosition and onFinish
                // all use as the index into adapter.items.
                items.get(i).count = i;
                items.get(i).playing = false;
            }
            // 绑定适配器项
            adapter = new TextListAdapter(getContext(), items);
            textListView.setAdapter(adapter);
            // 设置列表监听器
            textListView.setOnItemClickListener(new ItemClickListener());
        } else
            Toast.makeText(getContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }

    // 判断资源文件名拼接后的路径是否仍位于资源目录内
    private static boolean isInsideBase(String base, String name) {
        // A null name is rejected.
        if (name == null) return false;
        // A plain name with no path separator is accepted without checking the file system.
        if (name.indexOf('/') < 0 && name.indexOf('\\') < 0) return true;
        try {
            String b = new File(base).getCanonicalPath();
            String p = new File(base + name).getCanonicalPath();
            // Comparing against the base plus a separator rejects sibling directories, e.g. base
            // /data/book1 would not match /data/book12/x, and a name like /../x resolving to
            // /data/x is rejected.
            return p.startsWith(b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Helper function to get View at a given position in the ListView
    public View getViewAtPosition(ListView listView, int position) {
        // Get the visible range of the ListView
        if(listView == null) return null;
        // A ListView keeps children only for visible rows, with child 0 being the first visible
        // row, e.g. first visible 4 and position 6 gives child 2.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        // Check if the position is within the visible range
        if (position < firstVisiblePosition || position > lastVisiblePosition) {
            // The position is not visible, return null
            return null;
        }
        // Calculate the position relative to the first visible item
        int relativePosition = position - firstVisiblePosition;

        // Return the View at the calculated position
        return listView.getChildAt(relativePosition);
    }


    // 适配器
    public class TextListAdapter extends BaseAdapter {
        public ArrayList<PageInfo> items;
        public LayoutInflater inflater;

        public TextListAdapter(Context context, ArrayList<PageInfo> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, which equals each item's count after setupList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when no old view is offered, and the
            // holder keeps its child lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dttext, parent, false);
                holder = new ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.englishText = convertView.findViewById(R.id.tvShowen);
                holder.phoneticText = convertView.findViewById(R.id.tvPhonetic);
                holder.chineseText = convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PageInfo item = items.get(position);
            // 播放中或选中的样式
            if (currentItem != null && item.count == currentItem.count) {
                convertView.setBackgroundResource(R.drawable.shape_textview_p);
            } else convertView.setBackgroundResource(R.drawable.shape_textview);

            holder.englishText.setText(item.content);
            // 无音标
            holder.phoneticText.setVisibility(View.GONE);
            holder.chineseText.setText(item.title);

            // The play icon follows the item's playing flag, so a redraw restores it after
            // scrolling.
            if (item.playing) holder.playIcon.setVisibility(View.VISIBLE);
            else holder.playIcon.setVisibility(View.GONE);

            return convertView;
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText;
            public TextView phoneticText;
            public TextView chineseText;
        }
    }

    // 听写内容项点击事件的监听
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tapped row starts its own repeat count from zero.
            repeatCounter = 0;
            playItem(DtTextPaper.this, position);
        }
    }

    // 后台计时器
    public class PlaybackTimer extends CountDownTimer {
        /**
         * Counts down one segment's play time; countDownInterval is the tick spacing, unused here
         * since onTick is empty.
         */
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(paused) return;
            // A null field means this timer was cancelled or replaced; clearing it marks that no
            // timer is active for pause and play.
            if(timer == null) return;
            timer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // After a pause or teardown nothing further is scheduled.
            if(activity.isFinishing() || paused || mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            if(currentItem == null) return;
            // Each segment plays repeatCount times, e.g. with 3 the finishes at counters 0 and 1
            // replay it, and the third finish moves on.
            int nextRepeat = repeatCounter + 1;
            int nextPos;
            if (nextRepeat >= repeatCount) {
                // 当前项已达最大次数=>切换到下一项；
                repeatCounter = 0;
                currentItem.playing = false;
                View v = getViewAtPosition(textListView, currentItem.count);
                if (v != null) {
                    v.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }
                // After the last row the list wraps to row 0 when loop is on; otherwise -1 ends
                // playback.
                if (currentItem.count >= adapter.items.size() - 1) {
                    if(loop) nextPos = 0;// 最后一项时取第一个，否则为-1
                    else nextPos = -1;
                } else nextPos = currentItem.count + 1;
            } else {
                // 顺延1次同一项
                repeatCounter = nextRepeat;
                nextPos = currentItem.count;
            }
            if(nextPos >= 0) {
                // A fresh Handler holds the delayed next play so pausePlayback can remove it;
                // interval 2 gives a 2000 ms wait.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextPaper.this, nextPos);
                    }
                }, interval * 1000L);
            } else {
                // 播放全部完成
                // 将当前播放项的播放中状态去掉
                View v = getViewAtPosition(textListView, currentItem.count);
                if(v != null) {
                    AppUtils.styleView(v, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }
    }
}
