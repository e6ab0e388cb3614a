/*
 * Runs a multiple-choice phonetic exercise: on view creation it collects the records whose type is
 * 4 from the first book detail in AppState and shows them one at a time. Each question's options
 * are built from the record's phonetic text. showQuestion rebuilds the option list and adapter for
 * currentIndex, and OptionAdapter reads the record's answered flag to decide what each row
 * reveals. The continue button advances currentIndex or, on the last question, navigates to one of
 * two destinations chosen by hasFollowUpItems, which showQuestion computes only when it shows the
 * last question. The play icon drives one shared MediaPlayer, which releasePlayer stops and frees.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.book.model.BookDetail;
import app.book.model.ReadingRecord;
import app.phonetic.ExerciseCompletionListener;
import app.phonetic.ExerciseErrorListener;
import app.phonetic.ExercisePreparedListener;
import app.phonetic.fragment.PhoneticFragment;
import app.settings.Status;
import app.state.AppState;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticExercise extends PhoneticFragment {


    public Button continueButton;
    public ListView optionsList;
    public TextView questionText;
    public ImageView playIcon;

    /**
     * Created on the first play tap, reset on each later tap, and released and nulled by
     * releasePlayer.
     */
    public  MediaPlayer mediaPlayer;
    public OptionAdapter optionAdapter;

    public ArrayList<BookDetail> exerciseGroups;

    /**
     * Index into questions; showQuestion sets it and the continue button pre-increments it.
     */
    public int currentIndex = 0;
    public ArrayList<ReadingRecord> questions;
    public ReadingRecord currentItem;
    /**
     * Stays false until showQuestion reaches the last question; the continue button reads it to
     * pick the destination.
     */
    public boolean hasFollowUpItems;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticExercise";
        return inflater.inflate(R.layout.fragment_phoneticexercise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        activity.setTitles("国际音标", "练一练");

        continueButton = (Button)rootView.findViewById(R.id.continue_bt);
        optionsList = (ListView)rootView.findViewById(R.id.lvSelectItems);
        questionText = (TextView)rootView.findViewById(R.id.tvQuestion);
        playIcon = (ImageView)rootView.findViewById(R.id.play_iv);



        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing first keeps the current clip from running over the next question and
                // puts the play image back on the icon.
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIcon.setImageResource(R.drawable.ic_play_accent);
                }
                int qLen = questions.size();
                // With 3 questions, indexes 0 and 1 advance and index 2 navigates; with an empty
                // list neither branch runs, since 0 < -1 and 0 == -1 are both false.
                if(currentIndex < qLen - 1) {
                    showQuestion(++currentIndex);
                } else if(currentIndex == questions.size() - 1){
                    int nav_to = hasFollowUpItems ? R.id.id_phoneticsayfast : R.id.id_phonetichome;
                    activity.navController.navigate(nav_to, null, null);
                }


            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cached file name is the book index, an underscore and the record's fileName;
                // a missing or zero-length file falls back to a proxy URL built from the record's
                // url with the file name appended as a query parameter.
                String audioPath = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + currentItem.fileName;
                File audio = new File(audioPath);
                if (!audio.exists() || audio.length() <= 0) {
                    audioPath = MainApp.getProxy().getProxyUrl(currentItem.url + "&filename=" + currentItem.fileName);
                }
                ImageView iv = playIcon;
                if(mediaPlayer == null){
                    mediaPlayer = new MediaPlayer();
                } else {
                    // reset returns the reused player to its idle state so setDataSource can be
                    // called on it again.
                    mediaPlayer.reset();
                }
                // If setDataSource throws, the exception is only printed and the three listeners
                // below are not attached for this tap.
                try {
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new ExercisePreparedListener(PhoneticExercise.this, iv));
                    mediaPlayer.setOnCompletionListener(new ExerciseCompletionListener(PhoneticExercise.this, iv));
                    mediaPlayer.setOnErrorListener(new ExerciseErrorListener(PhoneticExercise.this, iv));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Shares the list held in AppState; only its first element is read in this class.
        exerciseGroups = AppState.bookDetails;

        // With no data the user is told and sent to the follow destination; the early return
        // leaves questions null.
        if(exerciseGroups == null || exerciseGroups.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticfollow, null, null);
            return;
        }

        questions = new ArrayList<>();

        // Keeps only records whose type is 4, in their stored order.
        if(exerciseGroups.get(0).records != null && exerciseGroups.get(0).records.size() > 0) {
            for (int i = 0; i < exerciseGroups.get(0).records.size(); i++) {
                if (exerciseGroups.get(0).records.get(i).type == 4) {
                    questions.add(exerciseGroups.get(0).records.get(i));
                }
            }
        }
        // When nothing matches, no question is shown and the views keep their inflated content.
        if(questions.size() > 0) {
            showQuestion(0);
        }
    }
    @Override
    public void releasePlayer() {
        // Stops only a playing player, then releases and nulls it so a later play tap builds a
        // fresh one.
        destroyed = true;
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void showQuestion(int quesIndex){
        // quesIndex must be a valid index into questions.
        currentIndex = quesIndex;

        currentItem = questions.get(currentIndex);
        ArrayList<Status> options = new ArrayList<>();
        questionText.setText(currentItem.word);
        // Options are built from phonetics split on CRLF, one option per symbol. Examples use CRLF
        // when present and otherwise "&nbsp;". Symbols with no matching example keep a null
        // example, which the adapter shows as "".
        String[] pho = currentItem.phonetic.split("\r\n");
        String[] examples;
        if(currentItem.source.contains("\r\n")) {
            examples = currentItem.source.split("\r\n");
        } else {
            examples = currentItem.source.split("&nbsp;");
        }
        // For phonetic "a\r\nb\r\nc" and extra "1", three options are built and only the second is
        // marked correct; an extra outside 0..2 marks none correct.
        for (int k=0; k<pho.length; k++) {
            Status status = new Status();
            status.symbol = pho[k];

            if(k < examples.length) {
                status.example = examples[k];
            }

            if(k == Integer.parseInt(currentItem.extra)) {
                status.correct = true;
            }
            status.selected = false;
            options.add(status);
        }
        // The play icon shows only when the record names an audio file.
        if(!TextUtils.isEmpty(currentItem.fileName)) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        // The follow-up check runs only for the last question: any record of type 3 in the first
        // group keeps the button's text, otherwise it is relabelled to lead home.
        if(currentIndex == questions.size() - 1) {
            //判断是否存在类型为3的记录
            hasFollowUpItems = false;
            if(exerciseGroups.get(0).records != null && exerciseGroups.get(0).records.size() > 0) {
                for (int i = 0; i < exerciseGroups.get(0).records.size(); i++) {
                    if (exerciseGroups.get(0).records.get(i).type == 3) {
                        hasFollowUpItems = true;
                        break;
                    }
                }
            }
            if(!hasFollowUpItems) {
                continueButton.setText("回到主页");
            }
        }

        // A new adapter is built for each question. A tap marks that option selected and the whole
        // record answered, plays the right or wrong cue, and then refreshes so every row redraws
        // in answered mode; later taps mark further options selected too.
        optionAdapter = new OptionAdapter(activity, options);
        optionsList.setAdapter(optionAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Status status = (Status) adapterView.getItemAtPosition(i);
                status.selected = true;
                currentItem.answered = true;
                if(status.correct) {
                    activity.playRight();
                } else {
                    activity.playWrong();
                }
                optionAdapter.notifyDataSetChanged();
            }
        });
    }


    public class OptionAdapter extends BaseAdapter {

        public ArrayList<Status> items;
        public LayoutInflater inflater;
        public OptionAdapter(Context context, ArrayList<Status> data){
            items = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled rows reuse the ViewHolder stored in their tag, so the child views are
            // looked up only once per row.
            ViewHolder holder = null;
            if(view == null) {
                view = inflater.inflate(R.layout.item_select_option, viewGroup, false);
                holder = new ViewHolder();
                holder.ivLayout = (LinearLayout) view.findViewById(R.id.iv_ll);
                holder.textView = (TextView)view.findViewById(R.id.tvSelect);
                holder.secondTextView = (TextView) view.findViewById(R.id.tvSelect2);
                holder.icon = (ImageView) view.findViewById(R.id.ivSelect);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Status status = items.get(i);

            // Null or empty text becomes ""; the trimmed text is parsed as HTML, so any markup in
            // it is rendered styled.
            String symbol = !TextUtils.isEmpty(status.symbol) ? status.symbol.trim() : "";
            String example = !TextUtils.isEmpty(status.example) ? status.example.trim() : "";

            holder.textView.setText(Html.fromHtml(symbol));
            holder.secondTextView.setText(Html.fromHtml(example));

            // After an answer, the example is shown, selected rows get a correct or error icon,
            // the unselected correct row gets the correct icon, and other unselected rows hide the
            // icon area with INVISIBLE so row widths stay aligned.
            if(currentItem.answered) {
                holder.secondTextView.setVisibility(View.VISIBLE);
                if(status.selected ){
                    if(status.correct) {
                        holder.icon.setImageResource(R.drawable.word_correct);
                    } else {
                        holder.icon.setImageResource(R.drawable.word_error);
                    }
                } else {
                    if(status.correct) {
                        holder.icon.setImageResource(R.drawable.word_correct);
                    } else {
                        holder.ivLayout.setVisibility(View.INVISIBLE);
                        return view;
                    }
                }
            } else {
                // Before an answer, the example and the icon area are both removed from the
                // layout.
                holder.secondTextView.setVisibility(View.GONE);
                holder.ivLayout.setVisibility(View.GONE);
                return view;
            }
            // Recycled rows may have had the icon area hidden before, so it is made visible again
            // here.
            holder.ivLayout.setVisibility(View.VISIBLE);

            return view;
        }
        public class ViewHolder{
            public LinearLayout ivLayout;
            public TextView textView,secondTextView;
            public ImageView icon;
        }

    }

}
