/*
 * Shows the end-of-study summary for the current unit and fills its rows of stars over time.
 * onViewCreated reads the scores from the unit stored in MainApp.currentBook, picks a pass or fail
 * animation, wires the buttons and starts a ScoreTimer. Each timer tick calls one of the
 * updateStars methods, which light stars for a single threshold; onFinish then applies all
 * thresholds at once. The buttons open unit selection, the home page or the next unit, and a popup
 * menu reopens a chosen word; moving to the next unit rewrites the shared currentUnitIndex and
 * currentUnit. onDestroy sets paused and cancels the timer so that no late callback draws stars.
 */
package com.nordetor.mjgzyytbx.word;

import app.phonetic.fragment.PhoneticFragment;
import app.book.model.BookDetail;
import app.startup.dialog.BeforeMainDialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.GifView;

import java.util.ArrayList;

/**
 * Summary page shown after a unit's word study: shows the scores and reveals the star rows one by one.
 */
public class WordFinish extends PhoneticFragment {

    public Button nextButton;
    public Button selectUnitButton;
    public ImageView readStar1,readStar2,readStar3,readStar4,readStar5;
    public ImageView writeStar1,writeStar2,writeStar3,writeStar4,writeStar5;
    public ImageView useStar1,useStar2,useStar3,useStar4,useStar5;
    public ImageView totalStar1,totalStar2,totalStar3,totalStar4,totalStar5;

