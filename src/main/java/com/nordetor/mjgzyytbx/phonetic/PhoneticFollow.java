/*
 * Shows the type 1 records of the first loaded book detail as a list where each row can play its
 * reference audio, record the user's attempt, and replay a scored attempt with a star rating. All
 * playback goes through the static playAudio, which shares one MediaPlayer held by the fragment
 * and resets the previously playing icon first. Tapping a row's record button asks for the audio
 * permission with request code 9, and RecordPermissionCallback then starts the recorder along with
 * a PhoneticCountdownTimer whose onFinish stops it after a time limit based on the word's length.
 * The player, recorder, timer and item list live in fields shared by the fragment, its adapter and
 * these callbacks, and onDestroy releases all three resources.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.util.AppUtils;
import app.book.model.BookDetail;
import app.book.model.ReadingRecord;
import app.state.AppState;
import app.phonetic.fragment.PhoneticFragment;
import app.phonetic.FollowCompletionListener;
import app.phonetic.FollowErrorListener;
import app.phonetic.FollowPreparedListener;
import app.phonetic.FollowRecordTask;
import app.media.AudioEvents;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PhoneticFollow extends PhoneticFragment {
    /**
     * Icon of the row currently playing; playAudio restores its idle image and clears it before
     * every new playback.
     */
    public ImageView playingView;
    /**
     * Set to -1 when the list is built, and to the row position when recording permission is
     * granted.
     */
    public int playingIndex;
    //录音实例
    public AudioEvents recorder;
    /**
     * Folder for the user's recordings, built in onViewCreated; each recording file is this path
     * followed by a millisecond timestamp.
     */
    public String audioDir;
    public PhoneticCountdownTimer countDownTimer; // 储存计时器对象实例
    /**
     * One player shared by all rows: created lazily in playAudio, reset for each new source,
     * released and nulled in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Filtered records shown by the adapter; the adapter keeps this same list, so a row position
     * indexes both.
     */
    public ArrayList<ReadingRecord> items;

    /**
     * The old icon's idle image depends on its id: the headset view (hf_iv) gets ic_playdd and any
     * other view gets ic_play_accent. An IOException from setDataSource is only printed, and in
     * that case the listeners are not attached.
     */
    public static void playAudio(PhoneticFollow fragment, String url, ImageView i) {
        MediaPlayer mediaPlayer;
        if (fragment.playingView != null) {
            if (fragment.playingView.getId() == R.id.hf_iv) {
                fragment.playingView.setImageResource(R.drawable.ic_playdd);
            } else {
                fragment.playingView.setImageResource(R.drawable.ic_play_accent);
            }
            fragment.playingView = null;
        }
        if (fragment.mediaPlayer == null) {
            fragment.mediaPlayer = new MediaPlayer();
        } else {
            // reset puts the existing player back in the idle state so that setDataSource can be
            // called again.
            fragment.mediaPlayer.reset();
        }
        try {
            mediaPlayer = fragment.mediaPlayer;
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new FollowPreparedListener(fragment, i));
            mediaPlayer.setOnCompletionListener(new FollowCompletionListener(fragment, i));
            mediaPlayer.setOnErrorListener(new FollowErrorListener(fragment));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标","练一练");

        // 指定录音文件保存路径
        audioDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book").append(MainApp.currentBook.currentBookIndex).append("/"), MainApp.settings.userId , "/ybrecord/") ;

        // 判断录音文件保存路径是否存在，如果不存在，则创建该路径
        File file = new File(audioDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                // If the folder can't be created, the method returns before the button and list
                // are wired, so the screen shows no rows.
                return;
            }
        }

        Button continue_bt = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhoneticFollow);

        continue_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到国际音标练习页面
                activity.navController.navigate(R.id.id_phoneticexercise, null, null);
            }
        });

        // 加载数据项,首先判断AppState.bookDetails 是否为空，如果为空，则提示并跳转到 id_phoneticread 页面。
        if (AppState.bookDetails != null && AppState.bookDetails.size() > 0) {
            // Rebuilt on every view creation, so records added earlier in the session are not
            // duplicated.
            items  = new ArrayList<>();
            if (((BookDetail) AppState.bookDetails.get(0)).records != null && ((BookDetail) AppState.bookDetails.get(0)).records.size() > 0) {
                //循环将 type 为 1 的item添加到items用于显示录音列表。
                for (int i = 0; i < ((BookDetail) AppState.bookDetails.get(0)).records.size(); i++) {
                    if (((BookDetail) AppState.bookDetails.get(0)).records.get(i).type == 1) {
                        items.add(((BookDetail) AppState.bookDetails.get(0)).records.get(i));
                    }
                }
            }

            // The adapter gets the items reference itself rather than a copy, so the permission
            // callback's items.get(position) matches the tapped row.
            RecordAdapter adapter = new RecordAdapter( activity, items);
            listView.setAdapter(adapter);
            playingIndex = -1;
        } else {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            // 如果AppState.bookDetails 为空，则提示，然后跳转到 id_phoneticread 页面。
            activity.navController.navigate(R.id.id_phoneticread, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (mediaPlayer != null) {
            // 关键：先判断是否正在播放，只有播放时才需要调用stop()
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing the field also makes any later timer onFinish skip the stop call.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Cancelling keeps onFinish from running after the fragment is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public class RecordAdapter extends BaseAdapter {
        public ArrayList<ReadingRecord> recordItems;
        public LayoutInflater inflater;
        public PhoneticFollow owner = PhoneticFollow.this;

        public RecordAdapter(Context context, ArrayList<ReadingRecord> items) {
            this.recordItems = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.recordItems.size();
        }

        @Override
        public Object getItem(int position) {
            return this.recordItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's child views and is stored as the view tag, so recycled rows skip
         * findViewById.
         */
        public class ItemHolder {
            public TextView titleView, recordingText;
            public ImageView star1View, star2View, star4View, star5View, star6View, headsetView, playView, pronounceView;
            public LinearLayout clickLayout, scoreLayout;
        }

        /**
         * Remembers the tapped row and an icon until the permission result arrives, then either
         * stops or starts recording for that row.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            public final int position;
            public final ImageView playIcon;

            public RecordPermissionCallback(int position, ImageView playIcon) {
                this.position = position;
                this.playIcon = playIcon;
            }

            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // Only request code 9 is handled, which is the code the record button passes to
                // checkAndRequestPermissions.
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playingIndex = position;
                        if (playingIndex < items.size()) {
                            // Reference or replay audio is paused so that it doesn't play during
                            // the recording.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                            ReadingRecord record = items.get(playingIndex);
                            // A second tap on a row that is already recording stops the recorder
                            // and clears the field. The timer keeps running, but its onFinish then
                            // finds recorder null and does nothing.
                            if (record.recording) {
                                if (recorder != null) {
                                    try {
                                        recorder.stop();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    recorder = null;
                                }
                            } else {
                                record.recording = true;
                                notifyDataSetChanged();
                                // The current time in milliseconds is used as both the record id
                                // and the file name inside audioDir.
                                String recordId = String.valueOf(new Date().getTime());
                                String recordFile = AppUtils.appendTwoStrings(new StringBuilder(), audioDir, recordId);
                                // Seconds allowed for the recording, using integer division: a
                                // 20-character word gives 20/8+2 = 4 s and a 7-character word
                                // gives 0+2 = 2 s. The length is taken from the raw string, which
                                // is displayed through Html.fromHtml and so may include markup.
                                int duration = (record.word.length() / 8) + 2;
                                // An existing recorder is reused; otherwise
                                // AudioEvents.Holder.INSTANCE is taken.
                                if (null == recorder) recorder = AudioEvents.Holder.INSTANCE;
                                recorder.prepare(recordFile, new FollowRecordTask(RecordAdapter.this, recordFile, record, recordId, playIcon));
                                // 当duration秒后，若录音仍没有结束，则结束录音。
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                // The limit is converted to milliseconds and the tick is one
                                // second; onTick does nothing, so only onFinish matters.
                                // Cancelling the old timer first means only the newest recording's
                                // limit stops the recorder.
                                countDownTimer = new PhoneticCountdownTimer(duration * 1000, 1000);
                                countDownTimer.start();
                                // start is called only after prepare has been given the output
                                // file and the FollowRecordTask for this record.
                                recorder.start(null);
                            }
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemHolder holder;
            // A null view means the row is new, so it is inflated and a holder is attached;
            // otherwise the recycled view's holder is reused.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_phonetic_follow, viewGroup, false);
                holder = new ItemHolder();
                holder.titleView = view.findViewById(R.id.tv1);
                holder.recordingText = view.findViewById(R.id.tvRecording);
                holder.star1View = view.findViewById(R.id.iv_s1);
                holder.star2View = view.findViewById(R.id.iv_s2);
                holder.star4View = view.findViewById(R.id.iv_s4);
                holder.star5View = view.findViewById(R.id.iv_s5);
                holder.star6View = view.findViewById(R.id.iv_s6);
                holder.headsetView = view.findViewById(R.id.hf_iv);
                holder.clickLayout = view.findViewById(R.id.ll2);
                holder.scoreLayout = view.findViewById(R.id.score_ll);
                holder.playView = view.findViewById(R.id.plays_iv);
                holder.pronounceView = view.findViewById(R.id.fayin_iv);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            ReadingRecord record = this.recordItems.get(position);
            holder.titleView.setText(Html.fromHtml(record.word));
            // A row counts as scored when it has an audio path and a score of at least 0. Scores
            // of 80 and up show stars 4, 5 and 6, scores from 60 to 79 show 4, 5 and 1, and lower
            // scores show 4, 1 and 2. For example, 75 shows star4, star5 and star1.
            if (record.audioPath != null && record.score >= 0) {
                holder.star1View.setVisibility(View.GONE);
                holder.star2View.setVisibility(View.GONE);
                holder.star4View.setVisibility(View.GONE);
                holder.star5View.setVisibility(View.GONE);
                holder.star6View.setVisibility(View.GONE);
                if (record.score >= 80) {
                    holder.star4View.setVisibility(View.VISIBLE);
                    holder.star5View.setVisibility(View.VISIBLE);
                    holder.star6View.setVisibility(View.VISIBLE);
                } else if (record.score >= 60) {
                    holder.star4View.setVisibility(View.VISIBLE);
                    holder.star5View.setVisibility(View.VISIBLE);
                    holder.star1View.setVisibility(View.VISIBLE);
                } else {
                    holder.star4View.setVisibility(View.VISIBLE);
                    holder.star1View.setVisibility(View.VISIBLE);
                    holder.star2View.setVisibility(View.VISIBLE);
                }
                holder.scoreLayout.setVisibility(View.VISIBLE);
                holder.headsetView.setVisibility(View.VISIBLE);
                // Replays the user's own recording with headsetView as the icon, which playAudio
                // later restores to ic_playdd because of its hf_iv id.
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view2) {
                        PhoneticFollow.playAudio( PhoneticFollow.this, record.audioPath, holder.headsetView);
                    }
                });
            } else {
                // The stars are made INVISIBLE so they keep their space, while the score layout
                // and headset icon are GONE and take none.
                holder.star1View.setVisibility(View.INVISIBLE);
                holder.star2View.setVisibility(View.INVISIBLE);
                holder.star4View.setVisibility(View.INVISIBLE);
                holder.star5View.setVisibility(View.INVISIBLE);
                holder.star6View.setVisibility(View.INVISIBLE);
                holder.scoreLayout.setVisibility(View.GONE);
                holder.headsetView.setVisibility(View.GONE);
            }

            if (record.recording) {
                holder.pronounceView.setImageResource(R.drawable.ic_pause_accent);
                holder.recordingText.setVisibility(View.VISIBLE);
            } else {
                holder.pronounceView.setImageResource(R.drawable.ic_record_accent);
                holder.recordingText.setVisibility(View.GONE);
            }

            holder.playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A cached copy, named from the cache folder, the book index, an underscore
                    // and the file name, is used when it exists and is not empty. For book 2 and
                    // a.mp3 this is videoCacheDir + "2_a.mp3"; otherwise the remote url with a
                    // filename parameter is played through the proxy.
                    String videoPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + record.fileName;
                    File file = new File(videoPath);
                    if (!(file.exists() && file.length() > 0)) {
                        videoPath = MainApp.getProxy().getProxyUrl(record.url + "&filename=" + record.fileName);
                    }
                    PhoneticFollow.playAudio (PhoneticFollow.this, videoPath, holder.playView);
                }
            });

            holder.pronounceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The row position is captured when the row is bound, and headsetView rather
                    // than the record icon is what gets passed on to FollowRecordTask.
                    activity.checkAndRequestPermissions(9,
                            new RecordPermissionCallback(position, holder.headsetView),
                            "android.permission.RECORD_AUDIO"
                    );
                }
            });
            return view;
        }
    }

    public class PhoneticCountdownTimer extends CountDownTimer {
        public PhoneticCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The recording is stopped only while the activity isn't finishing and the fragment
            // isn't paused; otherwise the recorder is left as it is.
            if (!activity.isFinishing() && !paused && recorder != null) {
                //停止录音
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // Nulling the field lets the next recording tap fetch the recorder instance again.
                recorder = null;
            }
        }
    }
}
