/*
 * Runs one picture-choice exercise from the current unit's list. The question index comes from
 * unit.StudyingIndex, and the options are image files chosen by the row's optionsText.
 * onViewCreated builds the page from the current ReadingRecord, redraws earlier marks when a score
 * is already stored, and otherwise waits for a touch. ImageTouchListener marks the chosen and
 * correct images and counts attempts, and TipsClickListener counts a hint as a wrong attempt. The
 * next button turns those counts into a score and saves it once per question. All moves to other
 * questions go through navigateToQuestion, which picks the page for each question's type.
 */
package com.nordetor.mjgzyytbx.exercise;

import app.phonetic.fragment.PhoneticFragment;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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

/**
 * Fields are shared by the listener classes below. attemptCount, wrongCount and selectedIndex are
 * reset in onViewCreated and read by the next button when it scores the question.
 */
public class exerType2 extends PhoneticFragment {
    /**
     * Captured from MainApp.currentBook.currentUnit when the fragment is created, so it stays the
     * unit that was current at that moment.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public Button prevButton, nextButton;
    /**
     * Set in onViewCreated from unit.m_exerlist at unit.StudyingIndex; the listeners read its
     * answer key, question text, score and status.
     */
    public ReadingRecord currentQuestion;

    public ImageView audioButton;

    /**
     * Created in onViewCreated and released and set to null in onDestroyView; AudioClickListener
     * checks for null before using it.
     */
    public MediaPlayer mediaPlayer;
    public LinearLayout questionContainer;
    public String imageBasePath;
    /**
     * Option file names split from optionsText; position i matches the tag set on the i-th
     * ImageView, so a tag indexes straight into this array.
     */
    public String[] imagePaths;
    /**
     * Zero-based option index of the last image tapped, or -1 when nothing has been chosen; when a
     * score is already stored it is restored from status.
     */
    public int selectedIndex;
    /**
     * Started by TipsClickListener and cancelled in onDestroyView.
     */
    public TipCountDownTimer tipTimer;
    public TextView tipsView;
    // total number of attempts
    public int attemptCount;
    /**
     * Raised once for each wrong image tap and once for each hint shown; it is never higher than
     * attemptCount, so the score share below stays between 0 and 40.
     */
    public int wrongCount;

    public ImageView resultImage;

