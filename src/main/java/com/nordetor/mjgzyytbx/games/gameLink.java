/*
 * Runs a word-matching board. resetGame shows a waiting popup and requests word pairs,
 * onAudioChunk turns each pair into two shuffled tiles laid out four per row, and
 * TileTouchListener handles a first pick and then a second one. Two tiles match when both texts
 * agree: matched tiles play a bomb animation through refreshTile and vanish, while mismatches
 * flash for 500 ms and revert. A CountDownTimer started on the first touch either counts elapsed
 * time or, in challenge mode, counts down a level limit, and updateStatus redraws the time and
 * rate labels from the shared counters. finishGame stops the timer, submits the result and shows
 * the finish dialog.
 */
package com.nordetor.mjgzyytbx.games;

import app.dialog.GameFinishDialog;
import app.media.ApiRequestTask;
import app.media.FrameAnimationDrawable;
import app.media.ResourceTables;
import app.core.ui.click.GameLinkHandler;
import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;

public class gameLink extends PhoneticFragment {
    public static final int ZERO_VALUE = 0;
    public LinearLayout tileContainer;
    public TextView timeText;
    public TextView rateText;
    public LinearLayout gameLayout;
    /**
     * Created lazily on the first press of a board and set back to null wherever it is cancelled,
     * so a null timer means the clock has not started yet.
     */
    public CountDownTimer timer;
    /**
     * Holds elapsed time in normal play but the remaining time in challenge mode; a value of 0
     * makes updateStatus show the placeholder dashes.
     */
    public long elapsedMillis;
    /**
     * Counts this board only: each second pick of a different tile adds one attempt, and a match
     * also adds one to matchCount.
     */
    public int attemptCount;
    public int matchCount;
    /**
     * Number of word pairs loaded, so the board has twice this many tiles; finishGame runs once
     * matchCount reaches it.
     */
    public int pairCount;
    public ArrayList<Tile> tiles;
    /**
     * The tile chosen as first pick (state 2), or null when no pick is open.
     */
    public Tile firstTile;
    /**
     * Six frames loaded in onViewCreated and shared by the explosion animation of every tile.
     */
    public ArrayList<Drawable> bombFrames;

    /**
     * One board cell. Its state runs 0 idle, 1 pressed, 2 selected as first pick, 3 exploding
     * after a match, 4 flashing wrong and 5 gone, as drawn by refreshTile.
     */
    public static class Tile {
        public LinearLayout tileView;
        public String firstText;
        public String secondText;
        public int state;
        /**
         * Set while the 500 ms revert from state 4 is posted, so refreshTile posts that revert
         * only once.
         */
        public boolean wrongPending;
        /**
         * Both tiles of a pair hold the same two texts; this flag picks which of the two the cell
         * shows.
         */
        public boolean showFirst;
        /**
         * Non-null only while the match animation runs; the animation's finish callback sets it
         * back to null.
         */
        public FrameAnimationDrawable bombAnimation;

        public Tile() {
            this.wrongPending = false;
            this.bombAnimation = null;
        }
    }