    /**
     * Captured once, when the fragment is constructed, so later changes to
     * MainApp.currentBook.currentUnit do not affect this page. wordList is read from it at the
     * same moment, so a null current unit fails during construction.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
    public final ArrayList<BookDetail> wordList=unitInfo.m_wordlist;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        text = "WordFinish";
        return layoutInflater.inflate(R.layout.fragment_wordfinish, viewGroup, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the cancel so that a pending onFinish returns without touching the views.
        paused=true;
        // The timer exists only after onViewCreated has run, hence the null check.
        if (scoreTimer != null) {
            scoreTimer.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo.unitname, "单词学习结束");
        // Sends the study index back to the first word when it has run past the end. For example,
        // with a 20-word list an index of 20 becomes 0, so reopening word study does not start out
        // of range.
        if(unitInfo.StudyingIndex>=wordList.size())
            unitInfo.StudyingIndex=0;
        TextView tvTitle=rootView.findViewById(R.id.tvTitle);
        TextView tvWorden=rootView.findViewById(R.id.tvWorden);
        selectUnitButton=rootView.findViewById(R.id.btPre);
        nextButton=rootView.findViewById(R.id.btNxt);
        TextView tvRightrate=rootView.findViewById(R.id.tvRightrate);
        TextView tvWrongCount=rootView.findViewById(R.id.tvWrongCount);
         readStar1=rootView.findViewById(R.id.ivRead1);
         readStar2=rootView.findViewById(R.id.ivRead2);
         readStar3=rootView.findViewById(R.id.ivRead3);
         readStar4=rootView.findViewById(R.id.ivRead4);
         readStar5=rootView.findViewById(R.id.ivRead5);
         writeStar1=rootView.findViewById(R.id.ivWrite1);
         writeStar2=rootView.findViewById(R.id.ivWrite2);
         writeStar3=rootView.findViewById(R.id.ivWrite3);
         writeStar4=rootView.findViewById(R.id.ivWrite4);
         writeStar5=rootView.findViewById(R.id.ivWrite5);
         useStar1=rootView.findViewById(R.id.ivUse1);
         useStar2=rootView.findViewById(R.id.ivUse2);
         useStar3=rootView.findViewById(R.id.ivUse3);
         useStar4=rootView.findViewById(R.id.ivUse4);
         useStar5=rootView.findViewById(R.id.ivUse5);
         totalStar1=rootView.findViewById(R.id.ivTotal1);
         totalStar2=rootView.findViewById(R.id.ivTotal2);
         totalStar3=rootView.findViewById(R.id.ivTotal3);
         totalStar4=rootView.findViewById(R.id.ivTotal4);
         totalStar5=rootView.findViewById(R.id.ivTotal5);
         GifView ivPass=rootView.findViewById(R.id.ivPass);
        // Strictly greater than 180, the same threshold as the third total star: 70+60+55=185
        // shows the pass animation, and 60+60+60=180 shows fail.
        ivPass.setMovieResource(unitInfo.readscore+unitInfo.writescore+unitInfo.usescore>180?R.drawable.animate_pass:R.drawable.animate_fail);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               activity.navigateBackTopLevel();
                int unitId=unitInfo._id;
                // A unit id of -100 returns to the word book destination; any other id returns to
                // the word list.
                activity.navController.navigate(unitId == -100 ? R.id.id_wordbook : R.id.id_wordlist, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        tvTitle.setText(unitInfo.fullName);
        tvWorden.setText("恭喜完成本单元！");
        tvRightrate.setText(unitInfo.wordrightrate);
        tvWrongCount.setText(String.valueOf(unitInfo.wordwrongcount));
        // With no cached unit list, or when the current unit is the last one, the button offers
        // the home page instead. For example, with 5 units and currentUnitIndex 4, 4 >= 4 gives
        // "返回首页".
        if(MainApp.currentBook.unitListCache==null || MainApp.currentBook.currentUnitIndex>=MainApp.currentBook.unitListCache.size()-1){
            nextButton.setText("返回首页");
        }else{
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("下一单元");
        }
        selectUnitButton.setVisibility(View.VISIBLE);
        selectUnitButton.setText("选择单元");
        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // the stored fields.
        final NavigationClickListener navigationListener=new NavigationClickListener();
        selectUnitButton.setOnClickListener(navigationListener);
        nextButton.setOnClickListener(navigationListener);

        // Reset before starting so the first tick reaches case 1 of the switch in onTick.
        tickCount=0;
        // Ticks arrive about every 800 ms over 4.2 s, which is enough for the five cases in
        // onTick. Ticks beyond the fifth match no case.
        scoreTimer=new ScoreTimer(4200, 800);
        scoreTimer.start();
    }
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (wordList == null) {
                return;
            }
            activity.navigateBackTopLevel();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            int size = wordList.size();
            // item ids are 1-based word positions
            for (int i = 0; i < size; i++) {
                BookDetail info = wordList.get(i);
                // Group 0 with order i keeps the menu in word-list order.
                menu.add(0, i + 1, i, info.word);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.navigateBackTopLevel();
                    // Converts the 1-based item id back to a list index, so the third word (id 3)
                    // sets StudyingIndex to 2 before the word page opens.
                    unitInfo.StudyingIndex = item.getItemId() - 1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                    return true;
                }
            });
            popup.show();
        }
    }
    public class NavigationClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {

            if ( view == selectUnitButton){
                activity.navigateBackTopLevel();
                if (!selectUnitButton.getText().equals("返回首页"))
                activity.navController.navigate(R.id.id_wordunit,null,null);
                else
                    activity.navController.navigate(R.id.id_home,null,null);
            }else if(view == nextButton) {
                if (nextButton.getText().equals("下一单元")) {
                    // Repeats the bounds check from onViewCreated so that get(currentUnitIndex +
                    // 1) stays within the cached list.
                    if (MainApp.currentBook.unitListCache==null || MainApp.currentBook.currentUnitIndex>=MainApp.currentBook.unitListCache.size()-1){
                        return;
                    }
                    final BookInfo.UnitInfo info = MainApp.currentBook.unitListCache.get(MainApp.currentBook.currentUnitIndex + 1);
                    if (info == null)
                        return;

                    // A next unit with userType of zero or below opens the dialog and leaves the
                    // shared book state unchanged.
                    if (info.userType <= 0) {
                        new BeforeMainDialog(activity).show();
                        return;
                    }
                    activity.navigateBackTopLevel();
                    // The index and the unit are advanced together before navigating, so the word
                    // list opens on the next unit. This fragment's unitInfo still refers to the
                    // finished unit.
                    MainApp.currentBook.currentUnitIndex += 1;
                    MainApp.currentBook.currentUnit = info;
                    activity.navController.navigate(R.id.id_wordlist, null, null);
                } else if(nextButton.getText().equals("返回首页")){
                    activity.navController.navigate(R.id.id_home,null,null);
                }
            }

            }

    }

    /**
     * Shared between onViewCreated, which creates and starts the timer, and onDestroy, which
     * cancels it.
     */
    public ScoreTimer scoreTimer;
    /**
     * Counts only the ticks that passed the guard in onTick and selects which threshold row to
     * reveal.
     */
    public int tickCount;
    // Reveals one row of stars per tick, and all of them when it finishes.
    public class ScoreTimer extends CountDownTimer {
        public ScoreTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // A skipped tick is not counted, so the next accepted tick reveals the same row
            // instead of jumping ahead.
            if (activity.isFinishing() || readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null) {
                return;
            }
            tickCount++;
            // Ticks 1 to 5 map to thresholds 30, 50, 60, 80 and 90, one star column per tick, each
            // with a sound.
            switch (tickCount){
                case 1:
                    updateStars30(WordFinish.this, true);
                    break;
                case 2:
                    updateStars50(WordFinish.this, true);
                    break;
                case 3:
                    updateStars60(WordFinish.this, true);
                    break;
                case 4:
                    updateStars80(WordFinish.this, true);
                    break;
                case 5:
                    updateStars90(WordFinish.this, true);
                    break;
            }
        }

