/*
 * Shows the launch screen: a plain logo, or an image or video advert with a skip button counting
 * down, then loads the saved book's details and opens MainActivity. onCreate picks the mode and
 * posts countdownRunnable, which ticks once a second. When the count ends or the user skips,
 * fetchBookInfo cancels the ticks and either calls jumpToMain or sends a funcid 55 request, whose
 * reply onAuthData handles. onAuthData fills MainApp.currentBook, makes sure a cover image file is
 * present, then calls jumpToMain. The skipped and adClicked flags and the handler field are shared
 * by the timer, the two buttons and fetchBookInfo; a null handler marks that the jump has begun.
 */
package com.nordetor.mjgzyytbx.login;

import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.settings.UserPrefs.Entry;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.basecontrol.BaseActivity;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Advert extends BaseActivity {// 广告浏览类。

	public VideoView videoView;
	public ImageView imageView;
	public Button skipButton;
	public Runnable countdownRunnable;
	/**
	 * Seconds shown on the skip button; starts at 5 unless the "AdvTime" extra overrides it.
	 */
	public int countdown ;// 广告时间。必须是整数。
	public Handler handler;
	public String advDir;// app目录。
	public Entry adInfo;
	/**
	 * skipped is set by the skip button or when the count passes zero; videoAd is true only when a
	 * video file was found and started.
	 */
	public boolean adClicked , skipped , videoAd;// 广告是否点击过。
	/**
	 * Playback position saved in onPause; 0 means nothing saved.
	 */
	public int videoPosition;
	public static final int NO_FLAG = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "hasadv" 为0时无广告。
		int hasAd = this.getIntent().getIntExtra("hasadv", NO_FLAG);// 带有广告标记的Intent。
		// Runs before the directory check, so the flag is stored even when onCreate returns early
		// below.
		CommonUtils.saveShouldGoAdvert(this, NO_FLAG);

		setContentView(R.layout.activity_advert);
		videoView = (VideoView) findViewById(R.id.videoView);
		imageView = (ImageView) findViewById(R.id.image_view);
		Button goAdv = (Button) findViewById(R.id.btGoAdv);
		skipButton = (Button) findViewById(R.id.btJump);
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		
		// Ends in "/", so a name appended in onAuthData lands directly inside this folder.
		advDir = AppUtils.appendTwoStrings(new StringBuilder(), MainApp.filesDir , "/app/" );
		File f = new File(advDir);
		if (!f.exists()) {
			if (!f.mkdirs()) {
				// Leaves before any advert, countdown or book fetch is set up.
				return;
			}
		}
		// 如果没有广告的话，那就讲不带广告的图标显示而已。
		if (hasAd == 0) {
			goAdv.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			ivLogo.setVisibility(View.VISIBLE);
			ivLogo.setImageResource(R.drawable.ic_launcher_playstore);
			fetchBookInfo();
			return ;
		}
		
		goAdv.setVisibility(View.VISIBLE);
		skipButton.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		ivLogo.setVisibility(View.GONE);
		
		countdown = 5;// 几秒钟后跳转。
		String temp = MainApp.settings.extras.get("AdvTime");
		if (temp != null && temp.length() != 0){
			// A value such as "8" gives eight ticks; a non-numeric value throws
			// NumberFormatException.
			int countOfTime = Integer.parseInt(temp);
			countdown = countOfTime;
		}

		goAdv.setOnClickListener(new JumpClickListener());
		
		ArrayList<Entry> entries = MainApp.settings.entries;
		// Takes the first image or video entry only; with none, adInfo stays null and the
		// countdown still runs over empty views.
		if (entries != null && entries.size() > 0) {
			for (Entry entry : MainApp.settings.entries) {
				// 1 - 图片广告, 2 - 视频广告。
				if (entry.adType == 2 
						|| entry.adType == 1) {
					adInfo = entry;
					break;
				}
			}
		}
		videoAd = false;
		if (adInfo != null) {
			String filePath = MainApp.filesDir + "/advs/" + adInfo.fileName;
			File dir = new File(filePath);
			
			
			boolean exists = dir.exists();
			// A missing file leaves videoAd false, so onPause and onResume do nothing.
			if (adInfo.adType == 2) {
				if (exists) {
					videoAd = true;
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(filePath);
					// The frame nearest 1 µs is shown as a placeholder until the listener below
					// hides it once video rendering starts.
					Bitmap bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					imageView.setImageBitmap(bitmap);
					try {
						retriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					videoView.setVideoPath(filePath);
					videoView.start();
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Looping keeps the video playing however long the countdown is.
							mp.setLooping(true);
							mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
								@Override
								public boolean onInfo(MediaPlayer mp, int what, int extra) {
									if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
										imageView.setVisibility(View.GONE);
										return true;
									}
									return false;
								}
							});
						}
					});		
				}
			}
			else {// PICTURE TYPe.
				if (exists) {
					imageView.setImageURI(Uri.fromFile(dir));
				}
			}
		}
		// The label starts at the full count, e.g. "5  跳过广告"; the first tick, one second later,
		// shows 4.
		StringBuilder sb = new StringBuilder();
		sb.append(countdown);
		sb.append("  ");
		sb.append("跳过广告");
		skipButton.setText(sb);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next scheduled tick, up to one second later, does the jump. Once the advert
				// has been clicked no tick leads on, so the tap itself does, once.
				skipped = true;
				if (adClicked && handler != null) fetchBookInfo();
			}
		});
		adClicked = false;
		skipped = false;
		
		
		handler = new Handler();
		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				if (skipped) {// 如果用户点击了跳过广告，那就应该直接跳转到主页。
					if (!adClicked) {// 如果用户已经点击过，就不必再继续到主页了。
						fetchBookInfo();
					}
				}
				else {// 没有点过，直接倒计时。
					// With countdown 5, ticks at 1 to 5 s show 4, 3, 2, 1 and 0; at 6 s it becomes
					// -1 and the jump path starts.
					if (--countdown >= 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(countdown);
						sb.append("  ");
						sb.append("跳过广告");
						skipButton.setText(sb);
						handler.postDelayed(this, 1000);
					} else {
						// Reposting instead of calling fetchBookInfo sends the end of the count
						// through the skipped branch, so adClicked is checked there too.
						skipped = true;
						handler.postDelayed(this, 0);
					}
				}
			}
		};
		handler.postDelayed(countdownRunnable, 1000);
	}
	
	/**
	 * Replaces MainApp.currentBook with a fresh BookInfo each call and reads the book index from
	 * "CurBook", defaulting to 0. Nulling handler stops further ticks and makes the skip button's
	 * guard false, so later taps do nothing.
	 */
	public final void fetchBookInfo() {
		MainApp.currentBook = new BookInfo();
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
		MainApp.currentBook.currentBookIndex = preferences.getInt("CurBook", 0);
		if (handler != null) {
			handler.removeCallbacks(countdownRunnable);
			handler = null;
		}
		// Only a positive saved index is requested; 0 (no saved book) goes straight to jumpToMain.
		if (MainApp.currentBook.currentBookIndex > 0) {
			ApiRequestTask apiTask = new ApiRequestTask(this);
			HashMap<String, String> params = AppUtils.createMap("funcid", String.valueOf(55));
			AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex , params, "bookid", "marketid", "E");
			apiTask.addSignedParams(params);
			apiTask.requestType = 1;
			apiTask.url = "https://api.example/v3/bookdata/bookinfo2";
			apiTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
			// The jump now comes from onAuthData.
			return;
		}
		
		jumpToMain();
	}
	

	/**
	 * Canonical paths resolve ".." and links. Requiring a separator after the base rejects the
	 * base itself and siblings such as ".../app2". E.g. advDir + "../x.png" resolves outside and
	 * gives false. An IOException also counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public final void jumpToMain() {
		
		// One second by default; zero when the user skipped or the count ran out.
		int delay = 1000;
		if(skipped){
			delay = 0;
		}
		
		Handler jumpHandler = new Handler();
		jumpHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Closes the other activities first; NEW_TASK with CLEAR_TASK makes MainActivity
				// the root of a new task.
				MainApp.app.finishAllActivities();
				Intent intent = new Intent(Advert.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}, delay);
	}
	
	@Override
	public void onPause() {// must pause the video when paused.
		super.onPause();
		if (videoAd) {
			videoView.pause();
			// Read after pausing so onResume seeks to where playback stopped.
			videoPosition = videoView.getCurrentPosition();
		}
	}

	@Override
	public void onResume() {// resume the video at the saved position.
		super.onResume();
		if (videoAd) {
			// A zero position is taken as nothing saved, so playback is not restarted.
			if (videoPosition != 0) {
				videoView.seekTo(videoPosition);
				videoView.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so none run against a destroyed activity.
		if (handler != null) {
			handler.removeCallbacks(countdownRunnable);
			handler = null;
		}
	}

	public class JumpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Returns before adClicked is set, so the countdown still leads on to main. With no
			// image or video entry there is no action to take.
			if (MainApp.skipAd || adInfo == null) {
				return;
			}
			adClicked = true;

			// Type 0 opens actionTarget as a URI, and type 2 opens the market page for that
			// package id. Any other value starts nothing but still leaves adClicked set.
			switch (adInfo.actionType) {
				case 0:{
				//=====================link  action===========================
					Uri uri = Uri.parse(adInfo.actionTarget);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					break;
				}
				case 2:{
				//=====================app  action===========================
					try { 
						Uri uri = Uri.parse("market://details?id=" + adInfo.actionTarget); 
						Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent); 
					} catch (Exception e) {
						// Reached when no installed app handles the market: link.
						Toast.makeText(Advert.this, "您的手机没有安装Android应用市场。", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} 
					break;
				}
			}
		}
	}



	@Override
	public void onAuthData(int funcId, String retCode, JSONArray responseArray, String sign, byte[] body) {
		// Only the funcid 55 reply sent by fetchBookInfo is handled.
		switch (funcId) {
			case 55: {
				if (responseArray != null) {
					int curBookNo = 0, bookState = 0, patCount = 0, unitCount = 0, sectionCount = 0, exerciseState = 0;
					int textCount = 0, noteCount = 0, videoCount = 0, songCount = 0;
					int studyCount = 0, dictionaryMode = 0, downloadBooks = 0;
					String emptyText = "";
					String noBookSelectedHint = "";
					String selectBookHint = "";
					// Positions 0 to 25 and 33 are read; optInt and optString fall back to 0 or ""
					// when an item is missing or of the wrong type.
					curBookNo = responseArray.optInt(0, 0);
					bookState = responseArray.optInt(1, 0);
					studyCount = responseArray.optInt(2, 0);
					patCount = responseArray.optInt(3, 0);
					int currentPatIdx = responseArray.optInt(4, 0);
					exerciseState = responseArray.optInt(5, 0);
					int curExerciseIdx = responseArray.optInt(6, 0);
					int totalExerciseCount = responseArray.optInt(7, 0);
					unitCount = responseArray.optInt(8, 0);
					int currentUnitIdx = responseArray.optInt(9, 0);
					sectionCount = responseArray.optInt(10, 0);
					int currentSectionIdx = responseArray.optInt(11, 0);
					textCount = responseArray.optInt(12, 0);
					noteCount = responseArray.optInt(13, 0);
					videoCount = responseArray.optInt(14, 0);
					int videoProgress = responseArray.optInt(15, 0);
					songCount = responseArray.optInt(16, 0);
					int songProgress = responseArray.optInt(17, 0);
					int isFavString = responseArray.optInt(18, 0);
					int isFavNumber = responseArray.optInt(19, 0);
					studyCount = responseArray.optInt(20, 0);
					dictionaryMode = responseArray.optInt(21, 0);
					selectBookHint = responseArray.optString(22, "");
					noBookSelectedHint = responseArray.optString(23, "");
					emptyText = responseArray.optString(24, "");
					String coverImgUrl = responseArray.optString(25, "");
					downloadBooks = responseArray.optInt(33, 0);

					MainApp.currentBook.currentBookIndex = curBookNo;
					MainApp.currentBook.patternCount = patCount;
					MainApp.currentBook.exerciseState = exerciseState;
					MainApp.currentBook.unitCount = unitCount;
					MainApp.currentBook.wordCursor = currentSectionIdx;
					MainApp.currentBook.bookState = bookState;
					MainApp.currentBook.sectionCount = sectionCount;
					MainApp.currentBook.textCount = textCount;
					MainApp.currentBook.noteCount = noteCount;
					MainApp.currentBook.videoCount = videoCount;
					MainApp.currentBook.songCount = songCount;
					MainApp.currentBook.emptyText = emptyText;
					MainApp.currentBook.selectBookHint = selectBookHint;
					MainApp.currentBook.noBookSelectedHint = noBookSelectedHint;
					MainApp.currentBook.studyProgress = studyCount;
					// A positive value at position 33 marks the book as loading.
					MainApp.currentBook.isLoading = downloadBooks > 0;
					MainApp.currentBook.dictionaryMode = dictionaryMode;

					// The text at position 24 is used as the cover's file name under advDir; the
					// image is fetched from the URL at position 25.
					String imgPath = AppUtils.appendTwoStrings(new StringBuilder(), advDir, emptyText);
					File image = new File(imgPath);
					// A name that resolves outside advDir skips the download and goes on to main.
					if (!isInsideDir(new File(advDir), image)) {
						jumpToMain();
						return;
					}
					// A non-empty local file is reused rather than downloaded again.
					if (image.exists() && image.isFile() && image.length() > 0) {// 本地有这个图片，那就不用下载。
						jumpToMain();
						return;
					}

					BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap) {
									jumpToMain();
								}
							}, true);
					// The URL and target path are passed to the task as its execute arguments.
					task.executeOnExecutor(ApiRequestTask.cachedExecutor, coverImgUrl, imgPath);
					return;
				} else {
					// After the toast, control falls through to jumpToMain, so startup still
					// continues without book data.
					Toast.makeText(this, "未能获取书本信息，请您重新选书或稍后再试。", Toast.LENGTH_LONG).show();
				}
				jumpToMain();
				break;
			}
		}
	}
}