    /**
     * Static, so timer and touch callbacks can end the game by passing in the owning fragment;
     * timeout is true only from the challenge countdown's onFinish.
     */
    public static void finishGame(gameLink game, boolean timeout) {
        BaseActivity baseActivity = game.activity;
        if (timeout) {
            // On timeout the fail sound is rewound to the start before playing, and only when
            // sound is enabled in settings.
            MediaPlayer mediaPlayer = baseActivity.failPlayer;
            if (mediaPlayer != null && MainApp.settings.soundOn) {
                mediaPlayer.seekTo(0);
                baseActivity.failPlayer.start();
            }
        } else {
            baseActivity.playSuccess();
        }
        // Cancelling stops further ticks, so the labels keep their final values while the dialog
        // is open.
        if (game.timer != null) {
            game.timer.cancel();
            game.timer = null;
        }
        String strTime;
        String strCorrect;
        // In challenge mode the rate comes from the run totals, and the time field carries the
        // level reached, e.g. levelIndex 2 sends 3.
        if (AppState.currentIndex == -100) {
            strCorrect = AppState.attemptTotal != 0 ? String.valueOf(Math.round(AppState.correctTotal * 10000.0d / AppState.attemptTotal)) : "0";
            strTime = String.valueOf(AppState.levelIndex + 1);
        } else {
            if (game.attemptCount == 0) {
                strCorrect = "0";
            } else {
                // The rate is scaled by 10000 and rounded, so 3 matches in 4 attempts sends 7500;
                // no attempts sends 0.
                strCorrect = String.valueOf(Math.round(game.matchCount * 10000.0d / game.attemptCount));
            }
            if (game.elapsedMillis != 0) {
                // Elapsed time is sent in whole seconds, rounded, so 75500 ms sends 76.
                strTime = String.valueOf(Math.round(((double) game.elapsedMillis) / 1000.0d));
            } else {
                strTime = "0";
            }
        }
        new ApiRequestTask(game.activity).submitGameResult(String.valueOf(124), AppState.userName, strTime, strCorrect, String.valueOf(MainApp.currentBook.gameMode));
        int bResult;
        String strInfo;
        if (AppState.currentIndex == -100) {
            // In challenge mode the result flag is -1 on timeout and 1 on clearing the board;
            // otherwise it is 1 while currentIndex is below the last index of pageCount and 0 at
            // the last one.
            bResult = timeout ? -1 : 1;
            strInfo = AppUtils.startBuilder("您一共连过了").append(AppState.levelIndex + 1).append("关!").toString();
        } else {
            bResult = AppState.currentIndex < AppState.pageCount.size() - 1 ? 1 : 0;
            // Outside challenge mode the dialog repeats the current text of the time label.
            strInfo = game.timeText.getText().toString();
        }
        new GameFinishDialog(game.activity, strInfo, game.rateText.getText().toString(), bResult, new GameLinkHandler(game)).show();
    }