        @Override
        public void onFinish() {
            if (paused)
                return;
            if (activity.isFinishing() || readStar1 == null || writeStar1 == null || useStar1 == null || totalStar1 == null) {
                return;
            }
            // Re-applies every threshold without sound. Setting level 1 again on a star that is
            // already lit changes nothing, so rows missed by skipped or late ticks catch up
            // silently.
            updateStars30(WordFinish.this, false);
            updateStars50(WordFinish.this, false);
            updateStars60(WordFinish.this, false);
            updateStars80(WordFinish.this, false);
            updateStars90(WordFinish.this, false);
        }
    }

    /**
     * Each skill score above 30 lights that skill's first star, and a sum above 90 lights the
     * first total star. For example, read 40, write 25 and use 35 light the read and use stars,
     * and the sum of 100 lights the total star. A score of exactly 30 earns nothing.
     */
    public static void updateStars30(WordFinish finish, boolean isPlayStarSound){
        if ( finish.unitInfo.readscore>30) {
           finish.readStar1.setImageLevel(1);
        }
        if ( finish.unitInfo.writescore>30) {
           finish.writeStar1.setImageLevel(1);
        }
        if ( finish.unitInfo.usescore>30) {
           finish.useStar1.setImageLevel(1);
        }
        if ( finish.unitInfo.readscore+finish.unitInfo.writescore+finish.unitInfo.usescore>90) {
           finish.totalStar1.setImageLevel(1);
        }
        // The sound plays at most once per call, and only when some single skill clears the
        // threshold; a total star alone stays silent.
        if(isPlayStarSound && (finish.unitInfo.readscore>30 || finish.unitInfo.writescore>30 || finish.unitInfo.usescore>30)){
            finish.activity.playSuccess();
        }
    }
    /**
     * Second star column: each skill above 50, and the sum above 150.
     */
    public static void updateStars50(WordFinish finish, boolean isPlayStarSound){
        if ( finish.unitInfo.readscore>50) {
            finish.readStar2.setImageLevel(1);
        }
        if ( finish.unitInfo.writescore>50) {
            finish.writeStar2.setImageLevel(1);
        }
        if ( finish.unitInfo.usescore>50) {
            finish.useStar2.setImageLevel(1);
        }
        if ( finish.unitInfo.readscore+finish.unitInfo.writescore+finish.unitInfo.usescore>150) {
            finish.totalStar2.setImageLevel(1);
        }
        if(isPlayStarSound && (finish.unitInfo.readscore>50 || finish.unitInfo.writescore>50 || finish.unitInfo.usescore>50)){
            finish.activity.playSuccess();
        }
    }
    /**
     * Third star column: each skill above 60, and the sum above 180, the same cut as the pass
     * animation.
     */
    public static void updateStars60(WordFinish finish, boolean isPlayStarSound){
        if ( finish.unitInfo.readscore>60) {
            finish.readStar3.setImageLevel(1);
        }
        if ( finish.unitInfo.writescore>60) {
            finish.writeStar3.setImageLevel(1);
        }
        if ( finish.unitInfo.usescore>60) {
            finish.useStar3.setImageLevel(1);
        }
        if ( finish.unitInfo.readscore+finish.unitInfo.writescore+finish.unitInfo.usescore>180) {
            finish.totalStar3.setImageLevel(1);
        }
        if(isPlayStarSound && (finish.unitInfo.readscore>60 || finish.unitInfo.writescore>60 || finish.unitInfo.usescore>60)){
            finish.activity.playSuccess();
        }
    }
    /**
     * Fourth star column: each skill above 80, and the sum above 240. For example, 85, 82 and 70
     * light the read and write stars, while the sum of 237 leaves the total star dark.
     */
    public static void updateStars80(WordFinish finish, boolean isPlayStarSound){
        if ( finish.unitInfo.readscore>80) {
            finish.readStar4.setImageLevel(1);
        }
        if ( finish.unitInfo.writescore>80) {
            finish.writeStar4.setImageLevel(1);
        }
        if ( finish.unitInfo.usescore>80) {
            finish.useStar4.setImageLevel(1);
        }
        if ( finish.unitInfo.readscore+finish.unitInfo.writescore+finish.unitInfo.usescore>240) {
            finish.totalStar4.setImageLevel(1);
        }
        if(isPlayStarSound && (finish.unitInfo.readscore>80 || finish.unitInfo.writescore>80 || finish.unitInfo.usescore>80)){
            finish.activity.playSuccess();
        }
    }
    /**
     * Fifth star column: each skill above 90, and the sum above 270. With 95, 92 and 85 the sum of
     * 272 lights the fifth total star even though use reaches only four stars.
     */
    public static void updateStars90(WordFinish finish, boolean isPlayStarSound){
        if ( finish.unitInfo.readscore>90) {
            finish.readStar5.setImageLevel(1);
        }
        if ( finish.unitInfo.writescore>90) {
            finish.writeStar5.setImageLevel(1);
        }
        if ( finish.unitInfo.usescore>90) {
            finish.useStar5.setImageLevel(1);
        }
        if ( finish.unitInfo.readscore+finish.unitInfo.writescore+finish.unitInfo.usescore>270) {
            finish.totalStar5.setImageLevel(1);
        }
        if(isPlayStarSound && (finish.unitInfo.readscore>90 || finish.unitInfo.writescore>90 || finish.unitInfo.usescore>90)){
            finish.activity.playSuccess();
        }
    }
}
