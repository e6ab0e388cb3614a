/*
 * Runs one prompted fill-in-the-blank exercise from the current unit. onViewCreated splits the
 * exercise's option text into paragraphs and words, turns each "___" into an AnswerSlot tied to
 * the matching answer, and wraps the pieces into rows. selectSlot highlights one slot and rebuilds
 * a shuffled letter keypad from that slot's answer letters plus distractors. LetterTouchListener
 * appends letters, and KeypadTouchListener clears, deletes or confirms. checkAnswers grades every
 * slot, stores the joined inputs and scores in currentExercise and, for units with a positive id,
 * submits them; navigation moves unitInfo.StudyingIndex and lets navigateToExercise pick the next
 * screen by exercise type.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for the fill-in exercise. unitInfo is captured at construction, so
 * MainApp.currentBook.currentUnit must already point at the unit whose m_exerlist and
 * StudyingIndex drive this screen.
 */
public class exerType9  extends PhoneticFragment
{
    //1.变量区
    public static final int defaultIndex = 0;
    /**
     * Unit read once in the constructor. Its StudyingIndex selects the exercise, _id == -400 marks
     * mistake-book mode, and m_Exerstate decides whether the finish button appears and where back
     * leads.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Exercise at unitInfo.StudyingIndex. Its questionText, optionsText, correctAnswer and idx
     * build the screen, and checkAnswers writes status, timeSpent, score and answered back into
     * it.
     */
    public ReadingRecord currentExercise;//当前显示的练习
    /**
     * Slots in the order their "___" tokens appear. Each slot's index equals its position here,
     * which selectSlot and both touch listeners rely on.
     */
    public ArrayList<AnswerSlot> answerSlots;

    //2.视图控件区
    public TipTimer tipTimer;

    public TextView tipsText;
    public ImageView statusImage;
    public Button prevButton, nextButton;
    public LinearLayout lettersLayout;     // 题目下方备选字母的容器
    /**
     * Slot the keypad writes into. Both touch listeners ignore input while this is outside the
     * bounds of answerSlots.
     */
    public int selectedSlotIndex;

    /**
     * One instance is shared by every letter cell that selectSlot creates, across each rebuilt
     * keypad.
     */
    public LetterTouchListener letterTouchListener;

    /**
     * Tag returned by the latest addExercise request. onAudioChunk drops replies with any other
     * tag, so only the latest request produces a toast.
     */
    public String pendingRequestTag; // 保存我们期望的请求tag





