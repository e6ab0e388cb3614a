/*
 * Builds a phonetic follow-reading screen from the first entry of the shared book-detail list: an
 * optional example video, a list of chapter items that play their audio on tap, and a continue
 * button. The button shows a waiting popup and sends a signed exercise request with funcid 139.
 * The reply arrives in onAudioChunk, which turns each row into a ReadingRecord, starts caching its
 * audio, dismisses the popup and navigates to the follow or main screen. onViewCreated must run
 * first, because it sets wordList, which the click handlers and onAudioChunk read. For both video
 * and audio, a non-empty file inside the cache directory is used if present, otherwise a proxy
 * URL.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.book.model.BookDetail;
import app.book.model.ChapterItem;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.state.AppState;
import app.phonetic.EmptyResultCallback;
import app.phonetic.ReadCompletionListener;
import app.phonetic.ReadErrorListener;
import app.phonetic.ReadPreparedListener;
import app.phonetic.fragment.PhoneticFragment;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment whose player, selected item and word list are shared between the list click handler,
 * the exercise reply and onDestroy.
 */
public class PhoneticRead extends PhoneticFragment {

    /**
     * Same list object as AppState.bookDetails, assigned in onViewCreated; only its first entry is
     * used.
     */
    public List<BookDetail> wordList;
    public PhoneticRead.PhoneticAdapter adapter;
    public VideoView videoView;
    public MediaController mediaController;
    /**
     * Chapter item currently marked as playing, so the next tap can clear its flag.
     */
    public ChapterItem currentItem;
    /**
     * Created on the first item tap and reused for later taps; released and cleared in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    public ProgressBar loadingBar;

    @Override
    public void onAudioChunk(int chunkIndex, String audioPath, JSONArray records, String fragmentName, byte[] audioBytes) {
        // Only chunk index 139 is handled, the same funcid the continue button sends; any other
        // chunk leaves the screen unchanged, and a missing record array only closes the waiting
        // popup.
        if (chunkIndex != 139)
            return;
        if (records == null) {
            activity.closeWaitingPopup();
            return;
        }
        ArrayList<ReadingRecord> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            ReadingRecord r = new ReadingRecord();
            JSONArray array = records.optJSONArray(i);
            // Row positions 0, 1, 3, 4, 6, 7, 8 and 9 are read, while 2 and 5 are skipped; missing
            // positions fall back to 0 or an empty string.
            int id = array.optInt(0, 0);
            int type = array.optInt(1, 0);
            String word = array.optString(3, "");
            String phonetic = array.optString(4, "");
            String source = array.optString(6, "");
            String fileName = array.optString(7, "");
            String url = array.optString(8, "");
            String extra = array.optString(9, "");

            // The request asks for types 4, 8 and 17: 8 becomes 1, 17 becomes 3, and 4 or any
            // other type is kept as it is.
            if(type == 8)
                type =1;
            else if(type==17)
                type = 3;
            r.id        = id;
            r.type      = type;
            r.word      = word;
            r.phonetic  = phonetic;
            r.source    = source;
            r.fileName   = fileName;
            r.url       = url;
            r.extra     = extra;

            //格式化缓存路径
            String fullPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + fileName;
            // The download starts only when the canonical cache path stays inside the cache
            // directory; a fileName such as "../x" skips the download, but the record is still
            // added.
            if (isInCacheDir(fullPath))
                new FileDownloadTask(new EmptyResultCallback(this)).executeOnExecutor(ApiRequestTask.cachedExecutor, new String[]{url,fullPath});
            list.add(r);
        }
        // This replaces the whole records list of the first book and needs wordList to hold at
        // least one entry. wordList is the same list object as AppState.bookDetails, so the change
        // is visible through the cache too.
        wordList.get(0).records = list;

        // Closes the waiting popup that the continue button opened and clears the field so it is
        // not dismissed twice.
        if(popupWindow!=null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Goes to the follow screen only if at least one record came back; an empty reply shows a
        // toast and returns to the main phonetic screen.
        if(list.size()>0)
            activity.navController.navigate(R.id.id_phoneticfollow, null, null);
        else {
            Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
        }
    }

    public PhoneticRead() {
        super();
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. The
     * separator appended to the base stops a sibling such as base "/c/video" from matching
     * "/c/video2/a". An IOException from either path is treated as outside.
     */
    private static boolean isInCacheDir(String path) {
        try {
            String base = new File(String.valueOf(MainApp.videoCacheDir)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticRead";
        View view = inflater.inflate(R.layout.fragment_phoneticread, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "跟我读");
        videoView = rootView.findViewById(R.id.video_view);
        Button button = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is stored in the inherited field so that onAudioChunk can dismiss it
                // when the reply arrives.
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                View wView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(wView);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                ApiRequestTask task = new ApiRequestTask(activity);
                HashMap<String, String> p = new HashMap<>();
                p.put("funcid", String.valueOf(139));
                // The first book's bookId is sent as the word id; by the time this button can be
                // clicked, onViewCreated has already assigned wordList.
                p.put("wordid", String.valueOf(wordList.get(0).bookId));
                p.put("type", "(4,8,17)");
                p.put("count", "0");
                p.put("random", "0");
                task.addSignedParams(p);
                task.requestType = 1;
                task.url = "https://api.example/v3/exerdata/wordexercises";
                task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
            }});
        // Read after the button listener is attached but before any click can run, so the listener
        // always sees this list.
        wordList = AppState.bookDetails;

