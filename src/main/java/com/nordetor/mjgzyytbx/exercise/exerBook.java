/*
 * Shows the current unit's wrong-answer book: a count of stored exercises by type, plus buttons to
 * start practising them or to review them. When the book's sync flag is set or the unit has no
 * list yet, it sends a signed request with funcid 133, and onAudioChunk handles the result
 * carrying that same id. That handler parses each record into a ReadingRecord, fills the unit's
 * list, shows the per-type counts and queues image and audio downloads through downloadFile. A
 * loading popup stays up and the buttons stay disabled until the shared counters downloadedCount
 * and totalDownloads meet, at which point finishLoading runs. Otherwise the cached list is only
 * counted and shown.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.book.model.ReadingRecord;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;

public class exerBook extends PhoneticFragment {

    /**
     * Captured once when the fragment is created, so this fragment keeps working on that unit even
     * if MainApp.currentBook.currentUnit changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public Button startButton;
    public Button checkButton;
    public ProgressBar loadingProgress;
    /**
     * Count labels are only given text and made visible when their type count is above zero;
     * otherwise they keep their layout state. countType9Text counts types 9, 11 and 13 together.
     */
    public TextView totalCountText;
    public TextView countType1Text;
    public TextView countType2Text;
    public TextView countType3Text;
    public TextView countType4Text;
    public TextView countType5Text;
    public TextView countType6Text;
    public TextView countType7Text;
    public TextView countType8Text;
    public TextView countType9Text;
    public TextView countType14Text;
    public TextView countType15Text;
    public TextView countType16Text;
    //获得常用资源路径
    public String imageDir;
    /**
     * Both end in "/" because resolveTargetPath builds the returned path by plain concatenation,
     * baseDir + name.
     */
    public String audioDir;
    //获得资源文件列表
    public List<String> imageNames;
    public List<String> audioNames;
    //资源下载计数
    public int downloadedCount;
    /**
     * totalDownloads grows in downloadFile as each task is queued, and downloadedCount grows as
     * each one finishes. Loading ends once downloadedCount is at least totalDownloads. Both are
     * reset to 0 when a server result is handled.
     */
    public int totalDownloads;
    //加载完成
    public boolean loadFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ExerBook";
        //返回View
        return inflater.inflate(R.layout.fragment_exerbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "错题本");
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        TextView textView = rootView.findViewById(R.id.tvTitle);
        textView.setText("错题本");
        totalCountText = rootView.findViewById(R.id.tvExerCount);
        countType1Text = rootView.findViewById(R.id.tvType1Count);
        countType2Text = rootView.findViewById(R.id.tvType2Count);
        countType3Text = rootView.findViewById(R.id.tvType3Count);
        countType4Text = rootView.findViewById(R.id.tvType4Count);
        countType5Text = rootView.findViewById(R.id.tvType5Count);
        countType6Text = rootView.findViewById(R.id.tvType6Count);
        countType7Text = rootView.findViewById(R.id.tvType7Count);
        countType8Text = rootView.findViewById(R.id.tvType8Count);
        countType9Text = rootView.findViewById(R.id.tvType9Count);
        countType14Text = rootView.findViewById(R.id.tvType14Count);
        countType15Text = rootView.findViewById(R.id.tvType15Count);
        countType16Text = rootView.findViewById(R.id.tvType16Count);

        // Example: if filesDir is F and the book index is 3, images go to F/book3/img/ and audio
        // to F/book3/audio/.
        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
        // Names already on disk. A record whose file name is listed here is not downloaded again,
        // and each queued name is added as well.
        // The preloads below write into these folders, which nothing else may have made yet.
        if (!new File(imageDir).exists()) new File(imageDir).mkdirs();
        if (!new File(audioDir).exists()) new File(audioDir).mkdirs();
        imageNames = CommonUtils.listFileNames(imageDir);
        audioNames = CommonUtils.listFileNames(audioDir);

        //需要时从服务器加载错题本
        if (MainApp.currentBook.isSynced || unitInfo.m_exerlist == null) {
            MainApp.currentBook.isSynced = false;
            startButton.setEnabled(false);
            checkButton.setEnabled(false);
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            // The popup takes no focus and no touches, so the back control underneath still
            // receives taps. Its handler blocks exit by checking popupWindow instead.
            popupWindow.setTouchable(false);
            //设置布局文件
            View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            loadingProgress = popupView.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            popupWindow.setContentView(popupView);
            //显示PopuWindow
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Starts from a fresh empty list so the records appended in onAudioChunk get positions
            // 0, 1, 2 and so on. loadFinished is cleared until the downloads are done.
            unitInfo.m_exerlist = new ArrayList<>();
            loadFinished = false;
            ApiRequestTask task = new ApiRequestTask(this.activity);
            // This id must match the functionId check at the top of onAudioChunk; otherwise the
            // result is ignored and the popup never closes.
            String funcId = String.valueOf(133);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcId);
            task.addSignedParams(params);
            task.requestType = 1;
            task.url = "https://api.example/v3/exerdata/getexerbook";
            // Runs on the shared cachedExecutor, the same one used by downloadFile.
            task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
        } else {
            int totalCount = unitInfo.m_exerlist.size();
            if (totalCount > 0) {
                //检查题目的类型生成统计数据
                int type1Count = 0;
                int type2Count = 0;
                int type3Count = 0;
                int type4Count = 0;
                int type5Count = 0;
                int type6Count = 0;
                int type7Count = 0;
                int type8Count = 0;
                int type9Count = 0;
                int type14Count = 0;
                int type15Count = 0;
                int type16Count = 0;
                // Uses the same type grouping as onAudioChunk (9, 11 and 13 share one counter), so
                // a change to one switch must be made in the other. Types without a case are part
                // of totalCount but of no per-type count.
                for (int i = 0; i < totalCount; i++) {
                    int type = unitInfo.m_exerlist.get(i).type;
                    switch (type) {
                        case 1:
                            type1Count++;
                            break;
                        case 2:
                            type2Count++;
                            break;
                        case 3:
                            type3Count++;
                            break;
                        case 4:
                            type4Count++;
                            break;
                        case 5:
                            type5Count++;
                            break;
                        case 6:
                            type6Count++;
                            break;
                        case 7:
                            type7Count++;
                            break;
                        case 8:
                            type8Count++;
                            break;
                        case 9:
                        case 11:
                        case 13:
                            type9Count++;
                            break;
                        case 14:
                            type14Count++;
                            break;
                        case 15:
                            type15Count++;
                            break;
                        case 16:
                            type16Count++;
                            break;
                    }
                }
                //显示数量信息
                totalCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", totalCount));
                if (type1Count > 0) {
                    String hint = AppUtils.concatWithInt("    选择题", type1Count, "题；");
                    countType1Text.setText(hint);
                    countType1Text.setVisibility(View.VISIBLE);
                }
                if (type2Count > 0) {
                    String hint = AppUtils.concatWithInt("    选图题", type2Count, "题；");
                    countType2Text.setText(hint);
                    countType2Text.setVisibility(View.VISIBLE);
                }
                if (type3Count > 0) {
                    String hint = AppUtils.concatWithInt("    排序题", type3Count, "题；");
                    countType3Text.setText(hint);
                    countType3Text.setVisibility(View.VISIBLE);
                }
                if (type4Count > 0) {
                    String hint = AppUtils.concatWithInt("    听力选择题", type4Count, "题；");
                    countType4Text.setText(hint);
                    countType4Text.setVisibility(View.VISIBLE);
                }
                if (type5Count > 0) {
                    String hint = AppUtils.concatWithInt("    匹配题", type5Count, "题；");
                    countType5Text.setText(hint);
                    countType5Text.setVisibility(View.VISIBLE);
                }
                if (type6Count > 0) {
                    String hint = AppUtils.concatWithInt("    图片匹配题", type6Count, "题；");
                    countType6Text.setText(hint);
                    countType6Text.setVisibility(View.VISIBLE);
                }
                if (type7Count > 0) {
                    String hint = AppUtils.concatWithInt("    填空题", type7Count, "题；");
                    countType7Text.setText(hint);
                    countType7Text.setVisibility(View.VISIBLE);
                }
                if (type8Count > 0) {
                    String hint = AppUtils.concatWithInt("    语音测评题", type8Count, "题；");
                    countType8Text.setText(hint);
                    countType8Text.setVisibility(View.VISIBLE);
                }
                if (type9Count > 0) {
                    String hint = AppUtils.concatWithInt("    提示填空题", type9Count, "题；");
                    countType9Text.setText(hint);
                    countType9Text.setVisibility(View.VISIBLE);
                }
                if (type14Count > 0) {
                    String hint = AppUtils.concatWithInt("    单词填空题", type14Count, "题；");
                    countType14Text.setText(hint);
                    countType14Text.setVisibility(View.VISIBLE);
                }
                if (type15Count > 0) {
                    String hint = AppUtils.concatWithInt("    阅读理解题", type15Count, "题；");
                    countType15Text.setText(hint);
                    countType15Text.setVisibility(View.VISIBLE);
                }
                if (type16Count > 0) {
                    String hint = AppUtils.concatWithInt("    完形填空题", type16Count, "题；");
                    countType16Text.setText(hint);
                    countType16Text.setVisibility(View.VISIBLE);
                }
                // On this cached path no downloads are queued, so loading completes at once and
                // the buttons become usable.
                finishLoading();
            } else {
                // An empty cached list never calls finishLoading, so loadFinished stays false and
                // both the start and check handlers return without doing anything.
                totalCountText.setText("您的错题本中还没有记录。");
            }
        }

        View btReturn = rootView.findViewById(R.id.ivBack);
        btReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null popupWindow means the loading popup is still up. finishLoading and
                // onDestroyView are the only places here that reset it to null.
                if (popupWindow != null) {
                    //由于还没有加载完全，先不能退出
                    return;
                }
                activity.navigateBackTopLevel();
                activity.navController.navigate(R.id.id_home, null, null);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadFinished == false) {
                    return;
                }
                // Guards get(0) below against an empty list.
                if (unitInfo.m_exerlist.size() <= 0) {
                    return;
                }
                activity.navigateBackTopLevel();
                //首先获得第一个练习题的类型
                int qtype = unitInfo.m_exerlist.get(0).type;
                //设置要练习的习题号
                unitInfo.StudyingIndex = 0;
                //重置做题状态
                unitInfo.m_Exerstate = 0;
                // 使用 switch 进行分支
                switch (qtype) {
                    case 1:
                        activity.navController.navigate(R.id.id_exertype1, null, null);
                        break;
                    case 2:
                        activity.navController.navigate(R.id.id_exertype2, null, null);
                        break;
                    case 3:
                        activity.navController.navigate(R.id.id_exertype3, null, null);
                        break;
                    case 4:
                        activity.navController.navigate(R.id.id_exertype4, null, null);
                        break;
                    case 5:
                        activity.navController.navigate(R.id.id_exertype5, null, null);
                        break;
                    case 6:
                        activity.navController.navigate(R.id.id_exertype6, null, null);
                        break;
                    case 7:
                        activity.navController.navigate(R.id.id_exertype7, null, null);
                        break;
                    case 8:
                        activity.navController.navigate(R.id.id_exertype8, null, null);
                        break;
                    case 9:
                        activity.navController.navigate(R.id.id_exertype9, null, null);
                        break;
                    // Types 11 and 13 share the type-11 screen, while type 9, which is counted
                    // with them, has its own screen.
                    case 11:
                    case 13:
                        activity.navController.navigate(R.id.id_exertype11, null, null);
                        break;
                    case 14:
                        activity.navController.navigate(R.id.id_exertype14, null, null);
                        break;
                    case 15:
                        activity.navController.navigate(R.id.id_exertype15, null, null);
                        break;
                    case 16:
                        activity.navController.navigate(R.id.id_exertype16, null, null);
                        break;
                    default:
                        //do nothing.
                        break;
                }
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadFinished == false) {
                    return;
                }
                if (unitInfo.m_exerlist.size() <= 0) {
                    return;
                }
                activity.navigateBackTopLevel();
                activity.navController.navigate(R.id.id_exerfinish, null, null);
                // The review state 1 is set after the navigate call, unlike the start handler,
                // which resets m_Exerstate to 0 before navigating.
                unitInfo.m_Exerstate = 1;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed here so it does not stay on the activity window after this view
        // is gone. It is nulled so a late finishLoading skips it.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int functionId, String url, JSONArray resultData, String jsonData, byte[] audioData) {
        // Only the getexerbook result with id 133 is handled; any other function id is ignored.
        if (functionId == 133) {
            totalDownloads = 0;
            downloadedCount = 0;
            loadingProgress.setProgress(0);
            int totalCount = 0;
            int type1Count = 0;
            int type2Count = 0;
            int type3Count = 0;
            int type4Count = 0;
            int type5Count = 0;
            int type6Count = 0;
            int type7Count = 0;
            int type8Count = 0;
            int type9Count = 0;
            int type14Count = 0;
            int type15Count = 0;
            int type16Count = 0;
            // With a null result every count stays 0, the "no records" text is shown and setMax(0)
            // is applied. The final check 0 >= 0 then calls finishLoading.
            if (resultData != null) {
                int recordCount = resultData.length();
                for (int i = 0; i < recordCount; i++) {
                    JSONArray jsonRecord = resultData.optJSONArray(i);
                    // Record layout: column 0 is the id and column 1 the type; columns 2 to 6 hold
                    // text and file names; 7 to 10 hold a download URL and three more strings; 11
                    // is the score (default -1), 12 is stored as timeSpent (default 0) and 13 is
                    // the status (default "-1").
                    int nid = jsonRecord.optInt(0, 0);
                    int type = jsonRecord.optInt(1, 0);
                    // Types 10, 12 and anything above 16 are dropped and take no number. A missing
                    // type reads as 0, which passes the type <= 9 test and is kept, but it is
                    // counted under no type and starts no download.
                    if ((type <= 9) || (type == 11) || (type == 13) || (type >= 14 && type <= 16)) {
                        String val1 = jsonRecord.optString(2, "");
                        String val2 = jsonRecord.optString(3, "");
                        String val3 = jsonRecord.optString(4, "");
                        String val4 = jsonRecord.optString(5, "");
                        String val5 = jsonRecord.optString(6, "");
                        String url1 = jsonRecord.optString(7, "");
                        String url2 = jsonRecord.optString(8, "");
                        String url3 = jsonRecord.optString(9, "");
                        String url4 = jsonRecord.optString(10, "");
                        int score = jsonRecord.optInt(11, -1);
                        int flag = jsonRecord.optInt(12, 0);
                        String extra = jsonRecord.optString(13, "-1");

                        totalCount++;

                        ReadingRecord readingRecord = new ReadingRecord();
                        readingRecord.id = nid;
                        readingRecord.type = type;
                        readingRecord.questionText = val1;
                        readingRecord.optionsText = val2;
                        // val3 is not stored on the record; for types 2 and 6 it carries the image
                        // URLs that pair with the names in val2.
                        readingRecord.correctAnswer = val4;
                        readingRecord.fileName = val5;
                        // Numbering follows accepted records only. If the first record is type 12
                        // and the second is type 3, the type-3 record gets title 第1题.
                        readingRecord.title = AppUtils.concatWithInt("第", totalCount, "题");
                        readingRecord.idx = url2;
                        readingRecord.submitTs = url3;
                        readingRecord.modifyTs = url4;
                        readingRecord.score = score;
                        readingRecord.timeSpent = flag;
                        readingRecord.status = extra;
                        switch (type) {
                            case 1:
                                type1Count++;
                                break;
                            case 2:
                                type2Count++;
                                break;
                            case 3:
                                type3Count++;
                                break;
                            case 4:
                                type4Count++;
                                break;
                            case 5:
                                type5Count++;
                                break;
                            case 6:
                                type6Count++;
                                break;
                            case 7:
                                type7Count++;
                                break;
                            case 8:
                                type8Count++;
                                break;
                            case 9:
                            case 11:
                            case 13:
                                type9Count++;
                                break;
                            case 14:
                                type14Count++;
                                break;
                            case 15:
                                type15Count++;
                                break;
                            case 16:
                                type16Count++;
                                break;
                        }
                        // position equals the record's position in m_exerlist, which was replaced
                        // with an empty list before the request, so indexes start at 0.
                        readingRecord.position = unitInfo.m_exerlist.size();
                        unitInfo.m_exerlist.add(readingRecord);
                        // Downloads by type: 1 and 15 fetch one image, 2 fetches paired images
                        // plus one audio file, 3, 4, 7, 8 and 11 fetch one audio file, and 6
                        // fetches paired images. Types 5, 9, 13, 14, 16 and 0 fetch nothing.
                        if (type == 1 || type == 15) {
                            // A URL of two characters or fewer counts as absent. The name is
                            // recorded even when resolveTargetPath rejects it, so a repeat of that
                            // name later in the same result is not tried again.
                            if ((url1.length() > 2) && !imageNames.contains(val5)) {
                                String targetPath = resolveTargetPath(imageDir, val5);
                                if (targetPath != null) {
                                    downloadFile(url1, targetPath);
                                }
                                imageNames.add(val5);
                            }
                        } else if (type == 2) {
                            if(val2.trim().length() > 0 && val3.trim().length() > 0) {
                                // Names in val2 and URLs in val3 are paired line by line, split on
                                // "\r\n". The loop stops at the shorter of the two lists, so
                                // unpaired lines are skipped.
                                String[] imageFiles = val2.split("\r\n");
                                String[] imageUrls = val3.split("\r\n");
                                for (int idx = 0; idx < imageUrls.length && idx < imageFiles.length; idx++) {
                                    if (imageUrls[idx].length() > 2 && !imageNames.contains(imageFiles[idx])) {
                                        String targetPath = resolveTargetPath(imageDir, imageFiles[idx]);
                                        if (targetPath != null) {
                                            downloadFile(imageUrls[idx], targetPath);
                                        }
                                        imageNames.add(imageFiles[idx]);
                                    }
                                }
                            }
                            // A type-2 record can queue both its images and its audio file, each
                            // with its own duplicate check against its own folder's name list.
                            if ((url1.length() > 2) && !audioNames.contains(val5)) {
                                String targetPath = resolveTargetPath(audioDir, val5);
                                if (targetPath != null) {
                                    downloadFile(url1, targetPath);
                                }
                                audioNames.add(val5);
                            }
                        } else {
                            if (type == 3 || type == 4 || type == 7 || type == 8 || type == 11) {
                                if ((url1.length() > 2) && !audioNames.contains(val5)) {
                                    String targetPath = resolveTargetPath(audioDir, val5);
                                    if (targetPath != null) {
                                        downloadFile(url1, targetPath);
                                    }
                                    audioNames.add(val5);
                                }
                            } else if (type == 6) {
                                // Same line-by-line pairing of names and URLs as type 2, but type
                                // 6 has no audio file.
                                if(val2 != null && val2.trim().length() > 0 && val3 != null && val3.trim().length() > 0) {
                                    String[] imageFiles = val2.split("\r\n");
                                    String[] imageUrls = val3.split("\r\n");
                                    for (int idx = 0; idx < imageUrls.length && idx < imageFiles.length; idx++) {
                                        if (imageUrls[idx].length() > 2 && !imageNames.contains(imageFiles[idx])) {
                                            String targetPath = resolveTargetPath(imageDir, imageFiles[idx]);
                                            if (targetPath != null) {
                                                downloadFile(imageUrls[idx], targetPath);
                                            }
                                            imageNames.add(imageFiles[idx]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The bar's maximum is set only after every download of this result has been queued,
            // because totalDownloads is only final at this point.
            loadingProgress.setMax(totalDownloads);
            //显示个数
            if (totalCount > 0) {
                totalCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", totalCount));
            } else {
                totalCountText.setText("您的错题本中还没有记录。");
            }
            if (type1Count > 0) {
                String hint = AppUtils.concatWithInt("    选择题", type1Count, "题；");
                countType1Text.setText(hint);
                countType1Text.setVisibility(View.VISIBLE);
            }
            if (type2Count > 0) {
                String hint = AppUtils.concatWithInt("    选图题", type2Count, "题；");
                countType2Text.setText(hint);
                countType2Text.setVisibility(View.VISIBLE);
            }
            if (type3Count > 0) {
                String hint = AppUtils.concatWithInt("    排序题", type3Count, "题；");
                countType3Text.setText(hint);
                countType3Text.setVisibility(View.VISIBLE);
            }
            if (type4Count > 0) {
                String hint = AppUtils.concatWithInt("    听力选择题", type4Count, "题；");
                countType4Text.setText(hint);
                countType4Text.setVisibility(View.VISIBLE);
            }
            if (type5Count > 0) {
                String hint = AppUtils.concatWithInt("    匹配题", type5Count, "题；");
                countType5Text.setText(hint);
                countType5Text.setVisibility(View.VISIBLE);
            }
            if (type6Count > 0) {
                String hint = AppUtils.concatWithInt("    图片匹配题", type6Count, "题；");
                countType6Text.setText(hint);
                countType6Text.setVisibility(View.VISIBLE);
            }
            if (type7Count > 0) {
                String hint = AppUtils.concatWithInt("    填空题", type7Count, "题；");
                countType7Text.setText(hint);
                countType7Text.setVisibility(View.VISIBLE);
            }
            if (type8Count > 0) {
                String hint = AppUtils.concatWithInt("    语音测评题", type8Count, "题；");
                countType8Text.setText(hint);
                countType8Text.setVisibility(View.VISIBLE);
            }
            if (type9Count > 0) {
                String hint = AppUtils.concatWithInt("    提示填空题", type9Count, "题；");
                countType9Text.setText(hint);
                countType9Text.setVisibility(View.VISIBLE);
            }
            if (type14Count > 0) {
                String hint = AppUtils.concatWithInt("    单词填空题", type14Count, "题；");
                countType14Text.setText(hint);
                countType14Text.setVisibility(View.VISIBLE);
            }
            if (type15Count > 0) {
                String hint = AppUtils.concatWithInt("    阅读理解题", type15Count, "题；");
                countType15Text.setText(hint);
                countType15Text.setVisibility(View.VISIBLE);
            }
            if (type16Count > 0) {
                String hint = AppUtils.concatWithInt("    完形填空题", type16Count, "题；");
                countType16Text.setText(hint);
                countType16Text.setVisibility(View.VISIBLE);
            }
            // Needed for the case where nothing was queued; otherwise the last download callback
            // calls finishLoading.
            if(downloadedCount >= totalDownloads) {
                finishLoading();
            }
        }
    }

    /**
     * Marks loading done, closes the loading popup and enables both buttons. A second call skips
     * the already-nulled popup and only sets the same flag and button states again.
     */
    public final void finishLoading() {
        loadFinished = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        startButton.setEnabled(true);
        checkButton.setEnabled(true);
    }

    /**
     * Counts the task before it starts, so totalDownloads includes every queued file when
     * onAudioChunk compares the counters. The file is written to filePath from the shared
     * executor.
     */
    public final void downloadFile(String url, String filePath) {
        totalDownloads++; // 总下载任务加1
        FileDownloadTask downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadFinished(String result) {
                // Counted on every finish. The result string is not inspected, so a failed
                // download advances the progress just like a successful one.
                downloadedCount++; // 下载完成，计数器加1
                loadingProgress.setProgress(downloadedCount);
                if(downloadedCount >= totalDownloads) {
                    finishLoading();
                }
            }

            @Override
            public void onDownloadProgress(Integer... values) {

            }
        });
        downloadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, url, filePath);
    }

    /**
     * Returns baseDir + name only when the canonical form of name under baseDir lies strictly
     * inside the canonical baseDir. Otherwise, or when canonicalising throws IOException, it
     * returns null and the caller skips the download.
     */
    private static String resolveTargetPath(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The added separator requires a real child path. An empty name resolves to the folder
            // itself, and "../audio/a.mp3" resolves outside img/; both fail. A sibling folder such
            // as img2 does not pass by sharing the prefix.
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                // The returned path is the uncanonicalised concatenation, for example F/book3/img/
                // + a.png gives F/book3/img/a.png.
                return baseDir + name;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
