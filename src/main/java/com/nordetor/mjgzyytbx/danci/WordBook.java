/*
 * Shows a paged word book inside a fragment. Words arrive from a server 20 per page and are cached
 * in MainApp.currentBook.currentUnit.m_wordlist, and their audio and image files are saved into
 * per-book folders. loadPage checks whether the current page is already cached. If not, it shows a
 * loading popup and sends a request whose reply reaches onAudioChunk with id 103; that appends the
 * words, queues media downloads and calls showWords. Download callbacks compare finished files
 * with queued ones and close the popup when they match, and while the popup exists, paging and row
 * clicks are ignored.
 */
package com.nordetor.mjgzyytbx.danci;

import app.util.CommonUtils;
import app.book.model.BookDetail;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.media.FileDownloadTask;
import app.util.AppUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

// 单词本页面：分页显示单词本中的单词，可播放发音，并可进入学习、跟读、默写。
public class WordBook extends PhoneticFragment{

    /**
     * Added to 20 wherever the page size is built, so each page holds 20 words.
     */
    public static final int ZERO = 0;

	public TextView tvTitle, tvPrePage, tvNxtPage;
	public ListView lvWordlist;
	public ProgressBar pb;

	/**
	 * Per-book folder for word audio; the extra media named in each reply row is saved here as
	 * well.
	 */
	public String audioDir;
	public MediaPlayer mediaPlayer;
	/**
	 * One listener shared by every row's play button; it reads the file path from the clicked
	 * view's tag.
	 */
	public PlayAudioClickListener pvac;
	/**
	 * Icon of the row whose audio was started last; the player callbacks refresh it, and it is
	 * cleared when the view is destroyed.
	 */
	public ImageView actPlayingIcon;
	/**
	 * Names already in audioDir when the view was created, plus every name queued for download
	 * since then, so each name is fetched at most once.
	 */
	public List<String> listAudioFiles;
	/**
	 * Finished downloads versus queued downloads for the current reply; both are reset when a
	 * reply arrives, and the popup closes once the first catches up with the second.
	 */
	public int loadedAudiofiles, readyAudiofiles;
	public LayoutInflater layoutInflater;
	/**
	 * Per-book image folder, built the same way as audioDir.
	 */
	public String IMAGELOCALDIR;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the adapter, which inflates rows with it.
		layoutInflater = inflater;
		text = "WordBook";
		return layoutInflater.inflate(R.layout.fragment_wordbook, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing and nulling the popup means later download callbacks find it null and skip
		// the dismiss and adapter refresh.
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		// The click listener checks for a null player, so taps after release do nothing.
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		actPlayingIcon = null;
	}

	/**
	 * Converts a row index within the page into an index across the whole list: page 3, row 5
	 * gives 5 + 2 * 20 = 45.
	 */
	public static void startStudyAt(WordBook scanBook, int studyingIndex)
	{
		scanBook.activity.navigateBackTopLevel();
		MainApp.currentBook.currentUnit.StudyingIndex = studyingIndex + (MainApp.currentBook.currentUnit.StudyingPage -1) * 20;
		scanBook.activity.navController.navigate(R.id.id_wordmain, null, null);
	}

