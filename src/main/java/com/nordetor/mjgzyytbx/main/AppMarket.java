package com.nordetor.mjgzyytbx.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.phonetic.fragment.PhoneticFragment;
import app.market.ui.MarketPopupListener;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class AppMarket extends PhoneticFragment {
	/**
	 * Read from the "packagename" argument; when longer than 3 characters only the row with that
	 * package id is kept, and the default "" keeps every row.
	 */
	public String packageName;
	public ArrayList<AppInfo> apps;
	public MarketAdapter adapter;
	/**
	 * Ends with a slash, so image names are appended directly to build file paths.
	 */
	public String imageDir;
	/**
	 * Image names already on disk or already queued for download, used to avoid fetching the same
	 * name twice.
	 */
	public ArrayList<String> loadedImages;
	/**
	 * Reset to 0 on each reply; pendingCount grows by one for each queued download, and the list
	 * is refreshed only once completedCount has reached it.
	 */
	public int pendingCount, completedCount;
	/**
	 * Saved in onCreateView because getView inflates rows with it.
	 */
	public LayoutInflater inflater;

	/**
	 * Holds the same list instance as the fragment's apps field, so clearing and refilling that
	 * list followed by notifyDataSetChanged updates the rows.
	 */
	public class MarketAdapter extends BaseAdapter {

		public class ViewHolder {
			public TextView titleView, qrCodeView;
			public PagerIndicator indicator;
			public ViewPager pager;
			public Button browserButton, marketButton, localButton;
		}
		public final ArrayList<AppInfo> apps;
		private MarketAdapter(ArrayList<AppInfo> items){
			apps = items;
		}
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View arg1, ViewGroup arg2) {
			// Row views are recycled: a new row stores its ViewHolder as the tag, and a reused row
			// reads it back instead of repeating findViewById.
			ViewHolder holder;
			View rowView;
			if (arg1 == null) {
				rowView = inflater.inflate(R.layout.item_marketapp, arg2, false);
				holder = new ViewHolder();
				holder.titleView = rowView.findViewById(R.id.tvAppTitle);
				holder.pager = rowView.findViewById(R.id.vpAppImg);
				holder.indicator = rowView.findViewById(R.id.piAppImg);
				holder.browserButton = rowView.findViewById(R.id.btBrowser);
				holder.localButton = rowView.findViewById(R.id.btLocal);
				holder.marketButton = rowView.findViewById(R.id.btMarket);
				holder.qrCodeView = rowView.findViewById(R.id.tvQcode);
				rowView.setTag(holder);
			} else {
				rowView = arg1;
				holder = (ViewHolder) rowView.getTag();
			}
			AppInfo item = apps.get(pos);
			// The image views are rebuilt on every bind; decodeFile returns null for a missing or
			// unreadable file, which leaves that page blank.
			ArrayList<ImageView> images = new ArrayList<>();
			for(String file: item.imageNames) {
				ImageView imgview = new ImageView(activity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				imgview.setLayoutParams(params);
				imgview.setScaleType(ImageView.ScaleType.FIT_XY);
				Bitmap bitmap = BitmapFactory.decodeFile(imageDir + file);
				imgview.setImageBitmap(bitmap);
				images.add(imgview);
			}
			holder.pager.setAdapter(new ImagePagerAdapter(images));
			// Clearing first keeps a recycled pager from piling up one listener per bind.
			holder.pager.clearOnPageChangeListeners();
			holder.pager.addOnPageChangeListener(new PageChangeListener(holder.indicator));
			holder.pager.setCurrentItem(0);
			// The dot count follows imageNames, and since splitting an empty string gives one
			// empty element, an app with no images still shows one dot and one blank page.
			holder.indicator.dotCount = item.imageNames.length;
			holder.indicator.dotSpacing = 30;
			holder.indicator.invalidate();

			holder.titleView.setText(item.title);
			// One listener serves both URL buttons; each button carries its own URL in its tag.
			UrlClickListener clickListener = new UrlClickListener();
			holder.localButton.setTag(item.downloadUrl);
			holder.localButton.setOnClickListener(clickListener);
			holder.marketButton.setTag(item.packageId);
			holder.marketButton.setOnClickListener(new MarketLinkClickListener());
			holder.browserButton.setTag(item.wxLinkUrl);
			holder.browserButton.setOnClickListener(clickListener);

			holder.qrCodeView.setText("扫码下载（点击放大）");
			// The random nonce and the current time in seconds go into the signed query, so the QR
			// content differs on every bind.
			String noncestr = CommonUtils.randomAlphaNumeric(6);
			HashMap<String, String> qrElements = new HashMap<>();
			qrElements.put("appid", "com.nordetor.mjgzyytbx");
			qrElements.put("userid", String.valueOf(MainApp.settings.userId));
			qrElements.put("filename", item.fileName);
			qrElements.put("nonce", noncestr);
			qrElements.put("appversion", MainApp.appId);
			qrElements.put("api", "3");
			qrElements.put("time", String.valueOf((int)(System.currentTimeMillis()/1000)));
			qrElements.put("funcid", String.valueOf(97));
			String dataString;
			try {
				// If signing throws, dataString stays empty and the QR encodes the bare download
				// URL.
				dataString = CommonUtils.buildSignedUrl(qrElements, 1);
			} catch (Exception e) {
				dataString = "";
				e.printStackTrace();
			}
			Bitmap appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
			Bitmap qCodeBitmap = CommonUtils.createQrCodeBitmap("https://app.vendor.example/v3/Ufiles/download"+dataString,
					400,400, "UTF-8", "H", "1",
					getResources().getColor(R.color.colorPrimaryDark),
					getResources().getColor(android.R.color.transparent),
					appIcon, 0.2f);
			// setCompoundDrawables draws with the bounds already set, so the 72dp bounds must be
			// set before attaching the drawable below the text.
			Drawable d1 = new BitmapDrawable(getResources(), qCodeBitmap);
			d1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
					getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
			holder.qrCodeView.setCompoundDrawables(null, null, null, d1);
			holder.qrCodeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.navigateBackTopLevel();
					PopupWindow pwindow = new PopupWindow();
					// The popup is a square at 70% of the shorter screen side, e.g. 0.7 × 1080 =
					// 756 px on a 1080×1920 screen.
					int width = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
					pwindow.setHeight(width);
					pwindow.setWidth(width);
					pwindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
					pwindow.setFocusable(true);
					View upView = View.inflate(activity, R.layout.popwindow_bigimg, null);
					ImageView imgview = upView.findViewById(R.id.ivBigimg);
					// The same drawable is shared with the text view, and the ImageView resizes
					// its bounds, so onDismiss restores the 72dp bounds for the row.
					imgview.setImageDrawable(d1);
					pwindow.setContentView(upView);
					pwindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0,0);
					pwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							d1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
									getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
						}
					});
				}
			});
			return rowView;
		}

		public class UrlClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				// The tag is the URL string set in getView.
				Uri uri = Uri.parse((String)view.getTag());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startIntentSafely(intent);
			}
		}
		public class MarketLinkClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				String pId = (String)view.getTag();
				try {
					Uri marketUri = Uri.parse("market://details?id="+pId);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startIntentSafely(marketIntent);
				} catch (Exception e) {
					// Shown when building or starting the market intent throws.
					Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
		/**
		 * Passes the pager position and fractional offset to the indicator so its dots follow a
		 * swipe; a settled selection resets the offset to 0.
		 */
		public class PageChangeListener implements ViewPager.OnPageChangeListener {
			public final PagerIndicator indicator;
			PageChangeListener(PagerIndicator indicator){
				this.indicator = indicator;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				indicator.currentPage = position;
				indicator.pageOffset = positionOffset;
				indicator.invalidate();
			}
			@Override
			public void onPageSelected(int position) {
				indicator.currentPage = position;
				indicator.pageOffset = 0;
				indicator.invalidate();
			}
			@Override
			public void onPageScrollStateChanged(int i) { }
		}

		/**
		 * Each page's ImageView is its own key object, which is why isViewFromObject compares by
		 * identity.
		 */
		public class ImagePagerAdapter extends PagerAdapter {
			public final List<ImageView> images;
			ImagePagerAdapter(ArrayList<ImageView> images) {
				this.images = images;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
				container.removeView(images.get(position));
			}
			@Override
			public int getCount() {
				return images.size();
			}
			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
				return view == object;
			}
			@NonNull
			@Override
			public Object instantiateItem(@NonNull ViewGroup container, int position) {
				container.addView(images.get(position));
				return images.get(position);
			}
		}
	}
	/**
	 * Every string field defaults to "" so an incomplete row never leaves a null URL or title.
	 */
	public static class AppInfo {
		public String packageId, title, fileName, downloadUrl, wxLinkUrl;
		public String[] imageNames;
		public AppInfo() {
			packageId = title = "";
			fileName = wxLinkUrl = downloadUrl = "";
		}
	}
	@Override
	public void onAudioChunk(int i, String reply, JSONArray iarray, String s1, byte[] sourceAudioData) {
		// 34: app market list request
		if (i == 34) {
			pendingCount = completedCount = 0;
			apps.clear();
			apps.trimToSize();
			if (null != iarray) {
				for (int j = 0, ll = iarray.length(); j < ll; j++) {
					JSONArray iao = iarray.optJSONArray(j);
					String pId = iao.optString(0, "");
					if (null != packageName && packageName.length() > 3) {
						if (!packageName.equals(pId)) {
							continue; //跳过非目标应用
						}
					}
					AppInfo appinfo = new AppInfo();
					appinfo.packageId = pId;
					appinfo.title = iao.optString(1, "");
					appinfo.wxLinkUrl = "https://app.vendor.example/v3/Ufiles/wxlink?appid="+ pId+"&source=com.nordetor.mjgzyytbx";
					appinfo.fileName = iao.optString(4, "");
					appinfo.downloadUrl = iao.optString(5, "");
					appinfo.imageNames = iao.optString(6, "").split("##");
					String images = iao.optString(7,"");
					if (images.trim().length() > 0) {
						String[] imageUrls = images.split("##");
						for (int k = 0; k < imageUrls.length; k++) {
							// URLs and names are paired by index k; a download is queued only for
							// a URL longer than 2 characters whose name is not yet loaded and
							// resolves inside imageDir.
							if (imageUrls[k].length() > 2 && !loadedImages.contains(appinfo.imageNames[k])
									&& isInsideImageDir(appinfo.imageNames[k])) {
								String fromUrl = imageUrls[k];
								String toLocal = imageDir + appinfo.imageNames[k];
								pendingCount ++;
								new FileDownloadTask(new MarketPopupListener(this))
										.executeOnExecutor(ApiRequestTask.cachedExecutor,fromUrl, toLocal);
								// Recorded when queued, not when finished, so a later row naming
								// the same image does not start a second download.
								loadedImages.add(appinfo.imageNames[k]);
							}
						}
					}
					apps.add(appinfo);
				}
			}
			// If no download was queued, pendingCount and completedCount are both 0, so the
			// waiting popup is closed and the list refreshed at once; otherwise this method leaves
			// both as they are.
			if (completedCount >= pendingCount) {
				if (null != popupWindow) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and links, so "../x.png" ends up outside imageDir and returns
	 * false; the appended separator keeps a sibling such as "app2/x" from passing the prefix test,
	 * and a name that resolves to imageDir itself fails too.
	 */
	private boolean isInsideImageDir(String name) {
		try {
			File base = new File(imageDir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	public static class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		text = AppMarket.class.getSimpleName();
		return inflater.inflate(R.layout.fragment_market, container, false);
	}
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setTitles(MainApp.currentBook.selectBookHint, "应用市场");
		if (null != getArguments()) {
			packageName = getArguments().getString("packagename","");
		}
		// The waiting popup is shown before the request is sent and is dismissed either by
		// onAudioChunk or by onDestroyView.
		popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		View upView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
		popupWindow.setContentView(upView);
		popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0,0);

		// funcid 34 is the code that onAudioChunk checks to recognise this reply.
		ApiRequestTask task = new ApiRequestTask(activity);
		HashMap<String, String> params = new HashMap<>();
		params.put("funcid", String.valueOf(34));
		task.addSignedParams(params);
		task.requestType = 1;
		task.url = "https://app.vendor.example/v3/Ufiles/marketapp";
		task.executeOnExecutor(ApiRequestTask.cachedExecutor);
		TextView sysinfo = rootView.findViewById(R.id.tvTitle);
		ListView listView = rootView.findViewById(R.id.lvApps);
		sysinfo.setText("晴天应用市场");
		imageDir = MainApp.filesDir + "/app/";
		// Seeding from the files already in imageDir means previously downloaded screenshots are
		// not fetched again.
		loadedImages = CommonUtils.listFileNames(imageDir);
		// apps and adapter are assigned here, after the request is started; onAudioChunk uses both
		// and needs them non-null by the time the reply is handled.
		apps = new ArrayList<>();
		adapter = new MarketAdapter(apps);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroyed = true;
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
}
