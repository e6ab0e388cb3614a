/*
 * Shows the graded result sheet for the current unit's exercise list. onViewCreated draws one
 * colored circle per item in rows of five, totals the scores and shows a 0–100 score, a right rate
 * and a randomly chosen animation. The same method posts unsent items and the unit result to the
 * server. Tapping a circle, choosing an entry in the popup menu or pressing retry sets
 * unitInfo.StudyingIndex and goes through navigateToExercise to the screen for that item's type.
 * All of this reads and changes one shared unitInfo object: the fragment marks it finished and
 * clears dataupdated, and those flags decide whether a later visit sends anything again.
 */
package com.nordetor.mjgzyytbx.exercise;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.mjview.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.media.ResourceTables;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

//测试成绩单


public class exerFinish  extends PhoneticFragment {
    /**
     * Read once when the fragment is constructed, so a later change to
     * MainApp.currentBook.currentUnit does not reach this instance; the scoring code and every
     * listener work on this same object.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.currentBook.currentUnit;
    /**
     * Kept as fields so NavButtonClickListener can tell which button was clicked by comparing the
     * view with them.
     */
    public Button nextButton,prevButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        text="ExerFinish";
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_exerfinish, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An _id of -400 picks a different title here, and the same check picks the navigation
        // targets in the early return, the back icon and the prev button.
        activity.setTitles(unitInfo._id==-400?"错题本":"同步练习", "测验结果");

