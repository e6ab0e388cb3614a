/*
 * Shows a picture book as a swipeable pager of pages, each with a page image and a list of text
 * lines that can be listened to, recorded and replayed with a score. On a first view it creates
 * per-book image and recording folders and starts a fetch. onAudioChunk then turns the returned
 * rows into one BookPage and one inflated view per row, and installs the pager adapter and
 * page-change listener. When the view is rebuilt while pages are still held, onViewCreated
 * reassembles the pager from those objects and returns to the index that releasePlayer saved in
 * AppState.lastIndex. Each page's TextListAdapter owns that page's media players, recorder
 * reference and countdown timer; the page listener frees them when a page is left and auto-plays
 * the lines in order once scrolling settles.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.media.AudioEvents;
import app.book.model.BookPage;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;
import app.ui.listener.ImageLoadCallback;
import app.ui.listener.MainClickListener;
import app.ui.listener.PlayCompletionListener;
import app.ui.listener.RecordTask;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Keeps the loaded book in fields of the fragment instance, so it lasts as long as this instance
 * does, even when its view is rebuilt; the restore branch of onViewCreated relies on that.
 */
public class hbMain extends PhoneticFragment {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Holds one inflated item_hbpage view per entry of pages, in the same order; each view's tag
     * is its BookPage, which instantiateItem reads back.
     */
    public List<View> pageViews;
    public ArrayList<BookPage> pages;
    public ViewPager viewPager;
    public TextView titleText;
    /**
     * Index into pages of the selected page; it is -1 until onPageSelected first runs, and
     * releasePlayer copies it to AppState.lastIndex.
     */
    public int currentPage = -1;
    /**
     * Folders under MainApp.filesDir for this book index and AppState.selectedId, set only on the
     * fetch branch of onViewCreated: imgDir caches page images named by BookPage.summary, and
     * recordDir receives recordings named by a millisecond timestamp.
     */
    public String imgDir, recordDir;

    /**
     * Keeps currentPage, the title and page.active in step with the pager, and starts sequential
     * playback once a swipe comes to rest. The setup code also calls onPageSelected directly, so
     * the first page gets the same treatment before any swipe.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int
                positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The page being left is marked active, and its adapter stops and frees its players,
            // recorder and timer, so its audio does not continue under the new page. This is
            // skipped on the first call, while currentPage is still -1.
            if (currentPage >= 0) {
                BookPage page = pages.get(currentPage);
                if (page != null) {
                    page.active = true;
                    if (page.adapter != null) {
                        page.adapter.releasePlayers();
                    }
                }
            }
            BookPage page = pages.get(position);
            if (page != null) {
                currentPage = position;
                page.active = false;
                // The title is the page's own title followed by the page count; for example, title
                // "P3" in a 12-page book reads "P3/12".
                titleText.setText(page.title + "/" + pageViews.size());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Playback starts only at SCROLL_STATE_IDLE, after onPageSelected has already moved
            // currentPage, so auto-play begins on the page the user settled on. It relies on
            // currentPage being 0 or more, which the setup code ensures by calling onPageSelected
            // before any scroll.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                BookPage page = pages.get(currentPage);
                if (page != null) {
                    if (page.adapter != null) {
                        page.adapter.playCurrent();
                    }
                }
            }
        }
    }

    /**
     * Serves the prebuilt views from pageViews rather than inflating them on demand; the pager
     * only adds and removes them, and each page's content is bound when it is instantiated.
     */
    public class PageAdapter extends PagerAdapter {
        public final List<View> views;

