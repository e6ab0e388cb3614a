/*
 * Shows one listening multiple-choice exercise from the current unit's exercise list, picked by
 * the unit's shared StudyingIndex, and moves between exercises by navigating to the fragment that
 * matches each exercise's type. onViewCreated builds the screen from the ReadingRecord: it starts
 * the question audio, renders the HTML stem, adds one TextView per option and redraws any stored
 * answer. OptionTouchListener and TipsClickListener update attemptCount, wrongCount and
 * selectedIndex, which NavClickListener turns into a score and stores on the record once, before
 * moving on. The mistake-book button sends a request whose reply reaches onAudioChunk and is
 * matched by pendingRequestId.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

//听力选择题
public class exerType4 extends PhoneticFragment {
    /**
     * Captured when the fragment object is created, so it is the unit that was current at that
     * moment; every handler reads StudyingIndex and m_exerlist from this one shared object, which
     * the other exercise screens also navigate by.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * The exercise being shown; assigned inside the bounds check in onViewCreated and read by
     * every listener after that.
     */
    public ReadingRecord record;
    /**
     * Counts every option release and every tip reveal on this visit; reset to 0 in onViewCreated
     * and used as the divisor of the effort points in NavClickListener.
     */
    public int attemptCount;
    /**
     * Counts wrong releases and tip reveals; together with attemptCount it sets how many of the 40
     * effort points are kept.
     */
    public int wrongCount;
    public ImageView resultIcon;
    /**
     * Index of the chosen option, matching the Integer tag on each option view; -1 means nothing
     * chosen, and that value is what gets stored as status when the user moves on without
     * choosing.
     */
    public int selectedIndex;
    public TextView tipsView;
    public Button prevButton, nextButton;
    /**
     * Created in onViewCreated, then released and set to null in onDestroyView; the null checks in
     * the play button return early after that.
     */
    public MediaPlayer player;
    public LinearLayout optionsLayout;
    /**
     * Created only when the record has tips; otherwise it stays null and the tips view is hidden,
     * so TipsClickListener is never attached.
     */
    public TipsCountDownTimer tipsTimer;
    /**
     * Id returned by the latest addExercise call; onAudioChunk drops replies with any other id, so
     * only that request produces a toast.
     */
    public String pendingRequestId;

    //按照习题类型序号，将其跳转到它对应的碎片界面
    public static void jumpToExercise(exerType4 t, int index) {

        switch (t.unitInfo.m_exerlist.get(index).type) {
            case 1:
                t.activity.navController.navigate(R.id.id_exertype1, null,
                        null);
                break;
            case 2:
                t.activity.navController.navigate(R.id.id_exertype2, null,
                        null);
                break;
            case 3:
                t.activity.navController.navigate(R.id.id_exertype3, null,
                        null);
                break;
            case 4:
                t.activity.navController.navigate(R.id.id_exertype4, null,
                        null);
                break;
            case 5:
                t.activity.navController.navigate(R.id.id_exertype5, null,
                        null);
                break;
            case 6:
                t.activity.navController.navigate(R.id.id_exertype6, null,
                        null);
                break;
            case 7:
                t.activity.navController.navigate(R.id.id_exertype7, null,
                        null);
                break;
            case 8:
                t.activity.navController.navigate(R.id.id_exertype8, null,
                        null);
                break;
            case 9:
                t.activity.navController.navigate(R.id.id_exertype9, null,
                        null);
                break;
            case 11:
            case 13:
                t.activity.navController.navigate(R.id.id_exertype11, null,
                        null);
                break;
            case 14:
                t.activity.navController.navigate(R.id.id_exertype14, null,
                        null);
                break;
            case 15:
                t.activity.navController.navigate(R.id.id_exertype15, null,
                        null);
                break;
            case 16:
                t.activity.navController.navigate(R.id.id_exertype16, null,
                        null);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        text = "ExerType4";
        return inflater.inflate(R.layout.fragment_exertype4, container, false);
    }

    /**
     * Builds the screen from the current record in a fixed order: bounds check, header and
     * buttons, audio, stem, tips, options, then the stored answer. The stored answer has to be
     * drawn after the options exist, because it finds them by child index in optionsLayout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 selects the mistake-book (错题本) titles; the same test later picks the
        // back destination and the label of btAddexercise.
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "听力选择题");

        // Leaves at once when StudyingIndex is past the end or the slot holds null; record is
        // assigned inside this condition, so the code below can rely on it being set. With an
        // empty list every index fails the first test.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
                (record = unitInfo.m_exerlist.get(unitInfo.StudyingIndex))
                        == null) {
            if (unitInfo._id == -400)
                activity.navController.navigate(R.id.id_exerbook, null, null);
            else
                activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        // Counters start fresh on every visit; a stored answer comes back only as selectedIndex
        // further down, not as counts.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;

        //返回按钮
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                // When m_Exerstate is 0 back returns to the list screen; any other value goes to
                // the finish screen, the same place btGoback leads.
                if (unitInfo.m_Exerstate == 0) {
                    if (unitInfo._id == -400)
                        activity.navController.navigate(R.id.id_exerbook, null,
                                null);
                    else
                        activity.navController.navigate(R.id.id_exerstart, null,
                                null);
                }
                else
                    activity.navController.navigate(R.id.id_exerfinish, null,
                            null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int nsize = unitInfo.m_exerlist.size();
        // StudyingIndex is 0-based, so the first of ten exercises shows 1/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（听力选择题） %d/%d", unitInfo.StudyingIndex + 1,
                nsize));

        prevButton.setText("上一题");
        // INVISIBLE rather than GONE at the first exercise, so the button still takes its space in
        // the layout.
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);

        // NavClickListener compares this exact text to choose between going on and finishing, so
        // these labels and those comparisons must change together; at index 9 of 10 it reads 结束.
        if (unitInfo.StudyingIndex == nsize - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space spaceGoback = rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spaceGoback.setVisibility(View.GONE);
        }
        else {
            btGoback.setVisibility(View.VISIBLE);
            spaceGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null,
                                    null);
                }
            });
        }

        //题干音频播放控制
        final ImageView imageView2 = rootView.findViewById(R.id.ivExercise);
        // Tag 0 means stopped and 1 means playing; the click listener casts it to int to decide
        // whether to start or stop.
        imageView2.setTag(0);  //默认暂停状态
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // While paused is set the icon is left unchanged.
                if (paused) return;
                imageView2.setTag(0);
                imageView2.setImageResource(R.drawable.ic_playdd);
            }
        });
        // Returning false reports the error as unhandled, and MediaPlayer then also calls the
        // completion listener, which resets the icon too.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mMediaPlayer, int what, int extra) {
                imageView2.setTag(0);
                imageView2.setImageResource(R.drawable.ic_playdd);
                return false;
            }
        });

        String _file_name = record.fileName;
        TextView tvReadIntro = rootView.findViewById(R.id.tvExerciseInfo);
        // File names of two characters or fewer count as no audio: the play icon is removed and
        // the instructions ask the user to answer from the stem.
        if (_file_name != null && _file_name.length() > 2) {
            tvReadIntro.setText("听语音，选答案。");
            // Audio is looked up under filesDir/book<currentBookIndex>/audio/, so the current book
            // index must match the folder that holds the file.
            final String rec_audio = MainApp.filesDir +
                    "/book" + MainApp.currentBook.currentBookIndex
                    + "/audio/" + _file_name;
            File file = new File(rec_audio);
            // A missing or empty file leaves the icon with a null tag and no click listener, so
            // taps on it do nothing.
            if (file.exists() && file.isFile() && file.length() > 0) {
                if (player != null) {
                    if (player.isPlaying())
                        player.stop();
                    player.reset();
                    // Playback starts on its own; prepare blocks until ready, and an IOException
                    // only leaves the player not playing, so the icon below shows play.
                    try {
                        player.setDataSource(rec_audio);
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reads the real player state instead of assuming start succeeded.
                boolean playing = player != null && player.isPlaying();
                imageView2.setTag(playing ? 1 : 0);
                imageView2.setImageResource(playing ? R.drawable.ic_pausedd : R.drawable.ic_playdd);
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tag 0 restarts from the beginning through reset, setDataSource and
                        // prepare, because a stopped MediaPlayer must be prepared again before it
                        // can start; tag 1 only stops.
                        if ((int) v.getTag() == 0) {
                            if (player == null) return;
                            if (player.isPlaying())
                                player.stop();
                            player.reset();
                            try {
                                player.setDataSource(rec_audio);
                                player.prepare();
                                player.start();
                                imageView2.setTag(1);
                                imageView2.setImageResource(R.drawable.ic_pausedd);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (player == null) return;
                            if (player.isPlaying())
                                player.stop();
                            imageView2.setTag(0);
                            imageView2.setImageResource(R.drawable.ic_playdd);
                        }
                    }
                });
            } else {
                imageView2.setTag(null);
                imageView2.setImageResource(R.drawable.ic_playdd);
            }
        } else {
            tvReadIntro.setText("请根据题干，选出正确的选项。");
            imageView2.setVisibility(View.GONE);
        }

        //题干
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String _htmlQuestion = record.questionText;
        // The stem is HTML; a null or empty stem shows an empty line.
        tvQuestion.setText(TextUtils.isEmpty(_htmlQuestion) ? "" : Html.fromHtml(_htmlQuestion));

        tipsView = rootView.findViewById(R.id.tvTips);
        String _tips = record.tips;
        if (!TextUtils.isEmpty(_tips)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new TipsClickListener());
            // Duration and interval are both 3000 ms and onTick does nothing, so only onFinish
            // matters; the timer is started only from TipsClickListener.
            tipsTimer = new TipsCountDownTimer(3000, 3000);
        }
        else tipsView.setVisibility(View.GONE);

        OptionTouchListener optionTouchListener = new OptionTouchListener();

        //检查布局容器布局类型，只有在垂直线性布局情况下，才能有Gravity属性
        optionsLayout = rootView.findViewById(R.id.llItems);

        //动态添加选项
        String _sOptions = record.optionsText;
        if (_sOptions != null && _sOptions.trim().length() > 0) {
            // Options are separated by CRLF; each gets a letter from its position, so the third
            // line shows as C., and its tag is its 0-based index, the value that correctAnswer and
            // status are compared with.
            String[] _options = _sOptions.split("\r\n");
            for (int i = 0; i < _options.length; i++) {
                String _line = (char) ('A' + i) + ". " + _options[i];
                TextView mOption = new TextView(activity);
                mOption.setGravity(Gravity.START);
                // The later setPadding call replaces this one, so the final padding is vertical
                // only.
                mOption.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.START;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                mOption.setLayoutParams(params);
                mOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                mOption.setPadding(0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                mOption.setText(_line);
                mOption.setTextColor(getResources().getColor(R.color.colorAndroidText));
                mOption.setBackgroundResource(R.drawable.gradual_blue);
                // shape_none fills the left drawable slot of every option with a 24dp box, the
                // same bounds the key icon uses.
                Drawable drawableVector = activity.getDrawable(R.drawable.shape_none);
                if (drawableVector != null)
                    drawableVector.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                mOption.setCompoundDrawablePadding(
                        0
                );
                mOption.setCompoundDrawables(drawableVector, null, null, null);
                // A touch listener, not a click listener, makes the choice; see
                // OptionTouchListener.
                mOption.setOnTouchListener(optionTouchListener);
                mOption.setTag(i);

                optionsLayout.addView(mOption);
            }
        }

        //重现曾经的回答信息，处理标准答案的显示情况
        int _saveAnswer = record.score;
        String _selectedAnswer = record.status;
        if (_saveAnswer >= 0) {
            if (_saveAnswer >= 3)
                resultIcon.setImageLevel(1);    //如果已经完成了选择，显示笑脸
            else
                resultIcon.setImageLevel(0);    //如果已经完成了选择，显示哭脸

            // score is only stored as 0 or more when an option was chosen. So status
            // here holds a real option index written by NavClickListener.
            selectedIndex = Integer.parseInt(_selectedAnswer);
            for (int _i = 0; _i < optionsLayout.getChildCount(); _i++) {
                // Trimmed here, and replaced by -1 when null, so a missing answer matches no
                // option index.
                String _sAnswer = record.correctAnswer;
                if (_sAnswer != null)
                    _sAnswer = _sAnswer.trim();
                else _sAnswer = "-1";
                // Example: correctAnswer 2 and status 0 marks option 0 wrong on the light
                // background and draws the key on option 2; with status 2 only option 2 is drawn,
                // with the right mark.
                if (_i == selectedIndex) {
                    //所选答案添加对错标记
                    TextView v = (TextView) optionsLayout.getChildAt(_i);
                    Drawable d = _sAnswer.equals(String.valueOf(selectedIndex)) ?
                            activity.getDrawable(R.drawable.ic_right) :
                            activity.getDrawable(R.drawable.ic_wrong);
                    if (d != null)
                        d.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4) +
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    v.setCompoundDrawables(d, null, null, null);
                    v.setCompoundDrawablePadding(
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8)
                    );
                    v.setBackgroundResource(R.drawable.gradual_lblue);
                }
                else if (_sAnswer.equals(String.valueOf(_i))) {//标准答案补画Key
                    TextView v = (TextView) optionsLayout.getChildAt(_i);
                    Drawable drawableVector = activity.getDrawable(R.drawable.ic_key_answer);
                    if (drawableVector != null)
                        drawableVector.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    v.setCompoundDrawablePadding(
                            0
                    );
                    v.setCompoundDrawables(drawableVector, null, null, null);
                }
            }
        }
        else {
            resultIcon.setImageLevel(2);    //如果尚未完成选择，显示空挡
        }

        //将答题记录中的题库习题id发送给服务器的错题本
        final int exerciseId = record.id;

        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        if (unitInfo._id == -400) {
            btAddexercise.setText("移出错题本");
            Drawable drawableVector = getResources().getDrawable(R.drawable.ic_remove_word);
            drawableVector.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

            btAddexercise.setCompoundDrawables(null, drawableVector, null, null);
        }
        else { //只有正常的同步练习，才有添加到错题本的功能
            btAddexercise.setText("加入错题本");
            Drawable drawableVector = getResources().getDrawable(R.drawable.ic_add_word);
            drawableVector.setBounds(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddexercise.setCompoundDrawables(null, drawableVector, null, null);
        }
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids of 0 or less send nothing. The request uses code 132, the same code
                // onAudioChunk accepts, and its returned id is kept so only that reply is shown.
                if(exerciseId > 0) {
                    MainApp.currentBook.isSynced = true;
                    pendingRequestId = new ApiRequestTask(activity).addExercise(
                            String.valueOf(132),
                            String.valueOf(exerciseId),
                            String.valueOf(unitInfo._id)
                     );
                }
            }
        });

        //绑定点击事件:上一题和继续的导航点击
        NavClickListener navClickListener = new NavClickListener();
        // One listener serves both buttons and tells them apart by identity.
        prevButton.setOnClickListener(navClickListener); //上一题
        nextButton.setOnClickListener(navClickListener); //继续
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // The timer and player are stopped here because their callbacks touch this fragment's
        // views; setting player to null makes the play button's null checks return early.
        if (tipsTimer != null)
            tipsTimer.cancel();

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    //加入或移出错题本的回调函数
    @Override
    public void onAudioChunk(int what, String requestId, JSONArray jsonArray, String strResult, byte[] buffer) {
        String _req;
        if(what == 132) {
            if(!requestId.equals(pendingRequestId))
                return;
            if(unitInfo._id == -400)
                _req = "移出";
            else
                _req = "添加";
            if (strResult.equals("OK"))
                Toast.makeText(activity, AppUtils.startBuilder(_req).append
                                ("错题本成功。").
                                toString(),
                        Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, AppUtils.startBuilderWithTwo("未能正确",
                        _req).append
                                ("错题本，请稍后再试。").
                                toString(),
                        Toast.LENGTH_SHORT).show();
        }
    }

    //具体选项点击事件的监听器
    public class OptionTouchListener implements View.OnTouchListener {

        /**
         * Returns true for every event, so the option views never receive clicks; each ACTION_UP
         * counts as one attempt, even on an option that is already chosen.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press only highlights the option. The choice is made on release; a cancelled
            // gesture only restores the background.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel the background goes back to light blue if this option is the current
                // choice, otherwise to plain blue.
                v.setBackgroundResource((int) v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: a wrong release and then a right one gives attemptCount 2 and
                // wrongCount 1.
                ++attemptCount;
                TextView textView = (TextView) v;
                selectedIndex = (int) v.getTag();

                String _sAnswer = record.correctAnswer;
                // Every other option returns to plain blue and shows either the key icon, when it
                // is the correct answer, or the empty placeholder, so the correct answer shows
                // after the first choice.
                for (int _i = 0; _i < optionsLayout.getChildCount(); _i++) {
                    if (_i == selectedIndex) continue;
                    TextView v2 = (TextView) optionsLayout.getChildAt(_i);
                    v2.setBackgroundResource(R.drawable.gradual_blue);
                    Drawable drawableVector =
                            !TextUtils.isEmpty(_sAnswer) && _sAnswer.equals(String.valueOf(_i))
                                    ? activity.getDrawable(R.drawable.ic_key_answer)
                                    : activity.getDrawable(R.drawable.shape_none);
                    if (drawableVector != null)
                        drawableVector.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    v2.setCompoundDrawables(drawableVector, null, null, null);
                    v2.setCompoundDrawablePadding(0);
                }

                //显示本次选择的对错
                Drawable d;
                // An empty or null correctAnswer makes every choice wrong.
                if (!TextUtils.isEmpty(_sAnswer) && _sAnswer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRight();
                    d = activity.getDrawable(R.drawable.ic_right);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrong();
                    d = activity.getDrawable(R.drawable.ic_wrong);
                    ++wrongCount;
                }

                if (d != null)
                    d.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4) +
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                textView.setCompoundDrawables(d, null, null, null);
                textView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8)
                );
                textView.setBackgroundResource(R.drawable.gradual_lblue);
                String _tips = record.tips;

                // The tip text appears after any choice, right or wrong, and this reveal is not
                // counted against the score.
                if (!TextUtils.isEmpty(_tips))
                    tipsView.setText(_tips);
            }
            return true;
        }
    }

    //等待3秒：点击提示的计分倒计时器
    public class TipsCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TipsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Sets the prompt back to 点击提示, the exact text TipsClickListener needs before it
            // counts and shows the tip; nothing happens while paused or once the view is gone.
            if (paused) return;
            if (getView() != null && tipsView != null)
                tipsView.setText("点击提示");
        }
    }

    //提示点击：等待3秒，点开看提示
    public class TipsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Acts only while the prompt text is showing; each reveal counts as an attempt and as
            // a wrong answer, which lowers the effort points. Restarting the timer brings the
            // prompt back after 3 seconds, so the tip can be revealed, and counted, again.
            if (tipsView.getText().equals("点击提示")) {
                ++attemptCount;
                ++wrongCount;
                String _tips = record.tips;
                if (!TextUtils.isEmpty(_tips)) {
                    tipsView.setText(_tips);
                }
                tipsTimer.cancel();
                tipsTimer.start();
            }
        }
    }

    /**
     * Lists every exercise title in a popup; item ids are index plus 1, which keeps them off
     * Menu.NONE (0), and the order follows the list.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unitInfo.m_exerlist == null) return;
            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            //填充Item
            int nCount = unitInfo.m_exerlist.size(); //题目列表的总题数
            for (int i = 0; i < nCount; i++) {
                ReadingRecord item = unitInfo.m_exerlist.get(i);
                menu.add(
                        Menu.NONE, i + 1, i,
                        item.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();

                    //Set Current Studying Index.
                    int nMenuItemIndex = item.getItemId() - 1;
                    // StudyingIndex is set before the jump because the target fragment reads it
                    // when it builds its view; picking the current exercise navigates to this
                    // screen again.
                    unitInfo.StudyingIndex = nMenuItemIndex;
                    jumpToExercise(exerType4.this, nMenuItemIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Moves to the previous or next exercise through the shared StudyingIndex; going next first
     * stores the answer if the record has none yet.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClick();
                //Previous exercise.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                // At index 0 the index stays 0 and the same exercise opens again.
                jumpToExercise(exerType4.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {
                // The score stays -1 when no option was chosen. That keeps score below 0, so
                // the question still counts as unanswered on a later visit.
                int score = -1;
                String _sAnswer = record.correctAnswer;
                if (selectedIndex >= 0) {
                    // A correct answer gives 60 base points; the other 40 scale with the share of
                    // attempts that were not wrong. Example: one wrong release and then the right
                    // one gives 60 + (2 - 1) * 40 / 2 = 80 before getScoreLevel.
                    double d1 = !TextUtils.isEmpty(_sAnswer) &&
                            _sAnswer.equals(String.valueOf(selectedIndex)) ?
                            60 : 0;
                    //答对得60分，另40分按错误次数占尝试次数的比例扣减
                    double d3 = (attemptCount - wrongCount) * 40.0 / attemptCount;
                    score = CommonUtils.getScoreLevel(d1 + d3);
                }
                activity.playClick();
                // Only the first submission is kept: a record whose score is 0 or more stays
                // unchanged, so the value computed above is dropped on any later visit, including
                // when selectedIndex came from the stored answer.
                if (record.score < 0) {
                    record.score = score;
                    record.status = String.valueOf(selectedIndex);
                    // Only units with a positive id are uploaded, with request code 130; the -400
                    // mistake-book unit changes the record in memory only.
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;
                        new ApiRequestTask(activity).submitExercise(
                                String.valueOf(130),
                                String.valueOf(record.position),
                                String.valueOf(record.id),
                                String.valueOf(record.score),
                                String.valueOf(0),
                                record.status
                        );
                    }
                    // answered is set even when the score stays -1.
                    record.answered = true;
                }
                // The label chosen in onViewCreated decides the step; 继续 appears only before the
                // last exercise, so the incremented index stays inside the list.
                if (nextButton.getText().equals("继续")) {
                    jumpToExercise(exerType4.this, ++unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null,
                            null);
                }
            }
        }
    }
}