    /**
     * Holds the value returned by the last addExercise call, so onAudioChunk can ignore responses
     * that belong to other requests.
     */
    public String pendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited text field before the layout is inflated.
        text = "ExerType2";
        return inflater.inflate(R.layout.fragment_exertype2, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass call comes first; rootView and activity, which every step below uses, are
        // inherited and read only after it.
        super.onViewCreated(view, savedInstanceState);
        // True when unit.StudyingIndex is past the end of the list or the entry there is null. The
        // page then navigates away before it builds any view.
        boolean goError = false;

        // Initialize page titles
        activity.setTitles(unit._id == -400 ? "错题本" : "同步练习", "选图题");

        // If the given index is beyond the data scope
        if (unit.StudyingIndex >= unit.m_exerlist.size() || (currentQuestion = unit.m_exerlist.get(unit.StudyingIndex)) == null)
            goError = true;

        // For unit id -400 the page returns to the id_exerbook destination; for any other unit it
        // returns to id_exerstart. In both cases setup stops.
        if (goError) {
            // Return to previous page if data error occurred
            if (unit._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
            else activity.navController.navigate(R.id.id_exerstart, null, null);
            return;
        }

        // The listeners below drive the level of the audio icon: level 0 after prepare, and
        // updatePlayIcon when playback completes while the page is not paused.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Switch the audio icon once playback is prepared
                audioButton.setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!paused) {
                    // Update the audio icon once playback completes
                    if (audioButton != null) updatePlayIcon(audioButton);
                }
            }
        });

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        resultImage = rootView.findViewById(R.id.ivIfdo);

        // Both counts start at zero for each new view, so attempts made before leaving a question
        // are not carried over when it is shown again.
        attemptCount = 0;
        wrongCount = 0;

        // -1 tells the next button that no image was chosen, and that case stores a score of -1.
        selectedIndex = -1;

        // Built from the files directory, "/book", the current book index and "/img/"; each option
        // file name is appended to it to load the image.
        imageBasePath = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/img/");

        // While m_Exerstate is 0, the back icon returns to the same start destination as the error
        // path above; for any other state it goes to the finish page.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClick();
                if (unit.m_Exerstate == 0) {
                    if (unit._id == -400) activity.navController.navigate(R.id.id_exerbook, null, null);
                    else activity.navController.navigate(R.id.id_exerstart, null, null);
                } else activity.navController.navigate(R.id.id_exerfinish, null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());

        // Used for the "n/count" title and to decide whether the next button reads as the last
        // question.
        int count = unit.m_exerlist.size();

        // Show question number and title
        titleView.setText(String.format(Locale.CHINESE, "同步测验（图片选择题） %d/%d", unit.StudyingIndex + 1, count));

        // Hide the previous exercise button if the first exercise is currently given
        prevButton.setText("上一题");
        // Hidden on the first question, so the prev branch in PrevNextClickListener never has to
        // go below index 0.
        if (unit.StudyingIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // Modify text of the next exercise button if it stops at the last exercise
        nextButton.setText(unit.StudyingIndex == count - 1 ? "结束" : "继续");

        // The go-back button and its spacer appear only when m_Exerstate is not 0, and in that
        // case they lead to the finish page.
        Space spGoback = rootView.findViewById(R.id.spGoback);
        if (unit.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }

        // Audio
        String audioName = currentQuestion.fileName;
        AudioClickListener audioClickListener = new AudioClickListener();
        audioButton = rootView.findViewById(R.id.ivAudio);

        String audioAbsolute = AppUtils.appendIntAndStrings(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/audio/", audioName);
        File audioFile = new File(audioAbsolute);
        // The path is stored as the button's tag only when the file exists, is a regular file and
        // is not empty. AudioClickListener relies on that tag, so a missing file leaves both the
        // icon and the question text silent.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioButton.setTag(audioAbsolute);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(audioClickListener);
        } else audioButton.setImageLevel(0);

        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = currentQuestion.questionText;
        if (!TextUtils.isEmpty(question)) {
            // Only the part before the first '^' is shown; the part after it is the hint that
            // TipsClickListener reveals. For "cat^It says meow" the page shows "cat".
            tvQuestion.setText(question.substring(0, question.indexOf("^")));
            tvQuestion.setOnClickListener(audioClickListener);
        }

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("    请根据题干，选出正确的图片。");

        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new TipsClickListener());

        // Answer
        questionContainer = rootView.findViewById(R.id.llQuestions);
        String images = currentQuestion.optionsText;

        // With no options text, no images are built and imagePaths stays unset.
        if (images != null && images.trim().length() > 0) {
            // Options are split on CRLF, so each line of optionsText names one image file under
            // imageBasePath.
            imagePaths = images.split("\r\n");
            ImageTouchListener imageTouchListener = new ImageTouchListener();
            LinearLayout llRow = null;
            ImageView ivItem;

            // A new row starts at every even index, so option i sits in row i / 2 and column i %
            // 2. The loops below map a position back to an option with i * 2 + j; for example, row
            // 1, column 0 is option 2.
            for (int i = 0; i < imagePaths.length; i++) {
                // Two images per row
                if (i % 2 == 0) {
                    llRow = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = AppUtils.createLinearParams(llRow, 0, 17,
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    llRow.setLayoutParams(layoutParams);

                    questionContainer.addView(llRow);
                }

                // Each option is 128dp by 96dp with 8dp margins. When its file is missing, the
                // failure image drawn at the same size stands in for it.
                ivItem = new ImageView(activity);
                LinearLayout.LayoutParams ivItemParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96)
                );
                ivItemParams.gravity = Gravity.CENTER;
                ivItemParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                ivItem.setLayoutParams(ivItemParams);
                ivItem.setBackgroundResource(R.drawable.gradual_bluefull);

                File file = new File(imageBasePath + imagePaths[i]);
                if (file.exists()) ivItem.setImageURI(Uri.fromFile(file));
                else
                    ivItem.setImageBitmap(CommonUtils.drawableToBitmap(activity, R.drawable.img_load_failure,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));

                ivItem.setScaleType(ImageView.ScaleType.FIT_XY);
                ivItem.setOnTouchListener(imageTouchListener);
                // The tag is the option index; ImageTouchListener reads it back as both
                // selectedIndex and the imagePaths position.
                ivItem.setTag(i);
                llRow.addView(ivItem);
            }
        }

        // The stored score stays below zero until the next button records an answer, so it marks
        // whether this question was answered before.
        int hasDone = currentQuestion.score;

        // A non-negative stored score means the question was answered before. Its result and marks
        // are redrawn from status instead of waiting for a new tap. A score of 3 or more
        // shows level 1 and anything lower shows level 0.
        if (hasDone >= 0) {
            if (hasDone >= 3) resultImage.setImageLevel(1);
            else resultImage.setImageLevel(0);
            // status must hold a number when score is non-negative; it is written together
            // with the score by the next button.
            selectedIndex = Integer.parseInt(currentQuestion.status);

            // Walks every row and column, and for the restored choice and the correct option
            // stamps marks onto the bitmaps already shown.
            int pCount = questionContainer.getChildCount();
            ViewGroup llRow;
            String answerKey;
            int childCount;
            ImageView ivItem;
            Bitmap bitmap;

            for (int i = 0; i < pCount; i++) {
                llRow = (ViewGroup) questionContainer.getChildAt(i);
                childCount = llRow.getChildCount();

                for (int j = 0; j < childCount; j++) {
                    // Finds the answer of the current question
                    answerKey = currentQuestion.correctAnswer;
                    String index = "-1";
                    // correctAnswer holds the zero-based index of the correct image before its first
                    // '^'. A null key falls back to "-1", which matches no option, so every choice
                    // is marked wrong.
                    if (answerKey != null) index = answerKey.substring(0, answerKey.indexOf("^"));
                    // The chosen option gets a right or wrong mark. The correct option gets the
                    // key mark only when it was not chosen, so a right answer shows just one mark.
                    if (i * 2 + j == selectedIndex) {
                        // Mark the chosen image as right or wrong
                        ivItem = (ImageView) llRow.getChildAt(j);
                        // Reuses the bitmap already in the view, which was set from the image file
                        // or the failure image above.
                        bitmap = ((BitmapDrawable) ivItem.getDrawable()).getBitmap();
                        int bitmapW = bitmap.getWidth(), bitmapH = bitmap.getHeight();
                        int drawableSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int drawableHei = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        // This works out to about one sixth of the bitmap width. For a 600 by 450
                        // bitmap with dp120 = 360px and dp88 = 264px: scaleX = 600 / 6 = 100, and
                        // scaleY = (450 / 264) * 60 = 102.
                        int scaleX = (int) ((bitmapW * 1.0 / drawableSize) * (drawableSize / 6.0));
                        int scaleY = (int) ((bitmapH * 1.0 / drawableHei) * (drawableSize / 6.0));

                        // The right mark is chosen when the parsed answer index equals the
                        // restored choice; otherwise the wrong mark is used.
                        Bitmap drawable = CommonUtils.drawableToBitmap(activity,
                                Integer.parseInt(index) == selectedIndex ?
                                        R.drawable.ic_right : R.drawable.ic_wrong,
                                scaleX, scaleY, false);

                        if (drawable != null) {
                            // A Canvas can only draw on a mutable bitmap, so an immutable one is
                            // copied first; the copy is what setImageBitmap then shows.
                            if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.save();
                            canvas.drawBitmap(drawable, 4.0f, 4.0f, new Paint());
                        }
                        ivItem.setImageBitmap(bitmap);
                    } else if (i * 2 + j == Integer.parseInt(index)) {
                        // Mark the right picture
                        ivItem = (ImageView) llRow.getChildAt(j);
                        bitmap = ((BitmapDrawable) ivItem.getDrawable()).getBitmap();
                        int bitmapW = bitmap.getWidth(), bitmapH = bitmap.getHeight();
                        int drawableSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                drawableHei = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        // The key mark uses a quarter instead of a sixth, so for the same 600 by
                        // 450 bitmap it is 150 by 153. It is drawn at the top-left corner, while
                        // the right and wrong marks are drawn 4px in.
                        int scaleX = (int) ((bitmapW * 1.0 / drawableSize) * (drawableSize / 4.0));
                        int scaleY = (int) ((bitmapH * 1.0 / drawableHei) * (drawableSize / 4.0));
                        Bitmap drawable = CommonUtils.drawableToBitmap(activity,
                                R.drawable.ic_key_answer,
                                scaleX, scaleY, false);
                        if (drawable != null) {
                            if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.save();
                            canvas.drawBitmap(drawable, 0.0f, 0.0f, new Paint());
                        }
                        ivItem.setImageBitmap(bitmap);
                    }
                }
            }
        } else {
            // Which means the exercise is not answered yet
            resultImage.setImageLevel(2);
            // Auto play the audio
            audioClickListener.onClick(audioButton);
        }

        // Copied into a local so the click listener below can capture it.
        int exerId = currentQuestion.id;
        Button btAddExercise = rootView.findViewById(R.id.btAddexercise);
        if (unit._id == -400) {
            btAddExercise.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        } else {
            btAddExercise.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btAddExercise.setCompoundDrawables(null, drawable, null, null);
        }
        // Add the exercise to or remove it from the error book
        btAddExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exercises without a positive id cannot be added or removed, so the tap does
                // nothing.
                if (exerId > 0) {
                    MainApp.currentBook.isSynced = true;
                    // Request code 132 is the same index that onAudioChunk checks, and the
                    // returned value is kept so only the reply to this request is shown.
                    pendingRequest = new ApiRequestTask(activity).addExercise(String.valueOf(132), String.valueOf(exerId), String.valueOf(unit._id));
                }
            }
        });

        PrevNextClickListener nextClickListener = new PrevNextClickListener();
        prevButton.setOnClickListener(nextClickListener);
        nextButton.setOnClickListener(nextClickListener);

        // Restores the hint prompt three seconds after a hint is shown
        tipTimer = new TipCountDownTimer(3000, 3000);
    }

    /**
     * Stops and releases the player and cancels the hint timer. A timer left running could rewrite
     * tipsView after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the inherited destroyed flag once the view is torn down.
        destroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (tipTimer != null) tipTimer.cancel();
    }

    @Override
    public void onAudioChunk(int index, String flag, JSONArray array, String result, byte[] data) {
        // Only replies for request 132 whose flag equals pendingRequest lead to a toast. The
        // result "OK" gives the success message, and any other result gives the retry message; the
        // verb depends on whether the unit id is -400.
        if (index == 132) {
            if (!flag.equals(pendingRequest)) return;
            String content = unit._id == -400 ? "移出" : "添加";
            if (result.equals("OK"))
                Toast.makeText(activity, AppUtils.startBuilder(content).append("错题本成功。").toString(), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, AppUtils.startBuilderWithTwo("未能正确", content).append("错题本，请稍后再试。").toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives pressed feedback on touch down, restores the background on cancel, and grades the
     * choice on touch up.
     */
    public class ImageTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_bluefull);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release on an image counts as an attempt, including another tap on the
                // same image after a wrong choice.
                attemptCount++;
                selectedIndex = (int) v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView ivItem = (ImageView) v;

                // The image is decoded fresh from its file, so marks drawn on an earlier tap are
                // not stacked. When the file cannot be decoded, the tap is counted but nothing is
                // redrawn.
                int index = (int) ivItem.getTag();
                Bitmap bitmap = null;
                if (index >= 0 && index < imagePaths.length)
                    bitmap = BitmapFactory.decodeFile(imageBasePath + imagePaths[index]);
                if (bitmap == null) return true;
                int bitmapW = bitmap.getWidth(), bitmapH = bitmap.getHeight();
                int drawableSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                        drawableHei = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // Same one-sixth sizing as the restore path, based on the freshly decoded bitmap.
                int scaleX = (int) ((bitmapW * 1.0 / drawableSize) * (drawableSize / 6.0));
                int scaleY = (int) ((bitmapH * 1.0 / drawableHei) * (drawableSize / 6.0));

                // Finds the answer of the current question
                String answerKey = currentQuestion.correctAnswer;
                String answerIndex = "-1";
                if (answerKey != null)
                    answerIndex = answerKey.substring(0, answerKey.indexOf("^"));
                Bitmap drawable;
                // When the answer key is null, the index stays -1, which no tag matches, so every
                // tap is graded wrong.
                if (Integer.parseInt(answerIndex) == selectedIndex) {
                    resultImage.setImageLevel(1);
                    activity.playRight();
                    drawable = CommonUtils.drawableToBitmap(activity, R.drawable.ic_right, scaleX, scaleY, false);
                } else {
                    resultImage.setImageLevel(0);
                    activity.playWrong();
                    drawable = CommonUtils.drawableToBitmap(activity, R.drawable.ic_wrong, scaleX, scaleY, false);
                    // Only wrong taps add to wrongCount. A right tap after one wrong one leaves
                    // attempts at 2 and wrong at 1.
                    wrongCount++;
                }
                if (drawable != null) {
                    if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    canvas.drawBitmap(drawable, 4.0f, 4.0f, new Paint());
                }
                // After the chosen image is redrawn, the loop below resets each other option. The
                // correct option, when it was not the one tapped, gets the key mark, and every
                // other option is reloaded from its file, which clears marks from earlier taps.
                ivItem.setImageBitmap(bitmap);

                ViewGroup groupRow;
                ImageView imageView;
                int pCount = questionContainer.getChildCount();
                int childCount;

                for (int i = 0; i < pCount; i++) {
                    groupRow = (ViewGroup) questionContainer.getChildAt(i);
                    childCount = groupRow.getChildCount();

                    for (int j = 0; j < childCount; j++) {
                        // Skip the chosen image
                        if (i * 2 + j == selectedIndex) continue;
                        imageView = (ImageView) groupRow.getChildAt(j);
                        // This branch is reached only when the tap was wrong, because the chosen
                        // position is skipped above.
                        if (i * 2 + j == Integer.parseInt(answerIndex)) {
                            index = (int) imageView.getTag();
                            bitmap = null;
                            if (index >= 0 && index < imagePaths.length)
                                bitmap = BitmapFactory.decodeFile(imageBasePath + imagePaths[index]);
                            if (bitmap != null) {
                                bitmapW = bitmap.getWidth();
                                bitmapH = bitmap.getHeight();
                                drawableSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                                drawableHei = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                                scaleX = (int) ((bitmapW * 1.0 / drawableSize) * (drawableSize / 4.0));
                                scaleY = (int) ((bitmapH * 1.0 / drawableHei) * (drawableSize / 4.0));

                                drawable = CommonUtils.drawableToBitmap(activity, R.drawable.ic_key_answer, scaleX, scaleY, false);
                                if (drawable != null) {
                                    if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.save();
                                    canvas.drawBitmap(drawable, 0.0f, 0.0f, new Paint());
                                }
                                imageView.setImageBitmap(bitmap);
                            }
                        } else {
                            // Options without a file fall back to the failure image, here drawn at
                            // 120dp by 88dp.
                            File file = new File(imageBasePath + imagePaths[i * 2 + j]);
                            if (file.exists()) imageView.setImageURI(Uri.fromFile(file));
                            else
                                imageView.setImageBitmap(CommonUtils.drawableToBitmap(activity, R.drawable.img_load_failure,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Serves both the audio icon and the question text, and always reads the path from the icon's
     * tag, whichever view was clicked.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The audio button's tag holds the path (the question word plays it too); the tag is set
            // only when the audio file exists and is not empty.
            String path = (String) audioButton.getTag();
            if (path == null) return;
            if (!AppUtils.fileExists(path)) return;
            // A click while audio is still playing is ignored instead of restarting playback.
            if (mediaPlayer == null || mediaPlayer.isPlaying()) return;
            // The player is reset before setDataSource because a data source can only be set on a
            // player in its idle state.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                // Prepared synchronously, so the OnPreparedListener has already run before start
                // is called; on an IOException nothing plays.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }

    /**
     * Both arrows share this listener and tell each other apart by comparing the view with the two
     * buttons.
     */
    public class PrevNextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClick();
                int index = unit.StudyingIndex;
                // The index is lowered only when above 0, and the question at the resulting index
                // is then opened.
                if (index > 0) unit.StudyingIndex--;
                navigateToQuestion(exerType2.this, unit.StudyingIndex);
            } else if (v == nextButton) {
                int score = -1;
                // A score is computed only when an image was chosen; without a choice the score
                // stays -1.
                if (selectedIndex >= 0) {
                    String answerKey = currentQuestion.correctAnswer;
                    String answerIndex = "-1";
                    if (answerKey != null)
                        answerIndex = answerKey.substring(0, answerKey.indexOf("^"));

                    // 60 for the right choice plus up to 40 for the share of attempts that were not wrong
                    double amount = 0;
                    if (Integer.parseInt(answerIndex) == selectedIndex) amount = 60;
                    // The right final choice gives 60, plus 40 times the share of attempts that
                    // were not wrong. Right on the first tap gives 60 + 40 = 100. One wrong tap or
                    // one hint before the right tap gives 60 + 1 * 40 / 2 = 80. Wrong on the only
                    // tap gives 0. The sum then goes through CommonUtils.checkScore.
                    score = CommonUtils.checkScore(amount + (attemptCount - wrongCount) * 40.0 / attemptCount);
                }
                activity.playClick();

                // A score is saved only once. If the question already holds a non-negative score,
                // neither the stored result nor the server copy changes.
                if (currentQuestion.score < 0) {
                    currentQuestion.score = score;
                    currentQuestion.status = String.valueOf(selectedIndex);
                    // Results are submitted, with request code 130, only for units with a positive
                    // id. For other units the record is updated only locally.
                    if (unit._id > 0) {
                        unit.dataupdated = true;
                        // The position field is sent as the exercise id and the id field as the
                        // word id; the selected value is the same text just written to status.
                        String exerId = String.valueOf(currentQuestion.position);
                        String wordId = String.valueOf(currentQuestion.id);
                        String outScore = String.valueOf(currentQuestion.score);
                        String exerciseType = "0";
                        String selected = currentQuestion.status;

                        new ApiRequestTask(activity).submitExercise(String.valueOf(130), exerId, wordId, outScore, exerciseType, selected);
                    }
                    // Set even when no image was chosen and the stored score is -1.
                    currentQuestion.answered = true;
                }

                // Compared with the exact texts set in onViewCreated, where the last question gets
                // the finish label and every other question gets the continue label.
                if (nextButton.getText().equals("继续")) {
                    navigateToQuestion(exerType2.this, ++unit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        }
    }

    /**
     * A hint counts as one attempt and one wrong answer, which lowers the score share in the same
     * way as a wrong tap.
     */
    public class TipsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Works only while the prompt text is shown. While the hint is on screen, taps do
            // nothing until the timer puts the prompt back.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;

                String questionText = currentQuestion.questionText;

                if (!TextUtils.isEmpty(questionText)) {
                    // Shows everything after the first '^' of the question text. If that text is
                    // empty, the prompt stays in place, and each further tap counts again.
                    String latestTips = questionText.substring(questionText.indexOf("^") + 1);
                    tipsView.setText(latestTips);
                }
                // Cancelling first restarts the full three seconds.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    /**
     * Both the total and the interval are 3000 ms, so only onFinish does any work.
     */
    public class TipCountDownTimer extends CountDownTimer {

        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        /**
         * Does nothing when the page is paused or detached from its activity, so the prompt is not
         * written to a view that has gone.
         */
        @Override
        public void onFinish() {
            if (paused) return;
            if (getActivity() == null) return;
            // Restore the hint prompt
            tipsView.setText("点击提示");
        }
    }

    /**
     * Lists every question by title, and opening one sets unit.StudyingIndex before navigating
     * there.
     */
    public class QuestionMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (unit.m_exerlist == null) return;
            activity.playClick();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            ReadingRecord question;
            int c = unit.m_exerlist.size();
            for (int i = 0; i < c; i++) {
                question = unit.m_exerlist.get(i);
                // The item id is the list index plus one and the order is the index.
                // onMenuItemClick subtracts one to get the index back.
                menu.add(Menu.NONE, i + 1, i, question.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClick();
                    int index = item.getItemId() - 1;
                    unit.StudyingIndex = index;
                    navigateToQuestion(exerType2.this, index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Picks the page for the question's type at the given index. Types 11 and 13 share one page,
     * and any type not listed leaves the current page showing.
     */
    public static void navigateToQuestion(final exerType2 src, int index) {
        switch (src.unit.m_exerlist.get(index).type) {
            case 1:
                src.activity.navController.navigate(R.id.id_exertype1, null, null);
                break;
            case 2:
                src.activity.navController.navigate(R.id.id_exertype2, null, null);
                break;
            case 3:
                src.activity.navController.navigate(R.id.id_exertype3, null, null);
                break;
            case 4:
                src.activity.navController.navigate(R.id.id_exertype4, null, null);
                break;
            case 5:
                src.activity.navController.navigate(R.id.id_exertype5, null, null);
                break;
            case 6:
                src.activity.navController.navigate(R.id.id_exertype6, null, null);
                break;
            case 7:
                src.activity.navController.navigate(R.id.id_exertype7, null, null);
                break;
            case 8:
                src.activity.navController.navigate(R.id.id_exertype8, null, null);
                break;
            case 9:
                src.activity.navController.navigate(R.id.id_exertype9, null, null);
                break;
            case 11:
            case 13:
                src.activity.navController.navigate(R.id.id_exertype11, null, null);
                break;
            case 14:
                src.activity.navController.navigate(R.id.id_exertype14, null, null);
                break;
            case 15:
                src.activity.navController.navigate(R.id.id_exertype15, null, null);
                break;
            case 16:
                src.activity.navController.navigate(R.id.id_exertype16, null, null);
                break;
        }
    }
}
