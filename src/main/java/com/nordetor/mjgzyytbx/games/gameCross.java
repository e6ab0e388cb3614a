/*
 * Runs a crossword-style word game screen. startNewGame clears the previous round and sends an
 * asynchronous puzzle request; on a cmd 125 reply, onAudioChunk places the returned words into the
 * fixed grid of cell layouts according to a layout type, then shuffleCells hides some letters and
 * builds a draggable option tile for each hidden one. GameTouchListener moves those tiles between
 * the option rows and the grid, scores each drop, and calls gameEnd once every blank is answered
 * or the countdown runs out. State is shared through the fragment's fields and the static
 * AppState: AppState.currentIndex == -100 selects a level mode with a countdown and running
 * totals, and any other value selects a unit mode with a stopwatch. Each grid cell, option tile
 * and drag tile carries a CellTag, and their textPair links lead from a cell to its drag tile and
 * from there to its option tile.
 */
package com.nordetor.mjgzyytbx.games;

import app.util.AppUtils;
import app.book.model.TextSpan;
import app.state.AppState;
import app.dialog.GameFinishDialog;
import app.dialog.GameTipsDialog;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.ResourceTables;
import app.startup.dialog.BeforeMainDialog;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class gameCross extends PhoneticFragment {

    /**
     * Shared zero constant used for resets and for the divide-by-zero guards in gameEnd and
     * updateStats; CellTag also uses it as the initial status.
     */
    public static final int zeroValue = 0;
    // 拖拽区域
    public RelativeLayout dragLayout;
    /////////////////////////服务端返回的单词与提示////////////////////////////////
    public String answer1;
    public String hint1;
    public String answer2;
    public String hint2;
    public String answer3;
    public String hint3;
    public String answer4;
    public String hint4;
    public String answer5;
    public String hint5;
    public String answer6;
    public String hint6;
    /////////////////////////服务端返回的单词与提示////////////////////////////////
    public TextView selectedCell;
    /**
     * Side length in pixels of every grid letter and every option tile, fixed in onViewCreated as
     * one twelfth of the screen width minus 50dp, so twelve options fit one row.
     */
    public int cellSize;
    public int baseScore;//闯关模式下本关开始前的累计正确数
    public TextView rateView;
    /**
     * Grid cells that received a letter this round, in setCellLetter order until shuffleCells
     * shuffles the list; rebuilt on each puzzle reply and scanned by the hit tests, the scoring
     * and the retry.
     */
    public ArrayList<TextView> cellViews;
    public CountDownTimer timer;
    /**
     * lastTouchX and lastTouchY hold the raw screen position of the previous touch event, so
     * ACTION_MOVE can shift the drag tile by the change since that event.
     */
    public float lastTouchY;
    /**
     * Counted up in shuffleCells as blanks are created; the round ends when the number of answered
     * cells reaches it.
     */
    public int rowFill;//待填空格数
    public TextView timesView;
    public float lastTouchX;
    public int correctCount;//本局答对次数(正确率的分子)
    /**
     * dragAreaHeight and dragAreaWidth are dragLayout's size, read after layout, and they bound
     * where a dragged tile may be placed.
     */
    public int dragAreaHeight;
    public LinearLayout gameBackground;
    public int attemptCount;//本局作答次数(正确率的分母)
    public LinearLayout gridLayout;
    /**
     * Visible option tiles in the answer rows, one per blank; each tile's CellTag.textPair points
     * to its hidden drag tile inside dragLayout.
     */
    public ArrayList<TextView> optionViews;
    /**
     * Zero means no time to show: updateStats prints "--" for it, and gameEnd reports 0 seconds in
     * unit mode.
     */
    public long elapsedMillis;//闯关模式为剩余时间，否则为已用时间
    public LinearLayout answerContainer;
    public int dragAreaWidth;

    /**
     * 游戏结束，提交成绩并显示结果对话框
     */
    public final void gameEnd(boolean sendFailAudio) {
        // 播放结束音效
        if (sendFailAudio) {
            // On failure the fail clip is rewound to the start before playing, and it plays only
            // when sound is enabled in settings; on success playSuccess is called instead.
            MediaPlayer failPlayer = activity.failPlayer;
            if (failPlayer != null && MainApp.settings.soundOn) {
                failPlayer.seekTo(0);
                activity.failPlayer.start();
            }
        } else {
            activity.playSuccess();
        }
        // 全部结束后，停止计时
        if (timer != null) {
            // Stopping the timer here keeps further ticks from changing elapsedMillis or, in level
            // mode, calling gameEnd again from onFinish while the result dialog is open.
            timer.cancel();
            timer = null;
        }
        // Accuracy is sent as an integer in hundredths of a percent: level mode uses the AppState
        // totals, unit mode this round's counts, and zero attempts give "0". For example 3 correct
        // of 4 attempts gives round(3 * 10000 / 4) = 7500.
        String csText = AppState.currentIndex == -100 ? (AppState.attemptTotal == 0 ? zeroValue + "" : Math.round(1.0 * AppState.correctTotal * 10000 / AppState.attemptTotal) + "") : (attemptCount == zeroValue ? zeroValue + "" : Math.round(1.0 * correctCount * 10000 / attemptCount) + "");
        // Second result value: in level mode the number of the level just played (levelIndex + 1);
        // otherwise elapsed time rounded to whole seconds, e.g. 75432 ms gives 75.
        String sTimeText = AppState.currentIndex == -100 ? (AppState.levelIndex + 1) + "" : (elapsedMillis == zeroValue ? zeroValue + "" : Math.round(1.0 * elapsedMillis / 1000) + "");
        // Passes 124 as the first argument, then the current AppState.userName, the two values
        // above and the book's gameMode, all as strings.
        new ApiRequestTask(activity).submitGameResult(String.valueOf(124), AppState.userName, sTimeText, csText, String.valueOf(MainApp.currentBook.gameMode));
        // Headline for the dialog: in level mode a count of the levels passed; otherwise the
        // current text of timesView, which still shows the final elapsed time.
        String appTimes = AppState.currentIndex == -100 ? AppUtils.startBuilder("您一共连过了").append(AppState.levelIndex + 1).append("关!").toString() : timesView.getText().toString();
        // Value handed to GameFinishDialog: in level mode -1 after a failure and 1 otherwise; in
        // unit mode 1 when AppState.pageCount has an entry after currentIndex and 0 for the last
        // one.
        int bIcon = AppState.currentIndex == -100 ? sendFailAudio ? -1 : 1 : AppState.currentIndex < AppState.pageCount.size() - 1 ? 1 : 0;
        new GameFinishDialog(activity, appTimes, rateView.getText().toString(), bIcon, new GameFinishDialog.ResultListener() {
            @Override
            public void onResult(boolean nextLevel) {
                // Any choice other than the next level plays the click sound and navigates back to
                // the id_gameunit destination.
                if (!nextLevel) {
                    activity.playClick();
                    activity.navController.navigate(R.id.id_gameunit, null, null);
                } else {
                    activity.playClick();
                    if (AppState.currentIndex == -100) {
                        // Level mode advances the level index and restarts in place only when the
                        // current book is loading or MainApp.skipAd is set; otherwise
                        // BeforeMainDialog is shown and the level index stays unchanged.
                        if (MainApp.currentBook.isLoading || MainApp.skipAd) {
                            AppState.levelIndex++;
                            startNewGame();
                        } else {
                            new BeforeMainDialog(activity).show();
                        }
                    } else {
                        // Unit mode looks up the entry after the current unit in
                        // AppState.pageCount; a null entry sends the player back to the unit
                        // screen.
                        TextSpan aLocalDenotation = AppState.pageCount.get(AppState.currentIndex + 1);
                        if (aLocalDenotation == null) {
                            activity.navController.navigate(R.id.id_gameunit, null, null);
                        } else {
                            // A positive progress on the next entry continues the game there: its
                            // kind becomes AppState.userName, which startNewGame sends with the
                            // request, and its position becomes currentIndex before the new round
                            // starts.
                            if (aLocalDenotation.progress > zeroValue) {
                                // 跳转到下一单元
                                AppState.userName = String.valueOf(aLocalDenotation.kind);
                                AppState.currentIndex = aLocalDenotation.position;
                                startNewGame();
                            } else {
                                // With no progress on the next entry, the screen navigates back
                                // and then shows BeforeMainDialog on top.
                                activity.navController.navigate(R.id.id_gameunit, null, null);
                                new BeforeMainDialog(activity).show();
                            }
                        }
                    }
                }
            }
        }).show();
    }

    /**
     * Sets the inherited text field and inflates the layout; the child views are looked up later
     * in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    /**
     * 开始新游戏
     */
    public final void startNewGame() {
        // 关闭之前可能存在的等待弹窗
        if (popupWindow != null) {
            // The popup is dismissed before the field is replaced below, so an earlier waiting
            // popup is not left on screen.
            popupWindow.dismiss();
            popupWindow = null;
        }

        // 如果存在旧的计时器，先取消
        if (timer != null) {
            // Cancelling here stops the previous round's ticks from updating the labels or, in
            // level mode, ending the new round through onFinish.
            timer.cancel();
            timer = null;
        }

        // 重置游戏状态，清除之前的游戏数据
        answer1 = "";
        // All twelve word and hint fields are blanked, so TipsClickListener, which turns empty
        // answers into empty lines, shows nothing from the previous puzzle while the reply is
        // pending.
        hint1 = "";
        answer2 = "";
        hint2 = "";
        answer3 = "";
        hint3 = "";
        answer4 = "";
        hint4 = "";
        answer5 = "";
        hint5 = "";
        answer6 = "";
        hint6 = "";

        timer = null;

        // 清空之前的游戏视图
        if (cellViews != null) {
            // Grid cells are fixed children of gridLayout that every round reuses, so only their
            // background and text are wiped here; setCellLetter later puts fresh tags on the cells
            // the next puzzle uses.
            for (int i = 0; i < cellViews.size(); i++) {
                TextView cellView = cellViews.get(i);
                if (cellView != null) {
                    // 重置视图背景和文本
                    cellView.setBackground(null);
                    cellView.setText("");
                }
            }
        }

        // 清空答案视图
        if (optionViews != null) {
            for (TextView optionView : optionViews) {
                // Each option tile's tag points at its drag tile, which lives in dragLayout rather
                // than in the option rows, so it is removed separately; the option tiles
                // themselves go with answerContainer.removeAllViews below.
                CellTag optionTag = (CellTag) optionView.getTag();
                if (optionTag != null && optionTag.textPair != null) {
                    dragLayout.removeView(optionTag.textPair);
                }
            }
            optionViews.clear();
        }

        // 清空选项容器
        answerContainer.removeAllViews();

        // 显示等待弹窗
        popupWindow = new PopupWindow();
        // The popup is sized to its content and focusable; it stays until the cmd 125 handler in
        // onAudioChunk dismisses it, or until the next startNewGame or onDestroyView.
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        @SuppressLint("InflateParams") View waitingView = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(waitingView);
        // Shown centred on the activity's window while the puzzle loads.
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // 请求题目数据
        ApiRequestTask requestTask = new ApiRequestTask(activity);
        // Request parameters: "funcid" set to 125, the book index and AppState.userName passed to
        // AppUtils.putIntAndString with the "bookid" and "unitid" keys, the level index as
        // "index", and a fixed "type" of -1.
        String type = String.valueOf(125);
        String userUnit = AppState.userName;
        String clickItem = String.valueOf(AppState.levelIndex);

        HashMap paramMap = AppUtils.createMap("funcid", type);
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, paramMap, "bookid", "unitid", userUnit);
        paramMap.put("index", clickItem);
        paramMap.put("type", "-1");

        requestTask.addSignedParams(paramMap);
        requestTask.requestType = 1;
        requestTask.url = "https://api.example/v3/game/gamecross";
        // Runs on ApiRequestTask.cachedExecutor, so this method returns before the reply arrives.
        requestTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);

        // 随机背景
        Random random = new Random();
        // Picks a random background image from ResourceTables.iconIds each round; nextInt(length)
        // keeps the index inside the table.
        int index = random.nextInt(ResourceTables.iconIds.length);
        gameBackground.setBackgroundResource(ResourceTables.iconIds[index]);

        // 重置计时和统计
        elapsedMillis = zeroValue;
        // Counters restart at zero, and baseScore records AppState.correctTotal so level mode can
        // rebuild the running total as baseScore plus this round's correct cells after every drop.
        attemptCount = zeroValue;
        correctCount = zeroValue;
        baseScore = AppState.correctTotal;
        // Refreshes the rate and time labels, so they show "--" until the first attempt and the
        // first tick.
        updateStats();
    }

    /**
     * 关闭弹窗并停止计时
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the inherited destroyed flag, then drops the popup and the timer so neither
        // outlives the view; a running CountDownTimer would otherwise keep calling updateStats on
        // the views of a destroyed layout.
        destroyed = true;

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only cmd 125 is handled; every other message is ignored by this fragment.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onAudioChunk(int cmd, String message, JSONArray data, String extra, byte[] content) {
        // 接收单词纵横题目数据
        if (cmd == 125) {
            // The reply array holds the layout type at index 2, and at fixed indices the six
            // words, their hints and twelve 1-based crossing positions. Missing entries fall back
            // to -1 for the type, "" for words and hints, and 0 for positions.
            int type = data.optInt(2, -1);
            answer1 = data.optString(3, "");
            hint1 = data.optString(4, "");
            int word2Pos = data.optInt(5, 0);
            int word3Pos = data.optInt(6, 0);
            int word4Pos = data.optInt(7, 0);
            answer2 = data.optString(8, "");
            hint2 = data.optString(9, "");
            int word5Pos = data.optInt(10, 0);
            int word6Pos = data.optInt(11, 0);
            answer3 = data.optString(13, "");
            hint3 = data.optString(14, "");
            int word7Pos = data.optInt(15, 0);
            answer4 = data.optString(18, "");
            hint4 = data.optString(19, "");
            int word8Pos = data.optInt(20, 0);
            int word9Pos = data.optInt(21, 0);
            int word10Pos = data.optInt(22, 0);
            answer5 = data.optString(23, "");
            hint5 = data.optString(24, "");
            int word11Pos = data.optInt(25, 0);
            int word12Pos = data.optInt(26, 0);
            answer6 = data.optString(28, "");
            hint6 = data.optString(29, "");
            int word13Pos = data.optInt(30, 0);
            // Grid size comes from the layout: rows are the children of gridLayout and columns the
            // children of its first row, so every row is expected to have as many cells as the
            // first.
            int rows = gridLayout.getChildCount();
            int cols = ((LinearLayout) gridLayout.getChildAt(zeroValue)).getChildCount();
            String answer;
            // 初始化单元格数组
            cellViews = new ArrayList<>();
            // 初始化选项数组
            optionViews = new ArrayList<>();

            // 按布局类型把各单词的字放入网格，wordNPos 为交叉字在单词中的位置(从1开始)
            switch (type) {
                case 0: {
                    // answer1 横向，answer4 竖向
                    int len1 = answer1.length();
                    int len4 = answer4.length();
                    // The letters occupy a len4 by len1 block centred in the grid with integer
                    // division. In a 12 by 12 grid with a 5-letter answer1 and a 3-letter answer4,
                    // the block starts at row (12 - 3) / 2 = 4 and column (12 - 5) / 2 = 3. Each
                    // layout below assumes its block fits inside the grid.
                    int startRow = (rows - len4) / 2;
                    int startCol = (cols - len1) / 2;
                    for (int row = 0; row < len4; row++) {
                        for (int col = 0; col < len1; col++) {
                            // The horizontal branch is tested first, so the crossing letter comes
                            // from answer1. With word8Pos 2 and word2Pos 1, row 1 takes answer1
                            // and column 0 takes answer4's first and third letters; answer4's
                            // second letter is assumed to equal answer1's first.
                            if (row + 1 == word8Pos) {
                                answer = answer1.substring(col, col + 1);
                            } else if (col + 1 == word2Pos) {
                                answer = answer4.substring(row, row + 1);
                            } else {
                                answer = "";
                            }
                            // Each grid position is visited once and takes at most one branch, so
                            // every cell is tagged and added to cellViews at most once; positions
                            // with no letter are left untouched.
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                case 1: {
                    // answer1 横向，answer4、answer5 竖向
                    int len1 = answer1.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    // top is the 1-based row of answer1 inside the block, deep enough for
                    // whichever vertical word has more letters above its crossing. For example
                    // word8Pos 2 and word11Pos 3 give top 3, so answer4 starts at row 1 and
                    // answer5 at row 0.
                    int top = Math.max(word8Pos, word11Pos);
                    // Rows below the horizontal word are the larger of the two remainders; with a
                    // 4-letter answer4 and a 3-letter answer5 in that example, max(4 - 2, 3 - 3) +
                    // 3 = 5 rows.
                    int totalRows = Math.max(len4 - word8Pos, len5 - word11Pos) + top;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - len1) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < len1; col++) {
                            if (row + 1 == top) {
                                answer = answer1.substring(col, col + 1);
                            } else if (col + 1 == word2Pos && row >= top - word8Pos && row < top - word8Pos + len4) {
                                // Converts the block row back to a position in answer4: row top -
                                // word8Pos maps to index 0, and row top - 1 to index word8Pos - 1,
                                // the crossing letter.
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == word3Pos && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                case 2: {
                    // answer1、answer2 横向，answer4 竖向
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    // The transposed form of case 1: left is the 1-based column of answer4, far
                    // enough right for whichever horizontal word has more letters before its
                    // crossing, and the width adds the larger remainder after it.
                    int left = Math.max(word2Pos, word5Pos);
                    int totalCols = Math.max(len1 - word2Pos, len2 - word5Pos) + left;
                    int startRow = (rows - len4) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < len4; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == word8Pos && col >= left - word2Pos && col < left - word2Pos + len1) {
                                // Block column to answer1 index: column left - word2Pos is index
                                // 0, so answer1's word2Pos-th letter lands in answer4's column;
                                // answer2 is shifted the same way by word5Pos.
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == word9Pos && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left) {
                                // answer4 fills column left - 1 from the block's first row; its
                                // letters on rows word8Pos - 1 and word9Pos - 1 are taken by the
                                // horizontal branches above.
                                answer = answer4.substring(row, row + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                case 3: {
                    // answer1、answer2 横向，answer4、answer5 竖向，组成井字
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    // left and top place the first vertical and the first horizontal word;
                    // secondRow and secondCol put the second ones further on by the gap between
                    // the two crossing positions, and right and bottom add whatever extends past
                    // them.
                    int left = Math.max(word2Pos, word5Pos);
                    int top = Math.max(word8Pos, word11Pos);
                    int right = Math.max(len1 - word3Pos, len2 - word6Pos);
                    int bottom = Math.max(len4 - word9Pos, len5 - word12Pos);
                    // Worked example: word8Pos 1 and word9Pos 3 with top 1 give secondRow 3;
                    // word2Pos 1 and word3Pos 4 with left 1 give secondCol 4. With 5-letter
                    // horizontals, 4-letter verticals and word6Pos 4, word12Pos 3, right and
                    // bottom are both 1, so the block is 4 rows by 5 columns.
                    int secondRow = top + (word9Pos - word8Pos);
                    int totalRows = bottom + secondRow;
                    int secondCol = left + (word3Pos - word2Pos);
                    int totalCols = right + secondCol;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == secondRow && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == secondCol && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer2 is the reference row at 1-based row top, crossed by answer4 in column
                // left at answer4 position word9Pos and by answer5 colGap columns further right at
                // answer5 position word11Pos. answer1 lies rowGap rows above answer2, with its
                // word2Pos-th letter in answer4's column, which is answer4 position word8Pos.
                case 4: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word2Pos, word5Pos);
                    int top = Math.max(word9Pos, word11Pos);
                    int rowGap = word9Pos - word8Pos;
                    int colGap = word6Pos - word5Pos;
                    int totalRows = Math.max(len4 - word9Pos, len5 - word11Pos) + top;
                    // The width comes from answer2 alone: the left columns up to its crossing plus
                    // its remaining len2 - word5Pos letters.
                    int totalCols = left + (len2 - word5Pos);
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top - rowGap && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == top && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left && row >= top - word9Pos && row < top - word9Pos + len4) {
                                int index = row - top + word9Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == left + colGap && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer2 starts at the block's left edge on row top; answer4 and answer5 stand on
                // its word5Pos-th and word6Pos-th letters, placed so their word8Pos-th and
                // word12Pos-th letters sit on that row. answer1 lies rowGap rows higher, with its
                // word2Pos-th letter in answer5's column.
                case 5: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int top = Math.max(word8Pos, word12Pos);
                    // rowGap is the distance between answer5's two crossing positions, word11Pos
                    // and word12Pos, so answer1 meets answer5 at answer5 position word11Pos.
                    int rowGap = word12Pos - word11Pos;
                    int right = Math.max(len1 - word2Pos, len2 - word6Pos);
                    int totalRows = Math.max(len4 - word8Pos, len5 - word12Pos) + top;
                    // The width runs from the left edge to answer5's column (word6Pos) plus the
                    // longer remainder of answer1 or answer2 past that column.
                    int totalCols = right + word6Pos;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top - rowGap && col >= word6Pos - word2Pos && col < word6Pos - word2Pos + len1) {
                                int index = col - word6Pos + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == top && col < len2) {
                                // No offset is needed because answer2 is anchored at column 0; col
                                // < len2 keeps the substring in range.
                                answer = answer2.substring(col, col + 1);
                            } else if (col + 1 == word5Pos && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == word6Pos && row >= top - word12Pos && row < top - word12Pos + len5) {
                                int index = row - top + word12Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // Like case 3, but answer1 on row top sets the width alone and the height is
                // measured below answer1; answer2 lies rowGap rows lower, and answer5 stands
                // colGap columns to the right of answer4.
                case 6: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word2Pos, word5Pos);
                    int top = Math.max(word8Pos, word11Pos);
                    int rowGap = word9Pos - word8Pos;
                    int colGap = word3Pos - word2Pos;
                    int totalRows = Math.max(len4 - word8Pos, len5 - word11Pos) + top;
                    int totalCols = left + (len1 - word2Pos);
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == top + rowGap && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == left + colGap && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer1 starts at column 0 on row top and is crossed by answer4 at its
                // word2Pos-th letter and by answer5 at its word3Pos-th letter; answer2 lies rowGap
                // rows lower, placed so its word5Pos-th letter falls in answer5's column.
                case 7: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int top = Math.max(word8Pos, word11Pos);
                    // rowGap uses answer5's positions word11Pos and word12Pos, so answer2 meets
                    // answer5 at answer5 position word12Pos.
                    int rowGap = word12Pos - word11Pos;
                    int right = Math.max(len1 - word3Pos, len2 - word5Pos);
                    int totalRows = Math.max(len4 - word8Pos, len5 - word11Pos) + top;
                    int totalCols = right + word3Pos;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top && col < len1) {
                                answer = answer1.substring(col, col + 1);
                            } else if (row + 1 == top + rowGap && col >= word3Pos - word5Pos && col < word3Pos - word5Pos + len2) {
                                // Block column to answer2 index: column word3Pos - word5Pos is
                                // index 0.
                                int index = col - word3Pos + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == word2Pos && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == word3Pos && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer5 in column left is the shared column: answer1 crosses it at its
                // word3Pos-th letter on row top, and answer2 at its word5Pos-th letter rowGap rows
                // lower. answer4 stands colGap columns to the left and meets answer1 at answer1
                // position word2Pos.
                case 8: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word3Pos, word5Pos);
                    int top = Math.max(word8Pos, word11Pos);
                    int colGap = word3Pos - word2Pos;
                    int rowGap = word12Pos - word11Pos;
                    int right = Math.max(len1 - word3Pos, len2 - word5Pos);
                    // The height is measured along answer5 only: the rows down to row top plus its
                    // letters after position word11Pos.
                    int totalRows = len5 - word11Pos + top;
                    int totalCols = right + left;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top && col >= left - word3Pos && col < left - word3Pos + len1) {
                                int index = col - left + word3Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == top + rowGap && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left - colGap && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == left && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer5 runs down column left from the block's first row; answer1 and answer2
                // cross it on rows word11Pos and word12Pos at their word2Pos-th and word6Pos-th
                // letters. answer4 stands colGap columns to the left, shifted so its word8Pos-th
                // letter lies on answer2's row.
                case 9: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word2Pos, word6Pos);
                    int colGap = word6Pos - word5Pos;
                    int right = Math.max(len1 - word2Pos, len2 - word6Pos);
                    // Rows are counted from answer5's top down to answer2's row (word12Pos), plus
                    // the longer remainder of answer4 or answer5 below it.
                    int totalRows = Math.max(len4 - word8Pos, len5 - word12Pos) + word12Pos;
                    int totalCols = right + left;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == word11Pos && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == word12Pos && col >= left - word6Pos && col < left - word6Pos + len2) {
                                int index = col - left + word6Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left - colGap && row >= word12Pos - word8Pos && row < word12Pos - word8Pos + len4) {
                                int index = row - word12Pos + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == left && row < len5) {
                                answer = answer5.substring(row, row + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer4 in column left and answer5 colGap columns to its right are crossed by
                // answer1 on row top and by answer2 rowGap rows lower; the height comes from
                // answer4 alone and the width from the longer spans of the horizontal words on
                // each side of answer4's column.
                case 10: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word2Pos, word5Pos);
                    int top = Math.max(word8Pos, word11Pos);
                    int colGap = word3Pos - word2Pos;
                    int rowGap = word9Pos - word8Pos;
                    int right = Math.max(len1 - word2Pos, len2 - word5Pos);
                    int totalRows = len4 - word8Pos + top;
                    int totalCols = right + left;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == top && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == top + rowGap && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == left + colGap && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // answer4 runs down column left from row 0 and is crossed by answer1 and answer2
                // on rows word8Pos and word9Pos; answer5 stands colGap columns right, at answer2's
                // word6Pos-th letter, shifted so its word11Pos-th letter lies on answer2's row.
                case 11: {
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int left = Math.max(word2Pos, word5Pos);
                    int right = Math.max(len1 - word2Pos, len2 - word5Pos);
                    int colGap = word6Pos - word5Pos;
                    // The height runs from row 0 down to answer2's row, plus the longer remainder
                    // of answer4 after word9Pos or answer5 after word11Pos.
                    int totalRows = Math.max(len4 - word9Pos, len5 - word11Pos) + word9Pos;
                    int totalCols = right + left;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == word8Pos && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == word9Pos && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (col + 1 == left && row < len4) {
                                answer = answer4.substring(row, row + 1);
                            } else if (col + 1 == left + colGap && row >= word9Pos - word11Pos && row < word9Pos - word11Pos + len5) {
                                int index = row - word9Pos + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // answer1 横向，answer4、answer5、answer6 竖向
                    int len1 = answer1.length();
                    int len4 = answer4.length();
                    int len5 = answer5.length();
                    int len6 = answer6.length();
                    // top is deep enough for whichever of the three vertical words has the most
                    // letters above answer1, and each vertical starts top minus its crossing
                    // position rows down; for example positions 2, 1 and 3 give top 3 and start
                    // rows 1, 2 and 0.
                    int top = Math.max(Math.max(word8Pos, word11Pos), word13Pos);
                    int totalRows = Math.max(Math.max(len4 - word8Pos, len5 - word11Pos), len6 - word13Pos) + top;
                    int startRow = (rows - totalRows) / 2;
                    int startCol = (cols - len1) / 2;
                    for (int row = 0; row < totalRows; row++) {
                        for (int col = 0; col < len1; col++) {
                            // answer1 starts at column 0, and the three verticals stand in columns
                            // word2Pos, word3Pos and word4Pos; the col < len1 test here always
                            // holds because the loop stops at len1.
                            if (row + 1 == top && col < len1) {
                                answer = answer1.substring(col, col + 1);
                            } else if (col + 1 == word2Pos && row >= top - word8Pos && row < top - word8Pos + len4) {
                                int index = row - top + word8Pos;
                                answer = answer4.substring(index, index + 1);
                            } else if (col + 1 == word3Pos && row >= top - word11Pos && row < top - word11Pos + len5) {
                                int index = row - top + word11Pos;
                                answer = answer5.substring(index, index + 1);
                            } else if (col + 1 == word4Pos && row >= top - word13Pos && row < top - word13Pos + len6) {
                                int index = row - top + word13Pos;
                                answer = answer6.substring(index, index + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // answer1、answer2、answer3 横向，answer4 竖向
                    int len1 = answer1.length();
                    int len2 = answer2.length();
                    int len3 = answer3.length();
                    int len4 = answer4.length();
                    // left lines up three horizontal words on answer4's column by their
                    // word2Pos-th, word5Pos-th and word7Pos-th letters; answer4 starts at row 0,
                    // and the horizontals sit on rows word8Pos, word9Pos and word10Pos.
                    int left = Math.max(Math.max(word2Pos, word5Pos), word7Pos);
                    int totalCols = Math.max(Math.max(len1 - word2Pos, len2 - word5Pos), len3 - word7Pos) + left;
                    int startRow = (rows - len4) / 2;
                    int startCol = (cols - totalCols) / 2;
                    for (int row = 0; row < len4; row++) {
                        for (int col = 0; col < totalCols; col++) {
                            if (row + 1 == word8Pos && col >= left - word2Pos && col < left - word2Pos + len1) {
                                int index = col - left + word2Pos;
                                answer = answer1.substring(index, index + 1);
                            } else if (row + 1 == word9Pos && col >= left - word5Pos && col < left - word5Pos + len2) {
                                int index = col - left + word5Pos;
                                answer = answer2.substring(index, index + 1);
                            } else if (row + 1 == word10Pos && col >= left - word7Pos && col < left - word7Pos + len3) {
                                int index = col - left + word7Pos;
                                answer = answer3.substring(index, index + 1);
                            } else if (col + 1 == left && row < len4) {
                                answer = answer4.substring(row, row + 1);
                            } else {
                                answer = "";
                            }
                            if (!answer.equals("")) {
                                LinearLayout row1 = (LinearLayout) gridLayout.getChildAt(startRow + row);
                                LinearLayout cellInnerLayout = (LinearLayout) row1.getChildAt(startCol + col);
                                setCellLetter(cellInnerLayout, answer);
                            }
                        }
                    }
                    break;
                }

                // An unknown type places no letters, so cellViews stays empty; shuffleCells then
                // computes zero kept cells and zero blanks and builds no options, and the popup is
                // still dismissed.
                default:
                    break;
            }
            // 随机挖孔
            shuffleCells();
            // The popup is dismissed only after the grid and the options are built, so it covers
            // the whole build.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Tags one grid cell with its letter and styles it; the cell layout must hold the TextView as
     * its first child. A column index past the row's children gives a null layout, which is
     * skipped.
     */
    public final void setCellLetter(LinearLayout cellInnerLayout, String answer) {
        if (cellInnerLayout == null) return;
        TextView textView = (TextView) cellInnerLayout.getChildAt(0);
        // A fresh CellTag replaces any tag left from an earlier round and stays at status 0 until
        // shuffleCells marks the cell shown or blank.
        CellTag cellTag = new CellTag();
        cellTag.answer = answer;
        textView.setTag(cellTag);
        cellViews.add(textView); // 收集所有单元格用于洗牌
        // 设置单元格样式
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.WHITE);// 白色
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // A square cellSize by cellSize layout keeps grid cells the same size as the option tiles.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        params.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(params);
    }

    /**
     * Linear scan that returns true at the first slot equal to target, and false for an empty
     * array; shuffleCells uses it both to pick indices and to sort cells into shown and blank.
     */
    public final boolean containsIndex(int[] indices, int target) {
        for (int indice : indices) {
            if (indice == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * 随机挖孔，并为每个空格生成下方的选项
     */
    public final void shuffleCells() {
        // Shuffling first makes both the kept indices and the order in which blanks create options
        // random, so the option tiles do not follow the grid order.
        Collections.shuffle(cellViews);
        int wKong = cellViews.size();
        // Number of cells kept visible: lastUnitIndex of the current book taken as a percentage of
        // the wKong placed cells, scaled in level mode by (pageCount / 100) to the power
        // levelIndex. With lastUnitIndex 50, 10 cells, pageCount 90 and levelIndex 2: 50 * 10 *
        // 0.81 / 100 = 4.05, cast to 4; unit mode with the same values gives 50 * 10 / 100 = 5.
        int vums = (AppState.currentIndex == -100) ? (int) (MainApp.currentBook.lastUnitIndex * wKong * Math.pow(MainApp.currentBook.pageCount / 100.0, AppState.levelIndex) / 100) : MainApp.currentBook.lastUnitIndex * wKong / 100;
        // If that reaches the cell count, 70 percent of the cells stay visible instead, truncated:
        // 10 cells give 7. In both branches fewer cells are kept than placed, so at least one
        // blank exists whenever a cell was placed.
        int kong = vums < wKong ? vums : (int) (wKong * 0.7);
        // 保留显示的格子下标
        int[] randomIndexes = new int[kong];
        int addIndex = 0;
        // Draws random indices until kong of them are stored, skipping any value containsIndex
        // already finds in the array.
        while (addIndex < kong) {
            int readIndex = new Random().nextInt(wKong);
            if (!containsIndex(randomIndexes, readIndex)) {
                randomIndexes[addIndex++] = readIndex;
            }
        }
        // rowFill restarts at zero and grows by one per blank below; it also drives the
        // twelve-per-row wrapping of option tiles.
        rowFill = 0;
        LinearLayout mLastLayout = null;
        for (int g = 0; g < cellViews.size(); g++) {
            TextView textView = cellViews.get(g);
            if (textView == null) continue;
            CellTag cellTag = (CellTag) textView.getTag();
            if (cellTag == null) continue;
            // Picked indices stay shown with status -1, their letter visible and the default
            // background; hit tests and scoring skip them.
            if (containsIndex(randomIndexes, g)) {
                cellTag.status = -1;
                textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                textView.setText(cellTag.answer);
            } else {

                // Every other cell becomes a blank with status 1 and its letter hidden, and it
                // gets one option tile carrying the same letter.
                cellTag.status = 1;
                textView.setText("");
                textView.setBackgroundResource(R.drawable.shape_gameitem_select);
                // 每行最多12个选项
                if (rowFill % 12 == 0) {
                    // 创建新行
                    LinearLayout mNewLayout = new LinearLayout(activity);
                    // A new option row starts whenever rowFill is a multiple of 12, that is at the
                    // 1st, 13th and 25th blank; 14 blanks give two rows holding 12 and 2 tiles.
                    mNewLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    mNewLayout.setLayoutParams(newParams);
                    answerContainer.addView(mNewLayout);
                    mLastLayout = mNewLayout;
                }
                int scSizeInt;
                // The first blank always sees rowFill 0 and creates a row, so mLastLayout is set
                // before any option is added.
                if (mLastLayout != null) {
                    rowFill++;
                    scSizeInt = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    LinearLayout mNewColumnLayout = new LinearLayout(activity);
                    mNewColumnLayout.setOrientation(LinearLayout.VERTICAL);
                    // Each option sits in a column of zero width and weight 1, so the columns
                    // share the row width equally.
                    LinearLayout.LayoutParams newColumnParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    newColumnParams.setMargins(scSizeInt, scSizeInt, scSizeInt, scSizeInt);
                    newColumnParams.gravity = Gravity.CENTER;
                    mNewColumnLayout.setGravity(Gravity.CENTER);
                    mNewColumnLayout.setPadding(scSizeInt, scSizeInt, scSizeInt, scSizeInt);
                    mNewColumnLayout.setLayoutParams(newColumnParams);
                    mLastLayout.addView(mNewColumnLayout);//选项列单元格
                    // 选项控件
                    TextView newTextView = new TextView(activity);
                    // The visible option tile gets the default background and lives in the answer
                    // row.
                    LinearLayout.LayoutParams newTextParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                    newTextParams.gravity = Gravity.CENTER;
                    newTextView.setGravity(Gravity.CENTER);
                    newTextView.setLayoutParams(newTextParams);
                    newTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    newTextView.setTextColor(Color.WHITE);// 白色
                    newTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    newTextView.setText(cellTag.answer);
                    newTextView.setBackgroundResource(R.drawable.shape_gameitem_default);
                    mNewColumnLayout.addView(newTextView);
                    // 拖拽时跟随手指的控件
                    TextView newTextView1 = new TextView(activity);
                    // The matching drag tile reuses the option's layout params, starts invisible
                    // and is added to dragLayout, where ACTION_DOWN places it over its option and
                    // ACTION_MOVE drags it.
                    newTextParams.gravity = Gravity.CENTER;
                    newTextView1.setGravity(Gravity.CENTER);
                    newTextView1.setLayoutParams(newTextParams);
                    newTextView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    newTextView1.setTextColor(Color.WHITE);// 白色
                    newTextView1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    newTextView1.setText(cellTag.answer);
                    newTextView1.setBackgroundResource(R.drawable.shape_gameitem_press);
                    newTextView1.setVisibility(View.INVISIBLE);
                    dragLayout.addView(newTextView1);
                    // The two tiles point at each other through textPair and both get status 6;
                    // drops, retries and cancels follow these links to find which tile to show
                    // again.
                    CellTag newCellTag = new CellTag();
                    newCellTag.textPair = newTextView1;
                    newCellTag.status = 6;
                    newCellTag.answer = cellTag.answer;
                    newTextView.setTag(newCellTag);
                    CellTag initialCellTag = new CellTag();
                    initialCellTag.textPair = newTextView;
                    initialCellTag.status = 6;
                    initialCellTag.answer = cellTag.answer;
                    newTextView1.setTag(initialCellTag);
                    // Only the visible option tile is listed here, because ACTION_DOWN searches
                    // options in this list.
                    optionViews.add(newTextView);
                }
            }
        }
        int scSizeInt, allRowHasKong;
        if (mLastLayout != null) {
            scSizeInt = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            // Pads the last option row with weighted Space views up to 12 children: 14 blanks
            // leave 2 tiles in the second row, so 10 spaces are added and those two tiles keep the
            // same width as the tiles of a full row.
            allRowHasKong = 12 - mLastLayout.getChildCount();
            for (int g = 0; g < (allRowHasKong); g++) {
                Space mNewColumnSpace = new Space(activity);
                LinearLayout.LayoutParams newColumnParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                newColumnParams.setMargins(scSizeInt, scSizeInt, scSizeInt, scSizeInt);
                mNewColumnSpace.setPadding(scSizeInt, scSizeInt, scSizeInt, scSizeInt);
                mNewColumnSpace.setLayoutParams(newColumnParams);
                mLastLayout.addView(mNewColumnSpace);//补齐最后一行
            }
        }
    }

    /**
     * 初始化游戏
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the screen titles and then binds the views the other methods rely on; startNewGame
        // at the end needs gameBackground, answerContainer and gridLayout already set.
        activity.setTitles("单词游戏", "单词纵横");
        gameBackground = rootView.findViewById(R.id.llGameCross);
        timesView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);
        dragLayout = rootView.findViewById(R.id.rlDrag);
        answerContainer = rootView.findViewById(R.id.llAnswer);
        gridLayout = rootView.findViewById(R.id.llCrossItem);
        // One twelfth of the screen width after subtracting 50dp; a 1080-pixel screen where 50dp
        // is 150 pixels gives (1080 - 150) / 12 = 77 pixels in integer division.
        cellSize = (MainApp.screenWidth - CommonUtils.dpToPx(activity, 50.0F)) / 12;
        Button btRetry = rootView.findViewById(R.id.btRetry);
        Button btTips = rootView.findViewById(R.id.btTips);
        btTips.setOnClickListener(new TipsClickListener());
        btRetry.setOnClickListener(new RetryClickListener());
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                activity.navController.navigate(R.id.id_gameunit, null, null);
            }
        });
        // A single touch listener on dragLayout handles all dragging, hit-testing option tiles and
        // grid cells by screen position rather than using a listener per view.
        dragLayout.setOnTouchListener(new GameTouchListener());
        // getWidth and getHeight return 0 before the first layout pass, so the drag bounds that
        // ACTION_MOVE uses are read in a runnable posted to the view's queue.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragAreaHeight = dragLayout.getHeight();
                dragAreaWidth = dragLayout.getWidth();
            }
        });
        // 开始游戏
        startNewGame();
    }

    /**
     * Rebuilds both labels on every call; it runs on each timer tick and after each drop, reset
     * and retry.
     */
    public final void updateStats() {
        String rateText;
        if (AppState.currentIndex == -100) {
            // Level mode shows accuracy across all levels played, unit mode only this round's;
            // zero attempts show "--". For example 3 correct of 4 gives 0.75, formatted as
            // "75.00%".
            rateText = AppState.attemptTotal == zeroValue ? "正确率  --" : AppUtils.startBuilder("正确率  ").append(new DecimalFormat("0.00%").format((double) AppState.correctTotal * 1.0 / AppState.attemptTotal)).toString();
        } else {
            rateText = attemptCount == zeroValue ? "正确率  --" : AppUtils.startBuilder("正确率  ").append(new DecimalFormat("0.00%").format((double) correctCount * 1.0 / attemptCount)).toString();
        }
        rateView.setText(rateText);
        // Level mode labels the time as what remains in level levelIndex + 1, unit mode as time
        // used.
        String timesText = AppState.currentIndex == -100 ? AppUtils.startBuilder("第").append(AppState.levelIndex + 1).append("关  剩下").toString() : "用时";
        if (elapsedMillis == 0) {
            timesText = AppUtils.concatTwo(timesText, "  --");
        } else {
            // Whole minutes, then seconds to the millisecond: 75432 ms gives 75432 / 60000 = 1 and
            // 15432 / 1000 = 15.432, shown as "1:15.432".
            timesText = timesText + "  " + (elapsedMillis / 60000) + ":" +
                    new DecimalFormat("00.000").format((elapsedMillis % 60000) * 1.0 / 1000);
        }
        timesView.setText(timesText);
    }

    // 单元格状态信息
    public static class CellTag {
        public CellTag() {
            answer = "";
            status = zeroValue;
            textPair = null;
        }

        public String answer; // 该格的正确字
        public int status; // -1已显示 1待填 2已填入 3答对 4答错 6选项
        /**
         * For a grid cell, the drag tile of the letter dropped into it, or null while it is empty;
         * for an option tile, its drag tile; for a drag tile, its option tile.
         */
        public TextView textPair; // 与之配对的控件
    }

    // 监听Tips点击事件
    public class TipsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each line is the word, two spaces and its hint, or an empty string when that word
            // slot is empty for the current puzzle or the puzzle has not loaded yet.
            String A = !answer1.equals("") ? answer1 + "  " + hint1 : "";
            String B = !answer2.equals("") ? answer2 + "  " + hint2 : "";
            String C = !answer3.equals("") ? answer3 + "  " + hint3 : "";
            String D = !answer4.equals("") ? answer4 + "  " + hint4 : "";
            String E = !answer5.equals("") ? answer5 + "  " + hint5 : "";
            String F = !answer6.equals("") ? answer6 + "  " + hint6 : "";
            // 显示提示对话框
            GameTipsDialog tipsDialog = new GameTipsDialog(activity, A, B, C, D, E, F, new GameTipsDialog.TipsCallback() {
            });

            // The dialog window gets the tips view as content and 88 percent of the screen width
            // (1080 pixels give 950), and it cannot be cancelled by the user.
            Dialog dialog = tipsDialog.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setContentView(tipsDialog.view);
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(false); // 设置是否可取消
                dialog.show();
            }

        }
    }

    // 监听重试按钮点击事件
    public class RetryClickListener implements View.OnClickListener {
        /**
         * Resets the board without asking for a new puzzle: the timer stops and starts again on
         * the next pick, and every answered cell goes back to blank.
         */
        @Override
        public void onClick(View v) {
            // 清除当前游戏状态
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            elapsedMillis = zeroValue;
            // Unit mode starts its counts again; level mode keeps them and the AppState totals,
            // and its countdown restarts at full length on the next pick.
            if (AppState.currentIndex != -100) {
                attemptCount = zeroValue;
                correctCount = zeroValue;
            }
            updateStats();

            // 清空答案
            for (TextView textView : cellViews) {
                CellTag cellTag = (CellTag) textView.getTag();
                // Only cells with status 2 or higher, that is filled, right or wrong, are cleared;
                // shown cells (-1) and blanks (1) are skipped.
                if (cellTag == null || cellTag.status < 2) continue;
                cellTag.status = 1;
                textView.setText("");
                textView.setBackgroundResource(R.drawable.shape_gameitem_select);
                // 恢复对应的选项并隐藏拖拽控件
                TextView newView = cellTag.textPair;
                CellTag selectCellTag = (CellTag) newView.getTag();
                selectCellTag.textPair.setVisibility(View.VISIBLE);
                newView.setVisibility(View.INVISIBLE);
                cellTag.textPair = null;
                selectedCell = null;
            }
        }
    }

    // 监听游戏触摸事件
    public class GameTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN picks a tile, ACTION_MOVE drags it, and ACTION_UP drops or returns it
            // while ACTION_CANCEL returns it; selectedCell holds the drag tile between these
            // events.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw coordinates are screen-based, matching the getLocationOnScreen values
                    // used by the hit tests below.
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();

                    int[] location = new int[2];
                    TextView touchedView = null;

                    // 先查找是否按在下方的选项上
                    for (int i = 0; i < optionViews.size(); i++) {
                        TextView textView = optionViews.get(i);

                        // 获取单元格在屏幕上的位置
                        textView.getLocationOnScreen(location);
                        int viewX = location[0];
                        int viewY = location[1];
                        int viewWidth = textView.getWidth();
                        int viewHeight = textView.getHeight();

                        // The bounds use strict inequalities, so a touch exactly on a tile's edge
                        // misses it.
                        if (touchX > viewX && touchX < viewX + viewWidth && touchY > viewY && touchY < viewY + viewHeight) {
                            touchedView = textView;
                            break;
                        }
                    }
                    if (touchedView == null) {
                        // 再查找是否按在网格中已填入的格子上，取回其中的字
                        for (int i = 0; i < cellViews.size(); i++) {
                            TextView textView = cellViews.get(i);
                            if (!(textView.getTag() instanceof CellTag)) continue;
                            CellTag cellTag = (CellTag) textView.getTag();
                            // Only cells with a positive status can be picked up, that is blanks
                            // and answered cells; shown cells with status -1 are skipped.
                            if (cellTag == null || cellTag.status <= 0) continue;
                            textView.getLocationOnScreen(location);
                            int viewX = location[0];
                            int viewY = location[1];
                            int viewWidth = textView.getWidth();
                            int viewHeight = textView.getHeight();
                            if (touchX > viewX && touchX < viewX + viewWidth && touchY > viewY && touchY < viewY + viewHeight) {
                                touchedView = textView;
                                break;
                            }
                        }
                        // A touch on nothing, on an empty blank, or on a cell whose chain of tags
                        // is incomplete is consumed without starting a drag.
                        if (touchedView == null) return true;
                        if (touchedView.getVisibility() == View.INVISIBLE) return true;
                        CellTag cellTag = (CellTag) touchedView.getTag();
                        if (cellTag == null) return true;
                        TextView dragView = cellTag.textPair;
                        if (dragView == null) return true;
                        CellTag dragTag = (CellTag) dragView.getTag();
                        if (dragTag == null) return true;
                        TextView optionView = dragTag.textPair;
                        if (optionView == null) return true;
                        // 清空该格
                        cellTag.status = 1;
                        cellTag.textPair = null;
                        touchedView.setText("");
                        touchedView.setBackgroundResource(R.drawable.shape_gameitem_select);

                        // The start position is the sum of the offsets of gridLayout, the row
                        // layout (grandparent), the cell layout (parent) and the cell itself,
                        // which places the drag tile over the cell inside dragLayout.
                        ViewGroup parent = (ViewGroup) touchedView.getParent();
                        ViewGroup grandparent = (ViewGroup) parent.getParent();

                        // 拖拽控件从该格的位置开始
                        float initialX = gridLayout.getX() + grandparent.getX() + parent.getX() + touchedView.getX();
                        float initialY = gridLayout.getY() + grandparent.getY() + parent.getY() + touchedView.getY();

                        dragView.setX(initialX);
                        dragView.setY(initialY);
                        dragView.setVisibility(View.VISIBLE);
                        optionView.setVisibility(View.INVISIBLE);

                        // lastTouchX is set here and lastTouchY after both branches, which gives
                        // ACTION_MOVE its starting point.
                        selectedCell = dragView;
                        lastTouchX = event.getRawX();
                    } else {
                        // An option already in use is invisible and cannot be picked again.
                        if (touchedView.getVisibility() == View.INVISIBLE) return true;
                        if (!(touchedView.getTag() instanceof CellTag)) return true;
                        // 首次拿起选项时启动计时
                        if (timer == null) {
                            // The timer starts with the first option picked up in a round, not
                            // when the puzzle arrives; later picks reuse it until gameEnd, a
                            // retry, startNewGame or onDestroyView cancels it.
                            if (AppState.currentIndex == -100) {
                                BookInfo info = MainApp.currentBook;
                                // The level countdown is multiplied by reviewCount / 100 for each
                                // level: exerciseCount 60 and reviewCount 90 give 60000 ms at
                                // level index 0 and 60000 * 0.9 * 0.9 = 48600 ms at index 2.
                                int durationMili = (int) (info.exerciseCount * 1000 * Math.pow(info.reviewCount / 100.0, AppState.levelIndex));
                                // Ticks every 77 ms; each tick stores the remaining time in
                                // elapsedMillis and redraws the labels.
                                timer = new CountDownTimer(durationMili, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (activity.isFinishing()) return;
                                        elapsedMillis = millisUntilFinished;
                                        // Any value outside 1 to durationMili is shown as zero.
                                        if (elapsedMillis > 0 && elapsedMillis <= durationMili) {
                                            updateStats();
                                        } else {
                                            elapsedMillis = zeroValue;
                                            updateStats();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        // When the countdown runs out the level ends as a failure,
                                        // even with blanks still open.
                                        elapsedMillis = zeroValue;
                                        updateStats();
                                        gameEnd(true);
                                    }
                                };
                            } else {
                                // Unit mode runs a 24-hour countdown (86,400,000 ms) only as a
                                // stopwatch: elapsed time is the duration minus the remaining
                                // time, and onFinish does nothing.
                                int durationMili = 86400_000;
                                timer = new CountDownTimer(durationMili, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (activity.isFinishing()) return;
                                        elapsedMillis = durationMili - millisUntilFinished;
                                        if (elapsedMillis > 0 && elapsedMillis <= durationMili) {
                                            updateStats();
                                        } else {
                                            elapsedMillis = zeroValue;
                                            updateStats();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                };
                            }
                            timer.start();

                        }
                        CellTag cellTag = (CellTag) touchedView.getTag();
                        // Picking an option: the option hides and its drag tile appears on the
                        // same spot, found as for a grid cell above but through answerContainer,
                        // the option row and the option column.
                        TextView newView = cellTag.textPair;
                        touchedView.setVisibility(View.INVISIBLE);  // 隐藏选择的字

                        ViewGroup parent = (ViewGroup) touchedView.getParent();// 选项列布局
                        ViewGroup grandparent = (ViewGroup) parent.getParent();// 选项行布局

                        // 拖拽控件的初始位置与选项一致
                        float initialX = answerContainer.getX() + grandparent.getX() + parent.getX() + touchedView.getX();
                        float initialY = answerContainer.getY() + grandparent.getY() + parent.getY() + touchedView.getY();

                        newView.setX(initialX);
                        newView.setY(initialY);
                        newView.setVisibility(View.VISIBLE);

                        selectedCell = newView;  // 存储当前选择的字
                        lastTouchX = event.getRawX();  // 记录初始触摸位置
                    }
                    lastTouchY = event.getRawY();  // 记录初始触摸位置
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Moves with no selected tile are not consumed.
                    if (selectedCell == null) return false;
                    // 计算移动的距离
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();

                    // 更新拖动控件的位置
                    float newY = selectedCell.getY() - dy;
                    // The drag tile moves by the finger's change since the last event; a finger
                    // going from raw x 300 to 320 gives dx -20 and moves the tile 20 pixels right.
                    float newX = selectedCell.getX() - dx;

                    // 限制在拖拽区域内
                    if (newY < 0) {
                        // Clamped so the whole tile stays inside dragLayout; with dragAreaWidth
                        // 1080 and a 77-pixel tile, x stays between 0 and 1003.
                        newY = 0;
                    } else if (newY > dragAreaHeight - selectedCell.getHeight()) {
                        newY = dragAreaHeight - selectedCell.getHeight();
                    }

                    if (newX < 0) {
                        newX = 0;
                    } else if (newX > dragAreaWidth - selectedCell.getWidth()) {
                        newX = dragAreaWidth - selectedCell.getWidth();
                    }

                    selectedCell.setX(newX);
                    selectedCell.setY(newY);
                    // The reference point moves with every event, so the small deltas add up to
                    // the whole drag.
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    // A drop tests the finger's final screen position against blanks and answered
                    // cells; shown cells cannot receive a letter.
                    if (selectedCell == null) return false;
                    // 检测是否松开到某个格子上
                    float eventX1 = event.getRawX();
                    float eventY1 = event.getRawY();
                    int[] location1 = new int[2];
                    TextView touched1View = null;
                    for (int i = 0; i < cellViews.size(); i++) {
                        TextView textView = cellViews.get(i);
                        if (!(textView.getTag() instanceof CellTag)) continue;
                        CellTag cellTag = (CellTag) textView.getTag();
                        if (cellTag == null || cellTag.status < 1) continue;
                        // 获取单元格在屏幕上的位置
                        textView.getLocationOnScreen(location1);
                        int viewX = location1[0];
                        int viewY = location1[1];
                        int viewWidth = textView.getWidth();
                        int viewHeight = textView.getHeight();
                        if (eventX1 > viewX && eventX1 < viewX + viewWidth && eventY1 > viewY && eventY1 < viewY + viewHeight) {
                            touched1View = textView;
                            break;
                        }
                    }
                    // Every drop onto a cell counts as one attempt, including dropping a letter
                    // back onto a cell it just came from.
                    if (touched1View != null) {
                        CellTag cellTag = (CellTag) touched1View.getTag();
                        if (cellTag == null) return true;
                        // 该格已有字则把原来的字放回选项
                        TextView newView = cellTag.textPair;
                        // If the cell already held a letter, that letter's option reappears and
                        // its drag tile hides, so the replaced letter goes back to the answer
                        // rows.
                        if (newView != null) {
                            CellTag selectCellTag = (CellTag) newView.getTag();
                            selectCellTag.textPair.setVisibility(View.VISIBLE);
                            newView.setVisibility(View.INVISIBLE);
                        }
                        newView = selectedCell;
                        // 关联格子和拖拽控件
                        cellTag.textPair = newView;
                        // The cell takes the drag tile as its pair and status 2 until it is judged
                        // just below.
                        cellTag.status = 2;
                        touched1View.setText(newView.getText());
                        touched1View.setBackgroundResource(R.drawable.shape_gameitem_select);
                        // Both the option and the drag tile are hidden, so the letter shows only
                        // in the cell until it is picked up again or a retry clears it.
                        CellTag reSelectCellTag = (CellTag) selectedCell.getTag();
                        reSelectCellTag.textPair.setVisibility(View.INVISIBLE);//选项隐藏
                        selectedCell.setVisibility(View.INVISIBLE);//拖拽控件隐藏
                        selectedCell = null;  // 清空选择状态

                        CellTag sCellTag = (CellTag) touched1View.getTag();
                        if (sCellTag != null) {
                            // In level mode AppState.attemptTotal also grows, so the accuracy
                            // spans every level played.
                            attemptCount++;
                            if (AppState.currentIndex == -100) {
                                AppState.attemptTotal++;
                            }
                            // 判断是否正确
                            if (touched1View.getText().toString().equals(sCellTag.answer)) {
                                // Judged by comparing the dropped text with the cell's stored
                                // answer; a right cell gets status 3 and a wrong one status 4.
                                activity.playRight();
                                sCellTag.status = 3;
                                touched1View.setBackgroundResource(R.drawable.shape_gameitem_right);
                            } else {
                                activity.playWrong();
                                sCellTag.status = 4;
                                touched1View.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                            }
                            // 统计已作答数和答对数
                            correctCount = 0;
                            // correctCount is recounted from the cells on every drop instead of
                            // incremented, so correcting a wrong cell raises it and overwriting a
                            // right one lowers it; sWsRight counts cells with status 2 or more.
                            int sWsRight = 0;
                            for (TextView textView : cellViews) {
                                CellTag tempTag = (CellTag) textView.getTag();
                                if (tempTag == null || tempTag.status < 2) continue;
                                sWsRight++;
                                if (tempTag.status == 3) correctCount++;
                            }

                            // The level total is baseScore plus the cells right in this round, so
                            // repeated drops on one cell never add to it twice.
                            if (AppState.currentIndex == -100) AppState.correctTotal = baseScore + correctCount;
                            updateStats();

                            // 全部空格都已作答则游戏结束
                            if (sWsRight >= rowFill) {
                                // The round ends once answered cells reach rowFill and fails
                                // unless every blank is right; 7 blanks with 6 right call
                                // gameEnd(true).
                                gameEnd(correctCount < rowFill);
                            }

                        }
                        return true;
                    }
                    // 未落到格子上，放回原处
                    CellTag dragTag = (CellTag) selectedCell.getTag();
                    // Released away from the grid: the option reappears and the drag tile hides,
                    // returning the letter to the answer rows.
                    dragTag.textPair.setVisibility(View.VISIBLE);
                    selectedCell.setVisibility(View.INVISIBLE);
                    selectedCell = null;
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    // 返回原始位置
                    if (selectedCell == null) return false;
                    // A cancelled gesture is handled like a release away from the grid.
                    CellTag sSelectCellTag = (CellTag) selectedCell.getTag();
                    sSelectCellTag.textPair.setVisibility(View.VISIBLE);
                    selectedCell.setVisibility(View.INVISIBLE);
                    selectedCell = null;
                    return true;
                }
            }
            // Other actions, such as extra pointers going down or up, are not consumed.
            return false;
        }
    }
}
