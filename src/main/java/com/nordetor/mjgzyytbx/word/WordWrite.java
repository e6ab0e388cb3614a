/*
 * Runs a spelling drill for one word of the current unit: it shows the meaning, phonetic and up to
 * two audio clips, lays out shuffled letter tiles, and lets the learner fill a row of blanks by
 * tapping them. Tile taps, Delete, Clear and peeks all edit one answer string of letter-plus-space
 * slots or the tipCount that submitAnswer later uses to scale the score. The submitting flag ties
 * these actions together: edits clear it and submitAnswer sets it, so a word is scored once per
 * round of edits whether the learner presses OK or a navigation button. A new best score is stored
 * on the word, sent to the server for ordinary units, and folded into the unit totals by
 * refreshScoreStats. Navigation changes unit.StudyingIndex and then moves to another screen.
 */
package com.nordetor.mjgzyytbx.word;

import app.book.model.BookDetail;
import app.dialog.WordSettingsDialog;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词拼写学习界面
 */
public class WordWrite extends PhoneticFragment {
	
	public LinearLayout shieldLayout;
	public LinearLayout scoreLayout;
	public LinearLayout historyScoreLayout;
	/**
	 * Captured once when the fragment is constructed, so the screen works on the unit that was
	 * current then; its StudyingIndex selects the word and is changed here before navigating away.
	 */
	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
	public final ArrayList<BookDetail> words = unit.m_wordlist;
	/**
	 * The word being spelled, taken from words at unit.StudyingIndex in onViewCreated;
	 * submitAnswer and refreshScoreStats read and update its counters.
	 */
	public BookDetail currentWord;
	public TextView answerText;
	public TextView scoreText;
	public TextView historyScoreText;
	public TextView commentText;
	public TextView spyText;
	public ImageView star1Image;
	public ImageView star2Image;
	public ImageView star3Image;
	public ImageView shieldImage1;
	public ImageView shieldImage2;
	public ImageView shieldImage3;
	public ImageView shieldImage4;
	public ImageView shieldImage5;
	public Button prevButton;
	public Button nextButton;
	public MediaPlayer mediaPlayer;
	/**
	 * Counts letter taps, deletes and peeks since the last Clear or scoring; submitAnswer divides
	 * the word length by it to scale the score, then resets it to 0.
	 */
	public int tipCount;
	/**
	 * One "_ " per character of the word, so slot i of the answer sits at index 2*i with a space
	 * after it; Clear restores it, and submitAnswer relies on that two-character layout.
	 */
	public String blankPattern;
	/**
	 * View id of the audio icon last started, which the player listeners use to find the icon to
	 * update.
	 */
	public int playingAudioId;
	/**
	 * Tag returned by the add-word request; onAudioChunk only reacts to a reply carrying this tag.
	 */
	public String pendingRequestTag;
	public PeekTimer peekTimer;
	/**
	 * True while the current answer has already been scored or nothing has been entered yet; edits
	 * set it to false and submitAnswer returns early while it is true.
	 */
	public boolean submitting;

