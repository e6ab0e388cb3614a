/*
 * Shows the current book's units as a grid of covers and opens the word list for an unlocked unit.
 * onViewCreated prepares a per-book cover directory and then either builds the grid at once or,
 * when the shared unit list is empty, shows a waiting popup and issues request type 100.
 * onAudioChunk receives that response, stores the parsed units in MainApp.currentBook and calls
 * loadUnits. loadUnits filters the units, decides each unit's userType and hands the result to
 * UnitAdapter. The adapter reads covers from disk or fetches them asynchronously, and
 * showUnitCover and UnitClickListener both use userType to decide between locked and unlocked.
 */
package com.nordetor.mjgzyytbx.word;

import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.startup.dialog.BeforeMainDialog;
import app.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordUnit extends PhoneticFragment {

    public GridView gridView;//单元列表
    public UnitAdapter adapter;//单元列表适配器
    /**
     * Built from MainApp.filesDir, "/book", the current book index and "/unit/" through
     * AppUtils.appendIntAndString; getView prefixes every cover file name with it.
     */
    public String unitDir;//单元图片存储目录

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "WordUnit";//记录所在页面
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //单词学习,单元列表
        activity.setTitles(MainApp.currentBook.selectBookHint, "单词学习");
        gridView = rootView.findViewById(R.id.gvUnitlist);

        //获取单元图片存储目录
        unitDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookIndex, "/unit/");
        File dir = new File(unitDir);
        // If the directory neither exists nor can be created, nothing else runs: no popup, no
        // request, no grid and no toast.
        if (dir.exists() || dir.mkdirs()) {
            // Both a null list and an empty list lead to a network fetch, so the grid is built
            // later in onAudioChunk instead of here.
            if (null == MainApp.currentBook.unitList || MainApp.currentBook.unitList.size() <= 0) {
                //若没有单元列表数据，则弹出一个提示框展示这个耗时操作
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                View view1 = View.inflate(requireContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(view1);
                // The popup is centered on the activity's decor view and stays until onAudioChunk
                // or onDestroy dismisses it.
                popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                //异步获取单元列表数据
                new ApiRequestTask(activity).getAllUnits(String.valueOf(100));
            } else {
                loadUnits();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The popup is dismissed here too, so it is not left on screen if the fragment is
        // destroyed before the type 100 response arrives.
        destroyed = true;
        if (null != popupWindow) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onAudioChunk(int requestType, String audio, JSONArray ja, String hint, byte[] audioData) {
        // Only responses to the getAllUnits request made with "100" in onViewCreated are handled,
        // and any other request type is ignored.
        if (requestType == 100) {
            if (null != ja) {//若请求成功，则更新单元信息
                // This replaces the book's shared unit list with the JSON array parsed by Gson; a
                // "[]" response gives an empty list, and loadUnits then shows the no-units toast.
                MainApp.currentBook.unitList = new Gson()
                        .fromJson(ja.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                        }.getType());
                loadUnits();
            }
            if (null != popupWindow) {//无论请求成功失败，都要关闭等待提示框
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    public final void loadUnits() {
        // unitList must be non-null here, because size() is called on it directly.
        if (MainApp.currentBook.unitList.size() > 0) {
            //将JSON单元数据存储于适配器的列表中
            ArrayList<BookInfo.UnitInfo> list = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo info = MainApp.currentBook.unitList.get(i);
                // _index records the unit's position in the full list, which differs from its grid
                // position once units with is_word <= 0 have been filtered out.
                info._index = i;
                if (info.is_word > 0) {
                    // For example, unitname "Unit 1" with unittitle "Hello" gives "Unit 1 Hello",
                    // and a title equal to the name gives just "Unit 1".
                    info.fullName = info.unittitle.equals(info.unitname) ? info.unitname : (info.unitname + " " + info.unittitle);
                    // userType is 102 when ads are skipped, 101 while the book is loading, and
                    // otherwise 2 - is_word, so is_word 1 gives 1 (unlocked, free tag) and is_word
                    // 2 gives 0 (locked).
                    if (MainApp.skipAd) {
                        info.userType = 102;
                    } else {
                        if (MainApp.currentBook.isLoading) {
                            info.userType = 101;
                        } else {
                            info.userType = 2 - info.is_word;
                        }
                    }
                    list.add(info);
                }
            }
            // unitListCache holds only the filtered units, while unitList keeps every unit from
            // the response.
            MainApp.currentBook.unitListCache = list;
            adapter = new UnitAdapter(requireContext(), list);
            gridView.setAdapter(adapter);
            // Click positions index into the same filtered list that the adapter holds.
            gridView.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(requireContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    //单元列表适配器
    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;//列表项布局器
        public ArrayList<BookInfo.UnitInfo> units;//单元信息列表

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater = LayoutInflater.from(context);
        }

        //列表项视图缓存容器
        public class ViewHolder {
            public FrameLayout flBase;//单元封面外部容器
            public ImageView ivUnitFace;//单元封面
            public ImageView ivLock;//锁定图标
            public TextView tvTitle;//单元名称
            public TextView tvEn;//英文标题
            public TextView tvCn;//中文标题
            public TextView tvFree;//免费标记
            public TextView tvDoneCount;//完成情况
            public ProgressBar pbDoneCount;//完成情况指示条
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        //列表项内容加载
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordunit, parent, false);
                holder = new ViewHolder();
                holder.flBase = convertView.findViewById(R.id.flBase);
                holder.ivUnitFace = convertView.findViewById(R.id.ivUnitface);
                holder.ivLock = convertView.findViewById(R.id.ivLock);
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.tvEn = convertView.findViewById(R.id.tven);
                holder.tvCn = convertView.findViewById(R.id.tvcn);
                holder.tvFree = convertView.findViewById(R.id.tvFree);
                holder.tvDoneCount = convertView.findViewById(R.id.tvDonecount);
                holder.pbDoneCount = convertView.findViewById(R.id.pbDonecount);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BookInfo.UnitInfo unitInfo = units.get(position);
            // The cover path is unitDir plus the unit's photo name, and it doubles as the identity
            // tag checked in the async callback.
            final String path = unitDir + unitInfo.photo;
            File file = new File(path);
            final ViewHolder holderRef = holder;
            // The tag is set before any load starts, so a recycled row that moves from unit A to
            // unit B carries B's path, and A's late bitmap fails the check in onBitmapLoaded.
            holder.ivUnitFace.setTag(path);
            // A cover counts as cached only when it is an existing, non-empty regular file, so a
            // zero-length file is fetched again.
            if (!(file.exists() && file.isFile() && file.length() > 0)) {
                //若单元封面图片不存在，则开启异步任务请求和加载单元封面图片
                final BitmapLoadTask JGLoadCoverTask = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The callback writes into the holder captured when this item was bound,
                        // and only if that holder has not since been bound to another cover.
                        if (!path.equals(holderRef.ivUnitFace.getTag())) return;
                        showUnitCover(WordUnit.this, holderRef.flBase, bitmap, unitInfo.userType, holderRef.ivUnitFace, holderRef.ivLock, holderRef.tvFree);
                    }
                }, true);
                // The remote photo URL and the local path are passed to the task, which runs on
                // ApiRequestTask's shared cachedExecutor.
                JGLoadCoverTask.executeOnExecutor(ApiRequestTask.cachedExecutor, unitInfo.photourl, path);
            } else {//若单元封面图片存在，则加载显示单元封面图片，且不开启异步请求和刷新
                // This branch decodes on the calling thread, so no callback or tag check is
                // involved.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                showUnitCover(WordUnit.this, holderRef.flBase, bitmap, unitInfo.userType, holderRef.ivUnitFace, holderRef.ivLock, holderRef.tvFree);
            }
            holder.tvTitle.setText(unitInfo.unitname);
            // An empty English or Chinese title falls back to unitname, so a unit with unittitle
            // "" shows its name twice.
            holder.tvEn.setText(unitInfo.unittitle.length() > 0 ? unitInfo.unittitle : unitInfo.unitname);
            holder.tvCn.setText(unitInfo.namecn.length() > 0 ? unitInfo.namecn : unitInfo.unitname);
            holder.tvDoneCount.setText(String.format(Locale.getDefault(), "%d/%d", unitInfo.donecount, unitInfo.wordcount));
            // The bar's maximum is wordcount, so 3 done of 10 words fills 30% and matches the
            // "3/10" text.
            holder.pbDoneCount.setMax(unitInfo.wordcount);
            holder.pbDoneCount.setProgress(unitInfo.donecount);
            return convertView;
        }

    }


    //封面显示设置
    public static void showUnitCover(WordUnit wordUnit, FrameLayout flBase, Bitmap bitmap, int userType, ImageView ivUnitFace, ImageView ivLock, TextView tvFree) {
        Drawable drawable = null;
        // Locked units (userType <= 0) get the lock icon and a gray foreground, while unlocked
        // ones get a null foreground, which also clears an overlay left on a recycled view.
        if (userType <= 0) {
            ivLock.setVisibility(View.VISIBLE);
            drawable = flBase.getResources().getDrawable(R.drawable.shape_transgray);
        } else {
            ivLock.setVisibility(View.GONE);
        }
        flBase.setForeground(drawable);
        if (ivUnitFace != null) ivUnitFace.setImageBitmap(bitmap);
        if (null != tvFree) {
            // The free tag shows only for 0 < userType < 100, so userType 1 shows it and 101 or
            // 102 unlock the unit without it.
            tvFree.setVisibility(userType > 0 && userType < 100 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    //单元单击事件监听
    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // getItemAtPosition returns the adapter's entry from the filtered list, and null is
            // ignored.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapterView.getItemAtPosition(position);
            if (null == unitInfo) return;
            if (unitInfo.userType <= 0) {//未解锁，则弹出提示框
                new BeforeMainDialog(activity).show();
            } else {//已解锁，则进入单词列表
                activity.navigateBackTopLevel();
                // The chosen unit and its filtered-list position are stored in the shared current
                // book before navigating to the word list destination.
                MainApp.currentBook.currentUnit = unitInfo;
                MainApp.currentBook.currentUnitIndex = position;
                activity.navController.navigate(R.id.id_wordlist, null, null);
            }
        }
    }

}
