/*
 * Shows entry 0 of AppState.bookDetails as the phonetic symbol and the remaining entries as rows
 * of example words, and routes every play icon, on the page and in the rows, through playSound.
 * playSound shares one MediaPlayer and remembers the icon whose sound started last. When a new
 * sound starts, that earlier icon is first handed to a CompletionIconListener, so an interrupted
 * sound is wrapped up the same way as one that played to its end. pauseVideo, resumeVideo and
 * releasePlayer set suppressIconReset; releasePlayer also frees the player, so the next playSound
 * builds a new one.
 */
package com.nordetor.mjgzyytbx.phonetic;

import app.book.model.BookDetail;
import app.phonetic.CompletionIconListener;
import app.phonetic.MainErrorListener;
import app.phonetic.MainPreparedListener;
import app.phonetic.fragment.PhoneticFragment;
import app.state.AppState;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * One phonetic symbol: its normal and slow sound, the example sentence's sound, and the example
 * words with their sounds. Continue goes on to reading (PhoneticRead).
 */
public class PhoneticMain extends PhoneticFragment {
    public ImageView followIcon;
    public ImageView readIcon;
    public ImageView playIcon;
    /**
     * Set true by pauseVideo and releasePlayer, and set back to false by resumeVideo.
     */
    public boolean suppressIconReset;
    /**
     * Created by the first playSound call and reused with reset() for every later sound.
     * releasePlayer releases it and sets it to null, so the next call creates a fresh player.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The icon of the sound started last; null until the first sound plays.
     */
    public ImageView playingIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "PhoneticMain";
        return inflater.inflate(R.layout.fragment_phoneticmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "音标学习");
        // With no details there is no entry 0 to show, so the page reports the failure, goes back
        // to the phonetic home and returns before get(0) could throw.
        if (AppState.bookDetails == null || AppState.bookDetails.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome, null, null);
            return;
        }
        // Index 0 is the symbol itself; indices 1 and up become the example-word rows of the list
        // below.
        final BookDetail symbol = AppState.bookDetails.get(0);
        ((TextView) rootView.findViewById(R.id.tvWord)).setText(symbol.word);
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(symbol.phonetic);
        ((TextView) rootView.findViewById(R.id.tvTranslation)).setText(Html.fromHtml(symbol.translation));
        ((TextView) rootView.findViewById(R.id.tvExample)).setText(Html.fromHtml(symbol.example));
        playIcon = rootView.findViewById(R.id.play_iv);
        readIcon = rootView.findViewById(R.id.read_iv);
        followIcon = rootView.findViewById(R.id.follow_iv);
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(symbol.audioFile, symbol.audioUrl, playIcon);
            }
        });
        readIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(symbol.slowAudioFile, symbol.slowAudioUrl, readIcon);
            }
        });
        // With no example audio file name the follow icon is hidden; playSound would return at
        // once on an empty name anyway.
        followIcon.setVisibility(TextUtils.isEmpty(symbol.exampleAudio) ? View.GONE : View.VISIBLE);
        followIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(symbol.exampleAudio, symbol.exampleUrl, followIcon);
            }
        });

        ListView listView = rootView.findViewById(R.id.lvItems);
        // subList(1, size) skips the symbol, and with only one entry it is empty, leaving an empty
        // list. It is copied into a new ArrayList so the adapter holds its own list rather than a
        // view over AppState.bookDetails.
        listView.setAdapter(new ItemAdapter(activity, new ArrayList<>(AppState.bookDetails.subList(1, AppState.bookDetails.size()))));

        Button continueButton = rootView.findViewById(R.id.continue_bt);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phoneticread, null, null);
            }
        });
    }

    /**
     * Plays the cached copy (videoCacheDir + book + "_" + file) when it is there, otherwise the
     * file through the proxy. The icon shows pause while it plays.
     */
    public void playSound(String fileName, String url, ImageView icon) {
        // An empty name plays nothing, and whatever sound is already playing carries on.
        if (TextUtils.isEmpty(fileName)) return;
        String path = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + fileName;
        File file = new File(path);
        // A missing or zero-length cached file is streamed through the proxy instead, with the
        // file name appended as an extra query parameter; the leading "&" expects url to already
        // carry a query string.
        if (!file.exists() || file.length() <= 0) {
            path = MainApp.getProxy().getProxyUrl(url + "&filename=" + fileName);
        }
        // The icon of the sound being cut off gets a completion call with the current player
        // before playingIcon moves to the new icon.
        if (playingIcon != null) {
            new CompletionIconListener(this, playingIcon).onCompletion(mediaPlayer);
        }
        playingIcon = icon;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset() returns a used player to the idle state, the only state in which
            // setDataSource may be called again.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(path);
            // Preparation finishes asynchronously, and MainPreparedListener is given this icon for
            // when the player is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MainPreparedListener(this, icon));
            mediaPlayer.setOnCompletionListener(new CompletionIconListener(this, icon));
            mediaPlayer.setOnErrorListener(new MainErrorListener(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseVideo() {
        suppressIconReset = true;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void resumeVideo() {
        suppressIconReset = false;
    }

    @Override
    public void releasePlayer() {
        // destroyed is the flag shared with PhoneticFragment.
        destroyed = true;
        suppressIconReset = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulled so that a later playSound creates a new player instead of using the released
            // one.
            mediaPlayer = null;
        }
    }

    /**
     * The example words: the word with its sound, and its phonetic spelling with its sound.
     */
    public class ItemAdapter extends BaseAdapter {
        public ArrayList<BookDetail> items;
        public LayoutInflater inflater;

        public ItemAdapter(Context context, ArrayList<BookDetail> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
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
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so the text, icons and listeners below are set again on every
            // call; a reused view may have shown another item.
            if (view == null) {
                view = inflater.inflate(R.layout.item_phonetic_main, parent, false);
            }
            final BookDetail item = items.get(position);
            final ImageView wordIcon = view.findViewById(R.id.play_iv);
            final ImageView phoneticIcon = view.findViewById(R.id.play2_iv);
            ((TextView) view.findViewById(R.id.tv1)).setText(Html.fromHtml(item.code));
            ((TextView) view.findViewById(R.id.tv2)).setText(Html.fromHtml(item.phonetic));
            // Both icons are reset so a recycled row does not keep the state another item's sound
            // left on it.
            wordIcon.setImageResource(R.drawable.ic_playdd);
            phoneticIcon.setImageResource(R.drawable.ic_playdd);
            wordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The word icon plays the normal audio, while the phonetic icon below plays
                    // the slow audio fields.
                    playSound(item.audioFile, item.audioUrl, wordIcon);
                }
            });
            phoneticIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(item.slowAudioFile, item.slowAudioUrl, phoneticIcon);
                }
            });
            return view;
        }
    }
}
