/*
 * Shows the picture books of the current book group as a grid of covers and opens one when tapped.
 * onViewCreated prepares a per-book image folder under the app files directory and sends a signed
 * request with funcid 134. The reply arrives in onAudioChunk, which turns each row into a ReadLog
 * and installs BookAdapter and BookItemClickListener. The adapter loads each cover from the
 * folder, or fetches it when it is absent. The adapter and the listener apply the same lock rule:
 * every entry after the first is locked unless MainApp.currentBook.isLoading or MainApp.skipAd is
 * true.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.book.model.ReadLog;
import app.state.AppState;
import app.startup.dialog.BeforeMainDialog;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class hbHome extends PhoneticFragment {

    /**
     * Found in onViewCreated and given its adapter later by onAudioChunk, so the reply has to come
     * after the view exists.
     */
    public GridView gridView;
    /**
     * Folder for cover files, e.g. with filesDir /data/x and currentBookIndex 3 it is
     * /data/x/book3/img/; it ends in a slash because coverPath appends names to it directly.
     */
    public String imageDir;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        text="HBHome";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hbhome, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint,"");

        gridView=(GridView)rootView.findViewById(R.id.gvHBbook);

        imageDir= MainApp.filesDir+"/book"+MainApp.currentBook.currentBookIndex+"/img/";

        File f = new File(imageDir);
        // If the folder is missing and cannot be created, the method returns before any request is
        // sent, so the grid stays empty.
        if(!f.exists())
        {

            if (f.mkdirs()) {
            } else {
                return;
            }
        }

        ApiRequestTask rt = new ApiRequestTask(activity);
        // The funcid 134 is the value onAudioChunk matches to recognise this reply.
        HashMap<String, String> params = AppUtils.createMapOfPairs(
                "funcid", String.valueOf(134),
                "marketid", ""
        );

        // AppUtils adds the current book index and a group id of "1"; every parameter is in the
        // map before addSignedParams is called.
        AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, params, "bookid", "groupid", "1");

        rt.addSignedParams(params);
        rt.requestType = 1;
        rt.url = "https://api.service.example/v3/bookdata/bookinbook";
        // Runs on the shared cached executor; the reply is handled in onAudioChunk under funcid
        // 134.
        rt.executeOnExecutor(ApiRequestTask.cachedExecutor);
    }

    @Override
    public void resumeVideo() {
        // Only records that the lifecycle hook ran; nothing is resumed on this screen.
        lifecycleCalled=true;
    }

    /**
     * Returns imageDir plus imageName only when the canonical form of that path stays inside
     * imageDir, e.g. "cover.png" is accepted while "../other.png" resolves to the parent folder
     * and gives null. An IOException while resolving also gives null, which getView shows as an
     * empty cover.
     */
    private String coverPath(String imageName) {
        try {
            File base = new File(imageDir).getCanonicalFile();
            File target = new File(imageDir + imageName).getCanonicalFile();
            String basePath = base.getPath();
            String targetPath = target.getPath();
            if (targetPath.equals(basePath)
                    || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return imageDir + imageName;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public void onAudioChunk(int funcId, String message, JSONArray data, String plist, byte[] imgb)
    {
        // Replies with any other funcid are ignored, and a null data array leaves the grid
        // unchanged.
        if (funcId == 134) {
            if (data!=null) {

                ArrayList<ReadLog> bookList = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {

                    // Each row is read by position: 0 id, 1 title, 3 image file name, 4 image URL;
                    // missing values fall back to 0 or an empty string.
                    JSONArray item = data.optJSONArray(i);
                    int bookId = item.optInt(0, 0);
                    String title = item.optString(1, "");
                    String bookdeps = item.optString(2, "");
                    String imageName = item.optString(3, "");
                    String imageUrl = item.optString(4, "");

                    ReadLog book = new ReadLog();
                    book.id = bookId;
                    book.title = title;
                    book.imageName = imageName;
                    book.imageUrl = imageUrl;

                    bookList.add(book);
                }

                if(bookList.size()>0) {

                    // The adapter keeps this list, so grid positions follow the row order of the
                    // reply.
                    BookAdapter f = new BookAdapter(getContext(), bookList);

                    gridView.setAdapter(f);
                    // The click listener is set only when at least one book was parsed.
                    gridView.setOnItemClickListener(new BookItemClickListener());
                }
                else
                {

                    Toast.makeText(getContext(), "", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }


    /**
     * Opens the tapped book or, for a locked entry, shows BeforeMainDialog instead.
     */
    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The ReadLog comes from BookAdapter.getItem for that position.
            ReadLog book = (ReadLog) parent.getItemAtPosition(position);
            if (book == null) return;

            // Same rule as the lock overlay in getView: position 0 is always open, while e.g.
            // position 2 with no loading and no ad skip shows the dialog.
            if(position>0 && !MainApp.currentBook.isLoading && !MainApp.skipAd)
            {
                new BeforeMainDialog(activity).show();
            }
            else {


                activity.playClick();
                // Shared state for the next screens; hbWordList sends selectedId in its word
                // request and shows bookTitle as its title.
                AppState.selectedId = book.id;
                AppState.bookTitle = book.title;

                SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                // The key includes activity.mode, so each mode keeps its own last-studied message.
                editor.putString("ItemStudied" + activity.mode, "您学习了绘本 " + book.title);
                editor.apply();

                activity.navController.navigate(R.id.id_huibenmain,null,null);
            }
        }
    }

    /**
     * Adapter over the parsed ReadLog list, whose item ids are simply their positions.
     */
    public class BookAdapter extends BaseAdapter {

        public ArrayList<ReadLog> books;
        public LayoutInflater inflater;

        public BookAdapter(Context context, ArrayList<ReadLog> books) {
            this.books = books;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder holder;

            // Rows are recycled: a new row is inflated and its holder stored as the tag only when
            // no old view is passed in.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hbbook, parent, false);
                holder = new BookViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.lock_ll);
                holder.cover = convertView.findViewById(R.id.iv);

                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder) convertView.getTag();
            }

            ReadLog band = books.get(position);
            String s=coverPath(band.imageName);

            // The path is stored as the image tag so that a late download can check the row still
            // shows the same book.
            holder.cover.setTag(s);
            if (s == null) {
                holder.cover.setImageBitmap(null);
            }
            else if(new File(s).exists() && new File(s).isFile() && new File(s).length()>0) {
                Bitmap b = BitmapFactory.decodeFile(s);
                holder.cover.setImageBitmap(b);
            }
            else
            {
                // No local copy of the cover: fetch it
                BookViewHolder coverHolder = holder;
                // Otherwise the remote URL and the local path are passed to BitmapLoadTask on the
                // shared executor.
                new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The bitmap is dropped if the recycled row now carries another path.
                        if (!s.equals(coverHolder.cover.getTag())) return;
                        coverHolder.cover.setImageBitmap(bitmap);
                    }
                },true).executeOnExecutor(ApiRequestTask.cachedExecutor, band.imageUrl,s);
            }

            // Shows the lock overlay for every entry after the first unless a book is loading or
            // ads are skipped, matching the click rule.
            if(position>0 && !MainApp.currentBook.isLoading && !MainApp.skipAd) holder.lockLayout.setVisibility(View.VISIBLE);
            else holder.lockLayout.setVisibility(View.GONE);

            return convertView;
        }

        public class BookViewHolder {
            public ImageView cover;
            public LinearLayout lockLayout;
        }
    }

}