        public PageAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // match.
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            // Only detaches the view; the object stays in views, and instantiateItem reattaches it
            // when the pager needs it again.
            container.removeView(views.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = views.get(position);
            // A cached view may still be attached to an earlier container, such as the pager of a
            // previous view of this fragment; addView throws if a child already has a parent, so
            // the view is detached first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            BookPage page = (BookPage) view.getTag();

            ImageView ivPage = view.findViewById(R.id.ivhbPage);
            RelativeLayout rlWordlist = view.findViewById(R.id.rlWordlist);
            // Only the last page shows the word-list button.
            if (position == pageViews.size() - 1) {
                rlWordlist.setVisibility(View.VISIBLE);
                Button btnWordlist = view.findViewById(R.id.btWordlist);
                btnWordlist.setOnClickListener(new MainClickListener(hbMain.this));
            } else {
                rlWordlist.setVisibility(View.GONE);
            }

            // 加载封面
            String pageFile = imgDir + page.summary;
            // A non-empty file at imgDir + summary is decoded directly. Otherwise BitmapLoadTask
            // runs on the shared cached executor with page.cover and that path, and
            // ImageLoadCallback is given ivPage.
            File f = new File(pageFile);
            if (f.exists() && f.isFile() && f.length() > 0) {
                ivPage.setImageBitmap(BitmapFactory.decodeFile(pageFile));
            } else {
                BitmapLoadTask loadTask = new BitmapLoadTask(new
                        ImageLoadCallback(hbMain.this, ivPage), true);
                loadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, page.cover,
                        pageFile);
            }
            ListView lvTextlist = view.findViewById(R.id.lvTextlist);
            // A new TextListAdapter replaces page.adapter each time the page is instantiated, with
            // selectedIndex back at -1. The page listener, releasePlayer and the restore code all
            // reach this page's audio through that reference.
            page.adapter = new TextListAdapter(activity, page.lines, page);
            lvTextlist.setAdapter(page.adapter);
            return view;
        }
    }

    /**
     * Builds the book from the fetch result and handles only ddState 135, the value onViewCreated
     * passes to fetchHbWords, and only with a non-null sents array. Each element of sents is one
     * page row read by position; columns 4, 8, 9, 10, 12 and 13 feed the BookPage and its lines.
     * Both lists are replaced, not appended to.
     */
    @Override
    public void onAudioChunk(int ddState, String result, JSONArray sents, String ddPath,
                             byte[]
                                     audioContent) {

        if (ddState == 135) {
            if (sents != null) {
                pages = new ArrayList<>();
                pageViews = new ArrayList<>();
                for (int i = 0; i < sents.length(); i++) {
                    JSONArray a = sents.optJSONArray(i);
                    int bookNo = a.optInt(0, 0);
                    int pageNo = a.optInt(1, 0);
                    int pageSortBy = a.optInt(2, 0);
                    String pageType = a.optString(3, "");
                    String pageTitle = a.optString(4, "");
                    String pageText = a.optString(5, "");
                    String pageSummary = a.optString(8, "");
                    String pageSents = a.optString(9, "");
                    String pageSoundNames = a.optString(10, "");
                    String PageImg = a.optString(12, "");
                    String PageContentScroll = a.optString(13, "");
                    BookPage page = new BookPage();
                    page.title = pageTitle;
                    page.summary = pageSummary;
                    page.cover = PageImg;
                    ArrayList<BookPage.PageLine> lines = new ArrayList<>();
                    // Column 9 holds the lines separated by CRLF, and columns 10 and 13 hold
                    // per-line values separated by ##, matched to lines by index. An empty column
                    // 9 still yields one empty line, since splitting an empty string returns a
                    // single empty element.
                    String[] sTexts = pageSents.split("\r\n");
                    String[] sSounds = pageSoundNames.split("##");
                    String[] sScores = PageContentScroll.split("##");
                    for (int s = 0; s < sTexts.length; s++) {
                        String text = sTexts[s];
                        // A line with no matching entry gets an empty value; with 4 lines but 2
                        // sound names, the third and fourth lines get an empty audioName.
                        String soundName = s < sSounds.length ? sSounds[s] : "";
                        String scoreName = s < sScores.length ? sScores[s] : "";
                        // Entries of three characters or fewer count as absent, so "abc" becomes
                        // an empty string. An empty audioName or audioUrl rules out the URL
                        // fallback during playback.
                        if (soundName.length() <= 3) {
                            soundName = "";
                        }
                        if (scoreName.length() <= 3) {
                            scoreName = "";
                        }
                        String tran = "";
                        String word = "";
                        // 原文与译文以 ## 分隔
                        int p1 = text.indexOf("##");
                        // Only the first ## splits the line: "Hi##A##B" gives text "Hi" and
                        // translation "A##B". Without ##, the whole line is the text and the
                        // translation stays empty.
                        if (p1 >= 0) {
                            word = text.substring(0, p1);
                            tran = text.substring(p1 + 2);
                        } else {
                            word = text;
                        }
                        BookPage.PageLine line = new BookPage.PageLine();
                        line.text = word;
                        line.translation = tran;
                        line.audioName = soundName;
                        // audioUrl takes the column 13 entry, and playback appends "&filename="
                        // plus audioName to it, so the two values are used as a pair.
                        line.audioUrl = scoreName;
                        // Each line starts unscored and idle; getView shows stars only once
                        // recordPath is set and graded and finished are both true.
                        line.score = 0;
                        line.playing = false;
                        line.recording = false;
                        line.graded = false;
                        line.finished = false;
                        lines.add(line);
                    }
                    page.lines = lines;
                    pages.add(page);
                    LayoutInflater inflater = getLayoutInflater();
                    // Falls back to the Bundle-taking overload if the no-argument call yields
                    // null.
                    if (inflater == null) {
                        inflater = getLayoutInflater(null);
                    }
                    // Inflated without a parent, because instantiateItem adds it to the pager's
                    // container later; the tag set next is how instantiateItem finds the BookPage.
                    View inflate = inflater.inflate(R.layout.item_hbpage, null);
                    inflate.setTag(page);
                    pageViews.add(inflate);
                }
                // A non-null but empty sents array ends here, with a toast and no adapter.
                if (pages.size() > 0) {
                    titleText.setText(pages.get(0).title + "/" + pages.size());
                    PageAdapter pageAdapter = new PageAdapter(pageViews);
                    viewPager.setAdapter(pageAdapter);
                    PageChangeListener changeListener = new PageChangeListener();
                    viewPager.addOnPageChangeListener(changeListener);
                    // Called by hand, since adding a page-change listener does not report the page
                    // already shown; this sets currentPage to 0, the title and the active flag.
                    changeListener.onPageSelected(0);
                    BookPage page = pages.get(0);
                    if (page != null) {
                        // page.adapter is assigned only when instantiateItem runs for this page,
                        // so it may still be null here, and playback is then skipped.
                        if (page.adapter != null) {
                            page.adapter.playCurrent();
                        }
                    }
                } else {
                    Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        text = "HBMain";
        View view = inflater.inflate(R.layout.fragment_hbmain, container, false);
        return view;
    }

    /**
     * Saves the selected index to AppState.lastIndex for the restore branch of onViewCreated. It
     * then marks that page active and frees its adapter's resources, as onPageSelected does for a
     * page being left. With no page selected yet, only the flag and the saved index change.
     */
    @Override
    public void releasePlayer() {
        lifecycleCalled = true;
        AppState.lastIndex = currentPage;
        if (currentPage >= 0) {
            BookPage page = pages.get(currentPage);
            if (page != null) {
                page.active = true;
                if (page.adapter != null) {
                    page.adapter.releasePlayers();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("绘本故事", AppState.bookTitle);
        titleText = rootView.findViewById(R.id.tvTitle);
        viewPager = rootView.findViewById(R.id.vpHBMain);
        // Back calls activity.playClick and navigates to the book home destination; the menu row
        // navigates to the word list.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_huibenhome, null, null);
            }
        });
        rootView.findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_huibenwordlist, null, null);
            }
        });
        // Both lists already exist when the view is rebuilt after a load, so the pager is
        // reassembled from them instead of fetching again.
        if (pages != null && pageViews != null) {
            if (pages.size() > 0) {
                titleText.setText(pages.get(0).title + "/" + pages.size());
                PageAdapter pageAdapter = new PageAdapter(pageViews);
                viewPager.setAdapter(pageAdapter);
                PageChangeListener changeListener = new PageChangeListener();
                viewPager.addOnPageChangeListener(changeListener);
                // Restores the page saved by releasePlayer; a negative saved value is clamped, so -1
                // becomes 0.
                currentPage = Math.max(AppState.lastIndex, 0);
                changeListener.onPageSelected(currentPage);
                // With smooth scrolling off, the pager jumps straight to the saved page. With 5
                // pages and a saved index of 3, onPageSelected(3) sets the title and active flags,
                // and the pager opens on the fourth page.
                viewPager.setCurrentItem(currentPage, false);
                // Posting defers playCurrent to a later turn of the main loop, after the pager has
                // laid out and instantiateItem has had the chance to create page.adapter; the null
                // check still covers a page that was not instantiated.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        BookPage page = pages.get(currentPage);
                        if (page != null) {
                            if (page.adapter != null) {
                                page.adapter.playCurrent();
                            }
                        }
                    }
                });
            }
        } else {
            // This is a fresh load. It builds the image and recording folders from the book index
            // and selected id, such as filesDir/book2/57/img/ and filesDir/book2/57/hbrecord/. If
            // either folder cannot be created, the method returns without starting a fetch.
            imgDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/" +
                    AppState.selectedId + "/img/";
            File f = new File(imgDir);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    return;
                }
            }
            recordDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/" +
                    AppState.selectedId + "/hbrecord/";
            f = new File(recordDir);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    return;
                }
            }
            // onAudioChunk acts only on ddState 135, the same value passed here as the first
            // argument.
            ApiRequestTask requestTask = new ApiRequestTask(activity);
            requestTask.fetchHbWords(String.valueOf(135), String.valueOf
                    (AppState.selectedId), "hb");
        }
    }

    /**
     * Lists one page's lines and owns that page's audio. textPlayer plays the lines in sequence
     * through playCurrent, player plays a single tapped line or a recording, and recorder with
     * recordTimer capture a reading. selectedIndex is the line being played or recorded, and
     * getView highlights it.
     */
    public class TextListAdapter extends BaseAdapter {
        public ArrayList<BookPage.PageLine> items;
        public LayoutInflater inflater;
        public MediaPlayer player, textPlayer;  // 用于播放句子的资源
        public AudioEvents recorder;
        public RecordCountDownTimer recordTimer;
        public int selectedIndex = -1;
        public final BookPage page;
        public final hbMain outer = hbMain.this;

        public TextListAdapter(Context context, ArrayList<BookPage.PageLine> list, BookPage pg) {
            this.items = list;
            page = pg;
            inflater = LayoutInflater.from(context);
        }

        /**
         * A player that is playing is stopped before release. A released MediaPlayer cannot be
         * reused, so each field is nulled and later calls create a new one. The recorder is
         * released and dropped, and a pending timer is cancelled so its onFinish does not run.
         */
        public void releasePlayers() {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
            if (textPlayer != null) {
                if (textPlayer.isPlaying()) {
                    textPlayer.stop();
                }
                textPlayer.release();
                textPlayer = null;
            }
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder vh;
            // Rows are recycled through a ViewHolder kept in the view's tag, so every branch below
            // sets each view's state explicitly; otherwise a recycled row would keep the previous
            // line's icons and stars.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_hbtext, parent, false);
                vh = new ViewHolder();
                vh.text1 = view.findViewById(R.id.tv1);
                vh.text2 = view.findViewById(R.id.tv2);
                vh.star1 = view.findViewById(R.id.iv_s1);
                vh.star2 = view.findViewById(R.id.iv_s2);
                vh.star4 = view.findViewById(R.id.iv_s4);
                vh.star5 = view.findViewById(R.id.iv_s5);
                vh.star6 = view.findViewById(R.id.iv_s6);
                vh.hfIcon = view.findViewById(R.id.hf_iv);
                vh.lineLayout = view.findViewById(R.id.ll1);
                vh.scoreLayout = view.findViewById(R.id.score_ll);
                vh.recordIcon = view.findViewById(R.id.record_iv);
                view.setTag(vh);

            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }
            BookPage.PageLine line = items.get(position);
            vh.text1.setText(line.text);
            vh.text2.setText(line.translation);
            // The listeners below change selectedIndex and call notifyDataSetChanged, which moves
            // this highlight.
            vh.text1.setTextColor(selectedIndex == position ?
                    getResources().getColor(R.color.colorAccentDark) : Color.BLACK);

            // While a line is recording, the record icon becomes a pause icon and the replay icon
            // is hidden.
            if (line.recording) {
                vh.recordIcon.setImageResource(R.drawable.ic_pause_primary);
                vh.hfIcon.setVisibility(View.GONE);
            } else {
                vh.recordIcon.setImageResource(R.drawable.ic_record);
            }
            // Stars and replay appear only for a line whose recording is both graded and finished.
            // All five stars are hidden first, then three are shown by score: 80 or more shows s4,
            // s5, s6; 60 to 79 shows s4, s5, s1; below 60 shows s4, s1, s2. A score of 75 shows
            // s4, s5 and s1.
            if (!TextUtils.isEmpty(line.recordPath) && line.graded && line.finished) {
                vh.star1.setVisibility(View.GONE);
                vh.star2.setVisibility(View.GONE);
                vh.star4.setVisibility(View.GONE);
                vh.star5.setVisibility(View.GONE);
                vh.star6.setVisibility(View.GONE);

                if (line.score >= 80) {
                    vh.star4.setVisibility(View.VISIBLE);
                    vh.star5.setVisibility(View.VISIBLE);
                    vh.star6.setVisibility(View.VISIBLE);
                } else if (line.score >= 60) {
                    vh.star4.setVisibility(View.VISIBLE);
                    vh.star5.setVisibility(View.VISIBLE);
                    vh.star1.setVisibility(View.VISIBLE);
                } else {
                    vh.star4.setVisibility(View.VISIBLE);
                    vh.star1.setVisibility(View.VISIBLE);
                    vh.star2.setVisibility(View.VISIBLE);
                }
                vh.scoreLayout.setVisibility(View.VISIBLE);
                vh.hfIcon.setVisibility(View.VISIBLE);
                if (line.playing) {
                    vh.hfIcon.setImageResource(R.drawable.ic_pause_primary);
                } else {
                    vh.hfIcon.setImageResource(R.drawable.ic_play);
                }
                vh.hfIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap is ignored while any other line is recording or playing. The
                        // tapped line itself may be busy, which lets togglePlay pause it.
                        boolean busy = false;
                        for (int i = 0; i < items.size(); i++) {
                            if (i != position && (items.get(i).recording || items.get(i).playing)) {
                                busy = true;
                                break;
                            }
                        }
                        if (!busy) {
                            selectedIndex = position;
                            if (!TextUtils.isEmpty(items.get(selectedIndex).recordPath)) {
                                togglePlay();
                            }
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the stars' space in the row, while GONE removes the score row
                // and the replay icon.
                vh.star1.setVisibility(View.INVISIBLE);
                vh.star2.setVisibility(View.INVISIBLE);
                vh.star4.setVisibility(View.INVISIBLE);
                vh.star5.setVisibility(View.INVISIBLE);
                vh.star6.setVisibility(View.INVISIBLE);
                vh.scoreLayout.setVisibility(View.GONE);
                vh.hfIcon.setVisibility(View.GONE);
            }
            vh.lineLayout.setOnClickListener(new
                                                     View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             // Plays the tapped line's audio on player unless
                                                             // textPlayer is currently playing; the highlight
                                                             // moves either way through the final refresh.
                                                             selectedIndex = position;
                                                             if (textPlayer == null || !textPlayer.isPlaying()) {
                                                                 if (player == null) {
                                                                     player = new MediaPlayer();
                                                                 } else {
                                                                     player.reset();
                                                                 }
                                                                 try {
                                                                     if (selectedIndex == -1) {
                                                                         selectedIndex = 0;
                                                                     }
                                                                     notifyDataSetChanged();
                                                                     BookPage.PageLine line = items.get(selectedIndex);
                                                                     // A cached file named videoCacheDir + book index +
                                                                     // "_" + audioName is preferred; index 2 and
                                                                     // audioName s01.mp3 give videoCacheDir +
                                                                     // "2_s01.mp3". Otherwise the proxied
                                                                     // audioUrl&filename=audioName stream is used. If
                                                                     // neither applies, prepare is called on a player
                                                                     // with no source, and the catch only logs the
                                                                     // failure.
                                                                     String pathFile = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + line.audioName;

                                                                     File pf = new File(pathFile);
                                                                     if (pf.exists() && pf.length() > 0) {
                                                                         player.setDataSource(pathFile);
                                                                     } else if (!TextUtils.isEmpty(line.audioUrl) && !TextUtils.isEmpty(line.audioName)) {
                                                                         String url = line.audioUrl + "&filename=" + line.audioName;
                                                                         url = MainApp.getProxy().getProxyUrl(url);
                                                                         player.setDataSource(url);
                                                                     }
                                                                     player.prepare();
                                                                     player.start();
                                                                 } catch (Exception e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             }
                                                             notifyDataSetChanged();
                                                         }
                                                     }
            );
            vh.recordIcon.setOnClickListener(new
                                                     View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             // Uses the same busy rule as the replay icon.
                                                             // Recording starts only in RecordPermissionCallback,
                                                             // after RECORD_AUDIO is granted under request code
                                                             // 9.
                                                             boolean busy = false;
                                                             for (int i = 0; i < items.size(); i++) {
                                                                 if (i != position && (items.get(i).recording || items.get(i).playing)) {
                                                                     busy = true;
                                                                     break;
                                                                 }
                                                             }
                                                             if (!busy) {
                                                                 selectedIndex = position;
                                                                 activity.checkAndRequestPermissions(9, new RecordPermissionCallback(),
                                                                         Manifest.permission.RECORD_AUDIO);
                                                             }
                                                         }
                                                     }
            );
            return view;
        }

        /**
         * Plays the line at selectedIndex on textPlayer and, through the completion listener, each
         * following line in turn. A selectedIndex of -1 means no line is chosen yet and starts
         * from the first line. A reused player is reset before it gets a new data source.
         */
        public void playCurrent() {
            if (textPlayer == null) {
                textPlayer = new MediaPlayer();
            } else {
                textPlayer.reset();
            }
            try {
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                }
                notifyDataSetChanged();
                BookPage.PageLine line = items.get(selectedIndex);
                String pathFile = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + line.audioName;

                File pf = new File(pathFile);
                if (pf.exists() && pf.length() > 0) {
                    textPlayer.setDataSource(pathFile);
                } else if (!TextUtils.isEmpty(line.audioUrl) && !TextUtils.isEmpty(line.audioName)) {
                    String url = line.audioUrl + "&filename=" + line.audioName;
                    url = MainApp.getProxy().getProxyUrl(url);
                    textPlayer.setDataSource(url);
                }
                textPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (selectedIndex < items.size() - 1) {
                            selectedIndex++;
                            playCurrent();
                        } else {
                            selectedIndex = 0;
                            notifyDataSetChanged();
                        }
                    }
                });
                textPlayer.prepare();
                textPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Plays the selected line's recording on player, or pauses it if player is playing. A
         * paused player is reset on the next call, so playback starts over rather than resuming.
         * Callers set selectedIndex to the tapped position first; only the upper bound is checked
         * here.
         */
        public void togglePlay() {
            if (selectedIndex < items.size()) {
                BookPage.PageLine line = items.get(selectedIndex);
                if (player == null) {
                    player = new MediaPlayer();
                } else {
                    if (player.isPlaying()) {
                        player.pause();
                        line.playing = false;
                        notifyDataSetChanged();
                        return;
                    } else {
                        player.reset();
                    }
                }
                try {
                    player.setDataSource(line.recordPath);
                    player.setOnCompletionListener(new PlayCompletionListener(this, line));
                    // line.playing drives the replay icon and the busy checks in both tap
                    // handlers, so it is set before the refresh.
                    line.playing = true;
                    notifyDataSetChanged();
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public class ViewHolder {
            public TextView text1;
            public TextView text2;
            public ImageView hfIcon;
            public ImageView recordIcon;
            public ImageView star1, star2, star4, star5, star6;
            public LinearLayout scoreLayout, lineLayout;
        }

        /**
         * Limits a recording to the length chosen in RecordPermissionCallback; onTick does
         * nothing, and only onFinish acts.
         */
        public class RecordCountDownTimer extends CountDownTimer {
            public RecordCountDownTimer(@NonNull long millisInFuture, @NonNull long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // active is set true when this page is left (onPageSelected, releasePlayer) and false
                // when it is selected, so a timer that finishes after the page was left does
                // nothing here.
                if (page.active) {
                    return;
                }
                // Stops the recorder and drops this adapter's reference to it. An
                // IllegalStateException from the stop is logged, and the reference is cleared
                // anyway.
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            }
        }

        /**
         * Runs once the RECORD_AUDIO request completes; request code 9 matches the one the record
         * icon passes. A tap on a line that is recording stops it; otherwise a new recording
         * starts for the selected line.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (selectedIndex < items.size()) {
                            // Both players are paused so that no playback overlaps the recording.
                            if (player != null && player.isPlaying()) {
                                player.pause();
                            }
                            if (textPlayer != null && textPlayer.isPlaying()) {
                                textPlayer.pause();
                            }

                            BookPage.PageLine line = items.get(selectedIndex);
                            // A second tap on the recording line stops the recorder before its
                            // timer runs out.
                            if (line.recording) {
                                // 停止录音机
                                if (recorder != null) {
                                    try {
                                        recorder.stop();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    recorder = null;
                                }
                            } else {
                                line.recording = true;
                                // 录音中
                                notifyDataSetChanged();
                                // The recording file is named by the current time in milliseconds
                                // and placed in recordDir.
                                String recordFn = String.valueOf(new Date().getTime());
                                String pathFile = recordDir + recordFn;
                                // The time limit in seconds is one per 12 characters of text, by
                                // integer division, plus two. A 30-character line gives 30/12 + 2
                                // = 4 seconds, which is a 4000 ms timer with 1 s ticks.
                                int duration = line.text.length() / 12 + 2;
                                if (recorder == null) {
                                    // AudioEvents.Holder.INSTANCE is a single shared object, so
                                    // every page's adapter records through the same instance.
                                    recorder = AudioEvents.Holder.INSTANCE;
                                }
                                // RecordTask gets the adapter, path, line and file name. The
                                // recorder is prepared before the timer starts and is started
                                // last.
                                recorder.prepare(pathFile, new RecordTask(TextListAdapter.this, pathFile, line, recordFn));
                                RecordCountDownTimer timer = new RecordCountDownTimer(duration * 1000, 1000L);
                                timer.start();
                                recordTimer = timer;
                                recorder.start(null);
                            }
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
