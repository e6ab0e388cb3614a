/*
 * Plays a unit's dictation words one after another from locally stored audio, using the user's
 * pause length, repeat count, playback speed, shuffle and loop settings. When the unit has no
 * cached word list, it downloads the words and their audio. onViewCreated restores the settings
 * from shared preferences and wires the controls, then either builds the list through
 * setupWordList or asks ApiRequestTask for words; those arrive in onAudioChunk, which starts one
 * FileDownloadTask per new audio name. Playback is a loop between playWord, which starts a word
 * plus a timer as long as its scaled duration, and IntervalTimer.onFinish, which posts the next
 * playWord call after the pause. currentItem, repeatIndex, intervalTimer and handler are shared by
 * these paths, and pausePlayback and onDestroyView cancel the timer and pending posts so no stale
 * call resumes playback.
 */
package com.nordetor.mjgzyytbx.tingxie;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import app.book.model.PageItem;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.FileDownloadTask;
import app.util.CommonUtils;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordPaper extends PhoneticFragment {

    /**
     * Built as the files directory plus "/book" and the book index, with no trailing separator, so
     * audio names are appended to it directly when paths are formed.
     */
    public String audioBaseDir;
    /**
     * Audio names already on disk or already queued for download. onAudioChunk checks and extends
     * it, so each name is fetched at most once, even if it repeats within one response.
     */
    public List<String> loadedKeys;

    /**
     * Read once when the fragment is constructed, so later changes to the app-wide current unit do
     * not reach this fragment. onViewCreated stops early if it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Finished downloads and requested downloads. The loading popup is dismissed once loadedCount
     * reaches totalCount.
     */
    public int loadedCount;
    public int totalCount;

    public SeekBar intervalSeekBar;
    public SeekBar repeatSeekBar;
    public SeekBar speedSeekBar;
    public ListView wordListView;
    public TextView intervalText;
    public TextView repeatText;
    public TextView speedText;
    public Button actionButton;
    public Switch orderSwitch;
    public Switch loopSwitch;

    /**
     * Read by setupWordList when it rebuilds the list, and by IntervalTimer at the end of the list
     * to decide whether to wrap to the first word.
     */
    public boolean shuffleEnabled;
    public boolean loop;
    /**
     * Playback rate in tenths: 10 plays at normal rate, 5 at half rate and 20 at double.
     */
    public int speed;

    /**
     * Pause in whole seconds between plays, 0 to 8 from the seek bar.
     */
    public int intervalSeconds;
    /**
     * Times each word is played, 1 to 5. repeatIndex counts the plays already made of the current
     * word, starting at 0; its parity picks the audio file in playWord.
     */
    public int repeatCount;
    public int repeatIndex;

    /**
     * Fires once the current audio should have finished at the chosen speed; only onFinish does
     * work. It decides whether to replay the same word, move on, wrap around or stop, then
     * schedules playWord after the pause.
     */
    public class IntervalTimer extends CountDownTimer {

        public IntervalTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // A pause or a cancelled timer (intervalTimer set to null by playWord, pausePlayback
            // or onDestroyView) makes a late finish do nothing.
            if(paused)
                return;
            if (intervalTimer == null)
                return;
            // Cleared first, so later paths see no pending timer and do not cancel one that has
            // already fired.
            intervalTimer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if(activity.isFinishing() || paused)
                return;
            if(mediaPlayer == null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            if(currentItem == null)
                return;
            // Worked case with repeatCount 2 on item 4 of 6: the first finish raises repeatIndex
            // to 1 and replays item 4; the next raises it to 2, resets it to 0 and moves to item
            // 5. At item 5 with loop off, nextIndex stays -1 and playback stops.
            int nextIndex = -1;
            repeatIndex++;
            if(repeatIndex >= repeatCount) {
                repeatIndex = 0;
                currentItem.playing = false;

                View view = getVisibleChild(wordListView, currentItem.index);
                if (view != null) {
                    final ImageView imageView;
                    imageView = view.findViewById(R.id.ivclickplay);
                    imageView.setVisibility(View.GONE);
                }

                if(currentItem.index >= wordAdapter.items.size() - 1) {
                    if (loop)
                        nextIndex = 0;
                } else {
                    nextIndex = currentItem.index + 1;
                }
            } else {
                nextIndex = currentItem.index;
            }
            if(nextIndex >= 0) {
                final int startIndex = nextIndex;
                // Replaced on each step so its pending post can be removed by the cancel paths.
                // With intervalSeconds 0, the next word is posted with no delay.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playWord(DtWordPaper.this, startIndex);
                    }
                }, intervalSeconds * 1000);
            } else {
                // End of the list without loop: the highlight is removed and currentItem is
                // dropped, so the action button starts again from the first word.
                View view = getVisibleChild(wordListView, currentItem.index);
                if(view != null)
                    AppUtils.styleView(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }
    }

    public ProgressBar loadProgress;

    public IntervalTimer intervalTimer;
    public MediaPlayer mediaPlayer;
    public Handler handler;
    public WordAdapter wordAdapter;
    public PageItem currentItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "DTWordPaper";
        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returns before super.onViewCreated, so none of the views or listeners are set up when no
        // unit is current.
        if(unitInfo == null)
            return;
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", "");
        // Records this unit's name as the last studied item, under a key that ends with the
        // activity's mode.
        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + activity.mode, "" + unitInfo.unitname + "");
        editor.apply();

        audioBaseDir =  MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "";
        loadedKeys = CommonUtils.listFileNames(audioBaseDir);


        TextView titleTextView = rootView.findViewById(R.id.tvTitle);

        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        wordListView = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);

        Context context = activity.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "", Context.MODE_PRIVATE);
        // Defaults when nothing is stored: no pause, three repeats, source order, no loop, normal
        // speed (10).
        intervalSeconds = sharedPref.getInt("DTWordInterval", 0);
        repeatCount = sharedPref.getInt("DTWordRepeat", 3);
        shuffleEnabled = sharedPref.getBoolean("DTWordDisturb", false);
        loop = sharedPref.getBoolean("DTWordLoop", false);
        speed = sharedPref.getInt("DTWordSpeed", 10);

        // A maximum of 8 gives pauses of 0 to 8 seconds; the progress value is used as the
        // seconds.
        intervalSeekBar.setMax(8);
        intervalSeekBar.setProgress(intervalSeconds);
        intervalText.setText(String.format(Locale.getDefault(), "", intervalSeconds));
        repeatSeekBar.setMax(4);
        // The bar stores repeatCount minus one, so progress 0 to 4 maps to 1 to 5 repeats.
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));
        orderSwitch.setChecked(shuffleEnabled);
        loopSwitch.setChecked(loop);
        // The bar stores speed minus three, so progress 7 means speed 10 (1.0x) and progress 0
        // means 0.3x.
        speedSeekBar.setProgress(speed - 3);
        String speedTxt = String.format(Locale.CHINESE, "", speed / 10d);
        // The label suffix depends on the speed band: below 6, 6 to 7, 8 to 9, exactly 10, 11 to
        // 12, 13 to 15, and 16 or more. The same bands are used again below and in the speed
        // listener.
        if (speed < 6) {
            speedTxt += "";
        } else if (speed < 8) {
            speedTxt += "";
        } else if (speed < 10) {
            speedTxt += "";
        } else if (speed == 10) {
            speedTxt += "";
        } else if (speed < 13) {
            speedTxt += "";
        } else if (speed < 16) {
            speedTxt += "";
        } else {
            speedTxt += "";
        }
        speedText.setText(speedTxt);

        // A cached list is shown at once. Otherwise a loading popup opens and the words are
        // requested; the reply comes back through onAudioChunk, which fills the list and closes
        // the popup when the downloads finish.
        if(unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            setupWordList();
        } else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            loadProgress = contentView.findViewById(R.id.pbLoading);
            loadProgress.setProgress(0);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new ApiRequestTask(activity).fetchDictationWords(String.valueOf(33),
                    String.valueOf(MainApp.currentBook.currentUnit._id));
        }

        repeatIndex = 0;

        titleTextView.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));

        actionButton.setText("");

        speedSeekBar.setProgress(speed - 3);
        String speedTxt2 = String.format(Locale.CHINESE, "", speed / 10d);
        if (speed < 6) {
            speedTxt2 += "";
        } else if (speed < 8) {
            speedTxt2 += "";
        } else if (speed < 10) {
            speedTxt2 += "";
        } else if (speed == 10) {
            speedTxt2 += "";
        } else if (speed < 13) {
            speedTxt2 += "";
        } else if (speed < 16) {
            speedTxt2 += "";
        } else {
            speedTxt2 += "";
        }
        speedText.setText(speedTxt2);

        // One player serves the whole view lifetime. playWord reuses it through reset, and
        // onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only clears the playing flag and redraws the rows. currentItem is kept, because
                // moving to the next play is the IntervalTimer's job.
                if (paused) {
                    return;
                }
                if(currentItem != null) {
                    currentItem.playing = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer also call the completion listener, which then
                // finds currentItem null and does nothing more.
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label chooses between starting and pausing. Starting resets the
                // repeat count so the first play uses the main audio, and it resumes at
                // currentItem, which pausePlayback keeps, or at the first word.
                if(actionButton.getText().toString().equals("")) {
                    repeatIndex = 0;
                    playWord(DtWordPaper.this, currentItem != null ? currentItem.index : 0);
                } else {
                    pausePlayback(DtWordPaper.this);
                }
            }
        });

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The comparison skips the click sound and the preference write when the
                    // reported progress already equals the stored value. The new pause applies
                    // from the next scheduled step.
                    if(intervalSeconds != progress) {
                        activity.playClick();
                        String currentInterval = String.format(Locale.CHINESE, "", progress);
                        intervalText.setText(currentInterval);
                        intervalSeconds = progress;
                        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                        editor.putInt("DTWordInterval", intervalSeconds);
                        editor.apply();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Converts progress 0 to 4 into 1 to 5 repeats. A lower count takes effect at
                    // the next timer finish, where repeatIndex is compared with it.
                    progress = progress + 1;
                    if(progress != repeatCount) {
                        activity.playClick();
                        String currentRepeat = String.format(Locale.CHINESE, "", progress);
                        repeatText.setText(currentRepeat);
                        repeatCount = progress;
                        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                        editor.putInt("DTWordRepeat", repeatCount);
                        editor.apply();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new value is read at the end of the list by IntervalTimer, so toggling
                    // during a run changes whether that run wraps.
                    if(loop != isChecked) {
                        activity.playClick();
                        loop = isChecked;
                        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                        editor.putBoolean("DTWordLoop", loop);
                        editor.apply();
                    }
                }
            });

        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(shuffleEnabled != isChecked) {
                        activity.playClick();
                        // Playback is paused before rebuilding, because setupWordList replaces the
                        // adapter, renumbers every item and drops currentItem.
                        pausePlayback(DtWordPaper.this);
                        shuffleEnabled = isChecked;
                        SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                        editor.putBoolean("DTWordDisturb", shuffleEnabled);
                        editor.apply();
                        setupWordList();
                    }
                }
            });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // There is no equality check here, so every reported change is written. The
                    // new rate is applied by the next playWord call.
                    speed = progress + 3;
                    String speedTxt = String.format(Locale.CHINESE, "", speed / 10d);
                    if (speed < 6) {
                        speedTxt += "";
                    } else if (speed < 8) {
                        speedTxt += "";
                    } else if (speed < 10) {
                        speedTxt += "";
                    } else if (speed == 10) {
                        speedTxt += "";
                    } else if (speed < 13) {
                        speedTxt += "";
                    } else if (speed < 16) {
                        speedTxt += "";
                    } else {
                        speedTxt += "";
                    }
                    speedText.setText(speedTxt);

                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(activity, "", Context.MODE_PRIVATE);
                    editor.putInt("DTWordSpeed", speed);
                    editor.apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Teardown order: the popup, then the timer and pending posts, then the player. Setting
        // mediaPlayer to null makes any late timer finish, playWord or pausePlayback call return
        // early.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (intervalTimer != null) {
            intervalTimer.cancel();
            intervalTimer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts one play of the word at the given list position. It cancels any pending timer or post
     * so only one chain runs, moves the highlight from the previous word to this one, picks and
     * prepares the audio file, applies the speed, and starts the IntervalTimer that drives the
     * next step. Out-of-range positions, a missing adapter or a released player make it return
     * without changing anything.
     */
    public static void playWord(DtWordPaper fragment, int index) {
        if(index < 0
                || fragment.wordAdapter == null || fragment.wordAdapter.items == null || index > fragment.wordAdapter.items.size() - 1) {
            return;
        }
        PageItem pageItem = fragment.wordAdapter.items.get(index);
        if(pageItem == null || fragment.mediaPlayer == null)
            return;
        if (fragment.intervalTimer != null) {
            fragment.intervalTimer.cancel();
            fragment.intervalTimer = null;
        }
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }
        // Only a row that is currently on screen is restyled here; rows scrolled out of view pick
        // up their state from the adapter when they are drawn again.
        if (fragment.currentItem != null) {
            View view = fragment.getVisibleChild(fragment.wordListView, fragment.currentItem.index);
            if(view != null)
                AppUtils.styleView(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            fragment.currentItem.playing = false;
        }

        fragment.currentItem = pageItem;
        View view = fragment.getVisibleChild(fragment.wordListView, fragment.currentItem.index);
        if(view != null)
            AppUtils.styleView(view, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        fragment.currentItem.playing = true;

        String act;
        // Even plays use the main audio and odd plays use the alternate audio when one exists.
        // With repeatCount 3 that gives main, alternate, main; an empty alternate name falls back
        // to the main audio.
        if(fragment.repeatIndex % 2 == 0)
            act = fragment.audioBaseDir + pageItem.audioName;
        else {
            if(!TextUtils.isEmpty(pageItem.altAudioName))
                act = fragment.audioBaseDir + pageItem.altAudioName;
            else
                act = fragment.audioBaseDir + pageItem.audioName;
        }
        boolean success = true;
        // A missing file or a prepare failure only skips start(). The timer below is created
        // either way, so the sequence still moves on.
        if(!AppUtils.fileExists(act))
            success = false;
        else {
            fragment.mediaPlayer.reset();
            try {
                fragment.mediaPlayer.setDataSource(act);
                fragment.mediaPlayer.prepare();
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        }
        if (success) {
            // PlaybackParams exist only from API 23, so older devices play at normal rate. The
            // 0.01 tolerance avoids resetting the params when the rate already matches.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Math.abs(fragment.mediaPlayer.getPlaybackParams().getSpeed() - fragment.speed / 10f) > 0.01) {
                    fragment.mediaPlayer.setPlaybackParams(fragment.mediaPlayer.getPlaybackParams().setSpeed(fragment.speed / 10f));
                }
            }
            fragment.mediaPlayer.start();
        }
        // Timer length is the duration scaled by the speed: a 2000 ms clip lasts 2000 ms at speed
        // 10, 1000 ms at 20 and 4000 ms at 5. The pause is added afterwards in onFinish.
        fragment.intervalTimer = fragment.new IntervalTimer(fragment.mediaPlayer.getDuration() * 10 / fragment.speed, 17L);
        fragment.intervalTimer.start();
        // Scrolls the list so the playing word is visible when it lies outside the shown range.
        if(fragment.currentItem.index < fragment.wordListView.getFirstVisiblePosition()
                || fragment.currentItem.index > fragment.wordListView.getLastVisiblePosition()) {
            fragment.wordListView.requestFocusFromTouch();
            fragment.wordListView.setSelection(fragment.currentItem.index);
        }
        fragment.actionButton.setText("");
    }

    /**
     * Stops the current chain but keeps currentItem and repeatIndex, so the action button can
     * resume from the same word. It does nothing while the activity is finishing or the fragment
     * is paused.
     */
    public static void pausePlayback(DtWordPaper fragment) {
        if (fragment.activity.isFinishing() || fragment.paused)
            return;
        if (fragment.mediaPlayer == null)
            return;
        if (fragment.intervalTimer != null) {
            fragment.intervalTimer.cancel();
            fragment.intervalTimer = null;
        }
        if (fragment.handler != null) {
            fragment.handler.removeCallbacksAndMessages(null);
        }
        // Clears the playing flag and hides the visible row's play icon; the row background is
        // left unchanged.
        if (fragment.currentItem != null) {
            fragment.currentItem.playing = false;
            View view = fragment.getVisibleChild(fragment.wordListView, fragment.currentItem.index);
            if (view != null) {
                final ImageView imageView;
                imageView = view.findViewById(R.id.ivclickplay);
                imageView.setVisibility(View.GONE);
            }
        }
        if (fragment.mediaPlayer.isPlaying()) {
            fragment.mediaPlayer.pause();
        }
        fragment.actionButton.setText("");
    }

    /**
     * Maps an adapter position to a child of the ListView, which holds only the visible rows. For
     * example, with the first visible position 10, position 12 gives child 2. Positions off screen
     * give null.
     */
    public View getVisibleChild(ListView listView, int position) {
        if(listView == null)
            return null;
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = listView.getLastVisiblePosition();
        if(position >= firstPosition && position <= lastPosition)
            return listView.getChildAt(position - firstPosition);
        return null;
    }

    /**
     * A tap restarts the tapped word from its first play. The position equals the item's index
     * because setupWordList numbers items in list order.
     */
    public class WordItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            repeatIndex = 0;
            playWord(DtWordPaper.this, position);
        }
    }

    /**
     * Row state comes only from the items: the background follows a match with currentItem's
     * index, and the icon follows each item's playing flag. This means notifyDataSetChanged
     * redraws everything consistently.
     */
    public class WordAdapter extends BaseAdapter {

        public ArrayList<PageItem> items;
        public LayoutInflater inflater;

        public WordAdapter(Context context, ArrayList<PageItem> arrayList) {
            items = arrayList;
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
            return (long) i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows keep their looked-up views in a ViewHolder tag, so only newly inflated
            // rows search for their children.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dttext, viewGroup, false);
                holder = new ViewHolder();

                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.spelling = convertView.findViewById(R.id.tvShowen);
                holder.phonetic = convertView.findViewById(R.id.tvPhonetic);
                holder.meaning = convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PageItem pageItem = items.get(position);

            // Items are compared by index rather than by reference, after setupWordList has
            // numbered them.
            if(currentItem != null && pageItem.index == currentItem.index) {
                convertView.setBackgroundResource(R.drawable.shape_textview_p);
            } else {
                convertView.setBackgroundResource(R.drawable.shape_textview);
            }

            holder.spelling.setText(pageItem.text);
            holder.phonetic.setText(pageItem.phonetic);
            holder.meaning.setText(pageItem.content);

            if (pageItem.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {
            public TextView spelling;
            public TextView phonetic;
            public TextView meaning;
            public ImageView playIcon;
        }
    }

    /**
     * Builds the shown list from the unit's words, keeping only types enabled in the unit's bit
     * mask: bit 1 keeps type 0, bit 2 type 1, bit 4 type 3, and bit 8 type 5. For example, a mask
     * of 5 keeps types 0 and 3, and no other type value is ever kept. It then clears the current
     * item, optionally shuffles, renumbers, and installs a new adapter and click listener.
     */
    public final void setupWordList() {
        if(unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            ArrayList<PageItem> tmpwordset = new ArrayList<>();
            for (PageItem word : unitInfo.m_dtwordlist) {
                if (word.wordType == 0 && (unitInfo.m_wordtype & 1) > 0) {
                    tmpwordset.add(word);
                } else if (word.wordType == 1 && (unitInfo.m_wordtype & 2) > 0) {
                    tmpwordset.add(word);
                } else if (word.wordType == 3 && (unitInfo.m_wordtype & 4) > 0) {
                    tmpwordset.add(word);
                } else if (word.wordType == 5 && (unitInfo.m_wordtype & 8) > 0) {
                    tmpwordset.add(word);
                }
            }

            // When the filter leaves nothing, the previous adapter stays in place and only a toast
            // is shown.
            if(tmpwordset.size() > 0) {
                if(currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                }
                if(shuffleEnabled) {
                    Collections.shuffle(tmpwordset);
                }
                // Renumbering after the shuffle makes each item's index equal its list position,
                // which playWord, getVisibleChild and the click listener all depend on.
                for(int i = 0; i < tmpwordset.size(); i++) {
                    tmpwordset.get(i).index = i;
                    tmpwordset.get(i).playing = false;
                }
                wordAdapter = new WordAdapter(getActivity(), tmpwordset);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new WordItemClickListener());
            } else {
                Toast.makeText(getActivity(), "\u6ca1\u6709\u7b26\u5408\u7684\u5355\u8bcd\u3002", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "\u5355\u5143\u6ca1\u6709\u5355\u8bcd\u4fe1\u606f\u3002", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the word-list reply for request code 33. Each entry is an array holding spelling,
     * meaning, phonetic, main audio name, main audio URL, alternate audio name, alternate audio
     * URL and word type (default 0). The entries replace the unit's list, so a later visit builds
     * the list without fetching.
     */
    @Override
    public void onAudioChunk(int requestCode, String reserve, JSONArray dictationWords, String url, byte[] file) {
        if (requestCode == 33) {
            // Counters restart for this reply; fetchAudio raises totalCount for each download it
            // starts.
            totalCount = loadedCount = 0;
            loadProgress.setProgress(0);
            if(dictationWords != null) {
                unitInfo.m_dtwordlist = new ArrayList<>();
                for (int i = 0; i < dictationWords.length(); i++) {
                    JSONArray infoArray = dictationWords.optJSONArray(i);
                    String spelling = infoArray.optString(0, "");
                    String meaning = infoArray.optString(1, "");
                    String phonetic = infoArray.optString(2, "");
                    String audiotxt1 = infoArray.optString(3, "");
                    String aurl1 = infoArray.optString(4, "");
                    String audiotxt2 = infoArray.optString(5, "");
                    String aurl2 = infoArray.optString(6, "");
                    int wordType = infoArray.optInt(7, 0);
                    PageItem pageItem = new PageItem();
                    pageItem.text = spelling;
                    pageItem.content = meaning;
                    pageItem.phonetic = phonetic;
                    pageItem.audioName = audiotxt1;
                    pageItem.altAudioName = audiotxt2;
                    pageItem.wordType = wordType;
                    unitInfo.m_dtwordlist.add(pageItem);
                    // A URL longer than two characters whose target path passes isInsideAudioDir
                    // is downloaded, unless the name was already seen. The name is recorded right
                    // away so a repeat later in the same reply is skipped.
                    if(aurl1.length() > 2 && isInsideAudioDir(audioBaseDir + audiotxt1)) {
                        if(!loadedKeys.contains(audiotxt1)) {
                            fetchAudio(aurl1, audioBaseDir + audiotxt1);
                            loadedKeys.add(audiotxt1);
                        }
                    }
                    if(aurl2.length() > 2 && isInsideAudioDir(audioBaseDir + audiotxt2)) {
                        if(!loadedKeys.contains(audiotxt2)) {
                            fetchAudio(aurl2, audioBaseDir + audiotxt2);
                            loadedKeys.add(audiotxt2);
                        }
                    }
                }
                setupWordList();
            }
            // The bar's maximum is set only after all downloads are counted. When nothing new had
            // to be downloaded, both counts are 0 and the popup closes at once.
            loadProgress.setMax(totalCount);
            if (loadedCount >= totalCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Resolves both paths canonically, which removes "." and ".." parts. The target is accepted
     * when it starts with the base and its parent is either the base or the base's parent. For
     * example, base "/data/files/book2" plus "a.mp3" gives "/data/files/book2a.mp3", whose parent
     * "/data/files" is the base's parent, so it passes. Any IOException rejects the file.
     */
    private boolean isInsideAudioDir(String path) {
        try {
            String base = new File(audioBaseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String parent = new File(target).getParent();
            return target.startsWith(base) && (parent.equals(base) || parent.equals(new File(base).getParent()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts the download before starting it, so the popup cannot close early. Each finished
     * callback raises loadedCount and the progress bar, and the last one dismisses the popup. The
     * task runs on ApiRequestTask's cachedExecutor with the URL and the local path as arguments.
     */
    public final void fetchAudio(String apiUrl, String localKey) {
        totalCount++;
        FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Integer... values) {
            }

            @Override
            public void onDownloadFinished(String result) {
                loadProgress.setProgress(++loadedCount);
                if (loadedCount >= totalCount && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        });
        task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[]{apiUrl, localKey});
    }
}
