/*
 * Builds the home screen: a grid of study features for the current book, an auto-advancing banner
 * of downloaded ad images, and a toolbar of shortcuts. onCreateView keeps the inflater, and
 * onViewCreated looks up the views, creates the grid adapter, builds the banner from saved
 * entries, fills the grid through populateFunctions and wires the toolbar. Every entry, the grid's
 * and the toolbar's click handlers and the banner's ad actions read the shared MainApp.currentBook
 * state, and clicks navigate through the activity's navController. When the unit list is missing,
 * a request is sent, and onAudioChunk stores its result and rebuilds the grid. onPause and
 * onResume stop and restart the banner timer.
 */
package com.nordetor.mjgzyytbx.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.utilitis.PagerIndicator;

import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.settings.UserPrefs;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomeFragment extends PhoneticFragment {
    /**
     * Saved in onCreateView so that FunctionAdapter.getView can inflate grid cells later.
     */
    public LayoutInflater inflater;
    /**
     * Created in onViewCreated only when rootView is non-null, and cleared and refilled by
     * populateFunctions, so that method must not run before then.
     */
    public ArrayList<FunctionItem> functionItems;
    /**
     * Built in onViewCreated, one image per saved entry whose file is present; its size fixes the
     * page count and the indicator's dot count.
     */
    public List<ImageView> bannerViews;

    public FunctionAdapter functionAdapter;
    public ViewPager bannerPager;
    public PagerIndicator bannerIndicator;
    /**
     * Stays null when there are no banner images, which is what lets onPause and onResume skip the
     * timer.
     */
    public Handler bannerHandler;
    /**
     * Moves the pager forward one page and then posts itself again, so one pending copy keeps the
     * carousel turning.
     */
    public Runnable bannerRunnable;
	    
	public LinearLayout toolbarLayout, exerciseBookLayout, gamesLayout, wordBookLayout, dictionaryLayout, favoriteLayout, findSongLayout;
    public RelativeLayout adsLayout;

    // 功能项标题的背景资源ID数组
    public static final int[] ITEM_BACKGROUNDS = {
        R.drawable.img_bg_item01,
        R.drawable.img_bg_item02,
        R.drawable.img_bg_item03,
        R.drawable.img_bg_item04,
        R.drawable.img_bg_item05,
        R.drawable.img_bg_item06,
        R.drawable.img_bg_item07,
        R.drawable.img_bg_item08,
        R.drawable.img_bg_item09,
        R.drawable.img_bg_item10,
        R.drawable.img_bg_item11
    };
    
    // 功能项数据类
    public static class FunctionItem {
        /**
         * Shown in the cell's title view, whose background is picked by grid position.
         */
        public String title;
        public String subtitle;
        /**
         * Text read from SharedPreferences, or a default message when nothing is stored under the
         * key.
         */
        public String studyRecord;
        /**
         * Navigation destination passed to navController.navigate when the cell is tapped.
         */
        public int actionId; // 导航动作ID
    }
    // 适配器类
    public class FunctionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the shared list directly, so populateFunctions must call notifyDataSetChanged
            // after changing it.
            return functionItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell when one is given, taking its ViewHolder from the tag instead of
         * looking the views up again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_function, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvSubtitle);
                holder.studyView = convertView.findViewById(R.id.tvStudy);
                ImageView icon = convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FunctionItem item = functionItems.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.studyView.setText(item.studyRecord);
            // 动态设置背景
            int bgIndex = position % ITEM_BACKGROUNDS.length; // 防止越界
            // The modulo makes the eleven backgrounds repeat in order: position 12 gives 12 % 11 =
            // 1, the second drawable.
            holder.titleView.setBackgroundResource(ITEM_BACKGROUNDS[bgIndex]);
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView studyView;
        }
    }

    // 轮播图适配器
    public class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One page per banner image, so the page count never changes after the pager is set
            // up.
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, as returned by instantiateItem, so
            // identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt ImageView for this position and returns that same view as the page
            // key.
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(bannerViews.get(position));
        }
    }

    // 轮播图页面监听器
    public class BannerPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While scrolling, the indicator gets the page and fraction so its dot can be drawn
            // partway between two pages.
            bannerIndicator.currentPage = position;
            bannerIndicator.pageOffset = positionOffset;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            bannerIndicator.currentPage = position;
            // Once a page settles, the offset is reset to 0 so the dot sits exactly on the
            // selected page.
            bannerIndicator.pageOffset = 0;
            bannerIndicator.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // 功能项点击监听器
    public class FunctionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FunctionItem item = functionItems.get(position);
            if (item == null) return;

            // Index 0 is treated as no book chosen, so a dialog is shown instead of opening the
            // feature.
            if (MainApp.currentBook.currentBookIndex == 0) {
                BeforeMainDialog dialog = new BeforeMainDialog(activity);
                dialog.show();
            } else {
				// The mode is the grid position, so the same feature can get a different mode when
				// earlier entries are left out for this book.
				activity.mode = position;
                activity.navigateBackTopLevel();
				
				// 导航到目标页面
                activity.navController.navigate(item.actionId, null, null);
            }
        }
    }
	
	// 重写PhoneticFragment的方法
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        // 保存LayoutInflater实例
        inflater = inf;

        // Sets the inherited text field for this fragment.
        text = "HOME";

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }
	@SuppressLint("ClickableViewAccessibility")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		
		// Passes both hint strings of the current book to the activity's title.
		activity.setTitles(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookSelectedHint);
		
        // The lookups use the inherited rootView, and the grid, its adapter and the function list
        // are only set up when it is non-null.
        if (rootView != null) {
            // 初始化控件
			toolbarLayout = rootView.findViewById(R.id.llToolbar);
            exerciseBookLayout = rootView.findViewById(R.id.llExerBook);
            gamesLayout = rootView.findViewById(R.id.llGames);
            wordBookLayout = rootView.findViewById(R.id.llWordBook);
            dictionaryLayout = rootView.findViewById(R.id.llDictionary);
            favoriteLayout = rootView.findViewById(R.id.llFavorite);
            findSongLayout = rootView.findViewById(R.id.llFindSong);
			adsLayout = rootView.findViewById(R.id.rladvs);
			
            GridView gvFunctions = rootView.findViewById(R.id.gvFunctions);
			
			// 初始化功能数据
			functionItems = new ArrayList<>();
			functionAdapter = new FunctionAdapter();
			gvFunctions.setAdapter(functionAdapter);
			gvFunctions.setOnItemClickListener(new FunctionClickListener());
        }
		
		// Asks for the units when none are loaded; onAudioChunk handles the reply whose index is
		// 100, the value passed here.
		if(MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <=0)
		{
			new ApiRequestTask(activity).getAllUnits(String.valueOf(100));
		}

        // 轮播图数据加载
		Context context = activity;
        bannerViews = new ArrayList<>();
		// Banner images come from the saved settings entries, not from the network.
		ArrayList<UserPrefs.Entry> adlist = MainApp.settings.entries;
		if(adlist != null) {
			for(UserPrefs.Entry entry:adlist)
			{
				// Only entries with a priority above 100 whose image file exists under files/advs
				// become banner pages.
				if(entry.priority > 100)
				{
					String path = MainApp.filesDir + "/advs/" + entry.fileName;
					File f = new File(path);
					if(f.exists()) {
						ImageView iv = new ImageView(context);
						ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						iv.setLayoutParams(layoutParams);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						iv.setImageURI(Uri.fromFile(f));

						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The click is ignored when ads are skipped or when the stored
								// login count is still below the LogTimes extra; for example
								// LogTimes "5" with a count of 3 does nothing.
								String logTimes = MainApp.settings.extras.get("LogTimes");
								if (MainApp.skipAd || (logTimes != null && MainApp.settings.logTimes < Integer.parseInt(logTimes)))
									return;

								// Action type 0 opens the target as a URI with ACTION_VIEW, and
								// type 1 opens the in-app market page with the target as its
								// package name; a target of 3 characters or fewer does nothing.
								if(entry.actionType == 0)
								{
									if(entry.actionTarget.length() > 3) {
										Uri uri = Uri.parse(entry.actionTarget);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startIntentSafely(intent);
									}
								}
								else if(entry.actionType == 1)
								{
									if(entry.actionTarget.length()>3) {
										Bundle bundle = new Bundle();
										bundle.putString("packagename", entry.actionTarget);
										activity.navController.navigate(R.id.id_AppMarket, bundle, null);
									}
								}
							}
						});
						bannerViews.add(iv);
					}
				}
			}
		}
		// Captured for the timer, which wraps the page index at this count.
		int size = bannerViews.size();
        // 轮播图
        if (size> 0) {// 设置轮播图
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerPagerAdapter());
            bannerPager.addOnPageChangeListener(new BannerPageListener());
            bannerPager.setCurrentItem(0);
			
			// 设置轮播图指示器
            bannerIndicator = view.findViewById(R.id.piBanner);
            // Dot count matches the page count, with 30 as the space between dots.
            bannerIndicator.dotCount = size;
            bannerIndicator.dotSpacing = 30;
			
            bannerIndicator.invalidate();
			
			// 设置轮播图定时器
			//设置轮播间隔
			int delayTime = 5000;
			// 创建定时任务
			bannerHandler = new Handler();
			bannerHandler.postDelayed(bannerRunnable = new Runnable() {
				@Override
				public void run() {
					int currentItem = bannerPager.getCurrentItem();
					// Wraps to the first page after the last: with 3 images, page 2 moves to page
					// 0.
					int nextItem = (currentItem + 1) >= size ? 0 : currentItem + 1;
					bannerPager.setCurrentItem(nextItem);
					// 再次调度自身
					bannerHandler.postDelayed(this, delayTime);
				}
			}, delayTime);
        }
		else
		{
			// Without banner images the whole ad area is hidden and no timer is created.
			adsLayout.setVisibility(View.GONE);
		}

        // 加载功能区数据
        populateFunctions();
		
		// The toolbar shortcuts are wired only when a book is chosen; each one is hidden when the
		// book lacks matching content.
		if(MainApp.currentBook.currentBookIndex > 0) {
		
			if(MainApp.currentBook.sectionCount > 0) {
				exerciseBookLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateBackTopLevel();
						// Sets the current unit before navigating, so the destination opens the
						// exercise book unit.
						MainApp.currentBook.currentUnit = MainApp.currentBook.exercisesBookUnit;
						// 导航到目标页面
						activity.navController.navigate(R.id.id_exerbook, null, null);
					}
				});}
			else
			{
				exerciseBookLayout.setVisibility(View.GONE);
			}
			
			// Games and the word book share the bookState check, so both show or hide together.
			if(MainApp.currentBook.bookState > 0) {
				gamesLayout.setVisibility(View.VISIBLE);
				
				gamesLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateBackTopLevel();
						// 导航到目标页面
						activity.navController.navigate(R.id.id_gamehome, null, null);
					}
				});}
			else
			{
				gamesLayout.setVisibility(View.GONE);
			}
			
			if(MainApp.currentBook.bookState > 0) {
				wordBookLayout.setVisibility(View.VISIBLE);
				wordBookLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateBackTopLevel();
						MainApp.currentBook.currentUnit = MainApp.currentBook.wordBookUnit;
						// 导航到目标页面
						activity.navController.navigate(R.id.id_wordbook, null, null);
					}
				});}
			else
			{
				wordBookLayout.setVisibility(View.GONE);
			}
			
			// Favorites and find-song both depend on videoCount and are hidden together when it is
			// 0.
			if(MainApp.currentBook.videoCount > 0) {
				favoriteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateBackTopLevel();
						MainApp.currentBook.currentUnit = MainApp.currentBook.favoriteUnit;
						// 导航到目标页面
						activity.navController.navigate(R.id.id_favoritelist, null, null);
					}
				});
				findSongLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.navigateBackTopLevel();
						MainApp.currentBook.currentUnit = MainApp.currentBook.findSongUnit;
						// 导航到目标页面
						activity.navController.navigate(R.id.id_findvideo, null, null);
					}
				});}
			else
			{
				favoriteLayout.setVisibility(View.GONE);
				findSongLayout.setVisibility(View.GONE);
			}
			
			// Unlike the other shortcuts, the dictionary navigates without first going back to the
			// top level.
			dictionaryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 导航到目标页面
					activity.navController.navigate(R.id.id_dictionary, null, null);
				}
			});
			
			toolbarLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			toolbarLayout.setVisibility(View.GONE);
		}
    }
	
	// 处理服务器返回的数据
	@Override
    public void onAudioChunk(int index, String text, JSONArray values, String option, byte[] chunk){
		// Only index 100 is handled; the unit list is parsed from the JSON array into UnitInfo
		// objects, and then the grid is rebuilt.
		if (index == 100){
			if (values != null) {
				Gson gson = new Gson();
				// 创建TypeToken来指定集合类型
				TypeToken<ArrayList<BookInfo.UnitInfo>> typeToken = new TypeToken<ArrayList<BookInfo.UnitInfo>>() {};
				MainApp.currentBook.unitList = gson.fromJson(values.toString(), typeToken.getType());
				
				populateFunctions();
			}
		}
	}

	// 加载功能区数据
    public final void populateFunctions() {
		Button btGoSelectBook = rootView.findViewById(R.id.btGoSelectBook);
		// The select-book button shows only when no book is chosen and a user id is present; the
		// click checks the id again and exits the app if it is gone.
		if(MainApp.currentBook.currentBookIndex == 0 && MainApp.settings.userId > 0)
		{
			btGoSelectBook.setVisibility(View.VISIBLE);
			btGoSelectBook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MainApp.settings.userId > 0) {
						activity.navController.navigate(R.id.id_selectBook, null, null);
					}
					else{
						Toast.makeText(activity,"用户信息丢失，请重新打开App。",Toast.LENGTH_LONG).show();
						MainApp.exitApp();
					}
				}
			});
		}
		else{
			btGoSelectBook.setVisibility(View.GONE);
		}
		
        // 清空现有数据
        functionItems.clear();
		functionItems.trimToSize();
		
        // Study records are read from the private YSMJFiles preferences.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        
        // 添加单词学习
		if(MainApp.currentBook.bookState > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "单词学习";
			item.subtitle = "读音释义例句，趣背单词";
			// The key is "ItemStudied" followed by the current list size, so it follows the
			// entry's grid position: when word learning is left out, dictation reads the key
			// ending in 0.
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_wordunit;
			functionItems.add(item);
		}
		
		// 添加听写助手
		if(MainApp.currentBook.bookState > 0 || MainApp.currentBook.textCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "听写助手";
			item.subtitle = "自动诵读录音，纸质练习";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_dictationunit;
			functionItems.add(item);
		}
		
		MainApp app = MainApp.app;
        // 添加课文详解
		if(MainApp.currentBook.wordCursor > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "课文详解";
			item.subtitle = "课文读音跟读，口语测评";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_textbookunit;
			functionItems.add(item);
		}

        // 添加同步练习
		if(MainApp.currentBook.sectionCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "同步练习";
			item.subtitle = "单元同步习题，海量题库";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_exerciseunit;
			functionItems.add(item);
		}

        // 添加绘本故事
		if(MainApp.currentBook.songCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "绘本故事";
			item.subtitle = "精美图画故事，拓展阅读";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_huibenhome;
			functionItems.add(item);
		}

        // 添加自然拼读
		if(MainApp.currentBook.videoCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "自然拼读";
			item.subtitle = "字母联系发音，看就能读";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_pinduhome;
			functionItems.add(item);
		}

        // 添加国际音标
		if(MainApp.currentBook.noteCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "国际音标";
			item.subtitle = "标准音标，掌握发音基础";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_phonetichome;
			functionItems.add(item);
		}

        // 添加学霸笔记
		if(MainApp.currentBook.patternCount != 0) {
			FunctionItem item = new FunctionItem();
			item.title = "学霸笔记";
			item.subtitle = "详细重点难点，学霸记录";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_notesunit;
			functionItems.add(item);
		}

        // 添加重点句型
		if(MainApp.currentBook.exerciseState != 0) {
			FunctionItem item = new FunctionItem();
			item.title = "重点句型";
			item.subtitle = "常用经典句型，举一反三";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_patternunit;
			functionItems.add(item);
		}

        // 添加视频学习
		if(MainApp.currentBook.videoCount > 0) {
			FunctionItem item = new FunctionItem();
			item.title = "视频学习";
			item.subtitle = "课文视频跟读，英文歌曲";
			item.studyRecord = sp.getString(AppUtils.startBuilder("ItemStudied").append(functionItems.size()).toString(), "您还没开始学习。");
			item.actionId = R.id.id_videounit;
			functionItems.add(item);
		}
        
        // 通知适配器数据更新
        if (functionItems.size() > 0) {
            functionAdapter.notifyDataSetChanged();
        }
    }

    // 重写PhoneticFragment的方法
	@Override
    public void onPause() {
		super.onPause();
		// Marks the fragment paused in the inherited flag, and removes the pending banner step so
		// pages stop turning while hidden.
		paused = true;
		
		if (bannerHandler != null) {
            bannerHandler.removeCallbacks(bannerRunnable);
        }
    }

	@Override
    public void onResume() {
		super.onResume();
		if (bannerHandler != null && bannerRunnable != null) {
            // Removes any pending step before posting, so a resume never leaves two copies of the
            // runnable turning pages twice as fast.
            bannerHandler.removeCallbacks(bannerRunnable);
            bannerHandler.postDelayed(bannerRunnable, 5000);
        }
    }
}
