/*
 * Shows one multiple-choice exercise, the entry at unitInfo.StudyingIndex in the current unit's
 * exercise list, and grades it as the learner taps options. onViewCreated builds the question
 * text, an optional picture, one touchable row per option and, for an exercise that already has a
 * score, the stored answer marks. OptionTouchListener and TipClickListener update attemptCount,
 * wrongCount and selectedIndex. NavClickListener turns those counters into a score the first time
 * the learner leaves with Continue or End. Every move between exercises changes the shared
 * unitInfo.StudyingIndex and then calls navigateToExercise, which picks the screen from the target
 * exercise's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

import app.book.model.ReadingRecord;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.util.CommonUtils;

/**
 * 选择题
 */
public class exerType1 extends PhoneticFragment {
    /**
     * Read once when the fragment is constructed and final afterwards, so this instance keeps
     * working on the unit that was current then, even if MainApp.currentBook.currentUnit changes
     * later.
     */
    public final BookInfo.UnitInfo unitInfo= MainApp.currentBook.currentUnit;
    public ReadingRecord currentExercise;
    public Button prevButton, nextButton;
    public ImageView resultImage;
    public LinearLayout optionsLayout;
    public TextView tipView;
    /**
     * attemptCount counts option taps plus tip reveals, and wrongCount counts wrong taps plus tip
     * reveals. selectedIndex is the zero-based tag of the chosen option row, or -1 when none is
     * chosen. All three are reset in onViewCreated.
     */
    public int attemptCount, wrongCount, selectedIndex;
    public TipTimer tipTimer;
    /**
     * Holds the value returned by addExercise, so onAudioChunk can ignore replies to any earlier
     * add or remove request.
     */
    public String pendingTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        text= "ExerType1";
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first title string is used when unitInfo._id is -400, and the second otherwise; the
        // same -400 test also picks the back destination, the add/remove button and the toast
        // wording.
        activity.setTitles(unitInfo._id == -400 ? "错题本":"同步练习","选择题");
        // Guard: an index past the end of the list, or a null entry, sends the user back to the
        // start destination and returns before any view is looked up, so the listeners below are
        // never attached.
        if( (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size()) || ((currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) ) {
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart, null, null);
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBackBtn = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {//返回至上级界面
            @Override
            public void onClick(View view) {
                activity.playClick();
                // While m_Exerstate is 0 the back arrow returns to the start destination for this
                // unit kind; once it is non-zero it goes to the finish destination instead.
                activity.navController.navigate(unitInfo.m_Exerstate == 0 ? (unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart) : R.id.id_exerfinish, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int exernum = unitInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so the title shows it plus one, e.g. index 2 of 10
        // exercises reads 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d", unitInfo.StudyingIndex+1,exernum));
        prevButton.setText("上一题");
        if( unitInfo.StudyingIndex == 0 ) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // The label chosen here is also the state NavClickListener reads later: "结束" on the last
        // exercise ends the run, and "继续" moves on to the next index.
        nextButton.setText( (unitInfo.StudyingIndex == exernum-1) ? "结束" : "继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        if( unitInfo.m_Exerstate == 0){ //控件可否看见、点击
            goBackBtn.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else{
            goBackBtn.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            goBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        String imageName = currentExercise.fileName;
        ImageView ivExercise= rootView.findViewById(R.id.ivExercise);
        TextView tvExerciseInfo = rootView.findViewById( R.id.tvExerciseInfo);
        // A name of two characters or fewer is treated as having no picture, and the image view is
        // hidden.
        if( (imageName != null) && (imageName.length() > 2) ) {
            tvExerciseInfo.setText("    请根据题干和图片，选出正确的选项。");

            // The picture width is the screen width minus 152 units scaled by fontScale and
            // rounded, and its height is three quarters of that. For example, a 1080 px screen
            // with fontScale 2 gives 1080 − 304 = 776 px wide and 582 px high.
            int wdiv = MainApp.screenWidth - (int)(152*MainApp.fontScale + 0.5f),
                    hdiv = (int)(wdiv * 0.75) ;
            LinearLayout.LayoutParams parm=(LinearLayout.LayoutParams)ivExercise.getLayoutParams();
            parm.height=hdiv;
            ivExercise.setLayoutParams(parm);

            // Pictures are read from the app files directory under book<currentBookIndex>/img/. If
            // the file is missing, a load-failure drawable is drawn at the same size, so the
            // layout does not change.
            File picfile = new File(MainApp.filesDir+"/book"+MainApp.currentBook.currentBookIndex+"/img/"+imageName);
            if( picfile.exists() ) ivExercise.setImageURI(Uri.fromFile(picfile));
            else ivExercise.setImageBitmap(CommonUtils.drawableToBitmap(activity
                    ,R.drawable.img_load_failure,wdiv,hdiv,false));

        }
        else{
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            ivExercise.setVisibility(View.GONE);
        }

        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String tmpStr, ourStr;
        boolean hasTips = false;
        // questionText holds the question and the tip, split by the first "^". For example, "I ___
        // a book.^Use the past tense" shows "I _____ a book." with the blank highlighted, and the
        // tip "Use the past tense" is revealed later by TipClickListener.
        if( !TextUtils.isEmpty(ourStr = currentExercise.questionText) ){ //题干
            tmpStr = ourStr.substring(0, ourStr.indexOf("^"));
            tmpStr = tmpStr.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvQuestion.setText(Html.fromHtml(tmpStr));
            // "^" 之后为提示内容
            tmpStr = ourStr.substring(ourStr.indexOf("^")+1);
            // A tip made only of whitespace counts as no tip, so the tip view stays invisible and
            // no timer is created.
            hasTips = !TextUtils.isEmpty(tmpStr.trim());
        }
        else {
            tvQuestion.setText("");
        }
        tipView = rootView.findViewById(R.id.tvTips);//提示资料
        if(hasTips){
            tipView.setVisibility(View.VISIBLE);
            tipView.setOnClickListener(new TipClickListener());
            // A single 3-second countdown; only onFinish does any work, putting the prompt text
            // back after a revealed tip.
            tipTimer= new TipTimer(3000, 3000);
        }
        else
            tipView.setVisibility(View.INVISIBLE);

        // One listener instance serves every option row; it tells the rows apart by the Integer
        // tag set below.
        View.OnTouchListener otl=new OptionTouchListener();
        optionsLayout= rootView.findViewById(R.id.llItems);
        String [] items; //选项
        if( ((tmpStr = currentExercise.optionsText) != null) &&  (tmpStr.trim().length() > 0) ){
            // Options are separated by CRLF, and row i gets the letter 'A'+i, so the third line
            // becomes "C. …" with tag 2.
            items=tmpStr.split("\r\n");
            for( int i=0; i < items.length; i++){
                String item = (char)('A'+i) + ". " + items[i];

                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.START);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.gravity = Gravity.START;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp4),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textView.setLayoutParams(layoutParams);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // This second setPadding call replaces the horizontal padding set a few lines
                // above with zero, leaving only the vertical padding.
                textView.setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textView.setText(item);
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.gradual_blue);
                // The blank shape_none drawable sized to 24dp reserves the icon slot, so the text
                // does not shift when a right, wrong or key icon is added later.
                Drawable d=activity.getDrawable(R.drawable.shape_none);
                if( d!= null) {
                    d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                textView.setCompoundDrawablePadding(0);
                textView.setCompoundDrawables(d, null, null, null);

                textView.setOnTouchListener(otl);
                // The tag is the zero-based option index, the same form in which correctAnswer and
                // status are compared as strings.
                textView.setTag(i);
                optionsLayout.addView(textView);
            }
        }
        if(currentExercise.score >= 0){ //是否得分
            // A stored score of 3 or more shows the right image, any lower non-negative
            // value shows the wrong image, and a negative state shows level 2.
            if(currentExercise.score >= 3) resultImage.setImageLevel(1);
            else resultImage.setImageLevel(0);
            // status holds the zero-based option index as text. A skipped exercise stores
            // "-1", so no option gets the selected mark.
            selectedIndex = Integer.parseInt(currentExercise.status);
            // Restores a previous answer: the chosen row gets a right or wrong icon and the
            // highlighted background, and the correct row, if it is a different one, gets the key
            // icon.
            for( int i=0; i < optionsLayout.getChildCount(); i++){ //设置选项的显示
                String correctAnswer= currentExercise.correctAnswer;
                // A null correctAnswer becomes "-1", which equals no row index, so no key icon is
                // drawn.
                correctAnswer = (correctAnswer != null) ? correctAnswer.trim() : "-1";
                if( i == selectedIndex ){
                    TextView optTextview= (TextView) optionsLayout.getChildAt(i);
                    Drawable d = activity.getDrawable( correctAnswer.equals(String.valueOf(selectedIndex)) ? R.drawable.ic_right : R.drawable.ic_wrong );
                    if( d!= null) {
                        int top = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        d.setBounds(top, 0, top+getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    optTextview.setCompoundDrawables(d,null,null,null);
                    optTextview.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    optTextview.setBackgroundResource(R.drawable.gradual_lblue);
                }
                else if( correctAnswer.equals(String.valueOf(i)) ){
                    TextView optTextview= (TextView) optionsLayout.getChildAt(i);
                    Drawable d=activity.getDrawable(R.drawable.ic_key_answer);
                    if( d!= null) {
                        d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    optTextview.setCompoundDrawablePadding(0);
                    optTextview.setCompoundDrawables(d,null,null,null);
                }
            }
        }
        else resultImage.setImageLevel(2);

        int exercise_id= currentExercise.id;
        Button btAddExer= rootView.findViewById(R.id.btAddexercise);
        btAddExer.setText(unitInfo._id == -400 ? "移出错题本" : "加入错题本");
        Drawable d = (unitInfo._id == -400) ? getResources().getDrawable(R.drawable.ic_remove_word)
                : getResources().getDrawable(R.drawable.ic_add_word);
        d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddExer.setCompoundDrawables(null,d,null,null);
        btAddExer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids of 0 or below send nothing. The request code 132 is passed as text, and the
                // reply comes back through onAudioChunk.
                if(exercise_id > 0 ){//加入或移出错题本
                    MainApp.currentBook.isSynced = true;
                    ApiRequestTask apiRequestTask= new ApiRequestTask(activity);
                    pendingTag=apiRequestTask.addExercise(String.valueOf(132),String.valueOf(exercise_id),String.valueOf(unitInfo._id));
                }
            }
        });

        // A single listener handles both buttons and tells them apart by comparing the view
        // reference.
        NavClickListener ncl= new NavClickListener(); //上一题、继续
        prevButton.setOnClickListener(ncl);
        nextButton.setOnClickListener(ncl);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer here stops onFinish from rewriting the tip while the fragment is
        // not shown.
        paused=true;
        if( tipTimer != null) tipTimer.cancel();
    }

    @Override //response from網絡請求
    public void onAudioChunk(int requestCode, String reqParam, JSONArray audioWord,
                             String error, byte[] audioData){
        // Only replies for request code 132 are handled here, and of those only the one whose
        // reqParam matches the latest pendingTag. The error text "OK" means success, and the toast
        // wording follows the same -400 test used for the button label.
        if( requestCode == 132 ){
            if(!reqParam.equals(pendingTag)) return;
            String word= (unitInfo._id == -400 ? "移出":"添加");
            String s= error.equals("OK") ?
                    word + "错题本成功。"
                    : "未能正确" + word + "错题本，请稍后再试。";
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
        }
    }

    //-- 选项点击后 --
    public class OptionTouchListener implements View.OnTouchListener {
        /**
         * Every event returns true, so the row consumes the whole gesture and no click listener is
         * involved. DOWN shows the pressed background, CANCEL restores it, and UP grades the row.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if( motionEvent.getAction()== MotionEvent.ACTION_DOWN){
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if(motionEvent.getAction()== MotionEvent.ACTION_CANCEL) {
                // On cancel the row goes back to the highlighted background if it is the current
                // choice, and to the plain one otherwise.
                view.setBackgroundResource((int) view.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            }
            else if(motionEvent.getAction()== MotionEvent.ACTION_UP) {
                // Each release counts as a try, even a repeat tap on the same row, so changing the
                // answer lowers the later score.
                attemptCount++;
                TextView optionTextview = (TextView) view;
                selectedIndex = (int) view.getTag(); //所选中的选项
                String correctAnswer= currentExercise.correctAnswer; //正确答案
                // Every other row is reset to the plain background. The correct row among them
                // shows the key icon, so after one wrong tap the learner can see the answer.
                for( int i=0; i < optionsLayout.getChildCount(); i++){
                    if( i != selectedIndex){
                        TextView optTextview= (TextView) optionsLayout.getChildAt(i); //各控件
                        optTextview.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable d;
                        if( TextUtils.isEmpty(correctAnswer) || !correctAnswer.equals(String.valueOf(i)) )
                            d = activity.getDrawable(R.drawable.shape_none);
                        else
                            d = activity.getDrawable(R.drawable.ic_key_answer);
                        if( d!= null) {
                            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        optTextview.setCompoundDrawables(d,null,null,null);
                        optTextview.setCompoundDrawablePadding(0);
                    }
                }
                Drawable d;
                // An empty correctAnswer can never match, so every tap is then graded wrong.
                if( !TextUtils.isEmpty(correctAnswer) && correctAnswer.equals(String.valueOf(selectedIndex)) ) {
                    resultImage.setImageLevel(1);
                    activity.playRight();
                    d = activity.getDrawable(R.drawable.ic_right);
                }
                else{
                    resultImage.setImageLevel(0);
                    activity.playWrong();
                    d = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount++;
                }
                if( d!= null) {
                    int top = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    d.setBounds(top, 0, top+getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                optionTextview.setCompoundDrawables(d,null,null,null);
                optionTextview.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                optionTextview.setBackgroundResource(R.drawable.gradual_lblue);
            }
            return true;
        }
    }

    //-- 点击题干中的提示语 --
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only acts while the view shows the prompt text. Each reveal counts as one try and
            // one wrong try, which lowers the later score the same way as a wrong tap.
            if( tipView.getText().equals("点击提示") ){
                attemptCount++;
                wrongCount++;
                String tmpStr= currentExercise.questionText;
                if( !TextUtils.isEmpty(tmpStr) )
                    tmpStr = tmpStr.substring(tmpStr.indexOf("^") + 1);
                else tmpStr="";
                tipView.setText(tmpStr);
                // Cancelling before start restarts the 3-second window when the tip is revealed
                // again after it has reset.
                tipTimer.cancel();
                tipTimer.start();
            }

        }
    }

    //-- 点击上一题、继续/结束 --
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == prevButton){
                activity.playClick();
                if(unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                navigateToExercise(exerType1.this, unitInfo.StudyingIndex);
            }
            else if(v == nextButton){
                int tmpNum= -1; //得分
                // A skip (selectedIndex −1) keeps tmpNum at −1, so the exercise stays unscored and
                // can be answered on a later visit.
                if( selectedIndex >= 0 ){ //非跳过
                    String correctAnswer= currentExercise.correctAnswer; //正确答案
                    double score= 0;
                    if( !TextUtils.isEmpty(correctAnswer) && correctAnswer.equals(String.valueOf(selectedIndex)) )
                        score=60;//答对加分
                    // 60 points for the final choice being correct, plus up to 40 scaled by the
                    // share of tries that were not wrong. For example, a tip reveal followed by a
                    // correct tap gives 60 + 40·(2−1)/2 = 80; a wrong tap and then a correct one
                    // also gives 80; a single wrong tap gives 0.
                    tmpNum = CommonUtils.getScoreLevel(score + 40.0 * (attemptCount - wrongCount)/attemptCount);
                }
                activity.playClick();
                // The result is recorded only while score is negative, so revisiting an
                // answered exercise never resubmits or overwrites it. A skip stores -1 and can
                // still be recorded on a later visit.
                if(currentExercise.score < 0) { //之前未测试过（可能跳过）
                    currentExercise.score = tmpNum;
                    currentExercise.status = String.valueOf(selectedIndex);
                    // Results are sent to the server (request code 130) only for units with a
                    // positive _id; other units keep the result in memory only.
                    if( unitInfo._id > 0 ) { //提交答题结果
                        unitInfo.dataupdated = true;
                        String question_id, exercise_id, result_state, judges, select_answer;
                        // The record's position field is sent as question_id and its id field as
                        // exercise_id. The score and the chosen index go as text, and judges is
                        // always "0".
                        question_id = String.valueOf(currentExercise.position);
                        exercise_id = String.valueOf(currentExercise.id);
                        result_state = String.valueOf(currentExercise.score);
                        judges="0";
                        select_answer = currentExercise.status;
                        ApiRequestTask apiRequestTask= new ApiRequestTask(activity);
                        apiRequestTask.submitExercise(String.valueOf(130),question_id, exercise_id, result_state, judges, select_answer);
                    }
                    currentExercise.answered = true;
                }
                // The label decides the branch, so the last exercise never increments
                // StudyingIndex past the end.
                if( nextButton.getText().equals("继续") ){
                    navigateToExercise(exerType1.this, ++unitInfo.StudyingIndex);
                }
                else if( nextButton.getText().equals("结束") ) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    //-- 点击菜单选项 --
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A null list means no menu is shown and no click sound is played.
            if( unitInfo.m_exerlist == null ) return;
            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            int itemCount= unitInfo.m_exerlist.size();
            int i = 0;
            while (i < itemCount) {
                ReadingRecord readingRecord = unitInfo.m_exerlist.get(i);
                // Menu ids start at 1 because Menu.NONE is 0; the click handler subtracts 1 to get
                // the list index back, and the order argument keeps the list order.
                menu.add(Menu.NONE, i + 1, i, readingRecord.title); //itemid, order, title
                i++;
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override // 处理菜单点击事件
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    int sid = item.getItemId() - 1;
                    // Jumping through the menu moves the shared index first, so the screen that
                    // opens reads this entry in its own onViewCreated.
                    unitInfo.StudyingIndex = sid;
                    navigateToExercise(exerType1.this, sid);
                    return true;
                }
            });
            popupMenu.show(); //显示菜单
        }
    }

    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 计时过程
        }

        @Override
        public void onFinish() {
            // 计时完成，恢复提示语
            if( destroyed ) return;
            if( (getContext() != null) && (tipView != null) )
                tipView.setText("点击提示");
        }
    }

    // 按题型跳转到对应的练习界面
    public static void navigateToExercise(exerType1 fragment, int targetIndex) {
        NavController navController;
        // Indexes the list directly, so targetIndex must be within 0..size−1 or get throws; the
        // callers keep it in range with the > 0 check, the last-exercise label check and menu ids
        // built from the list.
        switch (fragment.unitInfo.m_exerlist.get(targetIndex).type) {
            case 1:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                navController= fragment.activity.navController;
                navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }

}
