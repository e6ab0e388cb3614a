/*
 * Shows one exercise for the unit's current word, chosen by unit.StudyingIndex and that word's
 * exerciseIndex, and records the answer. onViewCreated builds the screen: a title with the
 * exercise's position, the prompt text, an audio button for type 2 or a picture for type 1 when
 * that file exists and is not empty, and one text button or image for each option. Tapping an
 * option calls answer, which acts only on the first tap, scores 100 or 0, keeps a new best score
 * in the word's fields, submits it and shows the next button. The next button's label is fixed
 * when the view is built, and it decides whether the button advances exerciseIndex, advances
 * StudyingIndex or leaves the word list. mediaPlayer exists from onViewCreated until onDestroyView
 * releases it.
 */
package com.nordetor.mjgzyytbx.word;

import app.book.model.BookDetail;
import app.book.model.ReadingRecord;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.CommonUtils;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 单词运用练习：选择题（id_wordexercise1）。WordWrite 的“继续”打开当前单词的第 exerciseIndex 道练习，
 * 答题计入该单词的练习得分并上传，然后进入下一道练习、下一个单词或结束页。
 */
public class WordExercise1 extends PhoneticFragment {
	/**
	 * Read from MainApp.currentBook when the fragment object is constructed, so the current book
	 * and unit must be set before the fragment is created.
	 */
	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
	public final ArrayList<BookDetail> words = unit.m_wordlist;
	public BookDetail currentWord;
	public ReadingRecord exercise;
	public TextView scoreText;
	public Button nextButton;
	public LinearLayout optionLayout;
	public MediaPlayer mediaPlayer;
	/**
	 * Set by the first answer call so that later taps are ignored; each new fragment instance
	 * starts at false.
	 */
	public boolean answered;