    //2.数据动作区
    public exerType9()
    {
        this.unitInfo = MainApp.currentBook.currentUnit;
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text="ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Unit id -400 is the mistake book, so the title, the back target and the add/remove
        // button all switch on this same check.
        activity.setTitles(unitInfo._id==-400?"错题本":"同步练习", "提示填空题");

        // Leaves when StudyingIndex is past the list or its entry is null, returning to the
        // mistake book or the exercise start; nothing below runs in that case, so currentExercise
        // is non-null from here on.
        boolean isleaving = true;
        if (unitInfo.StudyingIndex<unitInfo.m_exerlist.size())
        {
            currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
            if (currentExercise != null)
                isleaving = false;
        }

        if (isleaving )
        {
            if(unitInfo._id==-400)activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }


        // 1. 获取控件
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button finishButton = rootView.findViewById(R.id.btGoback);
        statusImage = rootView.findViewById(R.id.ivIfdo);
        LinearLayout questionsContainer = rootView.findViewById(R.id.llQuestions);
        tipsText = rootView.findViewById(R.id.tvTips);
        lettersLayout = rootView.findViewById(R.id.llLetters);

        ImageView ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();
                // An m_Exerstate of 0 returns to the list or start screen; any other value goes to
                // the finish summary.
                if(unitInfo.m_Exerstate==0) {
                    if (unitInfo._id == -400)
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    else activity.navController.navigate(R.id.id_exerstart, null, null);
                }else activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });
        ImageView menulist = rootView.findViewById(R.id.ivMenu);
        menulist.setOnClickListener(new ExerciseMenuListener());

        // 2. 设置标题和按钮
        int exercount = unitInfo.m_exerlist.size();
        // The position is shown 1-based, e.g. StudyingIndex 2 in a list of 10 gives 3/10.
        titleText.setText(String.format(Locale.CHINESE,"同步测验（提示填空） %d/%d", unitInfo.StudyingIndex + 1,exercount));
        // Kept final so the add-to-book click handler below can use it.
        final int wordId = currentExercise.id;

        // 4. 设置导航按钮
        NavButtonListener navlis = new NavButtonListener();
        prevButton.setText("上一题");
        // The first exercise hides the previous button but keeps its space, and the last relabels
        // next as the end button; NavButtonListener branches on these exact labels.
        if (unitInfo.StudyingIndex==0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        if (unitInfo.StudyingIndex == exercount-1) nextButton.setText("结束");
        else nextButton.setText("继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // The finish button and its spacer appear only once m_Exerstate is nonzero.
        if (unitInfo.m_Exerstate==0)
        {
            finishButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        else
        {
            finishButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(new NavigateToExerciseFinish());
        }
        prevButton.setOnClickListener(navlis);
        nextButton.setOnClickListener(navlis);


        final TextView tvTitle = rootView.findViewById(R.id.tvExerciseInfo);
        tvTitle.setText(currentExercise.questionText + "点击对应空格后填写，完成后点击确认按钮。");

        // 7. 设置功能键点击监听器和提示文字
        KeypadTouchListener keypadlis = new KeypadTouchListener();
        letterTouchListener = new LetterTouchListener();
        Button buttonClear = rootView.findViewById(R.id.btClear);
        Button buttonDelete = rootView.findViewById(R.id.btDel);
        Button buttonOk = rootView.findViewById(R.id.btOK);

        buttonClear.setText("清空");
        buttonOk.setText("确定");
        buttonDelete.setText("删除");
        buttonClear.setOnTouchListener(keypadlis);
        buttonDelete.setOnTouchListener(keypadlis);
        buttonOk.setOnTouchListener(keypadlis);


        Button btn_addtoexercise = rootView.findViewById(R.id.btAddexercise);
        String wobtname;
        Drawable d;
        // In the mistake book the button offers removal, elsewhere adding. Both send the same
        // request, and onAudioChunk words the toast from the same _id check.
        if(unitInfo._id==-400){
            wobtname="移出错题本";
            d = getResources().getDrawable(R.drawable.ic_remove_word);
        }else{
            wobtname="加入错题本";
            d = getResources().getDrawable(R.drawable.ic_add_word);
        }
        btn_addtoexercise.setText(wobtname);
        int width = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        int height = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
        // setCompoundDrawables draws the icon with its own bounds, so they are set here to 24dp
        // square first.
        d.setBounds(0, 0, width, height);
        btn_addtoexercise.setCompoundDrawables(null, d, null, null);
        btn_addtoexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exercises with a positive id are sent. The returned tag is kept so that
                // onAudioChunk can match the reply to this request.
                if (wordId>0) {
                    MainApp.currentBook.isSynced=true;
                    pendingRequestTag = new ApiRequestTask(activity).addExercise(String.valueOf(132),String.valueOf(wordId),String.valueOf(unitInfo._id));
                }
            }
        });
        // The hint comes from idx, with ^ separators shown as /. It is stored as the view's tag
        // while the text shows a prompt, and TipClickListener swaps the two.
        final String tips = currentExercise.idx;
        if(!TextUtils.isEmpty(tips)){
            final String conttips = tips.replace("^","/");
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("点击提示");
            tipsText.setTag(conttips);
            tipsText.setOnClickListener(new TipClickListener());
            // A single three-second period, so TipTimer only needs onFinish to put the prompt
            // back.
            tipTimer = new TipTimer(3*1000, 3*1000);
        }else tipsText.setVisibility(View.GONE);

        answerSlots = new ArrayList<>();
        final String answers = currentExercise.correctAnswer;//^分割的答案,每一个答案的选项用/分割
        final String words = currentExercise.optionsText;


        // Without answers or option text, no slots or keypad are built and the status image keeps
        // its layout state.
        if(!TextUtils.isEmpty(answers) && !TextUtils.isEmpty(words)) {
            String[] ans = answers.split("\\^");
            String[] worddatas = words.split("\\^");//题目按行用^分割
            LinearLayout newline;
            // Each ^-separated segment is a paragraph. Its words wrap into as many horizontal rows
            // as the width budget needs, and a thin divider follows it.
            for (String itemline : worddatas) {
                LinearLayout currentline = null;
                int lineWidth =0;
                // Row width budget is the value of MainApp.screenWidth minus 64 scaled by
                // density, rounded.
                int maxlineWidth = MainApp.screenWidth-(int) (64*MainApp.density+0.5f);//每行的最大宽度
                // Splitting on single spaces means consecutive spaces yield empty tokens, which
                // become empty word views.
                String[] everyword = itemline.split(" ");
                for (String line : everyword)   {
                    int currentwidth=0;
                    // Only a token exactly equal to three underscores becomes a slot; a token such
                    // as "___." stays plain text.
                    if(line.equals("___")) {//填空题的填空，需要根据答案字母的多少来决定填空框的长度
                        final int slotid = answerSlots.size();
                        // Blanks beyond the number of ^-separated answers are skipped entirely and
                        // get no view.
                        if(slotid>=ans.length)continue;
                        AnswerSlot slot = new AnswerSlot();
                        slot.answer = ans[slotid];
                        slot.maxLength =0;
                        slot.longestAnswer="";
                        // An answer such as "is/'s" accepts either alternative. maxLength and
                        // longestAnswer keep the first longest one; here that is "is" with 2,
                        // because a later alternative of equal length does not replace it.
                        slot.answers = slot.answer.split("/");
                        for(String one : slot.answers) {
                            if(one.length()>slot.maxLength){
                                slot.longestAnswer=one;
                                slot.maxLength=one.length();
                            }
                        }
                        // The index matches the slot's position in answerSlots and is what the
                        // click handler passes to selectSlot.
                        slot.index = answerSlots.size();
                        answerSlots.add(slot);
                        //创建一空格

                        slot.textView = new TextView(activity);
                        slot.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        slot.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        slot.textView.setPadding(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        slot.textView.setGravity(Gravity.CENTER);
                        //填空题填空的宽度自动根据最长的答案英文字母来判断长度
                        float slotWidth = slot.textView.getPaint().measureText(slot.longestAnswer + "XXXX");
                        LinearLayout.LayoutParams slotLayoutParams = new LinearLayout.LayoutParams((int)slotWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
                        slotLayoutParams.setMargins(
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        slotLayoutParams.gravity = Gravity.CENTER;
                        slot.textView.setLayoutParams(slotLayoutParams);
                        // The row budget counts each slot as its width plus two 4dp units.
                        currentwidth= (int)((slotWidth+getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2));
                        // Starts a new row when this paragraph has none yet or when the piece
                        // would push the row past maxlineWidth. A piece wider than the whole
                        // budget still lands alone on a fresh row.
                        if(currentline==null || (lineWidth+currentwidth)>maxlineWidth){//如果没有行或超过最大宽度则创建新行
                            newline = new LinearLayout(activity);
                            LinearLayout.LayoutParams lp= AppUtils.createLinearParams(newline,LinearLayout.HORIZONTAL,Gravity.LEFT,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.LEFT;
                            newline.setLayoutParams(lp);
                            questionsContainer.addView(newline);
                            currentline = newline;
                            lineWidth =0;
                        }
                        lineWidth+=currentwidth;
                        currentline.addView(slot.textView);
                        slot.textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectSlot(slot.index);
                            }
                        });
                    }else{
                        TextView onewordtext = new TextView(activity);
                        onewordtext.setGravity(Gravity.CENTER);
                        onewordtext.setPadding(0,0,0,0);
                        LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                0);
                        lp.gravity= Gravity.BOTTOM;
                        onewordtext.setLayoutParams(lp);
                        onewordtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        onewordtext.setText(line);
                        onewordtext.setGravity(Gravity.BOTTOM);
                        onewordtext.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // A word counts as its measured text plus padding (zero here) plus two 4dp
                        // units, the same rule as slots, so both share one budget.
                        currentwidth = (int)(onewordtext.getPaint().measureText(line)+onewordtext.getPaddingLeft()+onewordtext.getPaddingRight()+ getResources().getDimensionPixelSize(R.dimen.App_size_dp4)*2);
                        if(currentline==null || (lineWidth+currentwidth)>maxlineWidth){//如果没有行或超过最大宽度则创建新行
                            newline = new LinearLayout(activity);
                            LinearLayout.LayoutParams lpnew= AppUtils.createLinearParams(newline,LinearLayout.HORIZONTAL,Gravity.LEFT,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                            lpnew.gravity = Gravity.LEFT;
                            newline.setLayoutParams(lpnew);
                            questionsContainer.addView(newline);
                            currentline = newline;
                            lineWidth =0;
                        }
                        lineWidth+=currentwidth;

                        currentline.addView(onewordtext);
                    }
                }
                // A one-pixel gray divider closes each paragraph.
                View fen=new View(activity);
                LinearLayout.LayoutParams fenParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                fenParams.setMargins(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp1),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                fen.setLayoutParams(fenParams);
                fen.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionsContainer.addView(fen);
            }
            // Selecting the first slot builds the keypad. With no slots, selectSlot finds no match
            // and returns before touching the keypad.
            selectSlot(0);//默认选中第一个填空

            // A negative score means unanswered (level 2). Otherwise fewer than 3 stars shows the
            // wrong image and 3 or more the right one, the same threshold checkAnswers uses.
            if(currentExercise.score>=0) {//改状态
                if(currentExercise.score<3) {
                    statusImage.setImageLevel(0);
                }else{
                    statusImage.setImageLevel(1);
                }

                //恢复历史选项及文字和选项颜色等
                if (answerSlots != null) {
                    if(currentExercise.status!=null) {
                        String[] userans = currentExercise.status.split("\\^", -1);
                        // The limit -1 keeps trailing empty strings, so "ab^^" yields three items
                        // and empty last slots are restored empty.
                        if (answerSlots.size() == userans.length) {
                            // Saved inputs are restored only when their count equals the slot
                            // count; otherwise the slots stay empty. Each restored input is
                            // colored by matchesAnswer.
                            for (int i = 0; i < answerSlots.size(); i++) {
                                final AnswerSlot slot = answerSlots.get(i);
                                String ansstr = userans[i];

                                slot.textView.setText(Html.fromHtml("<b>" + ansstr + "</b>"));
                                if (slot.matchesAnswer(ansstr)) {
                                    slot.textView.setTextColor(getResources().getColor(R.color.colorRight));
                                } else {
                                    slot.textView.setTextColor(getResources().getColor(R.color.colorWrong));
                                }
                            }
                        }
                    }
                    // Once answered, the hint view shows every answer in brackets, e.g. "a/an^is"
                    // becomes 【a/an】【is】 after the prefix.
                    String tipstr = "【"+answers.replace("^","】【")+"】";
                    tipstr = String.format(Locale.CHINESE,"正确答案：%s",tipstr);
                    tipsText.setText(tipstr);
                }
            }else statusImage.setImageLevel(2);//未完成
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // paused stops a TipTimer that finishes late from rewriting the hint after the fragment
        // leaves the screen, and the timer is cancelled as well.
        paused = true;
        if(tipTimer!=null)tipTimer.cancel();
    }

    /**
     * This is a shared result callback. Only code 132, the add/remove mistake-book request, is
     * handled here, and a sessionId of "OK" means success.
     */
    @Override
    public void onAudioChunk(int ifro, String sent, JSONArray data, String sessionId, byte[] pcmData) {
        if(ifro==132) {
            // Replies carrying another tag belong to some other request and are ignored.
            if (!sent.equals(pendingRequestTag)) return;
            String addtxt="添加";
            if(unitInfo._id==-400)addtxt="移出";
            if(sessionId.equals("OK"))addtxt = AppUtils.startBuilder(addtxt).append("错题本成功。").toString();
            else addtxt = AppUtils.startBuilderWithTwo("未能正确",addtxt).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, addtxt, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 选中某个填空框
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void selectSlot(int index) {
        // These guards make the method a no-op until the slots and the keypad container exist.
        if (answerSlots == null) return;
        if (lettersLayout == null) return;
        // The index is stored even when out of range. The listeners then ignore input until a
        // valid slot is chosen.
        selectedSlotIndex = index;
        AnswerSlot currentslot = null;
        // Only the chosen slot gets the editing background; every other slot gets the plain one.
        for (int i = 0; i <answerSlots.size(); i++) {
            AnswerSlot slot = answerSlots.get(i);
            if (i == index) {
                slot.textView.setBackgroundResource(R.drawable.layer_editing);
                currentslot = slot;
            }
            else slot.textView.setBackgroundResource(R.drawable.layer_edit);
        }
        if(currentslot==null)return;

        // 清空并重新填充字母选项
        lettersLayout.removeAllViews();

        // Letters come from all alternatives with the / separators removed. For example,
        // "cat/cats" gives "catcats" and the distinct list c, a, t, s.
        String answer = currentslot.answer.trim();
        answer = answer.replace("/","");
        //先将答案中出现的字母（去重）加入列表，再补入小写随机字母
        int alength =answer.length();
        // An empty answer leaves the keypad cleared.
        if (alength > 0) {
            ArrayList<String> alphabetList = new ArrayList<>();
            for (int i = 0; i < alength; i++) {
                String letter = answer.substring(i,i+1);
                if(!alphabetList.contains(letter)) alphabetList.add(letter);
            }
            //字母数加上干扰字母数少于26减干扰字母数时，随机补入干扰字母；否则补齐全部26个字母
            int last =(26-MainApp.currentBook.dictionaryMode);
            int needcount = alphabetList.size()+MainApp.currentBook.dictionaryMode;
            if (needcount<last){
                while(alphabetList.size()<needcount) {
                    // Math.random() * 26 lies in 0 up to but not including 26, so this picks 'a'
                    // to 'z'. A duplicate is rejected and the loop draws again.
                    char randomChar = (char) (Math.random() * 26 + 'a');
                    String onechar = String.valueOf(randomChar);
                    if (!alphabetList.contains(onechar))
                        alphabetList.add(onechar);//将新的随机字母添加到列表尾部
                }
            }else{
                for (int i = 0; i < 26; i++) {
                    String onechar = String.valueOf((char) ('a' + i));
                    if (!alphabetList.contains(onechar))
                        alphabetList.add(onechar);//将剩下的字母全添加到列表尾部
                }
            }
            // Shuffling mixes the answer letters in with the distractors.
            Collections.shuffle(alphabetList);
            final int cellSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            final int cellSizemargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int ncellWidth = cellSize+cellSizemargin*2;
            // Cells per row are the screen width minus 12dp on each side, divided by a 44dp cell
            // plus its two 1dp margins.
            int perRows = (MainApp.screenWidth-getResources().getDimensionPixelSize(R.dimen.App_size_dp12)*2)/ncellWidth;//每行可容纳的字母数，两侧各留出边距
            int lineCount = (int)Math.ceil((double)alphabetList.size()/perRows);
            // Recomputing perRows spreads the letters evenly over the needed rows. For example, 15
            // letters with room for 7 per row need 3 rows, so perRows becomes 5 and the rows hold
            // 5, 5, 5 instead of 7, 7, 1.
            perRows = (int)Math.ceil((double)alphabetList.size()/lineCount);

            LinearLayout everyLine = null;
            for (int i = 0; i <alphabetList.size(); i++) {
                // A new centered row starts at every multiple of perRows.
                if(i%perRows==0) {//如果是新行
                    everyLine = new LinearLayout(activity);
                    LinearLayout.LayoutParams lp = AppUtils.createLinearParams(everyLine,LinearLayout.HORIZONTAL,Gravity.CENTER,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.gravity=Gravity.CENTER;
                    everyLine.setLayoutParams(lp);
                    lettersLayout.addView(everyLine);
                }
                TextView letterButton = new TextView(activity);// 使用TextView做为可点击的选项
                letterButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
                    cellSize,
                    cellSize);
                bottomLayoutParams.gravity=Gravity.CENTER;
                bottomLayoutParams.setMargins(
                        cellSizemargin,
                        cellSizemargin,
                        cellSizemargin,
                        cellSizemargin);
                letterButton.setLayoutParams(bottomLayoutParams);
                letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                letterButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                letterButton.setText(alphabetList.get(i));
                letterButton.setTextColor(getResources().getColor(R.color.colorAndroidText));
                letterButton.setBackgroundResource(R.drawable.gradual_blue);
                // A touch listener rather than a click listener, so the cell shows a pressed
                // background on down and acts on up.
                letterButton.setOnTouchListener(letterTouchListener);
                everyLine.addView(letterButton);

            }
        }
    }

    /**
     * A countdown used as a one-shot delay: onTick does nothing, and onFinish restores the hint
     * prompt.
     */
    public class TipTimer extends CountDownTimer
    {
        public TipTimer(long millisInFuture, long countDownInterval) { super(millisInFuture, countDownInterval); }
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            // Skips the update after onPause or once the view is gone.
            if (exerType9.this.paused) return;
            if (getView() != null && tipsText != null)
            {
                tipsText.setText("点击提示");
            }
        }
    }

    public class TipClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
             // Reacts only while the prompt is shown. After grading, the view holds the correct
             // answers, so taps no longer swap it.
             if (tipsText.getText().equals("点击提示"))
            {
                String tips=(String) view.getTag();
                tipsText.setText(tips);
                // Restarting the timer keeps the hint visible for three seconds after the latest
                // tap before the prompt returns.
                if(tipTimer!=null){
                    tipTimer.cancel();
                    tipTimer.start();
                }
            }
        }
    }

    /**
     * 答题项内部类
     */
    public static class AnswerSlot {
        /**
         * The blank shown in the question; its text is the user's current input.
         */
        public TextView textView;
        /**
         * Raw answer for this blank, with alternatives separated by /.
         */
        public String answer;
        public String longestAnswer;
        /**
         * Length of the longest alternative; input is capped at this plus 2 characters.
         */
        public int maxLength;
        public String[] answers;
        public int index;

        /**
         * Exact, case-sensitive comparison against each alternative, so extra spaces or a
         * different case make an input wrong.
         */
        public boolean matchesAnswer(String userInput) {
            for (String ans : answers) {
                if (ans.equals(userInput)) {
                    return true;
                }
            }
            return false;
        }
    }

    public class KeypadTouchListener implements View.OnTouchListener
    {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event)
        {
            // Touches are consumed while no valid slot is selected, so the keys show no pressed
            // state then.
            if (answerSlots == null) return true;
            if (selectedSlotIndex < 0||selectedSlotIndex>=answerSlots.size()) return true;
            AnswerSlot currentslot = answerSlots.get(selectedSlotIndex);

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // The action is chosen by the button label; a label not listed in the cases does
                // nothing.
                String text = ((Button)view).getText().toString();
                switch (text)
                {
                    case "清空":
                    {
                        activity.playClick();
                        // Clearing also resets the graded right or wrong color to the neutral one.
                        currentslot.textView.setText("");
                        currentslot.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    }
                    case "确定":
                    {
                        // Confirming grades all slots, not just the selected one, and plays a
                        // sound.
                        checkAnswers(exerType9.this,true);
                        break;
                    }
                    case "删除":
                    {
                        activity.playClick();
                        String currentAnswer = currentslot.textView.getText().toString();
                        // Removes the last displayed character and keeps the current color; an
                        // empty slot stays unchanged.
                        if (currentAnswer.length() > 0)
                        {
                            currentAnswer = currentAnswer.substring(0, currentAnswer.length() - 1);
                            currentslot.textView.setText(Html.fromHtml("<b>" + currentAnswer + "</b>"));
                        }
                        break;
                    }
                }
            }
            return true;
        }
    }

    public class NavButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The index never drops below zero; navigation then goes by the type of the exercise
            // at the new index.
            if (v == prevButton)
            {
                activity.playClick();
                if (unitInfo.StudyingIndex > 0)
                {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType9.this, unitInfo.StudyingIndex);
            }
            else if (v == nextButton)
            {
                // Moving on grades silently, so leaving a question records its inputs even if they
                // were never confirmed.
                checkAnswers(exerType9.this,false);
                // The label set in onViewCreated decides between advancing and finishing.
                if (nextButton.getText().equals("继续")) {
                    // The pre-increment stores the new StudyingIndex in the unit before
                    // navigating, so the next fragment reads it from unitInfo.
                    navigateToExercise(exerType9.this, ++unitInfo.StudyingIndex);
                } else if(nextButton.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * Appends the tapped cell's letter to the selected slot.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (answerSlots == null) return true;
            if (selectedSlotIndex < 0||selectedSlotIndex>=answerSlots.size()) return true;
            AnswerSlot currentslot = answerSlots.get(selectedSlotIndex);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                // Both texts are read back as plain characters, without the bold markup from
                // Html.fromHtml, before the letter is appended.
                String currentAnswer = ((TextView) view).getText().toString();
                String employAnswer = currentslot.textView.getText().toString();
                // Input may run up to two characters past the longest alternative, e.g. 4 letters
                // for a 2-letter answer. Beyond that a wrong sound plays and nothing is added.
                if(employAnswer.length()<currentslot.maxLength+2) {
                    activity.playClick();
                    currentAnswer = employAnswer+currentAnswer;
                    currentslot.textView.setText(Html.fromHtml("<b>" + currentAnswer + "</b>"));
                }else activity.playWrong();
            }
            return true;
        }
    }


    /**
     * 公共静态方法，用于检查答案。
     */
    public static void checkAnswers(exerType9 instance,boolean play) {
        // With no slots, nothing is graded or saved, and answered keeps its old value.
        if (instance.answerSlots == null || instance.answerSlots.size()<=0) {
            return;
        }
        // Inputs are joined with ^ in slot order, matching how onViewCreated splits status back
        // onto the slots.
        final StringBuilder selectSb = new StringBuilder();
        int correctCount = 0;
        for (AnswerSlot slot: instance.answerSlots) {
            String input = slot.textView.getText().toString();
            selectSb.append(input).append("^");
            if (slot.matchesAnswer(input)) {
                correctCount++;
                slot.textView.setTextColor(instance.getResources().getColor(R.color.colorRight));
            } else {
                slot.textView.setTextColor(instance.getResources().getColor(R.color.colorWrong));
            }
        }


        {
            instance.currentExercise.status = AppUtils.cutSuffix(selectSb,1,0);
            // This is integer math. timeSpent is 1001 times the correct count divided by the slot
            // count, rounded down, and score is that value divided by 200. Three of four right
            // gives 3003/4 = 750 and 3 stars; all right gives 1001 and 5; one of four gives 250
            // and 1.
            instance.currentExercise.timeSpent = Math.round(1001*correctCount/instance.answerSlots.size());
            instance.currentExercise.score = instance.currentExercise.timeSpent/200;
            String tipstr = "【"+instance.currentExercise.correctAnswer.replace("^","】【")+"】";
            tipstr = String.format(Locale.CHINESE,"正确答案：%s",tipstr);
            // The pending timer is cancelled so it cannot replace the answer text with the prompt.
            if(instance.tipTimer!=null)instance.tipTimer.cancel();
            instance.tipsText.setText(tipstr);
            // Three or more stars count as right, with the matching sound when play is true.
            if(instance.currentExercise.score>=0) {
                if(instance.currentExercise.score>=3) {
                    instance.statusImage.setImageLevel(1);
                    if(play) instance.activity.playRight();
                }else {
                    instance.statusImage.setImageLevel(0);
                    if(play) instance.activity.playWrong();
                }
            }else instance.statusImage.setImageLevel(2);

            // Only units with a positive id are submitted, so the mistake book (-400) is graded
            // locally; dataupdated marks the unit as changed.
            if(instance.unitInfo._id>0) {
                instance.unitInfo.dataupdated = true;
                String sourceid = String.valueOf(instance.currentExercise.position);
                String wordid = String.valueOf(instance.currentExercise.id);
                String stars = String.valueOf(instance.currentExercise.score);
                String score = String.valueOf(instance.currentExercise.timeSpent);
                // Request code 130 carries the position, exercise id, stars, scaled score and
                // joined inputs.
                new ApiRequestTask(instance.activity).submitExercise(String.valueOf(130), sourceid, wordid, stars,score, instance.currentExercise.status);
            }
        }
        // Set after every grading that gets past the empty-slot check.
        instance.currentExercise.answered=true;
    }


    /**
     * Shown only when m_Exerstate is nonzero. It jumps to the finish screen without grading the
     * current exercise.
     */
    private class NavigateToExerciseFinish implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            activity.navController.navigate(R.id.id_exerfinish, null, null);
        }
    }

    //菜单点击监听器
    public class ExerciseMenuListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Menu item ids are list positions plus one, in list order.
            if(unitInfo.m_exerlist==null) return;
            activity.playClick();
            PopupMenu deciphering_menu = new PopupMenu(activity,view);
            Menu menu = deciphering_menu.getMenu();
            int count=unitInfo.m_exerlist.size();
            for (int i = 0;i<count;i++)
            {
                ReadingRecord record= unitInfo.m_exerlist.get(i);
                String itemName = record.title;
                menu.add(Menu.NONE, i+1, i, itemName);
            }
            deciphering_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    activity.playClick();
                    // 根据选择的菜单项ID执行相应操作
                    int seledId = item.getItemId()-1;
                    unitInfo.StudyingIndex=seledId;
                    navigateToExercise(exerType9.this,seledId);
                    return true;
                }
            });
            deciphering_menu.show();
        }
    }

    /**
     * Opens the screen for the type of the exercise at position exe. A type without a case leaves
     * the current screen in place.
     */
    public static void navigateToExercise(exerType9 instance, int exe)
    {
        switch(instance.unitInfo.m_exerlist.get(exe).type) {
            case 1:
                instance.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                instance.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                instance.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                instance.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                instance.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                instance.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                instance.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                instance.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                instance.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
                instance.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                instance.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 13:
                instance.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 15:
                instance.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                instance.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
}
