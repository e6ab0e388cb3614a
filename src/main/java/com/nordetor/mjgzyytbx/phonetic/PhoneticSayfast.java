/*
 * Lists the records of the first book detail in AppState whose type is 3, and plays a tapped row's
 * audio through one shared MediaPlayer. onViewCreated builds the list and wires the click handler.
 * Each tap clears the last row's play icon, then creates or resets the player and points it at a
 * cached file or a proxy URL. It then hands the tapped row's icon and this fragment to the
 * prepared and completion listeners. onDestroy sets destroyed, then stops and releases the player.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.book.model.ReadingRecord;
import app.phonetic.SayfastCompletionListener;
import app.phonetic.SayfastErrorListener;
import app.phonetic.SayfastPreparedListener;
import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticSayfast extends PhoneticFragment {
    public MediaPlayer mediaPlayer;
    public ImageView playIcon;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        text ="PhoneticSayfast";
        return inflater.inflate(R.layout.fragment_phoneticsayfast,container,false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        activity.setTitles("国际音标","看谁说的快");
        Button backbtn=(Button)rootView.findViewById(R.id.continue_bt);
        ListView lv=(ListView)rootView.findViewById(R.id.listview);
        // With no book detail there is nothing to list, so the else branch shows a toast and
        // navigates to the phonetic exercise screen instead.
        if(AppState.bookDetails!=null&&AppState.bookDetails.size()>0){
            ArrayList<ReadingRecord> lis=new ArrayList<>();
            // Only the first book detail is read; null or empty records leave lis empty, so the
            // list shows no rows rather than failing.
            if(AppState.bookDetails.get(0).records!=null && AppState.bookDetails.get(0).records.size()>0){
                for(int i=0;i<AppState.bookDetails.get(0).records.size();i++){
                    // Keeps only records whose type equals 3, in their original order, so a row's
                    // list position can differ from its index in records.
                    if(AppState.bookDetails.get(0).records.get(i).type==3){
                        lis.add(AppState.bookDetails.get(0).records.get(i));
                    }
                }
            }
            lv.setAdapter(new SayfastAdapter(activity,lis));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition returns the adapter's getItem result, the ReadingRecord at
                    // that position in lis.
                    ReadingRecord record=(ReadingRecord) parent.getItemAtPosition(position);
                    ImageView iv=(ImageView) view.findViewById(R.id.play_iv);
                    String proxyUrl=null;
                    // Play the cached file when present, otherwise stream through the proxy
                    File file=new File(MainApp.videoCacheDir+MainApp.currentBook.currentBookIndex+"_"+record.fileName);
                    // A zero-length file counts as absent, so an empty cache entry is streamed
                    // instead.
                    if(file.exists()&&file.length()>0){
                        proxyUrl=MainApp.videoCacheDir+MainApp.currentBook.currentBookIndex+"_"+record.fileName;
                    }else {
                        // The proxy receives the record URL with "&filename=" and the file name
                        // appended.
                        proxyUrl=MainApp.getProxy().getProxyUrl(record.url+"&filename="+record.fileName);
                    }
                    // Restores the previously playing icon first: an icon with id hf_iv gets
                    // ic_playdd, any other gets ic_play_accent. Nulling the field stops a later
                    // tap from restoring the same icon again.
                    if(playIcon!=null){
                        playIcon.setImageResource(playIcon.getId()==R.id.hf_iv?R.drawable.ic_playdd:R.drawable.ic_play_accent);
                        playIcon=null;
                    }
                    // One player is reused across taps; reset returns it to the idle state, where
                    // setDataSource may be called again.
                    if(mediaPlayer==null){
                        mediaPlayer=new MediaPlayer();
                    }else {
                        mediaPlayer.reset();
                    }
                    try {
                        mediaPlayer.setDataSource(proxyUrl);
                        // prepareAsync returns at once; the prepared listener set next receives
                        // this fragment and the tapped row's icon.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new SayfastPreparedListener(PhoneticSayfast.this,iv));
                        mediaPlayer.setOnCompletionListener(new SayfastCompletionListener(PhoneticSayfast.this,iv));
                        mediaPlayer.setOnErrorListener(new SayfastErrorListener(PhoneticSayfast.this));

                    } catch (IOException e) {
                        // On failure the error is only printed, leaving the player reset with no
                        // source.
                        e.printStackTrace();
                    }
                }
            });
        }else {
            Toast.makeText(activity,"数据初始化失败",Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticexercise,null,null);
        }
        // The back button is set up on both branches, even after navigation away was requested.
        backbtn.setText("回到主页");

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phonetichome,null,null);
            }
        });
    }
    @Override
    public void onDestroy() {
        // Marks the fragment destroyed, stops the player only if it is playing, then releases it;
        // nulling the field means a later tap would build a new player.
        super.onDestroy();
        destroyed=true;
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    /**
     * Serves the list it was given directly; each item id is its position, and each row shows the
     * record's word.
     */
    public static class SayfastAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ReadingRecord> items;
        public SayfastAdapter(Context context,ArrayList<ReadingRecord> lis){
            this.items=lis;
            this.inflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated only when convertView is null, and its
            // ViewHolder is kept as the tag so reused rows skip the view lookup.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.item_sayfast,parent,false);
                holder=new ViewHolder();
                holder.textView=(TextView)convertView.findViewById(R.id.tv);
                ImageView playIcon=(ImageView)convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            }else {
                holder=(ViewHolder)convertView.getTag();
            }
            ReadingRecord record=items.get(position);
            holder.textView.setText(record.word);
            return convertView;
        }
        public static class ViewHolder{
            public TextView textView;
        }
    }
}