	@Override
	public void onViewCreated(View paramView, Bundle paramBundle) {
		super.onViewCreated(paramView, paramBundle);
        activity.setTitles(MainApp.currentBook.selectBookHint, "单词本");
		// Default mode on entering; the follow and dictation buttons switch it to 1 and 2 before
		// navigating.
		MainApp.settings.studyMode = 0;
		
		// For book index 2 this gives filesDir/book2/audio/.
		audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
		new File(audioDir).mkdirs();
		// Snapshot of files already on disk, so downloads skip names that are present.
		listAudioFiles = CommonUtils.listFileNames(audioDir);
		IMAGELOCALDIR = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/img/";
		File mkdirimgf = new File(IMAGELOCALDIR);
		 // If the image folder can't be created, setup stops here: no player, listeners or adapter
		 // are set up and no page is loaded.
		 if (!mkdirimgf.exists()) {
		        boolean dirCreated = mkdirimgf.mkdirs();
		        if (!dirCreated) {
		        	return;
		        }
		    }
		 
		pvac = new PlayAudioClickListener();
		
		
		// A single player is reused for every row and reset before each file.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if(null != actPlayingIcon)
					actPlayingIcon.setImageLevel(0);
			}});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Lets updatePlayIcon refresh the row's icon when playback ends.
				if(null != actPlayingIcon)
					updatePlayIcon(actPlayingIcon);
			}});
		
		lvWordlist = paramView.findViewById(R.id.lvWords);
		tvPrePage = paramView.findViewById(R.id.tvPrepage);
		tvNxtPage = paramView.findViewById(R.id.tvNxtpage);
		tvTitle = paramView.findViewById(R.id.tvTitle);

		tvTitle.setText("单词本");
		paramView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 // With no words loaded the button does nothing.
				 ArrayList<BookDetail> m_wordlist = MainApp.currentBook.currentUnit.m_wordlist;
					if(null == m_wordlist || m_wordlist.size() <= 0)
					{
					}
					else
					{
						// Row 0 of the current page, which startStudyAt turns into the page's
						// first absolute index.
						startStudyAt(WordBook.this, 0);
					}
			}});
		
		paramView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ArrayList<BookDetail> m_wordlist = MainApp.currentBook.currentUnit.m_wordlist;
				if(null == m_wordlist || m_wordlist.size() <= 0)
				{
				}
				else
				{
					// Follow mode starts at the first word of the current page: page 2 gives index
					// 20.
					MainApp.settings.studyMode = 1;
					
					activity.navigateBackTopLevel();
					MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage-1)*20;
					activity.navController.navigate(R.id.id_wordread, null, null);
				}
			}});
		
		paramView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ArrayList<BookDetail> m_wordlist = MainApp.currentBook.currentUnit.m_wordlist;
				if(null == m_wordlist || m_wordlist.size() <= 0)
				{
				}
				else
				{
					// Dictation mode uses the same page-start index as follow mode.
					MainApp.settings.studyMode = 2;

					activity.navigateBackTopLevel();
					MainApp.currentBook.currentUnit.StudyingIndex = (MainApp.currentBook.currentUnit.StudyingPage -1) * 20;
					activity.navController.navigate(R.id.id_wordwrite, null, null);
				}
			}});
		
		loadPage();
	}
	
	/**
	 * Serves the current page from the cached list when possible; otherwise it fetches the page,
	 * and the words appear later through onAudioChunk.
	 */
	public final void loadPage() {
		boolean needLoad;
		// A true isEnabled, or a missing list, throws away the cache and restarts at page 1;
		// onAudioChunk sets isEnabled back to false after a reply.
		if( MainApp.currentBook.isEnabled
				|| MainApp.currentBook.currentUnit.m_wordlist == null)
		{
			if(null != MainApp.currentBook.currentUnit.m_wordlist) {
				MainApp.currentBook.currentUnit.m_wordlist.clear();
				MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
				MainApp.currentBook.currentUnit.m_wordlist = null; 				
			}
				
			MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<>();
			MainApp.currentBook.currentUnit.StudyingPage = 1;
			needLoad = true;
		} else {
			// 当前页的单词尚未缓存时从服务器拉取
			needLoad = MainApp.currentBook.currentUnit.StudyingPage > pageCount(
					MainApp.currentBook.currentUnit.m_wordlist.size(), ZERO+20);
		}
		// With 40 words cached, pageCount(40, 20) is 2, so pages 1 and 2 come from the cache and
		// page 3 is fetched.
		if (needLoad) {
			// The popup takes no touches or focus; its being non-null is what blocks paging and
			// row clicks until loading ends.
			popupWindow = new PopupWindow();
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setTouchable(false);
			View conentView = View.inflate(requireContext(), R.layout.popwindow_loading, null);
			pb = conentView.findViewById(R.id.pbLoading);
			// The maximum is set in onAudioChunk to the number of queued downloads.
			pb.setProgress(0);
			popupWindow.setContentView(conentView);
			popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			ApiRequestTask task = new ApiRequestTask(activity);
			// funcid 103 matches the id onAudioChunk checks; pageindex is 1-based and pagesize is
			// 20.
			HashMap params = AppUtils.createMapOfPairs(
					"funcid", String.valueOf(103),
					"pageindex", String.valueOf(MainApp.currentBook.currentUnit.StudyingPage));
			params.put("pagesize", String.valueOf(ZERO+20));
			task.addSignedParams(params);
			task.requestType = 1;
			task.url = "https://api.vocab.example/v3/wordbook/getwordbook";
			task.executeOnExecutor(ApiRequestTask.cachedExecutor);
		}else {
			// Nothing cached after a reload attempt: show the empty-book message and hide both
			// paging links.
			if(MainApp.currentBook.currentUnit.m_wordlist.size() == 0) {
				tvTitle.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
				tvPrePage.setVisibility(View.INVISIBLE);
				tvNxtPage.setVisibility(View.INVISIBLE);
				return;
			}
			ArrayList<BookDetail> currPageWords = new ArrayList<>();
			// Slices the cache for the page: page 2 with 35 words cached takes indexes 20 to 34.
			for(int ii = (MainApp.currentBook.currentUnit.StudyingPage-1)*20; 
					ii< Math.min(MainApp.currentBook.currentUnit.StudyingPage*20, 
							MainApp.currentBook.currentUnit.m_wordlist.size());ii++)
				currPageWords.add(MainApp.currentBook.currentUnit.m_wordlist.get(ii));
			
			showWords(currPageWords);
		}
	}
	
	/**
	 * Handles the word book reply. voiceList holds the page number, page size, total word count,
	 * rows in this page, and the row array, at positions 0 to 4.
	 */
	@Override
	public void onAudioChunk(int ztid, String fname, JSONArray voiceList, String audioUrl, byte[] audioBytes) {
		if (ztid == 103) {
			// Counters and progress start over for each reply, so the popup reflects only this
			// page's downloads.
			loadedAudiofiles = 0;
			readyAudiofiles = 0;
			pb.setProgress(0);
			ArrayList<BookDetail> currPageWords = new ArrayList<>();
			if (null != voiceList) {
				int rpagenum = voiceList.optInt(0, 0);
				int rpagesize = voiceList.optInt(1, ZERO + 20);
				// The total is stored even if the rows are rejected, and showWords uses it for the
				// page count.
				MainApp.currentBook.currentUnit.wordcount = voiceList.optInt(2, 0);
				int rcount = voiceList.optInt(3, 0);
				JSONArray listresult = voiceList.optJSONArray(4);
				// Rows are appended only if the reply is for the page being viewed and the cache
				// is still short of it: page 2, size 20 and 15 rows append only while the list
				// holds fewer than 35 words, so a repeated reply adds nothing.
				if (null != listresult && MainApp.currentBook.currentUnit.wordcount > 0 && rcount > 0 && MainApp.currentBook.currentUnit.StudyingPage == rpagenum &&
						MainApp.currentBook.currentUnit.m_wordlist.size() < (MainApp.currentBook.currentUnit.StudyingPage - 1) * rpagesize + rcount) {
					for (int ii = 0; ii < listresult.length(); ii++) {
						// Each row is a positional array; optInt and optString return 0 or an
						// empty string for missing slots.
						JSONArray inner = listresult.optJSONArray(ii);
						// Parse inner fields by index
						int wid = inner.optInt(0, 0); String wcnwith = inner.optString(2, "");
						String wcn = inner.optString(3, ""); String bookphonetic = inner.optString(4, "");
						String wmusicname = inner.optString(5, ""); String wmusic = inner.optString(6, "");
						String wimgname = inner.optString(7, ""); String wimg = inner.optString(8, "");
						String jwcnmusicfn = inner.optString(9, ""); String jwcnmusicmf = inner.optString(10, "");
						String wcnimgfn = inner.optString(11, ""); String wcnimgmf = inner.optString(12, "");
						String bwcnimgfn = inner.optString(15, ""); String wcnpropos = inner.optString(16, "");
						String wcncet4712 = inner.optString(17, ""); String exsen = inner.optString(18, "");
						String exsencn = inner.optString(19, ""); String wcnendes = inner.optString(20, "");
						String wcnmfpdes = inner.optString(21, ""); String wcnsptwcd = inner.optString(22, "");
						String wcnsptwcnmusic = inner.optString(23, ""); String wcnsptwcnmusicfn = inner.optString(24, "");
						String wcnsptwcnmusicmf = inner.optString(25, ""); String wcndit = inner.optString(26, "");
						String awordcount = inner.optString(27, ""); String bunit = inner.optString(28, "");
						String cremark = inner.optString(29, ""); int eqtimestudied = inner.optInt(30, 0);
						int fbstudyitem = inner.optInt(31, 0); inner.optString(32, "");
						String zbtime = inner.optString(36, ""); String zetime = inner.optString(37, "");
						String zuserid = inner.optString(38, ""); String zstate = inner.optString(39, "");
						String zchangetag = inner.optString(40, "");
						// Clean up Chinese translation
						wcn = wcn.replace("\r\n", "<br>").replace("^", "<br>").replace("<br><br>", "<br>");
						// meaning gets the cleaned translation: "a\r\nb^c" becomes "a<br>b<br>c",
						// and a doubled <br> is collapsed once.
						BookDetail wd = new BookDetail();
						wd.wordId = (wid);
						wd.word = (wcnwith);
						wd.meaning = (wcn);
						wd.phonetic = (bookphonetic);
						wd.bookImageName = (bwcnimgfn);
						wd.partOfSpeech = (wcnpropos);
						wd.examLevel = (wcncet4712);
						wd.relatedWordsCn = (wcnsptwcnmusic);
						wd.relatedAudioNames = (wcnsptwcnmusicfn);
						wd.exampleSentence = (exsen);
						wd.exampleSentenceCn = (exsencn);
						wd.extraAudioNames = (wcnendes);
						wd.relatedWords = (wcnsptwcd);
						wd.wordDetail = (wcndit);
						wd.wordCountText = (awordcount);
						wd.unitName = (bunit);
						wd.remark = (cremark);
						wd.timesStudied = (eqtimestudied);
						wd.studyItem = (fbstudyitem);
						wd.beginTime = (zbtime);
						wd.endTime = (zetime);
						wd.userId = (zuserid);
						wd.state = (zstate);
						wd.changeTag = (zchangetag);
						wd.audioFile = (wmusicname);
						wd.extraMediaName = (wimgname);
						wd.cnAudioName = (jwcnmusicfn);
						wd.cnAudioUrl = (jwcnmusicmf);
						wd.imageFile = (wcnimgfn);
						wd.imageUrl = (wcnimgmf);

						// A file is queued only if its URL is longer than 2 characters, its name
						// is not known yet, and the name resolves inside audioDir. The name is
						// recorded at once, so a later row with the same name does not queue it
						// again.
						if (wmusic.length() > 2 && !listAudioFiles.contains(wmusicname) && isInsideDir(audioDir, wmusicname)) {
							downloadMedia(wmusic, audioDir + wmusicname);
							listAudioFiles.add(wmusicname);
						}
						if (wimg.length() > 2 && !listAudioFiles.contains(wimgname) && isInsideDir(audioDir, wimgname)) {
							downloadMedia(wimg, audioDir + wimgname);
							listAudioFiles.add(wimgname);
						}
                        // 文件名与下载地址均以 ## 分隔，一一对应
                        if (wcnendes != null && wcnendes.trim().length() > 0) {
                            if (wcnmfpdes != null && wcnmfpdes.trim().length() > 0) {
                                // Names and URLs are split on ## and paired by position:
                                // "a.mp3##b.mp3" with "u1##u2" saves u1 as a.mp3 and u2 as b.mp3.
                                String[] musicnarray = wcnendes.split("##");
                                String[] musicmarray = wcnmfpdes.split("##");

                                for (int kj = 0; kj < musicmarray.length; kj++) {
                                    if (musicmarray[kj].length() > 2 && !listAudioFiles.contains(musicnarray[kj]) && isInsideDir(audioDir, musicnarray[kj])) {
                                        downloadMedia(musicmarray[kj], audioDir + musicnarray[kj]);
                                        listAudioFiles.add(musicnarray[kj]);
                                    }
                                }
                            }
                        }
                        if (wcnsptwcnmusicfn != null && wcnsptwcnmusicfn.trim().length() > 0) {
                            if (wcnsptwcnmusicmf != null && wcnsptwcnmusicmf.trim().length() > 0) {
                                // Same pairing for the related-word audio lists.
                                String[] musicnarray = wcnsptwcnmusicfn.split("##");
                                String[] musicmarray = wcnsptwcnmusicmf.split("##");

                                for (int kj = 0; kj < musicmarray.length; kj++) {
                                    if (musicmarray[kj].length() > 2 && !listAudioFiles.contains(musicnarray[kj]) && isInsideDir(audioDir, musicnarray[kj])) {
                                        downloadMedia(musicmarray[kj], audioDir + musicnarray[kj]);
                                        listAudioFiles.add(musicnarray[kj]);
                                    }
                                }
                            }
                        }

						wd.records = (new ArrayList<>());

						// The word goes into the shared cache as well as the page list, so
						// returning to this page later skips the request.
						MainApp.currentBook.currentUnit.m_wordlist.add(wd);
						currPageWords.add(wd);
					}
				}
			}
			// Clears the reload flag so the next loadPage serves cached pages.
			MainApp.currentBook.isEnabled = false;
			showWords(currPageWords);
			// If nothing was queued, both counters are 0 and the popup closes right away.
			pb.setMax(readyAudiofiles);
			if (loadedAudiofiles >= readyAudiofiles && null != popupWindow) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			return;
		}
	}

	/**
	 * Fills the list and paging links for one page. With 45 words in total there are 3 pages: next
	 * shows below page 3 and previous shows above page 1.
	 */
	public final void showWords(ArrayList<BookDetail> currPageWords) {
		if(currPageWords.size() <= 0) {
			tvTitle.setText("您尚未添加单词到单词本。在词典查找单词后，如果需要进一步学习，可添加到单词本。");
			tvPrePage.setVisibility(View.INVISIBLE);
			tvNxtPage.setVisibility(View.INVISIBLE);
		}
		else {
			// Kept in a field so download callbacks can refresh rows once all files arrive.
			wadpt = new WordAdapter(currPageWords);
			lvWordlist.setAdapter(wadpt);
			//点击单词条目事件
			lvWordlist.setOnItemClickListener(new WordItemClickListener());
			int wcapage = pageCount(MainApp.currentBook.currentUnit.wordcount, 20+ZERO);
			tvTitle.setText(String.format(Locale.getDefault(), "单词本（%d/%d页）", MainApp.currentBook.currentUnit.StudyingPage, wcapage));
			if(MainApp.currentBook.currentUnit.StudyingPage<wcapage) {
				tvNxtPage.setVisibility(View.VISIBLE);
				tvNxtPage.setOnClickListener(new NextPageClickListener());
			}
			else
				tvNxtPage.setVisibility(View.INVISIBLE);
			if(MainApp.currentBook.currentUnit.StudyingPage>1) {
				tvPrePage.setVisibility(View.VISIBLE);
				tvPrePage.setOnClickListener(new PrePageClickListener());
			}
			else
				tvPrePage.setVisibility(View.INVISIBLE);
		} 
	}
	
	/**
	 * Compares canonical paths, so a name such as "../x" resolves outside dir and is rejected; an
	 * IOException also gives false.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rounds up: 0 gives 0, 40 gives 2, 41 gives 3.
	 */
	public final int pageCount(int total, int pagesize) {
		if(total == 0)
			return 0;
		if(total%pagesize == 0)
			return total/pagesize;
		return total/pagesize + 1;
	}
	
	/**
	 * Counts the file as queued before the task starts, then counts it finished in the callback.
	 * The last finish closes the popup and refreshes the rows so newly saved files can be used.
	 */
	public final void downloadMedia(final String murl, final String mfile){
		readyAudiofiles++;
        new FileDownloadTask(
        new FileDownloadTask.DownloadCallback() {
			@Override
			public void onDownloadProgress(Integer... values) {
			}

			@Override
			public void onDownloadFinished(String mediaFile) {
				loadedAudiofiles++;
				pb.setProgress(loadedAudiofiles);
				if (loadedAudiofiles >= readyAudiofiles && null != popupWindow) {
					popupWindow.dismiss();
					popupWindow = null;
					wadpt.notifyDataSetChanged();
				}
			}
		}).executeOnExecutor(ApiRequestTask.cachedExecutor, murl, mfile);
	}

	public WordAdapter wadpt;
	/**
	 * Binds one page of words to rows; getItem returns null, so rows are read by position from
	 * currPageWords.
	 */
	public class WordAdapter extends BaseAdapter{

		public final ArrayList<BookDetail> currPageWords;
		
		public WordAdapter(ArrayList<BookDetail> retc) {
			super();
			currPageWords = retc;
		}

		@Override
		public int getCount() {
			if(null != currPageWords)
				return currPageWords.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.item_wordlist, parent, false);//inflate函数
				viewHolder = new ViewHolder(); //实例化一个缓冲内部类
				viewHolder.playButton = convertView.findViewById(R.id.ivclickplay);//找到播放图片按钮
				viewHolder.wordView = convertView.findViewById(R.id.tvWord);
				viewHolder.meaningView = convertView.findViewById(R.id.tvWordcn);
				viewHolder.starLayout = convertView.findViewById(R.id.llStar);
				viewHolder.wordImage = convertView.findViewById(R.id.ivWord);
				
				convertView.setTag(viewHolder);//给View添加一个额外的数据
			}else{
				viewHolder = (ViewHolder) convertView.getTag();//重新获取viewHolder
			}
			final BookDetail wdz = currPageWords.get(position);
			viewHolder.wordView.setText(wdz.word);

			// Spaces replace '|' and <br>, the phonetic is put in front, and the result is shown
			// as HTML.
			String mp = wdz.meaning.replace("|", " "); 
			mp = wdz.phonetic + mp.replace("<br>", " ");
			
			viewHolder.meaningView.setText(Html.fromHtml(mp));

			// An image is shown only when both its name and URL are non-empty and the path stays
			// in IMAGELOCALDIR. The path goes in the tag so an async result is applied only if the
			// recycled row still shows that word.
			if(!TextUtils.isEmpty(wdz.imageFile) && !TextUtils.isEmpty(wdz.imageUrl) && isInsideDir(IMAGELOCALDIR, wdz.imageFile)) {
				final String mf = IMAGELOCALDIR + wdz.imageFile;
				viewHolder.wordImage.setTag(mf);
				File aifj = new File(mf);
				// A missing or empty local file is fetched from imageUrl into mf; otherwise it is
				// decoded straight from disk.
				if(!(aifj.exists() && aifj.isFile() && aifj.length() > 0)) {
					final ImageView ivWord = viewHolder.wordImage;
					new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if(mf.equals(ivWord.getTag()))
								ivWord.setImageBitmap(bitmap);
						}
					}, true).executeOnExecutor(ApiRequestTask.cachedExecutor, wdz.imageUrl, mf);
				}
				else{
					viewHolder.wordImage.setImageBitmap(BitmapFactory.decodeFile(IMAGELOCALDIR + wdz.imageFile));
				}
			}
			else {
				// Clearing the image and tag stops a recycled row from showing the previous word's
				// image or accepting its pending load.
				viewHolder.wordImage.setImageDrawable(null);
				viewHolder.wordImage.setTag(null);
			}
			
			//如果是单词本浏览那么不加星星
			if(MainApp.currentBook.currentUnit._id == -100) {
				viewHolder.starLayout.setVisibility(View.GONE);
			}
			
			// The audio path rides in the button's tag for PlayAudioClickListener to read.
			viewHolder.playButton.setOnClickListener(pvac);
			viewHolder.playButton.setTag(audioDir + wdz.audioFile);
			updatePlayIcon(viewHolder.playButton);
			return convertView;
		}

		public class ViewHolder{
			public ImageView playButton;
			public TextView wordView;
			public TextView meaningView;
			public LinearLayout starLayout;
			public ImageView wordImage;
		}
	}

	/**
	 * Plays the file named by the clicked button's tag. Missing or empty files are ignored. A
	 * playing file is paused and its icon refreshed first, then the player is reset, loaded,
	 * prepared synchronously and started; on an IOException it returns without starting.
	 */
	public class PlayAudioClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(null == mediaPlayer) {
				return;
			}
			
			String pdj = (String) v.getTag();
			File cf = new File(pdj);
			// 音频文件不存在时不播放
			if(cf.exists() && cf.length() > 0) {
				if(mediaPlayer.isPlaying()) {
					updatePlayIcon(actPlayingIcon);
					mediaPlayer.pause();
				}
				
				// Set before loading, so the player callbacks update the new row's icon.
				actPlayingIcon = (ImageView)v;
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(pdj);
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				mediaPlayer.start();			
			}
		}
	}

	public class WordItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Ignored while the loading popup is showing.
			if(null != popupWindow) {
				return;
			}
			// position is within the page; startStudyAt adds the page offset.
			startStudyAt(WordBook.this, position);
		}
	}
	
	public class NextPageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(null != popupWindow)
				return;
			// The page is advanced first, then loaded only if it does not exceed the page count
			// derived from wordcount.
			if(++MainApp.currentBook.currentUnit.StudyingPage <= pageCount(MainApp.currentBook.currentUnit.wordcount, ZERO+20))
				loadPage();
		}
	}
	public class PrePageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(null != popupWindow)
				return;
			// The page is decremented first, then loaded if it is still 1 or more.
			if(--MainApp.currentBook.currentUnit.StudyingPage > 0)
				loadPage();
		}
	}
}
