/*
 * Lists the words of the picture book chosen on the previous screen and leads to the study and
 * game screens. onViewCreated wires the back, study and play buttons, then either shows words
 * already held in the words field or asks ApiRequestTask for them with funcid 135 and
 * AppState.selectedId. onAudioChunk receives that reply, maps each row to a BookSummary and calls
 * showWordList, which binds WordAdapter. Every way out to the word or game screen first stores the
 * same list in AppState.summaries, and the study paths also set AppState.currentIndex.
 */
package com.nordetor.mjgzyytbx.huiben;

import app.book.model.BookSummary;
import app.state.AppState;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class hbWordList extends PhoneticFragment {


    /**
     * Null until the first 135 reply, then kept by the fragment object; onViewCreated skips the
     * request while it holds entries.
     */
    public ArrayList<BookSummary> words;
    /**
     * Set in onViewCreated and needed by showWordList, which calls setAdapter on it.
     */
    public ListView wordListView;


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        text="HBWordlist";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hbword_list, container, false);

    }


    @Override
    public void onAudioChunk(int funcId, String message, JSONArray data, String plist, byte[] imgb)
    {
        // Only the word reply is handled here; a null data array shows a toast instead.
        if (funcId == 135)
        {
            if (data!=null) {

                // A new list replaces the field on each reply, so words from an earlier reply are
                // not merged in.
                words=new ArrayList<BookSummary>();

                for (int i = 0; i < data.length(); i++) {

                    // Columns are read by position: 2 word id, 3 audio file name, 4 headword, 5
                    // meaning, 6 sub text, 7 example sentence, 8 phonetic, 9 image name, 10 cover,
                    // 11 pinyin, 12 audio URL; e.g. a row with 17 in column 2 and "cat" in column
                    // 4 gives id 17 and title "cat".
                    JSONArray item= data.optJSONArray(i);
                    int unitId=item.optInt(0, 0);
                    int orderId=item.optInt(1, 0);
                    int wordId=item.optInt(2,  0);
                    String head=item.optString(4, "");
                    String str =item.optString(5, "");
                    String proc =item.optString(6, "");
                    String sentence=item.optString(7, "");
                    String photic=item.optString(8, "");
                    String pinyin=item.optString(11, "");
                    String origin=item.optString(12, "");

                    str=str.replace("#","").replace("","  ").replace("","").replace("","");

                    BookSummary book = new BookSummary();
                    book.id=wordId;
                    book.title=head;
                    book.meaning=str;
                    book.subText=proc;
                    book.phonetic=photic;
                    book.audioUrl=origin;
                    book.example=sentence;
                    book.audioName=item.optString(3, "");
                    book.imageName=item.optString(9, "");
                    book.cover=item.optString(10, "");

                    book.pinyin=pinyin;

                    words.add(book);
                }

                // An empty array shows a toast and leaves the list view without an adapter.
                if(words.size()>0)
                    showWordList();
                else
                    Toast.makeText(activity,"",
                            Toast.LENGTH_SHORT).show();
                return;

            }
            else
            {
                Toast.makeText(activity,"未获取到单词！",
                        Toast.LENGTH_SHORT).show();

            }


        }
    }

    /**
     * Binds the current words to the list view; a tap stores the tapped position and the whole
     * list, so the word screen opens at that word, e.g. tapping the third row sets currentIndex to
     * 2.
     */
    public final void showWordList()
    {
        WordAdapter wordAdapter = new WordAdapter(activity, words);
        wordListView.setAdapter(wordAdapter);

        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                activity.playClick();

                AppState.currentIndex = position;
                AppState.summaries = words;
                activity.
                        navController.navigate(R.id.id_huibenwordmain,null,null);

            }
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The title comes from AppState.bookTitle, which hbHome sets when a book is tapped.
        activity.setTitles(AppState.bookTitle,
                "");

        wordListView = (ListView)rootView.findViewById(R.id.lvWordlist);

        TextView t = (TextView)rootView.findViewById(R.id.tvTitle);

        Button iv = (Button)rootView.findViewById(R.id.btPlay);
        Button iv2 = (Button)rootView.findViewById(R.id.btStudy);

        t.setText("");


        // Back goes to the id_huibenmain destination, the same one hbHome opens for a book.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();
                activity.
                        navController.navigate(R.id.id_huibenmain,null,null);
            }
        });


        // Study opens the word screen at index 0 with the whole list.
        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();

                AppState.currentIndex = 0;
                AppState.summaries = words;

                activity.
                        navController.navigate(R.id.id_huibenwordmain,null,null);

            }
        });

        // Play hands the list to the game screen and leaves currentIndex as it was.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClick();

                AppState.summaries = words;

                activity.
                        navController.navigate(R.id.id_huibengamelink,null,null);

            }
        });

        // A request is sent only when no words are held; its reply reaches onAudioChunk, which
        // fills and shows the list.
        if(words==null ||words.size()==0)
        {
            ApiRequestTask rt = new ApiRequestTask(activity);
            rt.fetchHbWords(String.valueOf(135),
                    String.valueOf(AppState.selectedId), "");

            return;
        }
        else
        {
            showWordList();
        }

    }

    /**
     * Static adapter with no link to the fragment; each row shows the title, sub text and meaning
     * of one BookSummary.
     */
    public static class WordAdapter extends BaseAdapter {

        public final ArrayList<BookSummary> words;
        public LayoutInflater inflater;


        public WordAdapter(Context context, ArrayList<BookSummary> words) {

            this.words = words;
            this.inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows.
            if (this.words != null) {
                return this.words.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return this.words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WordHolder holder;

            View view = convertView;
            // Rows are inflated once and reused through the holder kept in their tag.
            if (view == null) {

                view = inflater.inflate(R.layout.item_wordlist_simple, parent, false);

                // 设置ViewHolder来优化列表项
                holder = new WordHolder();
                holder.wordText = view.findViewById(R.id.tv);

                holder.subText = view.findViewById(R.id.tv2);
                holder.meaningText = view.findViewById(R.id.tv3);

                view.setTag(holder);
            } else {
                holder = (WordHolder) view.getTag();
            }

            BookSummary item = this.words.get(position);
            holder.wordText.setText(item.title);
            holder.subText.setText(item.subText);

            holder.meaningText.setText(item.meaning);
            return view;
        }

        public static class WordHolder {

            public TextView wordText;
            public TextView subText;
            public TextView meaningText;
        }
    }
}
