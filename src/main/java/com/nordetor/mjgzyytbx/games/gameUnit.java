/*
 * Lists the current book's game units in a grid plus a continue entry, and starts a game when one
 * is picked. onViewCreated shows a waiting popup, creates an empty units list and sends a signed
 * request with function id 122, the book index and the game mode. onAudioChunk turns each reply
 * row into a TextSpan in that list, refreshes the adapter, fills the continue statistics and
 * dismisses the popup. The adapter and the click listener both read the same units list by
 * position. Each click path writes AppState fields, then picks the link or crossword destination
 * from currentBook.gameMode.
 */
package com.nordetor.mjgzyytbx.games;

import app.phonetic.fragment.PhoneticFragment;
import app.book.model.TextSpan;
import app.state.AppState;
import app.startup.dialog.BeforeMainDialog;
import app.media.ApiRequestTask;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameUnit extends PhoneticFragment {
    public LinearLayout continueLayout;
    public TextView countText;
    public TextView rateText;
    /**
     * Kept from onCreateView because the adapter's getView inflates rows with it, so onCreateView
     * has to run before the grid asks for views.
     */
    public LayoutInflater inflater;
    public ArrayList<TextSpan> units;
    public UnitAdapter adapter;

    /**
     * Reads units directly, so the grid shows whatever the list holds at the last
     * notifyDataSetChanged.
     */
    public class UnitAdapter extends BaseAdapter {
        public class UnitViewHolder {
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
            public FrameLayout lockLayout;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled rows keep their holder in the view tag, so findViewById runs only when a new
         * row is inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            UnitViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_gameunit, viewGroup, false);
                holder = new UnitViewHolder();
                holder.titleView = view.findViewById(R.id.tvTitle);
                holder.rateView = view.findViewById(R.id.tvRate);
                holder.timeView = view.findViewById(R.id.tvTime);
                holder.lockLayout = view.findViewById(R.id.flGameUnit);
                view.setTag(holder);
            }
            else {
                holder = (UnitViewHolder)view.getTag();
            }
            TextSpan item = units.get(i);
            holder.titleView.setText(item.title);
            holder.rateView.setText(item.rate);
            holder.timeView.setText(item.time);
            // progress holds the id from the reply row; an id of 0 or below shows the lock
            // drawable, and so does the -1 used when the id is missing.
            if (item.progress <= 0) {
                holder.lockLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            }
            else {
                // Clearing the foreground matters because a recycled row may still carry the lock
                // from an earlier locked unit.
                holder.lockLayout.setForeground(null);
            }
            return view;
        }
    }
    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            TextSpan item = units.get(i);
            if (item == null) {
                return;
            }
            // This is the same progress <= 0 rule as the lock drawable, so a locked unit shows the
            // dialog instead of starting a game.
            if (item.progress <= 0) {
                BeforeMainDialog dialog = new BeforeMainDialog(activity);
                dialog.show();
            }
            else {
                activity.navigateBackTopLevel();
                // Unit play sets levelIndex to -1 and currentIndex to the unit's position. The
                // continue entry uses 0 and -100 instead.
                AppState.pageCount = units;
                // userName carries the unit's kind as a string, and pageCount receives a reference
                // to this same units list rather than a count.
                AppState.userName = String.valueOf(item.kind);
                AppState.currentIndex = item.position;
                AppState.levelIndex = -1;
                NavController navController;
                // gameMode 0 opens the link game; any other value opens the crossword game.
                if (MainApp.currentBook.gameMode == 0) {
                    navController = activity.navController;
                    navController.navigate(R.id.id_gamelink, null, null);
                }
                else {
                    navController = activity.navController;
                    navController.navigate(R.id.id_gamecross, null, null);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        text = "GameUnit";
        return inflater.inflate(R.layout.fragment_gameunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "单词游戏");
        continueLayout = rootView.findViewById(R.id.llContinue);
        countText = rootView.findViewById(R.id.tvContinueCount);
        rateText = rootView.findViewById(R.id.tvContinueRate);
        // Kept hidden until the reply handler fills its texts and makes it visible.
        continueLayout.setVisibility(View.INVISIBLE);

        // A waiting popup covers the screen until the reply arrives or onPause dismisses it.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popupView);//设置内容
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Replaced with a fresh list on each onViewCreated, so reply rows are appended to an empty
        // list rather than to units from an earlier view.
        units = new ArrayList<>();
        ApiRequestTask startupTask = new ApiRequestTask(activity);
        // The same id 122 is what onAudioChunk checks to pick out this reply.
        String Func1 = String.valueOf(122);
        String gameType = String.valueOf(MainApp.currentBook.gameMode);
        HashMap<String, String> params = AppUtils.createMapOfPairs(
                "funcid", Func1,
                "marketid", "E"
        );
        // Hands the current book index and the game mode string, with the keys bookid and
        // gametype, to the helper that fills the same params map before it is signed.
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, params, "bookid", "gametype", gameType);
        startupTask.addSignedParams(params);
        startupTask.requestType = 1;
        startupTask.url = "https://api.service.example/v3/game/gameunit";
        startupTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        GridView gameUnitView = rootView.findViewById(R.id.gvGameUnit);

        adapter = new UnitAdapter();
        gameUnitView.setAdapter(adapter);
        gameUnitView.setOnItemClickListener(new UnitClickListener());
        // one column per 78dp of width
        gameUnitView.setNumColumns(MainApp.screenWidth / CommonUtils.dpToPx(activity, 78));
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int requestFuncID, String hexIDStr, JSONArray msg, String dataExtra, byte[] data) {

        if(requestFuncID == 122){
            // Both stay 0 when no kind-0 row arrives, so the continue entry then reads zero levels
            // and 0%.
            int level = 0, percent = 0;
            // A null reply adds no units, but the continue entry is still shown and the popup
            // dismissed.
            if(msg != null) {
                for (int i = 0; i < msg.length(); i++) {
                    JSONArray jsonArray = msg.optJSONArray(i);
                    // A missing id falls back to -1, which becomes progress -1 and so marks the
                    // unit locked.
                    int id = jsonArray.optInt(0, -1);
                    int kind = jsonArray.optInt(1, 0);
                    String title = jsonArray.optString(2, "");
                    int rate = jsonArray.optInt(3, 0);
                    int time = jsonArray.optInt(4, 0);
                    // kind 0 carries the overall continue statistics, the others are units
                    if (kind == 0) {
                        level = time;
                        percent = rate;
                    }
                    else {
                        TextSpan textSpan = new TextSpan();
                        textSpan.title = title;
                        if (rate == 0) {
                            textSpan.rate = "--";
                        }
                        else {
                            // Integer division turns a rate of 9550 into "95%", and any nonzero
                            // rate below 100 shows "0%".
                            textSpan.rate = rate / 100 + "%";
                        }
                        if (time == 0) {
                            textSpan.time = "--";
                        }
                        else {
                            // Splits time into quotient and remainder by 60, so 125 shows as 2'5"
                            // with the seconds not zero-padded.
                            textSpan.time = time / 60 + "'" + time % 60 + "\"";
                        }
                        textSpan.progress = id;
                        textSpan.kind = kind;
                        // The index among units only, since kind-0 rows are never added. The click
                        // handler passes it on as currentIndex.
                        textSpan.position = units.size();
                        units.add(textSpan);
                    }
                }
            }

            // Called once after all rows are added, so the grid redraws with the full list.
            adapter.notifyDataSetChanged();

            // update level, rate
            continueLayout.setVisibility(View.VISIBLE);
            // level comes from the time column of the kind-0 row, and percent from its rate
            // column.
            String levelText = "已连过" + level + "关";
            countText.setText(levelText);
            // percent is divided by 100 the same way as the unit rates, so 9550 shows as 95.
            levelText = "总正确率" + percent / 100 + "%";
            rateText.setText(levelText);
            FrameLayout titleLayout = rootView.findViewById(R.id.flContinueTitle);
            // The continue title is locked unless isLoading or skipAd is true, and the click
            // handler below applies the same test.
            if (!MainApp.currentBook.isLoading && !MainApp.skipAd) {
                titleLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            }
            else {
                titleLayout.setForeground(null);
            }
            // Each reply sets a new listener in place of any earlier one, and that listener reads
            // the flags at click time.
            continueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MainApp.currentBook.isLoading && !MainApp.skipAd) {
                        BeforeMainDialog dialog = new BeforeMainDialog(activity);
                        dialog.show();
                    }
                    else {
                        // Unlike unit play, userName becomes "0", the kind of the statistics row,
                        // rather than a unit's own kind.
                        activity.navigateBackTopLevel();
                        // Continue mode starts from level 0 with the unit and session reset, and
                        // currentIndex -100 instead of a unit position.
                        AppState.userName = "0";
                        AppState.currentIndex = -100;
                        AppState.levelIndex = 0;
                        AppState.attemptTotal = 0;
                        AppState.correctTotal = 0;
                        NavController navController;
                        if (MainApp.currentBook.gameMode == 0) {
                            navController = activity.navController;
                            navController.navigate(R.id.id_gamelink, null, null);
                        }
                        else {
                            navController = activity.navController;
                            navController.navigate(R.id.id_gamecross, null, null);
                        }
                    }
                }
            });

            // The null check covers the case where onPause has already dismissed and cleared the
            // popup.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

}