    /**
     * One instance is shared by every cell of a board. It reads the Tile from the view tag and the
     * label from the cell's first child, so both must be set up as onAudioChunk sets them.
     */
    public class TileTouchListener implements View.OnTouchListener {
        public TileTouchListener() {
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent ev) {
            Tile tile = (Tile) v.getTag();
            final TextView tv = (TextView) ((LinearLayout) v).getChildAt(0);
            // ACTION_DOWN presses an idle tile or the open first pick; the first press of a board
            // also starts the timer.
            if (ev.getAction() == 0) {
                if (tile.state == 0 || tile.state == 2) {
                    if (gameLink.this.timer == null) {
                        if (AppState.currentIndex == -100) {
                            // Challenge mode: the time limit shrinks with every level
                            final int totalLeft = (int) (((double) (MainApp.currentBook.totalWords * 1000)) * Math.pow(((double) MainApp.currentBook.passRate2) / 100.0d, (double) AppState.levelIndex));
                            gameLink.this.timer = new CountDownTimer((long) totalLeft, 77) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (!gameLink.this.activity.isFinishing()) {
                                        // Here elapsedMillis holds the time remaining; values
                                        // outside 1 to the limit are stored as 0 so the label
                                        // shows dashes.
                                        gameLink.this.elapsedMillis = millisUntilFinished;
                                        if (millisUntilFinished <= 0 || millisUntilFinished > ((long) totalLeft)) {
                                            gameLink.this.elapsedMillis = 0;
                                        }
                                        gameLink.this.updateStatus();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    // Clearing to 0 before finishGame makes the time label show
                                    // dashes at timeout.
                                    gameLink.this.elapsedMillis = 0;
                                    gameLink.this.updateStatus();
                                    gameLink.finishGame(gameLink.this, true);
                                }
                            };
                        } else {
                            // Normal play counts up against a 24-hour countdown (86400000 ms),
                            // taking elapsed time as the difference; onFinish does nothing if that
                            // limit is ever reached.
                            gameLink.this.timer = new CountDownTimer(86400000, 77) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (!gameLink.this.activity.isFinishing()) {
                                        gameLink.this.elapsedMillis = 86400000 - millisUntilFinished;
                                        if (gameLink.this.elapsedMillis <= 0 || gameLink.this.elapsedMillis > 86400000) {
                                            gameLink.this.elapsedMillis = 0;
                                        }
                                        gameLink.this.updateStatus();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                }
                            };
                        }
                        gameLink.this.timer.start();
                    }
                    // Pressing clears wrongPending. A tile in state 4 never gets here, because
                    // only states 0 and 2 are accepted.
                    tile.wrongPending = false;
                    tile.state = 1;
                    tv.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
                return true;
            } else if (ev.getAction() == 3 && tile.state == 1) {
                tile.state = gameLink.this.firstTile == tile ? 2 : 0;
                gameLink.this.refreshTile(v);
                return true;
            } else if (ev.getAction() != 1 || tile.state != 1) {
                return false;
            } else {
                // The first release opens a pick, and releasing the same tile again closes it.
                if (gameLink.this.firstTile == null) {
                    tile.state = 2;
                    gameLink.this.firstTile = tile;
                    gameLink.this.refreshTile(v);
                    return true;
                } else if (gameLink.this.firstTile == tile) {
                    tile.state = 0;
                    gameLink.this.firstTile = null;
                    gameLink.this.refreshTile(v);
                    return true;
                } else {
                    // A match needs both texts equal, so any two tiles built from identical pairs
                    // also match; the two tiles of a pair differ only in showFirst.
                    if (gameLink.this.firstTile.firstText.equals(tile.firstText) && gameLink.this.firstTile.secondText.equals(tile.secondText)) {
                        gameLink.this.attemptCount++;
                        gameLink.this.matchCount++;
                        if (AppState.currentIndex == -100) {
                            // Challenge counters live in AppState and are not reset in
                            // resetGame, so the rate covers every level of the run.
                            AppState.attemptTotal++;
                            AppState.correctTotal++;
                        }
                        gameLink.this.firstTile.state = 3;
                        gameLink.this.refreshTile(gameLink.this.firstTile.tileView);
                        // Matched tiles lose the listener, so they cannot be picked again during
                        // or after the explosion.
                        gameLink.this.firstTile.tileView.setOnTouchListener(null);
                        tile.state = 3;
                        gameLink.this.refreshTile(v);
                        v.setOnTouchListener(null);
                        gameLink.this.firstTile = null;
                        gameLink.this.updateStatus();
                        // The last match ends the game, where the success sound plays instead of
                        // playRight.
                        if (gameLink.this.matchCount >= gameLink.this.pairCount) {
                            gameLink.finishGame(gameLink.this, false);
                        } else {
                            gameLink.this.activity.playRight();
                        }
                    } else {
                        // A mismatch costs an attempt and sends both tiles to state 4, where they
                        // ignore presses until refreshTile reverts them after 500 ms. The pick is
                        // cleared at once, so a new pick can start.
                        gameLink.this.attemptCount++;
                        if (AppState.currentIndex == -100) {
                            AppState.attemptTotal++;
                        }
                        gameLink.this.firstTile.state = 4;
                        gameLink.this.refreshTile(gameLink.this.firstTile.tileView);
                        tile.state = 4;
                        gameLink.this.refreshTile(v);
                        gameLink.this.firstTile = null;
                        gameLink.this.updateStatus();
                        gameLink.this.activity.playWrong();
                    }
                    return true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "GameLink";
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    /**
     * Must run after onViewCreated has bound tileContainer, gameLayout and the labels. The board
     * itself is built later, when the response reaches onAudioChunk.
     */
    public final void resetGame() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        System.gc();
        // Old cells are removed before the new request, so a replay starts from an empty board.
        this.tileContainer.removeAllViews();
        // A centred, wrap-content waiting popup stays up until onAudioChunk dismisses it after
        // building the board.
        this.popupWindow = new PopupWindow();
        this.popupWindow.setHeight(-2);
        this.popupWindow.setWidth(-2);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setContentView(View.inflate(getContext(), R.layout.popwindow_waiting, null));
        this.popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), 17, 0, 0);
        this.timer = null;
        this.firstTile = null;
        // A fresh list is needed before the request goes out, because onAudioChunk appends the new
        // tiles to it.
        this.tiles = new ArrayList<>();
        ApiRequestTask httpRequest = new ApiRequestTask(this.activity);
        String strF = String.valueOf(123);
        String strU = AppState.userName;
        String strLevel = String.valueOf(AppState.levelIndex);
        HashMap paramsMap = AppUtils.createMap("funcid", strF);
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, paramsMap, "bookid", "unitid", strU);
        paramsMap.put("index", strLevel);
        httpRequest.addSignedParams(paramsMap);
        httpRequest.requestType = 1;
        httpRequest.url = "https://service.example/v3/game/gamelink";
        httpRequest.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
        // A random entry of iconIds becomes the board background on each reset.
        int rand = new Random().nextInt(ResourceTables.iconIds.length);
        this.gameLayout.setBackgroundResource(ResourceTables.iconIds[rand]);
        // The per-board counters reset here, but the challenge totals in AppState are left alone.
        this.elapsedMillis = 0;
        this.attemptCount = 0;
        this.matchCount = 0;
        this.pairCount = 0;
        updateStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer here stops ticks from updating the labels of a view that is gone.
        this.destroyed = true;
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        System.gc();
    }

    // Builds the board from the word pairs returned for request 123
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onAudioChunk(int audioSequence, String decryptedText, JSONArray jsonArray, String audioBase64, byte[] audioBytes) {
        // Responses with any other sequence number are ignored.
        if (audioSequence == 123) {
            // Each entry is a two-item array, and missing items become empty strings. With a null
            // array the code still shuffles and dismisses the popup, leaving an empty board with
            // pairCount 0.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray jsonArr = jsonArray.optJSONArray(i);
                    final String aStr = jsonArr.optString(0, "");
                    final String bStr = jsonArr.optString(1, "");
                    Tile tile = new Tile();
                    tile.firstText = aStr;
                    tile.secondText = bStr;
                    tile.state = 0;
                    tile.showFirst = true;
                    this.tiles.add(tile);
                    Tile tile2 = new Tile();
                    tile2.firstText = aStr;
                    tile2.secondText = bStr;
                    tile2.state = 0;
                    tile2.showFirst = false;
                    this.tiles.add(tile2);
                    // pairCount grows by one for each entry while two tiles are added, one showing
                    // each text.
                    this.pairCount++;
                }
            }
            // Shuffling spreads the two tiles of each pair across the grid.
            Collections.shuffle(this.tiles);
            TileTouchListener touchListener = new TileTouchListener();
            int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
            int size = this.tiles.size();
            LinearLayout rowLayout = null;
            for (int i = 0; i < size; i++) {
                Tile tile3 = this.tiles.get(i);
                // A new horizontal row starts at every fourth tile, e.g. 10 tiles give rows of 4,
                // 4 and 2.
                if (i % 4 == 0) {
                    rowLayout = new LinearLayout(this.activity);
                    rowLayout.setOrientation(0);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    this.tileContainer.addView(rowLayout);
                }
                LinearLayout cellLayout = new LinearLayout(this.activity);
                cellLayout.setOrientation(0);
                // Zero width with weight 1 splits each row evenly among its cells.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                cellParams.setMargins(margin, margin, margin, margin);
                cellParams.gravity = 17;
                cellLayout.setGravity(17);
                cellLayout.setPadding(margin, margin, margin, margin);
                cellLayout.setLayoutParams(cellParams);
                TextView tv = new TextView(this.activity);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
                tvParams.gravity = 17;
                tv.setGravity(17);
                tv.setBackgroundResource(R.drawable.shape_gameitem_default);
                tv.setTextColor(-1);
                tv.setTypeface(Typeface.defaultFromStyle(1));
                tv.setLayoutParams(tvParams);
                cellLayout.addView(tv);
                rowLayout.addView(cellLayout);
                // The tag links the cell to its Tile for the listener and refreshTile, and
                // tileView links back so the first pick can be redrawn.
                cellLayout.setTag(tile3);
                tile3.tileView = cellLayout;
                cellLayout.setOnTouchListener(touchListener);
                refreshTile(cellLayout);
            }
            if (rowLayout != null) {
                // Fill the last row so its cells keep the same width
                int padCount = 4 - rowLayout.getChildCount();
                // With 10 tiles the last row has 2 cells, so 2 weighted Spaces are added.
                for (int i = 0; i < padCount; i++) {
                    Space s = new Space(this.activity);
                    LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    sParams.setMargins(margin, margin, margin, margin);
                    s.setLayoutParams(sParams);
                    rowLayout.addView(s);
                }
            }
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    /**
     * Challenge mode shows the rate for the whole run from AppState; otherwise the rate covers
     * this board, e.g. 3 of 4 shows 75.00%. With no attempts the label keeps the dashes.
     */
    public final void updateStatus() {
        String rateStr = "正确率  --";
        if (AppState.currentIndex == -100) {
            if (AppState.attemptTotal != 0) {
                rateStr = AppUtils.startBuilder("正确率  ").append(new DecimalFormat("0.00%").format((((double) AppState.correctTotal) * 1.0d) / ((double) AppState.attemptTotal))).toString();
            }
        } else if (this.attemptCount != 0) {
            rateStr = AppUtils.startBuilder("正确率  ").append(new DecimalFormat("0.00%").format((((double) this.matchCount) * 1.0d) / ((double) this.attemptCount))).toString();
        }
        this.rateText.setText(rateStr);
        // Challenge mode labels the time with the level number and the time remaining; normal play
        // labels elapsed time.
        String prefixStr = AppState.currentIndex == -100 ? AppUtils.startBuilder("第").append(AppState.levelIndex + 1).append("关  剩下").toString() : "用时";
        // The time shows whole minutes, then seconds to the millisecond, e.g. 75500 ms gives
        // 1:15.500.
        String timeStr = this.elapsedMillis == 0 ? AppUtils.concatTwo(prefixStr, "  --") : prefixStr + "  " + (this.elapsedMillis / 60000) + ":" + new DecimalFormat("00.000").format((((double) (this.elapsedMillis % 60000)) * 1.0d) / 1000.0d);
        this.timeText.setText(timeStr);
    }

    /**
     * Redraws one cell from its Tile. The view must still carry a Tile tag, which state 5 removes.
     */
    public final void refreshTile(View view) {
        final Tile tile = (Tile) view.getTag();
        final LinearLayout tileLayout = (LinearLayout) view;
        final TextView tv = (TextView) tileLayout.getChildAt(0);
        tv.setText(tile.showFirst ? tile.firstText : tile.secondText);
        if (tile.state == 0) {
            tv.setBackgroundResource(R.drawable.shape_gameitem_default);
        } else if (tile.state == 1) {
            tv.setBackgroundResource(R.drawable.shape_gameitem_press);
        } else if (tile.state == 2) {
            tv.setBackgroundResource(R.drawable.shape_gameitem_select);
        } else if (tile.state == 3) {
            tv.setText("");
            // The animation is built once per tile, so a second refresh in state 3 leaves the
            // running one alone.
            if (tile.bombAnimation == null) {
                tile.bombAnimation = new FrameAnimationDrawable(new FrameAnimationDrawable.AnimationListener() {

                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onFinished() {
                        tile.bombAnimation = null;
                        tile.state = 5;
                        gameLink.this.refreshTile(tileLayout);
                    }
                });
                Iterator<Drawable> it = this.bombFrames.iterator();
                while (it.hasNext()) {
                    tile.bombAnimation.addFrame(it.next(), 80);
                }
                // Six frames of 80 ms give a 480 ms explosion.
                tile.bombAnimation.setFrameDuration(this.bombFrames.size() * 80);
                tv.setBackground(tile.bombAnimation);
                tile.bombAnimation.start();
            }
        } else if (tile.state == 4) {
            tv.setBackgroundResource(R.drawable.shape_gameitem_wrong);
            // wrongPending keeps repeated refreshes from posting more than one revert.
            if (!tile.wrongPending) {
                tile.wrongPending = true;
                // After 500 ms the tile returns to idle and can be pressed again.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        tile.state = 0;
                        tile.wrongPending = false;
                        gameLink.this.refreshTile(tileLayout);
                    }
                }, 500);
            }
        } else if (tile.state == 5) {
            tv.setText("");
            tv.setBackground(null);
            tv.setBackgroundResource(R.drawable.shape_gameitem_disapear);
            // Clearing the tag and tileView detaches the matched tile from its cell, which stays
            // in the row to hold the grid shape.
            view.setTag(null);
            tile.tileView = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitles("单词游戏", "单词连连看");
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gameLink.this.activity.playClick();
                gameLink.this.activity.navController.navigate(R.id.id_gameunit, null, null);
            }
        });
        this.tileContainer = (LinearLayout) this.rootView.findViewById(R.id.llLinkItem);
        this.timeText = (TextView) this.rootView.findViewById(R.id.tvTimes);
        this.rateText = (TextView) this.rootView.findViewById(R.id.tvRate);
        this.gameLayout = (LinearLayout) this.rootView.findViewById(R.id.llGameLink);
        // The frames must be loaded before resetGame, since refreshTile reads them when a match
        // explodes.
        this.bombFrames = new ArrayList<>();
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        this.bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));
        // Starting a board here means each new view requests a fresh set of pairs.
        resetGame();
    }
}