        // Returning early keeps the loop and the averages below, which divide by the item count,
        // from running when there are no items.
        if(unitInfo.m_exerlist == null || unitInfo.m_exerlist.size()<=0){
            if(unitInfo._id==-400)
                activity.navController.navigate(R.id.id_home,null,null);
            else
                activity.navController.navigate(R.id.id_exerciseunit,null,null);
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvTextpro = rootView.findViewById(R.id.tvWorden);
        prevButton =rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        TextView tvScore = rootView.findViewById(R.id.tvScore);
        TextView tvRight = rootView.findViewById(R.id.tvRightrate);
        LinearLayout layout = rootView.findViewById(R.id.llResult);

        tvTitle.setText(unitInfo.fullName);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();
                NavController ctr=activity.navController;
                if(unitInfo._id==-400)
                    ctr.navigate(R.id.id_exerbook,null,null);
                else
                    ctr.navigate(R.id.id_exerstart,null,null);
            }
        });
        View viewone = rootView.findViewById(R.id.ivMenu);
        viewone.setOnClickListener(new ExerMenuClickListener());
        tvTextpro.setText("成绩单");

        // These hold the current row and its label across iterations; index 0 always starts a row,
        // so both are set before their first use.
        LinearLayout layout0 = null;
        TextView tvLable = null;
        int itemTotal = unitInfo.m_exerlist.size();
        int sumScore = 0;
        int exRight = 0;
        int itemWdh = getResources().getDimensionPixelSize(R.dimen.App_size_dp32);
        int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        if(itemTotal > 0 ) {
            ExerItemClickListener listenerItem = new ExerItemClickListener();
            for ( int itemIdx=0; itemIdx<itemTotal; itemIdx++) {
                // Every fifth item opens a new block: a horizontal row, a 1dp gray divider under
                // it, and a label giving the question range.
                if(itemIdx%5 == 0) {
                    layout0 = new LinearLayout(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    layout0.setLayoutParams(lp);
                    layout0.setOrientation(LinearLayout.HORIZONTAL);
                    layout0.setGravity(Gravity.CENTER);
                    int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layout0.setPadding(space, space, space, space);
                    layout0.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));
                    layout.addView(layout0);

                    //横线
                    View lineView = new View(activity);
                    space = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, space);
                    space = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    lp.setMargins(space,0,space,0);
                    lineView.setLayoutParams(lp);
                    lineView.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    layout.addView(lineView);

                    // Adding 100 and dropping the first digit pads the number to two digits:
                    // itemIdx 5 gives 106, so the label reads "06到10题：". The padding relies on the
                    // sum having exactly three digits.
                    int qnoStart = itemIdx/5*5+100+1;
                    String strTitle = String.valueOf(qnoStart).substring(1)
                            +"到"+String.valueOf(qnoStart+4).substring(1)+"题：";
                    tvLable = new TextView(activity);
                    space = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(space,space,space,space);
                    tvLable.setLayoutParams(lp);
                    tvLable.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    tvLable.setText(strTitle);
                    tvLable.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    layout0.addView(tvLable);

                }
                TextView tvItem = new TextView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWdh,itemWdh);
                lp.setMargins(margin,margin,margin,margin);
                tvItem.setLayoutParams(lp);
                tvItem.setTextColor(getResources().getColor(R.color.colorAndroidText));
                ReadingRecord item = unitInfo.m_exerlist.get(itemIdx);
                // A negative score marks an unanswered item and counts as 0 toward the sum.
                sumScore += Math.max(item.score, 0);
                int resId = R.drawable.shape_oval_gray;
                // Below 0 stays gray, 3 or more is drawn as right and counted in exRight, and 0 to
                // 2 is drawn as wrong.
                if (item.score >= 0) {
                    if(item.score >= 3) {
                        resId = R.drawable.shape_oval_right;
                        exRight++;
                    }
                    else resId = R.drawable.shape_oval_wrong;
                }
                tvItem.setBackgroundResource(resId);
                // The tag carries the item's index, which ExerItemClickListener reads back.
                tvItem.setTag(itemIdx);
                tvItem.setOnClickListener(listenerItem);
                layout0.addView(tvItem);

                //提交服务器
                if(unitInfo._id > 0 && unitInfo.m_Exerstate != 1 && !item.answered){
                    ApiRequestTask apiTask = new ApiRequestTask(activity);
                    String strIdx = String.valueOf(itemIdx);
                    String strChoice = String.valueOf(item.id);
                    String strScore = String.valueOf(item.score);
                    String strTimeUsed = String.valueOf(item.timeSpent);
                    String strQuestion =  item.status;
                    String strTime = "130";
                    apiTask.submitExercise(strTime, strIdx, strChoice, strScore, strTimeUsed, strQuestion);
                    item.answered = true;
                }
                // The last row can be short, so its label is rewritten to end at the real last
                // question: with 7 items, itemIdx 6 gives 106 and an end of 106+1, so "06到07题：".
                if(itemIdx == itemTotal-1) {
                    int qnoStart = itemIdx/5*5+100+1;
                    String strTitle = String.valueOf(qnoStart).substring(1)
                            +"到"+String.valueOf(qnoStart+itemIdx%5).substring(1)+"题：";
                    tvLable.setText(strTitle);
                }

            }
        }

        // Each item is worth at most 5, so the sum is capped at itemTotal*5 and then scaled by
        // 20/itemTotal onto 0–100. Example: scores 5, 3, 0 and -1 sum to 8, and 8*20/4 gives 40.0.
        int perfectScore = itemTotal*5;
        double dbScore = sumScore>perfectScore?perfectScore:sumScore;
        dbScore = dbScore*20.0 / itemTotal;
        // Locale.US keeps "." as the decimal separator, so the Double.parseDouble below can read
        // the text back.
        DecimalFormat df0 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String score = df0.format(dbScore);
        tvScore.setText(score);

        // The default-locale percent format with one decimal; 3 right out of 4 shows "75.0%". The
        // same string is sent to the server and stored on the unit.
        DecimalFormat df1 = new DecimalFormat("0.0%");
        String exRightRate = df1.format(exRight*1.0/itemTotal);
        tvRight.setText(exRightRate);

        GifView gifView = rootView.findViewById(R.id.ivPass);
        int imgRes;
        // The threshold is checked against the rounded text, so a raw 80.04 becomes "80.0", which
        // is not above 80.
        double dbScore0 = Double.parseDouble(score);
        Random random = new Random();
        // A score above 80 picks a random entry from labelIds; any other score picks one from
        // imageIds.
        if (dbScore0 > 80) imgRes = ResourceTables.labelIds[random.nextInt(ResourceTables.labelIds.length)];
        else
            imgRes = ResourceTables.imageIds[random.nextInt(ResourceTables.imageIds.length)];
        gifView.setMovieResource(imgRes);

        //提交成绩
        if(unitInfo._id > 0 &&unitInfo.dataupdated) {
            // Seconds since m_ExerStarttime, which the retry button resets to the moment of the
            // retry.
            int usetime = (int)((new Date().getTime() - unitInfo.m_ExerStarttime.getTime())/1000);
            // The score is sent as an integer in tenths: 87.5 becomes 875.
            int exScore = (int) Math.round(dbScore * 10);
            ApiRequestTask apiTask = new ApiRequestTask(activity);
            String unitid= String.valueOf(131);
            String sScore = String.valueOf(exScore);
            String sUset = String.valueOf(usetime);
            HashMap param = AppUtils.createMap("funcid", unitid);
            AppUtils.putIntAndString(MainApp.currentBook.currentUnit._id, param, "unitid", "score", sScore);
            param.put("rightrate", exRightRate);
            param.put("usetimes", sUset);
            apiTask.addSignedParams(param);
            apiTask.requestType = 1;
            apiTask.url = "https://app.exercise.example/v3/exerdata/submitexerunit";
            // The local fields below are updated as soon as the request is started, not after it
            // finishes.
            apiTask.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
            unitInfo.exerlastscore = exScore;
            unitInfo.exerrightrate = exRightRate;
            unitInfo.dataupdated = false;
        }
        // Set on every visit that gets past the early return, so coming back to this screen does
        // not post the items a second time.
        unitInfo.m_Exerstate = 1;  //已完成
        //init button
        nextButton.setText("重来");
        prevButton.setText("返回");
        NavButtonClickListener listener = new NavButtonClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

    }

    /**
     * Only sets the inherited backPressed flag; no navigation happens in this method.
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
    }

    /**
     * Maps the chosen item's type to a destination screen. Types 11 and 13 share one screen, and
     * any type without a case, such as 10 or 12, leads to no navigation. The fragment is passed in
     * because the method is static.
     */
    public static void navigateToExercise(exerFinish context, int item) {
        NavController ctr = context.activity.navController;
        switch(context.unitInfo.m_exerlist.get(item).type){
        case 1:
            ctr.navigate(R.id.id_exertype1,null,null);
            break;
        case 2:
            ctr.navigate(R.id.id_exertype2,null,null);
            break;
        case 3:
            ctr.navigate(R.id.id_exertype3,null,null);
            break;
        case 4:
            ctr.navigate(R.id.id_exertype4,null,null);
            break;
        case 5:
            ctr.navigate(R.id.id_exertype5,null,null);
            break;
        case 6:
            ctr.navigate(R.id.id_exertype6,null,null);
            break;
        case 7:
            ctr.navigate(R.id.id_exertype7,null,null);
            break;
        case 8:
            ctr.navigate(R.id.id_exertype8,null,null);
            break;
        case 9:
            ctr.navigate(R.id.id_exertype9,null,null);
            break;
        case 11:
        case 13:
            ctr.navigate(R.id.id_exertype11,null,null);
            break;
        case 14:
            ctr.navigate(R.id.id_exertype14,null,null);
            break;
        case 15:
            ctr.navigate(R.id.id_exertype15,null,null);
            break;
        case 16:
            ctr.navigate(R.id.id_exertype16,null,null);
        }
    }

    /**
     * Lists every item by title in a popup anchored on the tapped view, in list order. Menu ids
     * are the index plus one, and the click handler subtracts one to get the index back.
     */
    public class ExerMenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // A null list makes the click do nothing, not even the click sound; an empty list
            // shows an empty menu.
            if(unitInfo.m_exerlist == null) return;
            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            android.view.Menu menu = popupMenu.getMenu();
            int exercount = unitInfo.m_exerlist.size();
            for(int i = 0;i < exercount;i++) {
                ReadingRecord item = unitInfo.m_exerlist.get(i);
                menu.add(Menu.NONE, i + 1, i, item.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.playClick();
                    int item = menuItem.getItemId()-1;
                    unitInfo.StudyingIndex = item;
                    navigateToExercise(exerFinish.this, item);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Opens the item whose circle was tapped, using the index stored in the circle's tag.
     */
    public class ExerItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClick();
            int item = (int) v.getTag();
            unitInfo.StudyingIndex = item;
            navigateToExercise(exerFinish.this, item);
        }
    }

    public class NavButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The views are compared by identity with the two button fields; the prev button goes
            // to the same places as the back icon.
            if(v==prevButton){
                activity.playClick();
                NavController ctr=activity.navController;
                if(unitInfo._id==-400)
                    ctr.navigate(R.id.id_exerbook,null,null);
                else
                    ctr.navigate(R.id.id_exerstart,null,null);
            }
            else if(v==nextButton){
                activity.playClick();
                // Retry resets every record to unanswered (score and time -1, empty answer, not sent), and
                // the unit's state and start time as the start page's retry does, and starts again
                // from the first item. An empty list leaves the button doing nothing
                // but the click sound.
                int exercount = unitInfo.m_exerlist.size();
                if(exercount > 0) {
                    for (int i = 0; i < exercount; i++) {
                        ReadingRecord item = unitInfo.m_exerlist.get(i);
                        item.score = -1;
                        item.timeSpent = -1;
                        item.status = "";
                        item.answered = false;
                    }

                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    unitInfo.m_ExerStarttime = new Date();
                    navigateToExercise(exerFinish.this, 0);
                }
            }
        }
    }
}