	public @Override
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both exercise types share one layout; WordExercise2 calls this method and then replaces
		// text.
		text = "WordExercise1";
		return inflater.inflate(R.layout.fragment_wordexercise, container, false);
	}

	public @Override
	void onDestroyView() {
		super.onDestroyView();
		// Releasing the player and setting the field to null makes a later playFile call return at
		// once instead of using a released player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// StudyingIndex must be a valid index into words, and exerciseIndex a valid index into
		// that word's records; otherwise get throws.
		currentWord = words.get(unit.StudyingIndex);
		exercise = currentWord.records.get(currentWord.exerciseIndex);
		activity.setTitles(unit.unitname, currentWord.word);
		String audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
		String imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";

		TextView titleText = rootView.findViewById(R.id.tvTitle);
		// Type 1 gets the choice-question title and every other type gets the picture title; for
		// example, exerciseIndex 0 with 3 records shows 第1/3题.
		titleText.setText(String.format(Locale.CHINESE, exercise.type == 1 ? "选择题（第%d/%d题）" : "选图题（第%d/%d题）",
				currentWord.exerciseIndex + 1, currentWord.records.size()));
		((TextView) rootView.findViewById(R.id.tvWorden)).setText(exercise.word4);
		scoreText = rootView.findViewById(R.id.tvScore);
		nextButton = rootView.findViewById(R.id.btNxt);
		nextButton.setVisibility(View.INVISIBLE);
		optionLayout = rootView.findViewById(R.id.llOptions);
		ImageView audioImage = rootView.findViewById(R.id.ivAudio0);
		ImageView wordImage = rootView.findViewById(R.id.ivWord);

		mediaPlayer = new MediaPlayer();
		final File audio = new File(audioDir + exercise.fileName);
		// The audio plays once when the view is built and again on each tap of the icon.
		if (exercise.type == 2 && audio.isFile() && audio.length() > 0) {
			audioImage.setImageLevel(1);
			audioImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playFile(audio.getPath());
				}
			});
			playFile(audio.getPath());
		} else {
			audioImage.setVisibility(View.GONE);
		}
		File picture = new File(imageDir + exercise.fileName);
		if (exercise.type == 1 && picture.isFile() && picture.length() > 0) {
			wordImage.setImageBitmap(BitmapFactory.decodeFile(picture.getPath()));
		} else {
			wordImage.setVisibility(View.GONE);
		}

		// 选择题的选项是文字，选图题的选项是图片；答案与选项相同即为答对
		String[] options = (exercise.type == 1 ? exercise.word2 : exercise.imageNames).split("\r\n");
		for (final String option : options) {
			View optionView;
			if (exercise.type == 1) {
				Button button = new Button(activity);
				button.setText(option);
				optionView = button;
			} else {
				ImageView image = new ImageView(activity);
				// The image option keeps its file name as the content description, and answer
				// compares that name with exercise.word.
				image.setImageBitmap(BitmapFactory.decodeFile(imageDir + option));
				image.setContentDescription(option);
				optionView = image;
			}
			optionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(option);
				}
			});
			optionLayout.addView(optionView);
		}

		// For example, with 2 records and exerciseIndex 1 this is the last exercise, so the label
		// is 结束 on the unit's last word and 下一个 on any other word.
		boolean lastExercise = currentWord.exerciseIndex >= currentWord.records.size() - 1;
		boolean lastWord = unit.StudyingIndex >= words.size() - 1;
		nextButton.setText(!lastExercise ? "继续" : (lastWord ? "结束" : "下一个"));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClick();
				// The cases match the label texts, so a label and its case must be changed
				// together.
				switch (nextButton.getText().toString()) {
					case "继续":
						currentWord.exerciseIndex++;
						// The type of the next record chooses the screen: type 1 opens this
						// exercise, and any other type opens WordExercise2.
						activity.navController.navigate(currentWord.records.get(currentWord.exerciseIndex).type == 1 ? R.id.id_wordexercise1 : R.id.id_wordexercise2, null, null);
						break;
					case "下一个":
						unit.StudyingIndex++;
						// Only studyMode 2 goes to the writing screen; every other mode goes to
						// the word's main screen.
						activity.navController.navigate(MainApp.settings.studyMode != 2 ? R.id.id_wordmain : R.id.id_wordwrite, null, null);
						break;
					case "结束":
						activity.navController.navigate(unit._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish, null, null);
						break;
				}
			}
		});
	}

	public void playFile(String path) {
		// Returns without playing after onDestroyView. reset lets one player be used for repeated
		// taps, prepare blocks until the player is ready, and an IOException is printed and
		// nothing plays.
		if (mediaPlayer == null) return;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//评分：答对100分，答错0分，记入第一或第二道练习的得分和星级，新的最高分上传
	public void answer(String option) {
		if (answered) return;
		answered = true;
		boolean right = option.equals(exercise.word);
		if (right) activity.playRight();
		else activity.playWrong();
		double rate = right ? 100 : 0;
		scoreText.setText(String.format(Locale.CHINESE, "%s 得分：%.1f", right ? "回答正确！" : "答错了，正确答案是 " + exercise.word + "。", rate));
		// The score is stored in tenths: 100 becomes 1000 and 0 stays 0. The level is 5 for 100
		// and 0 for 0, as CommonUtilsTest pins.
		int score = (int) (rate * 10);
		int stars = CommonUtils.getScoreLevel(rate);
		// The first exercise keeps its best score in writePos and its level in readPos; every
		// later exercise uses spellPos and listenPos. A negative best is replaced even by a score
		// of 0.
		boolean first = currentWord.exerciseIndex == 0;
		int best = first ? currentWord.writePos : currentWord.spellPos;
		if (score > best || best < 0) {
			if (first) {
				currentWord.writePos = score;
				currentWord.readPos = stars;
			} else {
				currentWord.spellPos = score;
				currentWord.listenPos = stars;
			}
			// The result is submitted only for units with a non-negative _id, and it sends both
			// best scores.
			if (unit._id >= 0) {
				new ApiRequestTask(activity).submitWordResult(String.valueOf(111), String.valueOf(unit.m_questionCount),
						String.valueOf(currentWord.wordId), String.valueOf(currentWord.records.size() + 2),
						String.valueOf(currentWord.studyCount), String.valueOf(currentWord.listenCount),
						String.valueOf(currentWord.writePos), String.valueOf(currentWord.spellPos));
			}
		}
		// Shown after every first answer, whether it was right or wrong.
		nextButton.setVisibility(View.VISIBLE);
	}
}
