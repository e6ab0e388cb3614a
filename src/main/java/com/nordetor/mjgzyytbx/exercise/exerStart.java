/*
 * Shows the start screen for one unit's exercise set. It fetches a fresh question list from the
 * server and, when the unit holds no list yet, also fetches the previous set, then preloads their
 * images and audio into per-book folders while a loading popup shows progress. Both server replies
 * arrive in onAudioChunk, keyed by the funcid they were sent with, and each turns rows into
 * ReadingRecord objects and queues downloads through downloadResource. listLoaded, lastExerLoaded,
 * loadedCount and totalCount are shared by the replies and the download callbacks, and whichever
 * event comes last calls finishLoading to drop the popup and enable the buttons. Start adopts the
 * fresh list, the retry button replays the previous one, and check navigates to the exerfinish
 * destination.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.phonetic.fragment.PhoneticFragment;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.util.CommonUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerStart extends PhoneticFragment {
    /**
     * Read from MainApp when the fragment object is built, so switching units through the menu
     * only takes effect on the screen navigated to afterwards.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    /**
     * Fresh questions built from the funcid 128 reply; Start hands this list to the unit.
     */
    public ArrayList<ReadingRecord> pendingExercises;
    public Button startButton;
    public Button retryButton;
    public Button checkButton;
    /**
     * True once the unit's previous set is known, either because the unit already held it or
     * because the funcid 127 reply arrived. Retry and check do nothing while it is false, and
     * finishLoading waits for it.
     */
    public boolean lastExerLoaded;
    public ProgressBar progressBar;
    /**
     * Downloads finished so far; compared with totalCount, which counts downloads queued, to
     * decide when preloading is done.
     */
    public int loadedCount;
    public int totalCount;
    /**
     * Set after the funcid 128 reply has been parsed; finishLoading waits for it as well.
     */
    public boolean listLoaded;
    /**
     * Folder paths built from the book index, e.g. index 3 gives filesDir + "/book3/img/". They
     * serve both as download targets and as the bounds isInsideBaseFolder checks.
     */
    public String imageBaseUrl;
    public String audioBaseUrl;
    /**
     * Names already on disk or already queued, so a file shared by several questions is fetched
     * once.
     */
    public List<String> imageNames;
    public List<String> audioNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles((unit._id == -400 ? "" : ""), "");

        // Loading overlay holding the progress bar. It takes no focus or touches, and while the
        // field is non-null the back and menu listeners ignore clicks.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(false);
        popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_loading, null));
        // The bar later gets its max from totalCount and its progress from loadedCount.
        progressBar = popupWindow.getContentView().findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        pendingExercises = new ArrayList<>();
        imageBaseUrl = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
        audioBaseUrl = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
        // The preloads below write into these folders, which nothing else may have made yet.
        if (!new File(imageBaseUrl).exists()) new File(imageBaseUrl).mkdirs();
        if (!new File(audioBaseUrl).exists()) new File(audioBaseUrl).mkdirs();
        // Listing files already present lets the preload checks skip anything downloaded on an
        // earlier visit.
        imageNames = CommonUtils.listFileNames(imageBaseUrl);
        audioNames = CommonUtils.listFileNames(audioBaseUrl);
        // Each downloadResource call adds to totalCount and each finished download adds to
        // loadedCount.
        totalCount = 0;
        loadedCount = 0;
        // A unit that already holds a list counts as having its previous set; otherwise that set
        // is fetched with funcid 127 and handled in onAudioChunk.
        if (unit.m_exerlist != null && unit.m_exerlist.size() != 0) {
            lastExerLoaded = true;
        } else{
            //先取得当前单元原来的划拨...
            lastExerLoaded = false;
            ApiRequestTask task = new ApiRequestTask(activity);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", String.valueOf(127));
            params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            task.addSignedParams(params);
            task.requestType = 1;
            task.url = "https://app.learning.example/v3/exerdata/getlastexer";
            // Runs on the shared cached executor, so this method carries on before any reply
            // arrives.
            task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
        }
        //获取实际要体测的项目序列

        listLoaded = false;
        // The fresh list is requested every time, even when the previous set was already held; its
        // reply is the 128 case in onAudioChunk.
        ApiRequestTask task = new ApiRequestTask(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(128));
        params.put("marketid", "");
        params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
        params.put("type", "0");
        params.put("typelist", "");
        params.put("count", "20");
        params.put("random", "1");
        task.addSignedParams(params);
        task.requestType = 1;
        task.url = "https://app.learning.example/v3/exerdata/exerlist";
        task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);

        TextView poilBox = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        poilBox.setText(unit.fullName);

        //为了便捷入口，把名字记下来
        SharedPreferences.Editor editor = activity.getSharedPreferences("", 0).edit();
        // The key includes activity.mode, so each mode keeps its own last-studied unit name.
        editor.putString("ItemStudied" + activity.mode, "" + unit.fullName + "");
        editor.apply();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is ignored while the loading popup is up; finishLoading and onDestroyView
                // null the field, which lets clicks through again.
                if (popupWindow != null) return;
                activity.playClick();
                activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuButtonListener());

        // Stays disabled until finishLoading, so Start cannot take a half-built pendingExercises.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                // The unit takes over this list object itself, so records changed later are seen
                // through both references.
                unit.m_exerlist = pendingExercises;
                //上报本次选定的试题
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(unit._id));
                int count = pendingExercises.size();
                params.put("size", String.valueOf(count));
                for (int i = 0; i < count; i++) {
                    ReadingRecord record = pendingExercises.get(i);
                    params.put("item" + i, String.valueOf(record.id));
                }
                ApiRequestTask task = new ApiRequestTask(activity);
                params.put("funcid", String.valueOf(129));
                task.addSignedParams(params);
                task.requestType = 1;
                task.url = "https://app.learning.example/v3/exerdata/exerinit";
                // The report is sent even for an empty list; only a non-empty list resets progress
                // and opens the first question.
                task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
                if (unit.m_exerlist.size() > 0) {
                    // Resets the position, state and start time for a new run before navigating.
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    // navigateToExercise picks the screen from the first record's type.
                    navigateToExercise(exerStart.this);
                }
            }
        });

        retryButton = rootView.findViewById(R.id.btTryagain);
        // Enabled by finishLoading only when the unit holds a non-empty previous set.
        retryButton.setEnabled(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is checked again here because the previous set may not be parsed yet.
                if (!lastExerLoaded) return;
                activity.playClick();
                int count = unit.m_exerlist.size();
                if (count > 0) {
                    // Each record is put back to unanswered values, e.g. score -1 and an empty
                    // status, so the same questions are taken again.
                    for (int i = 0; i < count; i++) {
                        ReadingRecord record = unit.m_exerlist.get(i);
                        record.score = -1;
                        record.status = "";
                        record.timeSpent = -1;
                        record.answered = false;
                    }
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    navigateToExercise(exerStart.this);                }
            }
        });

        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like retry, this waits until the previous set is known.
                if (!lastExerLoaded) return;
                activity.playClick();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                // State 1 is set after the navigate call, on the unit shared with the destination.
                unit.m_Exerstate = 1;
            }
        });
    }

    /**
     * Routes to the question screen matching the first record's type. Types 11 and 13 share one
     * destination, and a type with no case leaves navigation unchanged. The list must be
     * non-empty, which both callers check before calling.
     */
    public static void navigateToExercise(exerStart start) {
        switch (start.unit.m_exerlist.get(0).type) {
            case 1:
                start.activity.navController.navigate(R.id.id_exertype1, null, null);
                return;
            case 2:
                start.activity.navController.navigate(R.id.id_exertype2, null, null);
                return;
            case 3:
                start.activity.navController.navigate(R.id.id_exertype3, null, null);
                return;
            case 4:
                start.activity.navController.navigate(R.id.id_exertype4, null, null);
                return;
            case 5:
                start.activity.navController.navigate(R.id.id_exertype5, null, null);
                return;
            case 6:
                start.activity.navController.navigate(R.id.id_exertype6, null, null);
                return;
            case 7:
                start.activity.navController.navigate(R.id.id_exertype7, null, null);
                return;
            case 8:
                start.activity.navController.navigate(R.id.id_exertype8, null, null);
                return;
            case 9:
                start.activity.navController.navigate(R.id.id_exertype9, null, null);
                return;
            case 11:
            case 13:
                start.activity.navController.navigate(R.id.id_exertype11, null, null);
                return;
            case 14:
                start.activity.navController.navigate(R.id.id_exertype14, null, null);
                return;
            case 15:
                start.activity.navController.navigate(R.id.id_exertype15, null, null);
                return;
            case 16:
                start.activity.navController.navigate(R.id.id_exertype16, null, null);
                return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Dismissing and nulling the popup removes the overlay from the window and also clears the
        // flag that the back and menu listeners test.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int resultCode, String Tag, JSONArray resultArray, String fileName, byte[] data) {
        switch (resultCode) {
            case 128://读取单元试题列表
                // Resets the shown progress; the max is set once this reply's downloads are
                // queued.
                progressBar.setProgress(0);
                int validCount = 0;
                if (resultArray != null) {
                    int len = resultArray.length();
                    JSONArray exerJson;
                    for (int i = 0; i < len; i++) {
                        exerJson = resultArray.optJSONArray(i);
                        int exerid = exerJson.optInt(0, 0);
                        int templateid = exerJson.optInt(1, 0);
                        // Keeps types up to 9 plus 11, 13, 14, 15 and 16. For example, a type 10
                        // or 12 row is skipped before validCount grows.
                        if (templateid > 9 && templateid != 11 && templateid != 13 && templateid != 14 && templateid != 15 && templateid != 16)
                            continue;
                        String levelnum = exerJson.optString(2, "");
                        String asktext = exerJson.optString(3, "");
                        String askval = exerJson.optString(4, "");
                        String answer = exerJson.optString(5, "");
                        String image = exerJson.optString(6, "");
                        String audio = exerJson.optString(7, "");
                        String idx = exerJson.optString(8, "");
                        String submitts = exerJson.optString(9, "");
                        String modifyts = exerJson.optString(10, "");

                        validCount++;
                        ReadingRecord question = new ReadingRecord();
                        question.id = exerid;
                        question.type = templateid;
                        question.questionText = levelnum;
                        question.optionsText = asktext;
                        question.correctAnswer = answer;
                        question.fileName = image;
                        // The title is the 1-based count of kept rows, e.g. the first kept row
                        // gets "1" even if rows before it were skipped.
                        question.title = validCount + "";
                        question.idx = idx;
                        question.submitTs = submitts;
                        question.modifyTs = modifyts;
                        // Read before add, so position is the record's 0-based index in
                        // pendingExercises.
                        question.position = pendingExercises.size();
                        pendingExercises.add(question);

                        String[] others;
                        String[] others1;
                        //预加载题目用到的图片和音频
                        switch (templateid) {
                            case 1:
                            case 15:
                                // Types 1 and 15 take the URL from the audio field and store the
                                // file under the image folder with the image name.
                                if (audio.length() > 2 && !imageNames.contains(image)) {
                                    downloadResource(audio, imageBaseUrl + image);
                                    imageNames.add(image);
                                }
                                break;
                            case 2:
                                if (!TextUtils.isEmpty(asktext) && !TextUtils.isEmpty(askval)) {
                                    // Lines of asktext are file names and lines of askval are
                                    // their URLs, paired by index; e.g. 3 names and 2 URLs give at
                                    // most two downloads.
                                    String[] pics = asktext.split("\r\n");
                                    String[] texts = askval.split("\r\n");
                                    for (int j = 0; j < texts.length && j < pics.length; j++) {
                                        if (texts[j].length() > 2 && !imageNames.contains(pics[j])) {
                                            downloadResource(texts[j], imageBaseUrl + pics[j]);
                                            imageNames.add(pics[j]);
                                        }
                                    }
                                }
                                // Type 2 also fetches the audio field into the audio folder under
                                // the image name.
                                if (audio.length() > 2 && !audioNames.contains(image)) {
                                    downloadResource(audio, audioBaseUrl + image);
                                    audioNames.add(image);
                                }
                                break;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 11:
                                // These types only need the audio field, saved under the image
                                // name in the audio folder.
                                if (audio.length() > 2 && !audioNames.contains(image)) {
                                    downloadResource(audio, audioBaseUrl + image);
                                    audioNames.add(image);
                                }
                                break;
                            case 6:
                                // Same pairing as type 2 but for images only; trim makes
                                // whitespace-only fields count as empty.
                                if (asktext != null && asktext.trim().length() > 0 && askval != null && askval.trim().length() > 0) {
                                    others = asktext.split("\r\n");
                                    others1 = askval.split("\r\n");
                                    for (int j = 0; j < others1.length && j < others.length; j++) {
                                        if (others1[j].length() > 2 && !imageNames.contains(others[j])) {
                                            downloadResource(others1[j], imageBaseUrl + others[j]);
                                            imageNames.add(others[j]);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                // Set before the check below so a download callback can finish loading if
                // downloads outlast this reply.
                listLoaded = true;
                // The max counts every download queued so far, from either reply.
                progressBar.setMax(totalCount);
                ((TextView) rootView.findViewById(R.id.tvExerCount)).setText(String.format(Locale.CHINESE, "    本次测验共%d题。", validCount));
                unit.m_exerCount = validCount;
                // With no downloads pending and the previous set known, this reply is the last
                // event and must finish loading itself; otherwise a download callback or the 127
                // reply does it. With zero downloads in total, 0 >= 0 passes.
                if (loadedCount >= totalCount && lastExerLoaded) {
                    finishLoading();
                }


                break;
            case 127://读取单元上次的试题
                // An empty reply leaves m_exerlist as it was, null or empty because this request
                // is sent only then, so retry and check stay disabled.
                if (resultArray == null || resultArray.length() <= 0) {
                    //没划拨
                } else {
                    int count = resultArray.length();
                    JSONArray exerJson;
                    // A new list replaces the unit's, and rows are parsed as in the 128 case with
                    // three extra fields.
                    unit.m_exerlist = new ArrayList<>();
                    // validCount was declared in the 128 case; switch cases share one scope, so
                    // here it is only assigned.
                    validCount = 0;
                    for (int i = 0; i < count; i++) {
                        exerJson = resultArray.optJSONArray(i);
                        int exerid = exerJson.optInt(0, 0);
                        int templateid = exerJson.optInt(1, 0);
                        if (templateid > 9 && templateid != 11 && templateid != 13 && templateid != 14 && templateid != 15 && templateid != 16)
                            continue;
                        String levelnum = exerJson.optString(2, "");
                        String asktext = exerJson.optString(3, "");
                        String askval = exerJson.optString(4, "");
                        String answer = exerJson.optString(5, "");
                        String image = exerJson.optString(6, "");
                        String audio = exerJson.optString(7, "");
                        String idx = exerJson.optString(8, "");
                        String submitts = exerJson.optString(9, "");
                        String modifyts = exerJson.optString(10, "");

                        // Indices 11 to 13 hold the earlier attempt: state goes into score
                        // (default -1), time into timeSpent (default 0) and result into status
                        // (default "-1").
                        int state = exerJson.optInt(11, -1);
                        int times = exerJson.optInt(12, 0);
                        String result = exerJson.optString(13, "-1");

                        validCount++;
                        ReadingRecord examCode = new ReadingRecord();
                        examCode.id = exerid;
                        examCode.type = templateid;
                        examCode.questionText = levelnum;
                        examCode.optionsText = asktext;
                        examCode.correctAnswer = answer;
                        examCode.fileName = image;
                        examCode.title = validCount + "";
                        examCode.idx = idx;
                        examCode.submitTs = submitts;
                        examCode.modifyTs = modifyts;
                        examCode.position = pendingExercises.size();
                        examCode.score = state;
                        examCode.timeSpent = times;
                        examCode.status = result;
                        // position ends as the record's 0-based index in unit.m_exerlist.
                        examCode.position = unit.m_exerlist.size();
                        unit.m_exerlist.add(examCode);

                        String[] others;
                        String[] others1;
                        // Preloads follow the same rules and shared name lists as in the 128 case.
                        switch (templateid) {
                            case 1:
                            case 15:
                                if (audio.length() > 2 && !imageNames.contains(image)) {
                                    downloadResource(audio, imageBaseUrl + image);
                                    imageNames.add(image);
                                }
                                break;
                            case 2:
                                if (!TextUtils.isEmpty(asktext) && !TextUtils.isEmpty(askval)) {
                                    String[] pics = asktext.split("\r\n");
                                    String[] texts = askval.split("\r\n");
                                    for (int j = 0; j < texts.length && j < pics.length; j++) {
                                        if (texts[j].length() > 2 && !imageNames.contains(pics[j])) {
                                            downloadResource(texts[j], imageBaseUrl + pics[j]);
                                            imageNames.add(pics[j]);
                                        }
                                    }
                                }
                                if (audio.length() > 2 && !audioNames.contains(image)) {
                                    downloadResource(audio, audioBaseUrl + image);
                                    audioNames.add(image);
                                }
                                break;
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 11:
                                if (audio.length() > 2 && !audioNames.contains(image)) {
                                    downloadResource(audio, audioBaseUrl + image);
                                    audioNames.add(image);
                                }
                                break;
                            case 6:
                                if (asktext != null && asktext.trim().length() > 0 && askval != null && askval.trim().length() > 0) {
                                    others = asktext.split("\r\n");
                                    others1 = askval.split("\r\n");
                                    for (int j = 0; j < others1.length && j < others.length; j++) {
                                        if (others1[j].length() > 2 && !imageNames.contains(others[j])) {
                                            downloadResource(others1[j], imageBaseUrl + others[j]);
                                            imageNames.add(others[j]);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                // Set even for an empty reply, so finishLoading is no longer held back by this
                // flag.
                lastExerLoaded = true;
                progressBar.setMax(totalCount);
                // Mirrors the 128 case: finish here only if no downloads are pending and the fresh
                // list is already parsed.
                if (loadedCount >= totalCount && listLoaded) {
                    finishLoading();
                }
                break;
            default:
        }
    }

    /**
     * Dismisses the loading popup, which also lets back and menu clicks through, and enables
     * Start. Retry and check are enabled only when the unit holds a non-empty previous set. It is
     * reached from either reply or from a download callback.
     */
    public final void finishLoading() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        startButton.setEnabled(true);
        if (unit.m_exerlist != null && unit.m_exerlist.size() > 0) {
            retryButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }


    /**
     * Queues one download unless the target path lies outside the book's image and audio folders.
     * totalCount grows before the task starts. Each finished download, whatever its result string,
     * advances the bar and calls finishLoading once both replies are in and every queued download
     * has finished.
     */
    public final void downloadResource(String url, String fileName) {
        if (!isInsideBaseFolder(fileName)) return;
        totalCount++;
        FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadFinished(String result) {
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= totalCount && listLoaded && lastExerLoaded) {
                    finishLoading();
                }
            }

            @Override
            public void onDownloadProgress(Integer... values) {
            }
        });
        downloadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, url, fileName);
    }

    /**
     * Resolves both paths canonically and requires the file to sit below one of the folders plus a
     * separator. For example, imageBaseUrl + "../x.png" resolves into the book folder and is
     * refused, while imageBaseUrl + "a.png" passes. An IOException also refuses, so that file is
     * never counted.
     */
    private boolean isInsideBaseFolder(String fileName) {
        try {
            String path = new File(fileName).getCanonicalPath();
            for (String base : new String[]{imageBaseUrl, audioBaseUrl}) {
                String basePath = new File(base).getCanonicalPath();
                if (path.startsWith(basePath + File.separator)) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }


    /**
     * Opens a popup menu listing every cached unit of the current book, with units whose userType
     * is at most 0 shown disabled. Choosing one makes it the current unit and navigates to the
     * start screen again. Clicks are ignored while loading or before the unit list is cached.
     */
    public class MenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (popupWindow != null) return;
            if (MainApp.currentBook.unitListCache == null) return;
            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            BookInfo.UnitInfo book;
            for (int i = 0, size = MainApp.currentBook.unitListCache.size(); i < size; i++) {
                book = MainApp.currentBook.unitListCache.get(i);
                // The item id is the list index plus one and the order is the index; e.g. the
                // third unit gets id 3, which the click handler maps back to index 2.
                MenuItem item = menu.add(0, i + 1, i, book.fullName);
                if (book.userType <= 0) item.setEnabled(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returns false while loading, leaving the click unhandled.
                    if (popupWindow != null) return false;
                    activity.playClick();
                    int index = item.getItemId() - 1;
                    // Both the unit and its index are updated before navigating, since the new
                    // screen reads currentUnit when it is built.
                    MainApp.currentBook.currentUnit = MainApp.currentBook.unitListCache.get(index);
                    MainApp.currentBook.currentUnitIndex = index;
                    activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

}