        // With no book detail there is nothing to show, so the else branch shows a toast and
        // leaves for the main screen.
        if (wordList != null && wordList.size()>0)
        {
            String videoPath;
            BookDetail b = wordList.get(0);
            if (!TextUtils.isEmpty(b.exampleAudio)) {
                mediaController = new MediaController(activity);

                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                loadingBar.setVisibility(View.VISIBLE);

                //格式化videoPath
                videoPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + b.exampleAudio;
                File f = new File(videoPath);
                // The local file is used only if its path stays in the cache directory, the file
                // exists and it is not empty; otherwise the stream comes through the proxy, with
                // filename added as a query parameter.
                if (!isInCacheDir(videoPath) || !f.exists() || f.length() <=0)
                {
                    videoPath = MainApp.getProxy().getProxyUrl(b.exampleUrl+"&filename="+b.exampleAudio);
                }

                videoView.setVideoPath(videoPath);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The video is started and then paused at once, so it stays stopped while
                        // the controller is shown for the user to play it.
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();videoView.requestFocus();
                        videoView.pause();

                        mediaController.show();
                    }
                });
                //播放完成时显示播放控制条
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When the inherited paused flag is set, the controller is not shown again
                        // after playback ends.
                        if (paused)
                            return;
                        mediaController.show();
                    }
                });
            }
            else flVideo.setVisibility(View.GONE);

            ArrayList<ChapterItem> data = wordList.get(0).chapters;
            adapter = new PhoneticRead.PhoneticAdapter(getContext(), data);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ChapterItem item = (ChapterItem) adapterView.getItemAtPosition(i);
                    if (item==null)
                        return;
                    // A fileName or url of three characters or fewer means the row cannot be
                    // played; this is the same test the adapter uses to hide the play icon.
                    if (item.fileName.length()<=3 || item.url.length()<=3)
                        return;
                    PhoneticRead that = PhoneticRead.this;
                    ImageView imageView = view.findViewById(R.id.play_iv);
                    // Only one item is flagged as playing at a time; notifyDataSetChanged redraws
                    // every row so each icon matches its item's flag.
                    if (that.currentItem != null)
                        that.currentItem.playing =false;
                    item.playing = true;
                    that.currentItem = item;
                    adapter.notifyDataSetChanged();

                    //格式化缓存路径
                    String audioPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + item.fileName;
                    File f = new File(audioPath);
                    if (!isInCacheDir(audioPath) || !f.exists() || f.length() <=0)
                    {
                        audioPath = MainApp.getProxy().getProxyUrl(item.url+"&filename="+item.fileName);
                    }
                    // reset returns an existing player to its idle state, so a new data source can
                    // be set and any sound from the previous tap stops.
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    } else {
                        mediaPlayer.reset();
                    }
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepareAsync();
                        // The unseen listener classes get this fragment, the tapped row's icon and
                        // the item, so they can update the row when preparation, completion or an
                        // error happens.
                        mediaPlayer.setOnPreparedListener(new ReadPreparedListener(that, imageView));
                        mediaPlayer.setOnCompletionListener(new ReadCompletionListener(that, imageView, item));
                        mediaPlayer.setOnErrorListener(new ReadErrorListener(that, item));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        else
        {
            Toast.makeText(activity,"数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The destroyed flag is set before the player is released.
        destroyed = true;
        if (mediaPlayer != null) {
            // stop is called only while playing, then the player is released and the field cleared
            // so it cannot be reused after destruction.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the same chapter list the fragment holds, so flags set on items, such as playing,
     * appear after notifyDataSetChanged; the item id is just the position.
     */
    public class PhoneticAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ChapterItem> items;

        public PhoneticAdapter(Context context, ArrayList<ChapterItem> list) {
            items = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PhoneticRead.PhoneticAdapter.ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so the child views are looked up
            // only once per inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_phonetic_read,viewGroup,false);
                holder = new PhoneticRead.PhoneticAdapter.ViewHolder();
                holder.titleView = view.findViewById(R.id.tv1);
                holder.subtitleView = view.findViewById(R.id.tv2);
                holder.playIcon = view.findViewById(R.id.play_iv);
                view.setTag(holder);
            } else {
                holder = (PhoneticRead.PhoneticAdapter.ViewHolder) view.getTag();
            }
            ChapterItem item = items.get(i);
            // Rows with a subtitle get a white background and HTML-rendered title and subtitle.
            // Rows without one get the tinted background and a plain title, and their subtitle is
            // made INVISIBLE so it still takes up space.
            if (!TextUtils.isEmpty(item.subtitle)) {
                view.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(Html.fromHtml(item.title));
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setText(Html.fromHtml(item.subtitle));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                holder.titleView.setText(item.title);
                holder.titleView.setTextColor(Color.RED);
                holder.subtitleView.setVisibility(View.INVISIBLE);
            }
            if (item.fileName.length()<=3 || item.url.length()<=3)
                holder.playIcon.setVisibility(View.GONE);
            else
                holder.playIcon.setVisibility(View.VISIBLE);
            // A playing item shows the pause icon and every other item shows the play icon;
            // because rows are reused, both cases must be set each time.
            holder.playIcon.setImageResource(item.playing? R.drawable.ic_pausedd:R.drawable.ic_playdd);
            return view;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView playIcon;
        }

    }

}