	public @Override
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the inherited text field to this screen's name before inflating the layout.
		text = "WordWrite";
		return inflater.inflate(R.layout.fragment_wordwrite, container, false);
	}

	public @Override
	void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitles(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookSelectedHint);

		// An index at or past the end restarts the unit at its first word, so the words.get call
		// below stays in range.
		if (unit.StudyingIndex >= words.size()) {
			unit.StudyingIndex = 0;
		}

		// One player serves both audio icons; onDestroyView releases and nulls it, which is why
		// the click listener checks it for null.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				ImageView imageView = rootView.findViewById(playingAudioId);
				imageView.setImageLevel(0);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The completion callback can arrive after the fragment is paused or its view is
				// gone, so icon updates are skipped then.
				if (paused || rootView == null) return;
				ImageView imageView = rootView.findViewById(playingAudioId);
				if (imageView != null) {
					updatePlayIcon(imageView);
				}
			}
		});

		//得到控件
		TextView titleText = rootView.findViewById(R.id.tvTitle);
		ImageView menuImage = rootView.findViewById(R.id.ivMenu);
		ImageView backImage = rootView.findViewById(R.id.ivBack);
		Button addButton = rootView.findViewById(R.id.btAddword);
		answerText = rootView.findViewById(R.id.tvWorden);
		TextView meaningText = rootView.findViewById(R.id.tvWordcn);
		TextView phoneticText = rootView.findViewById(R.id.tvPhonetic);
		ImageView audioImage0 = rootView.findViewById(R.id.ivAudio0);
		ImageView audioImage1 = rootView.findViewById(R.id.ivAudio1);
		prevButton = rootView.findViewById(R.id.btPre);
		nextButton = rootView.findViewById(R.id.btNxt);
		shieldLayout = rootView.findViewById(R.id.llShield);
		scoreLayout = rootView.findViewById(R.id.llScore);
		scoreText = rootView.findViewById(R.id.tvScore);
		commentText = rootView.findViewById(R.id.tvComment);
		shieldImage1 = rootView.findViewById(R.id.ivShield1);
		shieldImage2 = rootView.findViewById(R.id.ivShield2);
		shieldImage3 = rootView.findViewById(R.id.ivShield3);
		shieldImage4 = rootView.findViewById(R.id.ivShield4);
		shieldImage5 = rootView.findViewById(R.id.ivShield5);
		historyScoreLayout = rootView.findViewById(R.id.llHisScore);
		historyScoreText = rootView.findViewById(R.id.tvHisScore);
		LinearLayout letterLayout = rootView.findViewById(R.id.llLetters);
		TextView fromText = rootView.findViewById(R.id.tvWordfrom);
		LinearLayout starLayout = rootView.findViewById(R.id.llStar);
		star1Image = rootView.findViewById(R.id.ivStar1);
		star2Image = rootView.findViewById(R.id.ivStar2);
		star3Image = rootView.findViewById(R.id.ivStar3);

		tipCount = 0;	//每个单词开始时都是0
		// Starts as already scored, so leaving the word with Next before any edit skips scoring
		// and leaves the score panels hidden.
		submitting = true;

		//获取单词信息
		currentWord = words.get(unit.StudyingIndex);
		//标题分别设置显示
		activity.setTitles(unit.unitname, currentWord.word);

		AudioClickListener audioListener = new AudioClickListener();
		NavClickListener navListener = new NavClickListener();

		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.playClick();
				activity.navController.navigate(R.id.id_wordread, null, null);
			}
		});
		menuImage.setOnClickListener(new MenuClickListener());

		//设置标题
		int total = unit.wordcount;
		String title;
		// An _id of -100 marks the word book rather than a textbook unit; it changes the title,
		// the add button label, the hidden star row and where the last word leads.
		if (unit._id == -100) {
			title = "单词本-拼写（第%d/%d个）";
		} else {
			title = "拼写（第%d/%d个）";
		}
		// Shows a 1-based position against unit.wordcount, e.g. StudyingIndex 4 of 20 words reads
		// 5/20.
		titleText.setText(String.format(Locale.CHINESE, title, unit.StudyingIndex + 1, total));
		// No previous word on the first one, so the button is hidden but keeps its space in the
		// layout.
		prevButton.setVisibility(unit.StudyingIndex == 0 ? View.INVISIBLE : View.VISIBLE);
		if (currentWord.records != null) {
			// The label is also the action, since NavClickListener switches on it: 继续 appears only
			// when the word has exercise records and neither studyMode 2 nor the word book
			// applies; otherwise the last word shows 结束 and the others 下一个.
			nextButton.setText((MainApp.settings.studyMode == 2 || unit._id == -100 || currentWord.records.size() == 0) ? ((unit.StudyingIndex == total - 1) ? "结束" : "下一个") : "继续");
		}
		prevButton.setOnClickListener(navListener);
		nextButton.setOnClickListener(navListener);

		blankPattern = "";

		//生成空
		int length = currentWord.word.length();
		// An empty word leaves blankPattern empty and builds no tiles.
		if (length > 0) {
			StringBuilder pattern = new StringBuilder();
			//生成字母列表
			ArrayList<String> letters = new ArrayList<>();
			// Builds one "_ " per character and collects each distinct character once, keeping its
			// case, e.g. "apple" gives "_ _ _ _ _ " and the letters a, p, l, e.
			for (int i = 0; i < length; i++) {
				pattern.append("_ ");
				String e = currentWord.word.substring(i, i + 1);
				if (!letters.contains(e)) {
					letters.add(e);
				}
			}
			blankPattern = pattern.toString();

			//随机字母数量是单词字母种类数加上字典模式下增加的字母数量
			int letterNum = letters.size() + MainApp.currentBook.dictionaryMode;

			// Pads with random distinct lowercase letters up to letterNum, e.g. 4 distinct letters
			// and dictionaryMode 3 give 7 tiles; when the target comes near the alphabet size the
			// else branch adds every missing lowercase letter instead of drawing at random.
			if (letterNum < 26 - MainApp.currentBook.dictionaryMode) {
				//补充随机字母，去重复
				while (letters.size() < letterNum) {
					// 97 is the code of 'a', so this draws one of the 26 lowercase letters.
					String e = String.valueOf((char) (Math.random() * 26 + 97));
					if (!letters.contains(e)) {
						letters.add(e);
					}
				}
			} else {
				//否则直接加完26个字母
				for (int i = 0; i < 26; i++) {
					String e = String.valueOf((char) (i + 97));
					if (!letters.contains(e)) {
						letters.add(e);
					}
				}
			}
			//打乱顺序
			Collections.shuffle(letters);

			//计算每行的字母数
			final int letterWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
			// Tiles per row is the usable width (screen minus 12dp on each side) over a 44dp tile
			// plus its 1dp margins; the row count is rounded up and tiles are then spread evenly,
			// e.g. 10 tiles with room for 7 give 2 rows of 5 rather than 7 and 3.
			final int letterMax = (MainApp.screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.App_size_dp12)) / letterWidth;
			//字母行数
			int letterLineCount = (int) Math.ceil((double) letters.size() / letterMax);
			//每行字母数
			int letterPerLine = (int) Math.ceil((double) letters.size() / letterLineCount);
			LinearLayout lineLayout = null;
			LetterTouchListener letterTouchListener = new LetterTouchListener();
			for (int lp = 0; lp < letters.size(); lp++) {
				// A new row starts every letterPerLine tiles; index 0 always starts one, so
				// lineLayout is set before the first addView.
				if (lp % letterPerLine == 0) {
					//一行的开始
					lineLayout = new LinearLayout(activity);
					LinearLayout.LayoutParams lineLayoutParams = AppUtils.createLinearParams(lineLayout, 0, 17, -1, -2);
					lineLayoutParams.gravity = Gravity.CENTER;
					lineLayout.setLayoutParams(lineLayoutParams);
					letterLayout.addView(lineLayout);
				}
				TextView letterText = new TextView(activity);
				letterText.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
				letterText.setLayoutParams(layoutParams);
				letterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				letterText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				letterText.setText(letters.get(lp));
				letterText.setTextColor(getResources().getColor(R.color.colorLightBlack));
				letterText.setBackgroundResource(R.drawable.gradual_blue);
				letterText.setOnTouchListener(letterTouchListener);
				lineLayout.addView(letterText);
			}
		}

		answerText.setText(blankPattern);

		// Meanings use | as a line separator, which is turned into an HTML line break.
		meaningText.setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
		phoneticText.setText(currentWord.phonetic);

		if (unit._id == -100) {
			addButton.setText("移出单词本");
			Drawable removeDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
			removeDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			addButton.setCompoundDrawables(null, removeDrawable, null, null);
		} else {
			addButton.setText("加入单词本");
			Drawable addDrawable = getResources().getDrawable(R.drawable.ic_add_word);
			addDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
			addButton.setCompoundDrawables(null, addDrawable, null, null);
		}
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only words with a positive id are sent, and the returned tag is kept so
				// onAudioChunk can recognise the matching reply; the same request is made whether
				// the button reads add or remove.
				if (currentWord.wordId > 0) {
					pendingRequestTag = new ApiRequestTask(activity).addWordToBook(String.valueOf(72), "0", String.valueOf(currentWord.wordId), String.valueOf(unit._id), String.valueOf(MainApp.currentBook.currentBookIndex));
				}
			}
		});

		if (unit._id == -100) {
			starLayout.setVisibility(View.GONE);
			historyScoreLayout.setVisibility(View.GONE);
			fromText.setVisibility(View.INVISIBLE);
		} else {
			starLayout.setVisibility(View.VISIBLE);
			fromText.setVisibility(View.GONE);
			// A positive star2Count is taken as a past spelling score; listenCount holds the best
			// score in tenths, e.g. 875 shows as 87.5.
			if (currentWord.star2Count > 0) {
				String strScore = new DecimalFormat("0.0").format(currentWord.listenCount / 10f);
				String strShow = String.format(Locale.CHINESE, "本人最高得分：%s", strScore);
				historyScoreText.setText(strShow);
				historyScoreLayout.setVisibility(View.VISIBLE);
			} else {
				historyScoreLayout.setVisibility(View.GONE);
			}

			refreshScoreStats();
		}
		boolean audible;
		// Each audio icon is enabled, at image level 1, only if its file exists under the book's
		// audio folder and is non-empty; the path is stored as the view tag for
		// AudioClickListener.
		String fullAudioFileName = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFile;
		File audioFile = new File(fullAudioFileName);
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			audioImage0.setTag(fullAudioFileName);
			audible = true;
			audioImage0.setImageLevel(1);
			audioImage0.setOnClickListener(audioListener);
		} else {
			audible = false;
			audioImage0.setImageLevel(0);
		}
		audioImage0.setEnabled(audible);
		fullAudioFileName = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/" + currentWord.audioFileAlt;
		audioFile = new File(fullAudioFileName);
		if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
			audioImage1.setTag(fullAudioFileName);
			audible = true;
			audioImage1.setImageLevel(1);
			audioImage1.setOnClickListener(audioListener);
		} else {
			audible = false;
			audioImage1.setImageLevel(0);
		}
		audioImage1.setEnabled(audible);
		// Shield and score panels stay hidden until submitAnswer fills them.
		shieldLayout.setVisibility(View.INVISIBLE);
		scoreLayout.setVisibility(View.INVISIBLE);

		// The three action buttons share one touch listener that dispatches on the button label,
		// so these texts must match its cases.
		ActionButtonTouchListener letterClickListener = new ActionButtonTouchListener();
		Button clearButton = rootView.findViewById(R.id.btClear);
		Button deleteButton = rootView.findViewById(R.id.btDel);
		Button okButton = rootView.findViewById(R.id.btOK);
		clearButton.setText("清空");
		okButton.setText("确定");
		deleteButton.setText("删除");
		clearButton.setOnTouchListener(letterClickListener);
		deleteButton.setOnTouchListener(letterClickListener);
		okButton.setOnTouchListener(letterClickListener);

		spyText = rootView.findViewById(R.id.tvSpy);
		spyText.setOnClickListener(new SpyClickListener());
		// Duration and tick interval are both 3 seconds, so only onFinish does any work.
		peekTimer = new PeekTimer(3000, 3000);		//3秒定时器

	}

	public @Override
	void onDestroyView() {
		super.onDestroyView();
		// The player is stopped, released and nulled, and the peek timer cancelled, so neither a
		// late click nor the timer's finish reaches released resources.
		destroyed = true;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (peekTimer != null) {
			peekTimer.cancel();
		}
	}

	public class SpyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Acts only while the prompt is shown, so tapping the revealed word does nothing; a
			// peek costs one tip like a tap and restarts the 3-second timer that puts the prompt
			// back.
			if (spyText.getText().equals("点此偷看")) {
				incrementTipCount(WordWrite.this);
				spyText.setText(currentWord.word);
				peekTimer.cancel();
				peekTimer.start();
			}
		}
	}

	public class PeekTimer extends CountDownTimer {
		public PeekTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// The timer may finish after the fragment is paused or its view destroyed; the text is
			// then left as it is.
			if (paused || getView() == null) return;
			if (spyText != null) {
				spyText.setText("点此偷看");
			}
		}
		@Override
		public void onTick(long millisUntilFinished) { }
	}

	public class LetterTouchListener implements View.OnTouchListener {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent event) {
			// Touch events are handled directly so the tile can show a pressed background;
			// returning true keeps the rest of the gesture coming to this listener.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.gradual_blue_d);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.gradual_blue);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Every release marks the answer as changed, even when no blank is left, so the
				// next submit scores again.
				submitting = false;
				view.setBackgroundResource(R.drawable.gradual_blue);
				//查找第一个空格
				String ans = answerText.getText().toString();
				// The first "_ " is the next empty slot; only its underscore is replaced and the
				// space kept, e.g. "c _ _ " with tile a becomes "c a _ ". A full answer plays the
				// wrong sound instead.
				int ansIndex = ans.indexOf("_ ");
				if (ansIndex > -1) {
					activity.playClick();
					String ch = ((TextView)view).getText().toString();
					incrementTipCount(WordWrite.this);
					String strDone = ans.substring(0, ansIndex) + ch + ans.substring(ansIndex + 1);
					answerText.setText(strDone);
				} else {
					activity.playWrong();
				}
			}
			return true;
		}
	}

	public class ActionButtonTouchListener implements View.OnTouchListener {

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent me) {
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.gradual_yellow_d);
			} else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.gradual_yellow);
			} else if (me.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.gradual_yellow);
				String btText = ((Button) v).getText().toString();
				switch (btText) {
					case "清空":
						activity.playClick();
						submitting = false;
						// Clearing also drops the tip count, so a fresh attempt is scored without
						// the earlier taps.
						tipCount = 0;
						answerText.setText(blankPattern);
						break;
					case "删除":
						activity.playClick();
						submitting = false;
						incrementTipCount(WordWrite.this);
						String answerString = answerText.getText().toString();
						int foundIndex = answerString.indexOf("_ ");
						// foundIndex is -1 when every slot is filled and 0 when the first slot is
						// empty, and an all-blank answer stays unchanged; otherwise the slot just
						// before the first blank is cleared, e.g. "c a _ " (foundIndex 4) becomes
						// "c _ _ ". The tip count rises even when nothing changes.
						if (foundIndex < 2) {
							//没有空位或全是空位时，把最后一位变成下划线
							answerString = answerString.substring(0, answerString.length() - 2) + "_ ";
						} else {
							answerString = answerString.substring(0, foundIndex - 2) + "_ " + answerString.substring(foundIndex);
						}
						answerText.setText(answerString);
						break;
					case "确定":
						activity.playClick();
						submitAnswer(WordWrite.this);
						break;
				}
			}
			return true;
		}
	}

	public class AudioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Taps are ignored while a clip plays and on icons without a path tag; the player is
			// reset and prepared synchronously before start, and a file that fails to load is
			// logged and nothing plays.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) return;		//在播放中，不新开
				String audioFileName = (String) view.getTag();
				if (audioFileName == null) return;
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(audioFileName);
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				mediaPlayer.start();
				// Recorded after starting so the completion listener knows which icon to update.
				playingAudioId = view.getId();
			}
		}
	}

	public class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Previous does not score the current answer; it steps the index back, never below 0,
			// and opens the main word screen or, in studyMode 2, this spelling screen for the new
			// word.
			if (view == prevButton) {
				activity.playClick();
				if (unit.StudyingIndex > 0) {
					unit.StudyingIndex --;
				}
				activity.navController.navigate(MainApp.settings.studyMode != 2 ? R.id.id_wordmain : R.id.id_wordwrite, null, null);
			} else if (view == nextButton) {
                activity.playClick();
				// Branches on the label chosen in onViewCreated; each branch scores first, and
				// submitAnswer returns at once if the answer was already scored.
				switch (nextButton.getText().toString()) {
					case "结束":
						submitAnswer(WordWrite.this);
						activity.navController.navigate(unit._id == -100 ? R.id.id_wordbook : R.id.id_wordfinish, null, null);
						break;
					case "下一个":
						submitAnswer(WordWrite.this);
						unit.StudyingIndex ++;
						activity.navController.navigate(MainApp.settings.studyMode != 2 ? R.id.id_wordmain : R.id.id_wordwrite, null, null);
						break;
					case "继续":
						submitAnswer(WordWrite.this);
						// Exercises restart at the first record; only types 1 and 2 lead to
						// another screen, and other types leave this one in place.
						if (currentWord.records.size() > 0) {
							currentWord.exerciseIndex = 0;
							switch (currentWord.records.get(0).type) {
								case 1:
									activity.navController.navigate(R.id.id_wordexercise1, null, null);
									break;
								case 2:
									activity.navController.navigate(R.id.id_wordexercise2, null, null);
									break;
							}
						}
						break;
				}
			}
		}
	}

	public class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Returns without the click sound when the unit has no word list.
			if (words == null) return;
			activity.playClick();
			WordSettingsDialog optionDialog = new WordSettingsDialog(activity);
			optionDialog.show();
		}
	}

	/**
	 * Post-increment, so the returned value is the count before this step; callers ignore it.
	 */
	public static int incrementTipCount(WordWrite wordWrite) {
		return wordWrite.tipCount++;
	}

	//检查拼写结果
	public static void submitAnswer(WordWrite run) {
		//单词的拼写检查，点确定或翻到下一页都会走这里
		if (run.submitting) return;
		// Marks the round as scored before anything else, so a second call from Next after OK does
		// nothing until the learner edits again.
		run.submitting = true;
		String targetText = run.currentWord.word;
		String answerText = run.answerText.getText().toString();
		//统计结果
		int index = 0;
		// Compares each character of the word with the answer slot at 2*i, ignoring case, and
		// colours the slot and its trailing space green or red, e.g. word "cat" with answer "c a r
		// " gives rightness 2 of 3.
		int rightness = 0;
		StringBuilder strAns = new StringBuilder();
		SpannableString ss = new SpannableString(answerText);
		ForegroundColorSpan colorSpan;
		while (true) {
			if (index >= targetText.length()) break;
			index ++;
			String te = targetText.substring(index - 1, index);
			String ae = answerText.substring(2 * (index - 1), 2 * index - 1);
			strAns.append(ae);
			if (te.toLowerCase().equals(ae.toLowerCase())) {
				rightness ++;
				colorSpan = new ForegroundColorSpan(Color.GREEN);
			} else {
				colorSpan = new ForegroundColorSpan(Color.RED);
			}
			ss.setSpan(colorSpan, 2 * (index - 1), 2 * index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		run.answerText.setText(ss);	//显示颜色
		//评分，只看对不对，全对100分，全错0分
		double rate = 0;
		// rate is the fraction right, from 0 to 1, and stays 0 for an empty word.
		if (index > 0) {
			rate = (double) rightness / index;
		}
		if (run.tipCount > 0) {
			// The score is scaled by word length over the number of taps, at most 1. For example,
			// with all 3 letters right and 3 taps, the score is 100. With 4 taps plus one delete,
			// tipCount is 5 and the score is 60.
			rate = rate * 100 * Math.min(1.0, (double) run.currentWord.word.length() / run.tipCount);	//有提示，分数减少，最好做到无提示
		}
		int shieldCount = CommonUtils.getScoreLevel(rate);
		String comment = CommonUtils.getScoreComment(rate);
		// US symbols keep a dot as the decimal mark, so Double.parseDouble below can read the
		// string back under any default locale; the comparison then uses the score rounded to one
		// decimal.
		String score = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)).format(rate);
		String scoreResult = String.format(Locale.CHINESE, "得分：%s", score);
		run.scoreText.setText(scoreResult);
		run.commentText.setText(comment);
		//如果是更新成软件最高得分，上传服务器
		if (Double.parseDouble(score) * 10 > run.currentWord.listenCount) {
			// listenCount keeps the best score in tenths, e.g. 60.0 is stored as 600, and is
			// replaced only by a higher value; star2Count takes this attempt's level at the same
			// time.
			run.currentWord.listenCount = (int)(Double.parseDouble(score) * 10);	//软件最高分
			run.currentWord.star2Count = shieldCount;	//盾牌数更新
			// Negative unit ids, such as the word book's -100, are not uploaded; the word's
			// counters go out as request 111 under the parameter names given here.
			if (run.unit._id >= 0) {
				String server_url = String.valueOf(run.unit.m_questionCount);
				String server_id = String.valueOf(run.currentWord.wordId);
				String user_id = String.valueOf(run.currentWord.records.size() + 2);
				String web_url = String.valueOf(run.currentWord.studyCount);
				String session = String.valueOf(run.currentWord.listenCount);
				String open_id = String.valueOf(run.currentWord.writePos);
				String hash_values = String.valueOf(run.currentWord.spellPos);
				new ApiRequestTask(run.activity).submitWordResult(String.valueOf(111), server_url, server_id, user_id, web_url, session, open_id, hash_values);
			}
			// Unit totals are recomputed only when a best score changed.
			run.refreshScoreStats();
		}
		String strScore = new DecimalFormat("0.0").format(run.currentWord.listenCount / 10f);
		String strShow = String.format(Locale.CHINESE, "本人最高得分：%s", strScore);
		run.historyScoreText.setText(strShow);
		run.historyScoreLayout.setVisibility(View.VISIBLE);

		// The first shieldCount of the five shields get the _d image and the rest the _u image, so
		// a level of 3 lights shields 1 to 3.
		if (shieldCount >= 1) {
			run.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			run.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (shieldCount >= 2) {
			run.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			run.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (shieldCount >= 3) {
			run.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			run.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (shieldCount >= 4) {
			run.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			run.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
		}
		if (shieldCount >= 5) {
			run.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
		} else {
			run.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
		}
		run.scoreLayout.setVisibility(View.VISIBLE);
		run.shieldLayout.setVisibility(View.VISIBLE);

		run.tipCount = 0;	//每个单词检查完就清零
	}

	public void refreshScoreStats() {
		if (unit._id < 0) return;	//单词本不作为统计对象
		// Recomputes every unit statistic from scratch over the whole word list, then sets the
		// current word's three stars.
		double readTotal = 0, writeTotal = 0, useTotal = 0, complete = 0;
		double noDict = 0, noScore = 0, noListen = 0, noPronounce = 0;
		int wrongCount = 0;
		for (int i = 0; i < unit.m_wordlist.size(); i++) {
			BookDetail wordDetail = unit.m_wordlist.get(i);
			// A word counts as complete when both star counters exceed 2 and each of writePos and
			// spellPos is either -1 or above 2, so -1 is treated like a passed value here.
			if (wordDetail.star1Count > 2 && wordDetail.star2Count > 2 && (wordDetail.writePos == -1 || wordDetail.writePos > 2) && (wordDetail.spellPos == -1 || wordDetail.spellPos > 2)) {
				complete++;
			}
			// Only positive counters add to the sums, and each of the four checks below can add
			// one to wrongCount, so one word adds 0 to 4.
			if (wordDetail.studyCount > 0) {
				readTotal += wordDetail.studyCount;
			}
			if (wordDetail.listenCount > 0) {
				writeTotal += wordDetail.listenCount;
			}
			if (wordDetail.writePos > 0) {
				useTotal += wordDetail.writePos;
			}
			if (wordDetail.spellPos > 0) {
				useTotal += wordDetail.spellPos;
			}
			if (wordDetail.star1Count > 2) {
				noDict++;
			}
			if (wordDetail.star2Count > 2) {
				noScore++;
			}
			if (wordDetail.readPos > 2) {
				noListen++;
			}
			if (wordDetail.listenPos > 2) {
				noPronounce++;
			}
			if (wordDetail.studyCount >= 0 && wordDetail.star1Count < 3) {
				wrongCount++;
			}
			if (wordDetail.listenCount >= 0 && wordDetail.star2Count < 3) {
				wrongCount++;
			}
			if (wordDetail.writePos >= 0 && wordDetail.readPos < 3) {
				wrongCount++;
			}
			if (wordDetail.spellPos >= 0 && wordDetail.listenPos < 3) {
				wrongCount++;
			}
		}
		unit.donecount = (int) complete;
		if (unit.wordcount > 0) {
			// Averages per word, divides by 10 and truncates, e.g. listenCount totals of 2400 over
			// 4 words give a writescore of 60.
			unit.readscore = (int)(readTotal / (double) unit.wordcount / 10);
			unit.writescore = (int)(writeTotal / (double) unit.wordcount / 10);
		} else {
			unit.readscore = unit.writescore = 0;
		}
		// usescore divides by m_questionCount minus two per word, and is 0 when that difference is
		// not positive.
		if (unit.m_questionCount - 2 * unit.wordcount > 0) {
			unit.usescore = ((int) (useTotal / (double) (unit.m_questionCount - 2 * unit.wordcount) / 10));
		} else {
			unit.usescore = 0;
		}
		unit.wordwrongcount = wrongCount;
		// The right rate is the number of passed checks over m_questionCount as a percentage with
		// one decimal, e.g. 45 of 60 gives "75.0%".
		unit.wordrightrate = new DecimalFormat("0.0").format(100.0 * (noDict + noScore + noListen + noPronounce) / unit.m_questionCount) + "%";

		if (currentWord.star1Count >= 3) {
			star1Image.setImageResource(R.drawable.ic_star_on);
		} else {
			star1Image.setImageResource(R.drawable.ic_star_off);
		}
		if (currentWord.star2Count >= 3) {
			star2Image.setImageResource(R.drawable.ic_star_on);
		} else {
			star2Image.setImageResource(R.drawable.ic_star_off);
		}
		// Star 3: when readPos and listenPos are both -1 it needs star1Count and star2Count at 3
		// or more; otherwise it is off while either position lies in 0..2 and on once neither
		// does.
		if (!(currentWord.readPos == -1 && currentWord.listenPos == -1)) {
			if ((currentWord.readPos >= 0 && currentWord.readPos < 3)
					|| (currentWord.listenPos >= 0 && currentWord.listenPos < 3)) {
				star3Image.setImageResource(R.drawable.ic_star_off);
				return;
			}
		} else if (currentWord.star1Count < 3 || currentWord.star2Count < 3) {
			star3Image.setImageResource(R.drawable.ic_star_off);
			return;
		}
		star3Image.setImageResource(R.drawable.ic_star_on);
	}

	public @Override
	void onAudioChunk(int callId, String audioId, JSONArray jvMedia, String preText, byte[] audioData) {
		// Only replies to request 72 carrying the tag from the last add or remove tap are handled;
		// preText "OK" means success and also sets isEnabled on the current book, and anything
		// else shows a retry message.
		if (callId == 72) {
			if (audioId.equals(pendingRequestTag)) {
				String action;
				if (unit._id == -100) {
					action = "移出";
				} else {
					action = "添加";
				}
				String word = currentWord.word;
				String message;
				if (preText.equals("OK")) {
					MainApp.currentBook.isEnabled = true;
					message = action + "单词“" + word + "”成功。";
				} else {
					message = "未能正确" + action + "单词“" + word + "，请稍后再试。";
				}
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
