/*
 * Shows one reading-comprehension record from the current unit's exercise list. Each record holds
 * a passage, an optional image, and several sub-questions. Their texts, option lists, answer keys
 * and explanations are '^'-separated strings that are split and matched by index. onViewCreated
 * builds one options LinearLayout per sub-question, tagged with an ExerciseTag, and
 * OptionTouchListener writes the chosen option into that tag. applyResult later walks those
 * layouts to mark each answer, compute a 0–5 score and a 0–1000 score, store the choices back into
 * the record and, for units with a positive id, submit them. Moving between exercises goes through
 * unitInfo.StudyingIndex, and navigateToExercise picks the destination from each record's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import app.book.model.ReadingRecord;
import app.util.CommonUtils;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class exerType15 extends PhoneticFragment {
    /**
     * Captured once from MainApp.currentBook.currentUnit when the fragment is constructed; every
     * later read of the list, index and state goes through this reference, so a fragment built
     * before the current unit changes keeps the old unit.
     */
    public final BookInfo.UnitInfo unitInfo ;
    public String requestId;
    public ImageView resultImage;
    public LinearLayout optionsContainer;
    public Button prevButton, nextButton;
    public ReadingRecord question ;
    public exerType15(){
        unitInfo = MainApp.currentBook.currentUnit;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        text = "ExerType15";
        return inflater.inflate(R.layout.fragment_exertype15, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "阅读理解题");
        boolean setWrong = false;
        // An index past the end, or a null record at that index, sends the user back to a list
        // screen and returns before any view is looked up, so question is non-null for the rest of
        // this method and for every listener it installs.
        if (unitInfo.StudyingIndex < unitInfo.m_exerlist.size()) {
            question = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            setWrong = question == null;
        } else setWrong = true;
        if (setWrong) {
            if (unitInfo._id==-400)
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goback = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);
        optionsContainer = rootView.findViewById(R.id.llQuestions);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                // An m_Exerstate of 0 returns to a list screen, a different one when the unit id
                // is -400; any other state goes to the finish screen, the same place the goback
                // button leads.
                if (unitInfo.m_Exerstate==0)
                    activity.navController.navigate(unitInfo._id == -400 ?
                            R.id.id_exerbook : R.id.id_exerstart,null, null);
                else
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        int exercnt = unitInfo.m_exerlist.size();
        // The shown position is one-based: StudyingIndex 0 in a list of 5 reads 1/5.
        tvTitle.setText(String.format(Locale.CHINESE,  "同步测验（阅读理解） %d/%d",
                unitInfo.StudyingIndex + 1, exercnt));

        prevButton.setText("上一题");
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else prevButton.setVisibility(View.VISIBLE);

        // The button text doubles as state: NavClickListener compares it against these exact
        // strings to decide between moving on and finishing, so changing them here means changing
        // those checks too.
        nextButton.setText(unitInfo.StudyingIndex == exercnt - 1 ? "结束" : "继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // goback and its spacer appear only once m_Exerstate is non-zero; with state 0 both are
        // removed from layout entirely rather than just hidden.
        if (unitInfo.m_Exerstate==0)
        {
            goback.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        else {
            goback.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish,null, null);
                }
            });
        }
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvInfo.setText("    请仔细阅读材料，然后做题。");
        NavClickListener listener = new NavClickListener();
        prevButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
        SubmitTouchListener touchListener = new SubmitTouchListener();
        Button btSubmit = rootView.findViewById(R.id.btOK);
        btSubmit.setText("确认");
        // A touch listener rather than a click listener, so press colours and grading both live in
        // SubmitTouchListener; the text set just above must match the string that listener checks
        // before it grades.
        btSubmit.setOnTouchListener(touchListener);
        // Copied into a final local so the anonymous listener can read it; an id of 0 or below
        // makes the add button do nothing.
        final int recordId = question.id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable img = getResources().getDrawable(R.drawable.ic_remove_word);
            img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, img, null, null);
        } else {
            btAddexercise.setText("加入错题本");
            Drawable img = getResources().getDrawable(R.drawable.ic_add_word);
            img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, img, null, null);
        }

        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordId > 0) {
                    MainApp.currentBook.isSynced =true;
                    ApiRequestTask api = new ApiRequestTask(activity);
                    // The returned id is kept so onAudioChunk can ignore replies to other
                    // requests; 132 is the same function code that handler checks.
                    requestId = api.addExercise(String.valueOf(132), "" + recordId, "" + unitInfo._id);
                }
            }
        });


        TextView tvQuestion = rootView.findViewById(R.id.tvPrompt);
        tvQuestion.setText(Html.fromHtml(question.questionText));
        final String imgfilename = question.fileName;
        ImageView image = rootView.findViewById(R.id.ivExercise);
        // A file name of two characters or fewer counts as no image and hides the view.
        if (imgfilename==null||imgfilename.length()<=2)
            image.setVisibility(View.GONE);
        else {
            // Width is the screen minus 32dp, rounded, and height three quarters of that: a 1080px
            // screen at density 3 gives 1080 - 96 = 984 wide and 738 high.
            int screenWidth = MainApp.screenWidth - (int) (32 * MainApp.density + 0.5f);
            int screenHeight = (int) (screenWidth * 0.75);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) image.getLayoutParams();
            params1.height = screenHeight;
            image.setLayoutParams(params1);

            // The path is built by AppUtils.appendIntAndStrings from the files directory, the book
            // index and the image name; a missing file shows the load-failure drawable at the same
            // size instead of an empty view.
            File imgFile = new File(AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.currentBookIndex, "/img/", imgfilename));
            if (imgFile.exists()) image.setImageURI(Uri.fromFile(imgFile));
            else {
                image.setImageBitmap(CommonUtils.drawableToBitmap(activity,R.drawable.img_load_failure,
                        screenWidth,screenHeight,false));
            }
        }
        // The record's fields are reused for this screen's data: idx holds the sub-question texts,
        // optionsText the option lists, correctAnswer the keys and submitTs the explanations, each
        // joined by '^'.
        String questions = question.idx;
        String answers = question.optionsText;
        String keysanswers = question.correctAnswer;
        String explains = question.submitTs;

        // Texts, options and keys must be non-empty, but explanations only non-null; if this check
        // fails no sub-question is drawn, and a later applyResult finds no layouts and stores a
        // score of 0.
        if (!TextUtils.isEmpty(questions)&&
                !TextUtils.isEmpty(answers)&&
                !TextUtils.isEmpty(keysanswers)&&
                explains!=null)
        {
            int result = question.score;
            boolean isbzdt = true;
            String[]Stranswers = null;
            // A score of 0 or more means the record was graded before: 3 or more shows level 1, 0
            // to 2 level 0. isbzdt stays true only if saved choices also exist, and only then are
            // the stored choices, marks and explanations redrawn; a negative score shows level 2
            // with plain options.
            if (result>=0) {
                if (result>=3) resultImage.setImageLevel(1);
                else resultImage.setImageLevel(0);
                if (question.status !=null)
                    Stranswers = question.status.split("\\^");
                else isbzdt =false;
            }else {
                isbzdt = false;
                resultImage.setImageLevel(2);
            }
            int optionMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
            String []exercises = questions.split("\\^");
            OptionTouchListener optionListener = new OptionTouchListener();
            String[] aquestions = answers.split("\\^");
            String[] keyAnswers = keysanswers.split("\\^");
            String[] exerexplains = explains.split("\\^");
            // Sub-question i always gets its text and an options layout, but options, key and
            // explanation are added only where the other arrays reach index i, so a short array
            // leaves later sub-questions with an empty layout that applyResult still counts as one
            // wrong answer.
            for (int i = 0; i < exercises.length; i++) {
                // 题干
                String exercise = exercises[i];
                ExerciseTag ociExer = new ExerciseTag();
                TextView qTextView = new TextView(activity);
                qTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                qParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                qTextView.setLayoutParams(qParams);
                qTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                // Each run of three underscores becomes a highlighted five-underscore blank
                // through Html.fromHtml.
                qTextView.setText(Html.fromHtml(exercise.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
                optionsContainer.addView(qTextView);
                LinearLayout llOptions = new LinearLayout(activity);
                llOptions.setOrientation(LinearLayout.VERTICAL);
                llOptions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // The tag is how OptionTouchListener and applyResult find this sub-question's
                // state from the views alone.
                llOptions.setTag(ociExer);
                llOptions.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
                optionsContainer.addView(llOptions);
                if (i < aquestions.length&&i<keyAnswers.length) {
                    String aexercise = aquestions[i];
                    if (!TextUtils.isEmpty(aexercise)) {
                        // Keys and saved choices are zero-based option indices, with -1 passed as
                        // the fallback to parseIntOrDefault: a key of "1" marks option B as
                        // correct.
                        ociExer.correctIndex = CommonUtils.parseIntOrDefault(keyAnswers[i],-1);
                        int useranswer = -1 ;
                        // The length check covers a saved string with fewer parts than there are
                        // sub-questions; such sub-questions stay unselected at -1.
                        if (isbzdt&&i<Stranswers.length)
                            useranswer = ociExer.selectedIndex = CommonUtils.parseIntOrDefault(Stranswers[i],-1);
                        // wrongimg is a transparent 20x32dp drawable used as a blank: always the
                        // right-hand drawable, and the left-hand one on options that carry no
                        // mark.
                        Drawable rightimg, wrongimg = activity.getDrawable(R.drawable.shape_none);
                        if (wrongimg != null)
                            wrongimg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        // Options are separated by CRLF and lettered from 'A', so k = 2 gives "C.
                        // " before the text.
                        String[] options = aexercise.split("\r\n");
                        for (int k = 0; k < options.length; k++) {
                            char tag = (char) ('A' + k);
                            String optionText = tag + ". " + options[k];
                            TextView optionView = new TextView(activity);
                            LinearLayout.LayoutParams oparams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            oparams.setMargins(0, optionMargin, 0, optionMargin);
                            optionView.setLayoutParams(oparams);
                            optionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            optionView.setText(optionText);
                            optionView.setTextColor(Color.BLACK);
                            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            optionView.setPadding(0,optionMargin,optionMargin,optionMargin);
                            optionView.setOnTouchListener(optionListener);
                            // The integer tag is the option's index, read back by
                            // OptionTouchListener; it also equals the option's position in
                            // optionViews.
                            optionView.setTag(k);
                            ociExer.optionViews.add(optionView);
                            llOptions.addView(optionView);
                            if (isbzdt) {
                                // The saved choice gets the light-blue background plus a tick or
                                // cross inset by 4dp; among unselected options only the correct
                                // one gets the key mark, and the rest get the blank.
                                if (useranswer==k) {
                                    optionView.setBackgroundResource(R.drawable.gradual_lblue);
                                    if (useranswer==ociExer.correctIndex)
                                        rightimg = activity.getDrawable(R.drawable.ic_right);
                                    else rightimg = activity.getDrawable(R.drawable.ic_wrong);
                                    if (rightimg != null)
                                        rightimg.setBounds(optionMargin, 0,optionMargin+getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                    optionView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                }else {
                                    optionView.setBackgroundResource(R.drawable.gradual_blue);
                                    if (k==ociExer.correctIndex)
                                    {
                                        rightimg = activity.getDrawable(R.drawable.ic_key_answer);
                                        if (rightimg != null) rightimg.setBounds(0, 0,
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                    else  rightimg = wrongimg ;
                                    optionView.setCompoundDrawablePadding(0);
                                }
                            }else {
                                optionView.setBackgroundResource(R.drawable.gradual_blue);
                                optionView.setCompoundDrawablePadding(0);
                                rightimg = wrongimg;
                            }
                            optionView.setCompoundDrawables(rightimg, null, wrongimg, null);
                        }
                        if (i < exerexplains.length) {
                            String exerexplain = exerexplains[i];
                            // Explanations of three characters or fewer are dropped; longer ones
                            // stay hidden until the record is graded, and applyResult makes them
                            // visible.
                            if (exerexplain.length()>3) {
                                TextView exLabel = new TextView(activity);
                                if (isbzdt) exLabel.setVisibility(View.VISIBLE);
                                else exLabel.setVisibility(View.GONE);
                                LinearLayout.LayoutParams exLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                exLabelParams.setMargins(0, optionMargin, 0, optionMargin);
                                exLabel.setLayoutParams(exLabelParams);
                                exLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                exLabel.setText(Html.fromHtml(exerexplain));
                                exLabel.setPadding(0,optionMargin,optionMargin,optionMargin);
                                ociExer.analysisView = exLabel;
                                optionsContainer.addView(exLabel);
                            }
                        }
                    }
                }
                // Dividers go only between sub-questions, and as plain Views they are skipped by
                // applyResult's LinearLayout check.
                if (i != exercises.length - 1) {
                    View divider = new View(activity);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    dividerParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    optionsContainer.addView(divider);
                }
            }
        }
    }

    /**
     * Per-sub-question state shared by the rendered layout, OptionTouchListener and applyResult.
     * optionViews is in option order, so a list index equals the option's tag. A value of -1 means
     * no choice or no usable key, and it never matches an option index.
     */
    public static class ExerciseTag {
        public final ArrayList<TextView> optionViews = new ArrayList<>();
        public int correctIndex = -1;
        public int selectedIndex = -1;
        public TextView analysisView = null ;
    }

    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The selection lives on the parent layout's tag, not the option itself; returning
            // true consumes every event, even when the parent or tag is missing.
            LinearLayout parent = (LinearLayout) v.getParent();
            if (parent == null) return true;
            ExerciseTag eTag = (ExerciseTag) parent.getTag();
            if (eTag==null) return true ;
            // Press shows the darker background; cancel restores light blue only if this option is
            // the one already selected.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource((int) v.getTag() == eTag.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Release commits the selection (cancel only restores the look). Every option is
                // then reset to plain spacers, which clears ticks, crosses and key marks from an
                // earlier grading.
                eTag.selectedIndex = (int) v.getTag();
                Drawable wrongimg = activity.getDrawable(R.drawable.shape_none);
                if (wrongimg != null)
                    wrongimg.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                for (int i = 0; i < eTag.optionViews.size(); i++) {
                    TextView option = eTag.optionViews.get(i);
                    option.setBackgroundResource(i == eTag.selectedIndex? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    option.setCompoundDrawablePadding(0);
                    option.setCompoundDrawables(wrongimg, null, wrongimg, null);
                }
            }
            return true;
        }
    }
    /**
     * Grades only when a release lands on a button whose text is the confirm label, passing true
     * so a sound plays; a cancel restores the colour without grading.
     */
    public class SubmitTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
             event.getAction() == MotionEvent.ACTION_CANCEL){
                v.setBackgroundResource(R.drawable.gradual_yellow);
                Button btt = (Button)v;
                if (event.getAction() == MotionEvent.ACTION_UP &&
                        "确认".equals(btt.getText().toString())){
                    activity.playClick();
                    applyResult(exerType15.this,true) ;
                }
            }
            return true;
        }
    }
    /**
     * Grades every options layout in optionsContainer; question texts, explanations and dividers
     * are skipped because they are not LinearLayouts. requesError only decides whether the right
     * or wrong sound plays: the confirm button passes true, the next button false.
     */
    public static void applyResult(exerType15 obj , boolean requesError){
        int rightCount = 0;
        StringBuilder answerBuilder = new StringBuilder();
        int exerCnt = 0;
        for (int childIndex = 0; childIndex < obj.optionsContainer.getChildCount(); childIndex++) {
            View child = obj.optionsContainer.getChildAt(childIndex);
            if (child instanceof LinearLayout) {
                exerCnt++;
                ExerciseTag oExerciseTag = (ExerciseTag) child.getTag();
                Drawable wrongimg = null,rightimg = obj.activity.getDrawable(R.drawable.ic_key_answer);
                if (rightimg != null) rightimg.setBounds(0, 0,
                        obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                for (int j = 0; j < oExerciseTag.optionViews.size(); j++) {
                    // 获取LinearLayout的子视图
                    TextView option = oExerciseTag.optionViews.get(j);
                    // The blank drawable is created once per sub-question, on its first option,
                    // and shared by all of that sub-question's options.
                    if (wrongimg == null) {
                        wrongimg = obj.activity.getDrawable(R.drawable.shape_none);
                        if (wrongimg != null)
                            wrongimg.setBounds(0, 0,
                                    obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }
                    Drawable rightGoing = null;
                    // Only the option whose index equals selectedIndex can add to rightCount, so
                    // each sub-question counts at most once; an unselected one (-1) counts as
                    // wrong with no mark on any option except the key.
                    if (oExerciseTag.selectedIndex == j){
                        if (oExerciseTag.selectedIndex == oExerciseTag.correctIndex) {
                            rightGoing = obj.activity.getDrawable(R.drawable.ic_right);
                            rightCount++ ;
                        }
                        else
                            rightGoing = obj.activity.getDrawable(R.drawable.ic_wrong);
                        if (rightGoing != null)
                            rightGoing.setBounds(obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4)+ obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        option.setCompoundDrawablePadding(obj.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    }else {
                        if (oExerciseTag.correctIndex==j)
                            rightGoing = rightimg ;
                        else rightGoing = wrongimg ;
                        option.setCompoundDrawablePadding(0);
                    }
                    option.setCompoundDrawables(rightGoing, null, wrongimg, null);
                }
                if (oExerciseTag.analysisView !=null)
                    oExerciseTag.analysisView.setVisibility(View.VISIBLE);
                // Each choice is followed by '^', so choices 2, none and 0 build "2^-1^0^" before
                // AppUtils.cutSuffix; onViewCreated splits the stored status on '^' to restore
                // them.
                answerBuilder.append(oExerciseTag.selectedIndex).append("^");
            }
        }
        int deimp_degree = 0 , ifdoscore = 0;
        // With 3 of 4 right, the first score is round(3.75) = 4 and the second 750; with 1 of 2,
        // Math.round rounds 2.5 up to 3, which already shows level 1. With no layouts, both stay
        // 0.
        if (exerCnt > 0) deimp_degree = (int)Math.round(5.0 * rightCount / exerCnt);
        if (exerCnt > 0) ifdoscore = (int)Math.round(1000.0 * rightCount / exerCnt);
        if (deimp_degree < 0) obj.resultImage.setImageLevel(2);
        else if (deimp_degree < 3) {
            obj.resultImage.setImageLevel(0);
            if (requesError) obj.activity.playWrong();
        }else {
            obj.resultImage.setImageLevel(1);
            if (requesError) obj.activity.playRight();
        }
        String tempstr = AppUtils.cutSuffix(answerBuilder,1,0);
        // Stored on the record so reopening this screen redraws the same grade, using the same
        // 3-point threshold as onViewCreated.
        obj.question.score = deimp_degree ;
        obj.question.timeSpent = ifdoscore ;
        obj.question.status = tempstr ;
        // Only units with a positive id are flagged as updated and submitted under function code
        // 130; the local record is updated either way.
        if (obj.unitInfo._id>0) {
            obj.unitInfo.dataupdated =true ;
            String bookitem =  String.valueOf(obj.question.position);
            String wordpos =  String.valueOf( obj.question.id);
            String deimp_degreeStr = String.valueOf(deimp_degree) ;
            String ifdoscoreStr = String.valueOf(ifdoscore) ;
            ApiRequestTask api = new ApiRequestTask(obj.activity);
            api.submitExercise(String.valueOf(130),
                    bookitem, wordpos, deimp_degreeStr,ifdoscoreStr,
                    obj.question.status);
        }
        obj.question.answered =true ;
    }
    @Override
    public void resumeVideo(){ lifecycleCalled = true; }

    @Override
    public void onAudioChunk(int Function, String ID, JSONArray idioms, String Note, byte[] data) {
        if (Function == 132) {
            // If no add request was sent, requestId is null and equals returns false, so every
            // reply is ignored.
            if (!ID.equals(requestId)) return;
            String stradded = unitInfo._id==-400 ?
                    "移出" : "添加";
            String danshi = Note.equals("OK") ?
                    AppUtils.startBuilder(stradded).append("错题本成功。").toString()
                    : AppUtils.startBuilderWithTwo("未能正确",stradded) .append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, danshi, Toast.LENGTH_SHORT).show();
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Menu item ids run from 1 and the display order from 0, because ++widx is evaluated
            // before widx - 1: the first record gets id 1 and order 0.
            if (unitInfo.m_exerlist == null) return;
            activity.playClick() ;
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int widx = 0;
            for (ReadingRecord wr : unitInfo.m_exerlist) {
                menu.add(Menu.NONE, ++widx, widx - 1, wr.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick() ;
                    // Subtracting 1 turns the one-based item id back into the list index.
                    int newp = item.getItemId() - 1;
                    unitInfo.StudyingIndex = newp;
                    navigateToExercise(exerType15.this, newp);
                    return true;
                }
            });
            popup.show();
        }
    }
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Going back does not grade this exercise; the index is kept at 0 or above even though
            // the button is hidden on the first exercise.
            if (v == prevButton) {
                activity.playClick();
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                navigateToExercise(exerType15.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // Grades silently before leaving so the choices are stored and submitted. The "继续"
                // text is set only when this is not the last exercise, so the increment stays
                // inside the list.
                applyResult(exerType15.this,false) ;
                if (nextButton.getText().equals("继续")) {
                    unitInfo.StudyingIndex++;
                    navigateToExercise(exerType15.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish,
                            null, null);
                }
            }
        }
    }
    /**
     * index must be valid for m_exerlist or get throws. The record's type picks the screen: types
     * 11 and 13 share one destination, and type 15 opens this screen again for the new index.
     */
    public static void navigateToExercise(exerType15 obj, int index) {
        NavController nav = obj.activity.navController ;
        int Exerid = -1 ;
        switch (obj.unitInfo.m_exerlist.get(index).type) {
            case 1:
                Exerid = R.id.id_exertype1;
                break;
            case 2:
                Exerid = R.id.id_exertype2;
                break;
            case 3:
                Exerid = R.id.id_exertype3;
                break;
            case 4:
                Exerid = R.id.id_exertype4;
                break;
            case 5:
                Exerid = R.id.id_exertype5;
                break;
            case 6:
                Exerid = R.id.id_exertype6;
                break;
            case 7:
                Exerid = R.id.id_exertype7;
                break;
            case 8:
                Exerid = R.id.id_exertype8;
                break;
            case 9:
                Exerid = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                Exerid = R.id.id_exertype11;
                break;
            case 14:
                Exerid = R.id.id_exertype14;
                break;
            case 15:
                Exerid = R.id.id_exertype15;
                break;
            case 16:
                Exerid = R.id.id_exertype16;
                break;
        }
        // unknown exercise types do not navigate
        if (Exerid<0) return;
        nav.navigate(Exerid, null,null);
    }
}
