/*
 * Shows a grid of tappable phonetic items and two panels switched by buttons, then turns server
 * replies into data for the next screen. Every click goes to one shared ClickHandler, which either
 * stores the tapped item's code in selectedCode and calls fetchOneWord with 137, or calls
 * fetchOneWord with 138 and a fixed code. onAudioChunk handles replies carrying those same two
 * codes. A 137 reply becomes a list of BookDetail objects in AppState.bookDetails, with audio
 * prefetched into the cache directory, before the app navigates to id_phoneticmain. A 138 reply
 * puts a cached file or a proxy URL in AppState.lastPath and navigates to id_phoneticyulan, and
 * selectedCode must be set by a click before a 137 reply arrives because the parser reads it.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.book.model.BookDetail;
import app.book.model.ChapterItem;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.state.AppState;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PhoneticHome extends PhoneticFragment {

    // UI Components
    public TextView yuanyinBtn;
    /**
     * These are held as fields so that ClickHandler can swap panel visibility and button colors
     * after onViewCreated has looked them up.
     */
    public TextView fuyinBtn;
    public TextView jieshaoBtn;
    public LinearLayout fuyinLayout;
    public LinearLayout yuanyinLayout;
    
    // Business Data
    public String selectedCode;

    @Override
    public void onAudioChunk(int responseCode, String message, JSONArray dataRows, String extra, byte[] audioBuffer) {
        // Only the first row of dataRows is read, and any further rows are ignored. For code 138,
        // column 7 holds the file name and column 8 holds the request path used for the proxy.
        if (responseCode == 138) {
            if (dataRows != null && dataRows.length() > 0) {
                JSONArray row = dataRows.optJSONArray(0);
                String filename = row.optString(7, "");
                String apiPath = row.optString(8, "");
                
                if (!TextUtils.isEmpty(filename)) {
                    String localPath = AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.currentBookIndex, "_", filename);
                    File cacheFile = new File(localPath);
                    // The cache path is built by appendIntAndStrings from the cache directory, the
                    // current book index, "_" and the file name. A file counts as cached only if
                    // its name has no path separator and the file exists, is a regular file and is
                    // non-empty, so an empty leftover file is not chosen.
                    boolean isCached = isPlainFileName(filename) && cacheFile.exists() && cacheFile.isFile() && cacheFile.length() > 0;
                    
                    if (isCached) {
                        AppState.lastPath = localPath;
                    } else {
                        // On a cache miss, the file name is appended as a query parameter to the
                        // request path and passed through the proxy. With apiPath "p?x=1" and name
                        // "a.mp3", the proxied address is built from "p?x=1&filename=a.mp3".
                        AppState.lastPath = MainApp.getProxy().getProxyUrl(apiPath + "&filename=" + filename);
                    }
                    // Navigation happens only when a non-empty file name was present, and either
                    // branch has already filled AppState.lastPath. An empty name leaves the screen
                    // unchanged.
                    activity.navController.navigate(R.id.id_phoneticyulan, null, null);
                }
            }
        } else if (responseCode == 137) {
            if (dataRows != null && dataRows.length() > 0) {
                ArrayList<BookDetail> detailsList = new ArrayList<>();
                JSONArray row = dataRows.optJSONArray(0);
                
                // The columns read are 0 to 9, 11, 12, 17 to 19 and 21 to 23. A missing column
                // falls back to an empty string through optString, so the length checks below see
                // empty text rather than null.
                String code = row.optString(0, "");
                String word = row.optString(1, "");
                String phonetic = row.optString(2, "");
                String audioFile = row.optString(3, "");
                String audioUrl = row.optString(4, "");
                String slowAudioFile = row.optString(5, "");
                String slowAudioUrl = row.optString(6, "");
                String exampleAudio = row.optString(7, "");
                String exampleUrl = row.optString(8, "");
                String tail = row.optString(9, "");
                String translation = row.optString(11, "");
                String example = row.optString(12, "");
                String chapterWords = row.optString(17, "");
                String chapterPhonetics = row.optString(18, "");
                String chapterAudios = row.optString(19, "");
                String itemWords = row.optString(21, "");
                String itemPhonetics = row.optString(22, "");
                String itemAudios = row.optString(23, "");

                BookDetail bookDetail = new BookDetail();
                // bookId comes from the code stored by the click that started the request, so
                // selectedCode must hold digits when the reply arrives, since parseInt throws on
                // anything else.
                bookDetail.bookId = Integer.parseInt(selectedCode);
                bookDetail.code = code;
                bookDetail.word = word;
                bookDetail.phonetic = phonetic;
                bookDetail.audioFile = audioFile;
                bookDetail.audioUrl = audioUrl;
                bookDetail.slowAudioFile = slowAudioFile;
                bookDetail.slowAudioFile = slowAudioFile;
                bookDetail.slowAudioUrl = slowAudioUrl;
                bookDetail.exampleAudio = exampleAudio;
                bookDetail.exampleUrl = exampleUrl;
                bookDetail.tail = tail;
                bookDetail.translation = translation;
                bookDetail.example = example;
                
                // Trigger background downloads
                if (isPlainFileName(audioFile)) {
                    String path1 = AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.currentBookIndex, "_", audioFile);
                    downloadAudio(audioUrl, path1);
                }
                
                if (isPlainFileName(slowAudioFile)) {
                    String path2 = AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.videoCacheDir), MainApp.currentBook.currentBookIndex, "_", slowAudioFile);
                    downloadAudio(slowAudioUrl, path2);
                }
                
                // Parse chapters
                ArrayList<ChapterItem> chapters = new ArrayList<>();
                // Text of three characters or fewer in either column counts as no chapter data,
                // which leaves chapters as an empty list rather than null.
                if (chapterWords.length() > 3 && chapterPhonetics.length() > 3) {
                    // Words come one chapter per CRLF-separated line, while the phonetic and audio
                    // columns are "##"-separated lists matched by position. A line "cat##kæt"
                    // gives title "cat" and subtitle "kæt", and the i-th entries of the other two
                    // lists become fileName and url.
                    String[] wordArray = chapterWords.split("\r\n");
                    String[] phoneticArray = chapterPhonetics.split("##");
                    String[] audioArray = chapterAudios.split("##");
                    for (int i = 0; i < wordArray.length; i++) {
                        ChapterItem item = new ChapterItem();
                        int index = wordArray[i].indexOf("##");
                        // The test is index greater than 0 rather than at least 0, so a line
                        // starting with "##" keeps the whole line as its title and gets no
                        // subtitle.
                        if (index > 0) {
                            item.title = wordArray[i].substring(0, index);
                            item.subtitle = wordArray[i].substring(index + 2);
                        } else {
                            item.title = wordArray[i];
                        }
                        // When a list is shorter than the word lines, the later items are left
                        // without fileName or url instead of failing.
                        if (i < phoneticArray.length) item.fileName = phoneticArray[i];
                        if (i < audioArray.length) item.url = audioArray[i];
                        chapters.add(item);
                    }
                }
                bookDetail.chapters = chapters;
                detailsList.size();
                // The main detail always sits first in the list, ahead of any paired items added
                // below.
                detailsList.add(bookDetail);
                
                // Items come in pairs of lines: even lines start a new entry, odd lines complete it
                if (itemWords.length() > 3 && itemPhonetics.length() > 3) {
                    String[] wordArray = itemWords.split("\r\n");
                    String[] phoneticArray = itemPhonetics.split("##");
                    String[] audioArray = itemAudios.split("##");
                    BookDetail currentDetail = null;
                    
                    for (int i = 0; i < wordArray.length; i++) {
                        // With four lines w0 to w3, lines w0 and w2 each start an entry whose
                        // audioFile and audioUrl come from positions 0 and 2. Lines w1 and w3 fill
                        // phonetic, slowAudioFile and slowAudioUrl from positions 1 and 3, which
                        // adds two details, neither with a bookId.
                        if (i % 2 == 0) {
                            currentDetail = new BookDetail();
                            currentDetail.code = wordArray[i];
                            if (i < phoneticArray.length) {
                                currentDetail.audioFile = phoneticArray[i];
                            }
                            if (i < audioArray.length) {
                                currentDetail.audioUrl = audioArray[i];
                            }
                            detailsList.add(currentDetail);
                        } else {
                            currentDetail.phonetic = wordArray[i];
                            if (i < phoneticArray.length) {
                                currentDetail.slowAudioFile = phoneticArray[i];
                            }
                            if (i < audioArray.length) {
                                currentDetail.slowAudioUrl = audioArray[i];
                            }
                        }
                    }
                }
                
                // By this point the list always holds the main detail, so every 137 reply with at
                // least one row replaces AppState.bookDetails and navigates.
                if (detailsList.size() > 0) {
                    AppState.bookDetails = detailsList;
                    activity.navController.navigate(R.id.id_phoneticmain, null, null);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This sets the inherited text field to the class name before inflating. The layout is not
        // attached to container here, and attaching it is left to the fragment framework.
        text = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_phonetichome, container, false);
    }
    
    /**
     * Returns true when the name contains neither "/" nor "\\", so joining it after the cache
     * directory names a file directly in that directory.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }
    
    /**
     * Starts a background download of url to destPath on ApiRequestTask.cachedExecutor. Both
     * callbacks are empty, so neither progress nor the outcome reaches this screen.
     */
    public final void downloadAudio(String url, String destPath) {
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Integer... progress) {
            }

            @Override
            public void onDownloadFinished(String result) {
                // Intentionally empty
            }
        }).executeOnExecutor(ApiRequestTask.cachedExecutor, url, destPath);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The lookups below go through the inherited rootView and activity, which are not assigned
        // in this class.
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "");
        
        yuanyinBtn = rootView.findViewById(R.id.yuanyin_bt);
        fuyinBtn = rootView.findViewById(R.id.fuyin_bt);
        jieshaoBtn = rootView.findViewById(R.id.jieshao_bt);
        fuyinLayout = rootView.findViewById(R.id.fuyin_ll);
        yuanyinLayout = rootView.findViewById(R.id.yuanyin_ll);
        
        LinearLayout ll1 = rootView.findViewById(R.id.ll1);
        LinearLayout ll2 = rootView.findViewById(R.id.ll2);
        LinearLayout ll3 = rootView.findViewById(R.id.ll3);
        LinearLayout ll4 = rootView.findViewById(R.id.ll4);
        LinearLayout ll5 = rootView.findViewById(R.id.ll5);
        LinearLayout ll6 = rootView.findViewById(R.id.ll6);
        LinearLayout ll7 = rootView.findViewById(R.id.ll7);
        LinearLayout ll8 = rootView.findViewById(R.id.ll8);
        LinearLayout ll9 = rootView.findViewById(R.id.ll9);
        LinearLayout ll10 = rootView.findViewById(R.id.ll10);
        LinearLayout ll11 = rootView.findViewById(R.id.ll11);
        LinearLayout ll12 = rootView.findViewById(R.id.ll12);
        LinearLayout ll13 = rootView.findViewById(R.id.ll13);
        LinearLayout ll14 = rootView.findViewById(R.id.ll14);
        LinearLayout ll15 = rootView.findViewById(R.id.ll15);
        LinearLayout ll16 = rootView.findViewById(R.id.ll16);
        LinearLayout ll17 = rootView.findViewById(R.id.ll17);
        LinearLayout ll18 = rootView.findViewById(R.id.ll18);
        LinearLayout ll19 = rootView.findViewById(R.id.ll19);
        LinearLayout ll20 = rootView.findViewById(R.id.ll20);
        LinearLayout ll21 = rootView.findViewById(R.id.ll21);
        
        // When the current book is loading or skipAd is set, all 21 rows ll1 to ll21 are hidden.
        // Otherwise they keep the visibility set in the layout.
        boolean isAccessible = MainApp.currentBook.isLoading || MainApp.skipAd;
        if (isAccessible) {
            ll1.setVisibility(View.GONE);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
            ll5.setVisibility(View.GONE);
            ll6.setVisibility(View.GONE);
            ll7.setVisibility(View.GONE);
            ll8.setVisibility(View.GONE);
            ll9.setVisibility(View.GONE);
            ll10.setVisibility(View.GONE);
            ll11.setVisibility(View.GONE);
            ll12.setVisibility(View.GONE);
            ll13.setVisibility(View.GONE);
            ll14.setVisibility(View.GONE);
            ll15.setVisibility(View.GONE);
            ll16.setVisibility(View.GONE);
            ll17.setVisibility(View.GONE);
            ll18.setVisibility(View.GONE);
            ll19.setVisibility(View.GONE);
            ll20.setVisibility(View.GONE);
            ll21.setVisibility(View.GONE);
        }
        
        // One handler instance serves the three buttons and all 27 item views, and it tells them
        // apart by view id.
        ClickHandler handler = new ClickHandler();
        yuanyinBtn.setOnClickListener(handler);
        fuyinBtn.setOnClickListener(handler);
        jieshaoBtn.setOnClickListener(handler);
        
        rootView.findViewById(R.id.tv_50435).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50436).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50437).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50438).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50439).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50440).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50441).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50442).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50443).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50444).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50445).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50446).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50447).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50448).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50449).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50450).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50451).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50452).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50453).setOnClickListener(handler);
        
        rootView.findViewById(R.id.tv_50460).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50461).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50462).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50463).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50464).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50465).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50466).setOnClickListener(handler);
        rootView.findViewById(R.id.tv_50467).setOnClickListener(handler);
    }
    
    public class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The three buttons are checked first, and every other id is treated as an item whose
            // tag carries its code.
            if (view.getId() == R.id.yuanyin_bt || view.getId() == R.id.fuyin_bt || view.getId() == R.id.jieshao_bt) {
                if (view.getId() == R.id.yuanyin_bt) {
                    // Choosing a panel shows it and hides the other. The pressed button gets
                    // colorPrimary while the other two get colorPrimaryDark.
                    yuanyinLayout.setVisibility(View.VISIBLE);
                    fuyinLayout.setVisibility(View.GONE);
                    fuyinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    jieshaoBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    yuanyinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else if (view.getId() == R.id.fuyin_bt) {
                    fuyinLayout.setVisibility(View.VISIBLE);
                    yuanyinLayout.setVisibility(View.GONE);
                    yuanyinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    jieshaoBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    fuyinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else if (view.getId() == R.id.jieshao_bt) {
                    // This button changes no panel or color. It only requests code 138 with a
                    // fixed item code, and the reply to that code is what opens id_phoneticyulan
                    // in onAudioChunk.
                    new ApiRequestTask(activity).fetchOneWord(String.valueOf(138), "58480");
                }
            } else {
                String tag = (String) view.getTag();
                // The code is the part after the first "_" in the tag, so a tag "tv_50440" would
                // give "50440". Each item tag must therefore contain "_" followed by the code.
                String subStr = tag.split("_")[1];
                selectedCode = subStr;
                
                // Items with ids 50435, 50436, 50437, 50444, 50445 and 50446 always request data.
                // The others request data only when the current book is loading or skipAd is set,
                // and otherwise show BeforeMainDialog instead.
                boolean isPhoneticSubscribed = MainApp.currentBook.isLoading || MainApp.skipAd;
                if (isPhoneticSubscribed || 
                        view.getId() == R.id.tv_50435 || view.getId() == R.id.tv_50436 || 
                        view.getId() == R.id.tv_50437 || view.getId() == R.id.tv_50444 || 
                        view.getId() == R.id.tv_50445 || view.getId() == R.id.tv_50446) {
                    
                    new ApiRequestTask(activity).fetchOneWord(String.valueOf(137), selectedCode);
                    
                    // The value stored under "ItemStudied" plus activity.mode is a fixed prefix
                    // followed by the item's label, so every item view must be a TextView for the
                    // cast to work. apply writes in the background, and each later click
                    // overwrites the same key.
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putString(AppUtils.startBuilder("ItemStudied").append(activity.mode).toString(), 
                                     AppUtils.startBuilder("您学习了音标“").append(((TextView)view).getText().toString()).append("").toString());
                    editor.apply();
                } else {
                    new BeforeMainDialog(activity).show();
                }
            }
        }
    }
}
