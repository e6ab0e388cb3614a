/*
 * Lets the user pick a textbook. It fetches the category list, shows one tab per category, and
 * turns the chosen category's book names into a three-column grid of buttons. A button click, or
 * the automatic click made after a tab is selected, requests the book list for that name; only the
 * reply carrying the latest request's nonce refills the cover grid. Both server replies come back
 * through onAudioChunk, told apart by 61 or 62, the same numbers posted as funcid. Confirming a
 * book in the dialog saves its id through BookInfo, calls finishAllActivities and starts Advert.
 */
package com.nordetor.mjgzyytbx.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;
import com.nordetor.mjgzyytbx.login.Advert;

import app.util.AppUtils;
import app.dialog.InfoDialog;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class selectBook extends PhoneticFragment {

    /**
     * Built from the 61 reply and read by the tab listener; each entry backs one tab through the
     * tab's tag.
     */
    public List<BookCategory> categories;
    public TabLayout tabLayout;
    public LinearLayout baseLayout;
    /**
     * Backing list for BookAdapter, replaced wholesale on every accepted 62 reply.
     */
    public ArrayList<BookItem> books;
    /**
     * Kept from onCreateView so the adapter can inflate grid cells later.
     */
    public LayoutInflater inflater;
    public BookAdapter bookAdapter;
    /**
     * Pixel height given to every book title, set once in onViewCreated.
     */
    public int itemHeight;
    /**
     * Nonce of the most recent book-list request; replies with any other nonce are dropped.
     */
    public String selectedType;
    /**
     * Local folder for cover images, ending in a slash so coverFile can be appended directly.
     */
    public String bookDir;

    @Override
    public void onAudioChunk(int i, String nonce, JSONArray jsonArray, String strResult, byte[] strBytes) {
        // 61 is the category reply; each row is [categoryName, bookName].
        if (i == 61) {
            categories.clear();
            if (jsonArray != null){
                BookCategory bookCategory = null;
                String category = "";
                String value0;
                String value1;
                JSONArray jaSub;
                // Only consecutive rows with the same category share a group. For rows A/a1, A/a2,
                // B/b1, A/a3 this builds A(a1,a2), B(b1), A(a3), giving A two tabs. Rows with an
                // empty category are skipped.
                for(int idx=0;idx<jsonArray.length();idx++){
                    jaSub = jsonArray.optJSONArray(idx);
                    value0 = jaSub.optString(0, "");
                    value1 = jaSub.optString(1, "");
                    if (value0.length() > 0){
                        if (!value0.equals(category)){
                            bookCategory = new BookCategory(value0);
                            categories.add(bookCategory);
                        }
                        bookCategory.bookNames.add(value1);
                        category = value0;
                    }
                }
            }
            TabLayout.Tab tabGZ = null;
            if (categories != null){
                for(BookCategory bookCategory : categories){
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(bookCategory.categoryName);
                    tab.setTag(bookCategory);
                    // Only the first tab added is selected here, which fires onTabSelected and
                    // builds its buttons.
                    tabLayout.addTab(tab, tabLayout.getTabCount() == 0);
                    // A later matching category overwrites an earlier one, so the last category
                    // whose name contains 高中 is the one selected.
                    if (bookCategory.categoryName.contains("高中"))
                        tabGZ = tab;
                }

                if (tabGZ != null)
                    tabGZ.select();
            }
        }
        else if (i == 62){
            // A reply for an older click is ignored, so fast clicks between types cannot show a
            // stale list.
            if (!selectedType.equals(nonce))
                return;

            books.clear();
            // Drops the spare capacity left by a longer previous list.
            books.trimToSize();
            if (jsonArray != null){
                BookItem item;
                JSONArray jaSub;
                for(int idx=0;idx<jsonArray.length();idx++){
                    item = new BookItem();
                    jaSub = jsonArray.optJSONArray(idx);
                    item.bookId = jaSub.optInt(0, 0);
                    item.bookName = jaSub.optString(1, "");
                    item.edition = jaSub.optString(2, "");
                    item.coverFile = jaSub.optString(3, "");
                    item.coverUrl = jaSub.optString(4, "");
                    item.title = jaSub.optString(5, "");
                    // Missing price stays -1, which getView treats as no price.
                    item.priceFen = jaSub.optInt(6, -1);
                    books.add(item);
                }
            }
            bookAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Sets the text field inherited from PhoneticFragment.
        text = "SelectBook";
        return inflater.inflate(R.layout.fragment_selectbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint, "选择课本");

        // rootView and activity come from PhoneticFragment and are used without a null check here.
        baseLayout = rootView.findViewById(R.id.llBase);
        tabLayout = rootView.findViewById(R.id.tlTitle);
        GridView gvBooks = rootView.findViewById(R.id.gvBooks);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BookCategory bookCategory = (BookCategory) tab.getTag();
                // Tabs added without a BookCategory tag do nothing when selected.
                if (bookCategory == null || categories == null)
                    return;
                // Each selection rebuilds the button rows from scratch, discarding the previous
                // category's buttons.
                baseLayout.removeAllViews();
                LinearLayout llChild = null;
                LinearLayout.LayoutParams lp;
                TextView tvBook;
                int count = bookCategory.bookNames.size();
                String name, text;
                TextView def = null;
                // 优先选中的课本（高中类别下为人教新版）
                TextView preferred = null;
                BookTypeClickListener clickListener = new BookTypeClickListener();
                for(int idx=0;idx<count;idx++){
                    name = bookCategory.bookNames.get(idx);
                    // Only the button label is shortened; the tag keeps the full name, which is
                    // what gets sent as bookname.
                    text = name.replace("初中英语", "").
                               replace("小学英语", "").
                               replace("高中英语", "");
                    // A new row starts at every index divisible by 3, and index 0 always
                    // qualifies, so llChild is set before it is first used.
                    if ((idx % 3) == 0){
                        llChild = new LinearLayout(activity);
                        llChild.setOrientation(LinearLayout.HORIZONTAL);
                        llChild.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        baseLayout.addView(llChild);
                    }
                    // Zero width with weight 1 splits each row into equal thirds.
                    lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    tvBook = new TextView(activity);
                    tvBook.setBackgroundColor(0xFFFFFFFF);
                    tvBook.setGravity(Gravity.CENTER);
                    tvBook.setLayoutParams(lp);
                    tvBook.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    tvBook.setText(text);
                    tvBook.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tvBook.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tvBook.setTag(name); // 全名
                    tvBook.setOnClickListener(clickListener);
                    llChild.addView(tvBook);
                    if (def == null){
                        def = tvBook;
                    }
                    // Outside 高中 the first button passes the test at once; inside it, the first
                    // label containing both 人教 and 新版 wins, and if none does the first button is
                    // used instead.
                    if (preferred == null && (!bookCategory.categoryName.contains("高中")
                            || text.contains("人教") && text.contains("新版")))
                        preferred = tvBook;
                }
                // Fills the last row with Spaces so its buttons keep a third of the width: 7 names
                // give rows of 3, 3 and 1, mod is 1, and 2 Spaces are added.
                int mod = count % 3;
                if (mod > 0){
                    for(int idx=0;idx<3-mod;idx++){
                        Space space = new Space(activity);
                        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        space.setLayoutParams(lp);
                        llChild.addView(space);
                    }
                }

                if (preferred != null)
                    def = preferred;
                // Clicking in code highlights the default and loads its books; an empty category
                // clicks nothing and leaves the old book list showing.
                if (def != null)
                    clickListener.onClick(def);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Paint paint = new Paint();
        // Converts 14sp to pixels, rounded to nearest by the added 0.5; with scaledDensity 3 the
        // text size is 42.5px.
        paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 14f + 0.5f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fHeight = fm.descent + Math.abs(fm.ascent);
        // The cast applies to the ceiling before multiplying, so a 49.2px line height gives 50 * 3
        // = 150px, room for three title lines.
        itemHeight = (int) Math.ceil(fHeight) * 3;

        bookDir = AppUtils.appendTwoStrings(new StringBuilder(), MainApp.filesDir, "/app/");
        File dir = new File(bookDir);
        if (!dir.exists()){
            // On failure the method returns before the lists and adapter are created or any
            // request is sent.
            if (!dir.mkdirs())
                return;
        }
        categories = new ArrayList<>();
        // 获取课程，并显示
        ApiRequestTask task = new ApiRequestTask(activity);
        // The category request; its reply arrives in onAudioChunk as case 61.
        AppUtils.submitTwoEntries("funcid", String.valueOf(61), "marketid", "E", task);
        task.requestType = 1;
        task.url = "https://app.textbook.example/v3/bookdata/getbooktype";
        task.executeOnExecutor(ApiRequestTask.cachedExecutor);

        books = new ArrayList<>();
        bookAdapter = new BookAdapter();
        // The adapter starts empty and fills once a book-list reply is accepted.
        gvBooks.setAdapter(bookAdapter);

        // 课本选择
        gvBooks.setOnItemClickListener(new BookItemClickListener());
    }

    /**
     * One row of the 62 reply, filled by position: id, name, edition, cover file, cover URL,
     * title, price in fen.
     */
    public static class BookItem{
        public int bookId = 0;
        public String bookName = "";
        public String edition = "";
        public String coverFile = "";
        public String coverUrl = "";
        public String title = "";
        public int priceFen = -1;
    }

    /**
     * Tab model: one category name and the book names grouped under it, in reply order.
     */
    public static class BookCategory{
        public String categoryName;
        public List<String> bookNames = new ArrayList<>();

        public BookCategory(String categoryName){
            this.categoryName = categoryName;
        }
    }

    public class BookAdapter extends BaseAdapter {
        // Cover path being downloaded -> the view most recently bound to that cover.
        private final HashMap<String, ImageView> loadingCovers = new HashMap<>();

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null, so callers go through the books list by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Standard view recycling: a new cell caches its child views in a ViewHolder tag, and
            // a reused one reads them back.
            if (view == null){
                view = inflater.inflate(R.layout.item_bookinfo, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.cover = view.findViewById(R.id.ivBook);
                viewHolder.title = view.findViewById(R.id.tvBook);
                viewHolder.price = view.findViewById(R.id.tvPrice);
                view.setTag(viewHolder);
            }
            else
                viewHolder = (ViewHolder) view.getTag();
            final BookItem item = books.get(i);
            // An empty coverFile yields the folder path itself, which fails isFile and so is
            // always treated as missing.
            final String covPath = bookDir + item.coverFile;
            File covFile = new File(covPath);
            boolean isValid = covFile.exists() && covFile.isFile() && covFile.length() > 0;
            // The tag marks which cover this view now shows, so a late download for a recycled
            // view can be recognised.
            viewHolder.cover.setTag(covPath);
            if (!isValid){
                final ImageView cover = viewHolder.cover;
                // Clears any bitmap left from the view's previous position while the download
                // runs.
                cover.setImageBitmap(null);
                if (loadingCovers.put(covPath, cover) == null) {
                    new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            ImageView target = loadingCovers.remove(covPath);
                            // The bitmap is set only if the view still shows this cover; a view
                            // rebound to another book keeps its own image.
                            if (target != null && covPath.equals(target.getTag()))
                                target.setImageBitmap(bitmap);
                        }
                    }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, item.coverUrl, covPath);
                }
            }
            else{
                viewHolder.cover.setImageBitmap(BitmapFactory.decodeFile(covPath));
            }

            // Title is pinned below the cover at the fixed itemHeight, so cells in a row line up.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            lp.addRule(RelativeLayout.BELOW, R.id.ivBook);
            viewHolder.title.setLayoutParams(lp);
            viewHolder.title.setText(item.title);

            if (item.priceFen > 0){
                viewHolder.price.setVisibility(View.VISIBLE);
                // Fen are divided by 100: 1250 shows as ￥12.50元.
                viewHolder.price.setText(String.format(Locale.CHINESE, "￥%.2f元", item.priceFen/100.0));
            }
            else{
                // Zero or negative prices, including the -1 default, hide the price row and clear
                // its text.
                viewHolder.price.setVisibility(View.GONE);
                viewHolder.price.setText("");
            }

            return view;
        }

        public class ViewHolder{
            public ImageView cover;
            public TextView title;
            public TextView price;
        }
    }

    /**
     * Shared by all buttons of one tab; each click highlights its button and requests that book
     * type's list.
     */
    public class BookTypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // 清除所有的课本按钮效果
            for(int y=0;y<baseLayout.getChildCount();y++){
                LinearLayout llChild = (LinearLayout) baseLayout.getChildAt(y);
                for(int x=0;x < llChild.getChildCount();x++){
                    // The instanceof test skips the Space fillers in the last row.
                    if (llChild.getChildAt(x) instanceof TextView){
                        TextView tvBook = (TextView) llChild.getChildAt(x);
                        tvBook.setBackgroundColor(0xFFFFFFFF);
                        tvBook.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }
            // 设置当前按钮为高亮
            TextView tvCur = (TextView) view;
            tvCur.setTextColor(0xFFFFFFFF);
            tvCur.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            // Full book name stored on the button in onTabSelected, not the shortened label.
            String bookType = (String) view.getTag();

            ApiRequestTask task = new ApiRequestTask(activity);
            // The book-list request; its reply arrives in onAudioChunk as case 62.
            HashMap<String, String> params = AppUtils.createMapOfPairs("funcid", String.valueOf(62), "marketid", "E");
            params.put("bookname", bookType);
            task.addSignedParams(params);
            task.requestType = 1;
            task.url = "https://app.textbook.example/v3/bookdata/getbooklist";
            task.executeOnExecutor(ApiRequestTask.cachedExecutor);
            // Storing the nonce makes this the only request whose reply onAudioChunk accepts.
            selectBook.this.selectedType = task.nonce;
        }
    }

    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Kept on the listener so ConfirmListener can read the book chosen before the dialog
         * closed.
         */
        public BookItem selectedBook;

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedBook = books.get(i);
            // Builds the prompt as prefix, name, Chinese comma, edition.
            String message = AppUtils.startBuilder("您选择的是：")
                    .append(selectedBook.bookName)
                    .append("，")
                    .append(selectedBook.edition)
                    .toString();
            // Dialog type 8 is passed here and checked again in ConfirmListener.
            InfoDialog infoDialog = new InfoDialog(activity, message, "确认课本",
                    null, 8,
                    new ConfirmListener());
            infoDialog.show();
        }

        public class ConfirmListener implements InfoDialog.ResultListener {

            @Override
            public void onResult(int buttons, int dialogType, String data) {
                if (dialogType == 8){
                    // Only button 1 confirms; any other result leaves the selection screen open.
                    if (buttons == 1){
                        // 保存课本ID
                        BookInfo.saveCurBook(MainApp.app, selectedBook.bookId);
                        // 关闭所有Activity
                        MainApp.app.finishAllActivities();
                        // Started after finishAllActivities, with hasadv set to 0.
                        Intent intent = new Intent(MainApp.app, Advert.class);
                        intent.putExtra("hasadv", 0);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
