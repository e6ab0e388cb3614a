/*
 * Builds a detail dialog for one vocabulary entry from a JSON array whose fields are read by fixed
 * index, and plays its audio clips. The constructor inflates the layout, checks the current book's
 * audio, image and video folders under MainApp.filesDir, and shows files already on disk or starts
 * background downloads for missing ones. It also builds the example section view by view. A single
 * MediaPlayer is shared by every audio view through one AudioClickListener, and clickedViewId
 * tells the player callbacks which icon to update. Dismissing the dialog stops and releases that
 * player, and the return button reports back through WordDialogListener before dismissing.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.media.FileDownloadTask;
import app.media.view.VideoTouchListener;
import shared.core.content.ResourceConstants;

/**
 * Holds the dialog and its media state; all view setup happens in the constructor, and the last
 * enabled header audio icon check at its end starts playback automatically.
 */
public class WordDialog implements View.OnClickListener {
    /**
     * Kept from the constructor's Context so anonymous callbacks that run later can still fetch
     * drawables, colors and dimensions.
     */
    public final Resources resources;

    /**
     * Receives the outcome of a button press in the dialog.
     */
    public interface WordDialogListener {
        /**
         * clickId is 1 for the return button and 2 for any other view; position is the value given
         * to the constructor, and value is always empty here.
         */
        void onResult(int clickId, int position, String value);
    }

    public final WordDialogListener callback;
    /**
     * Not used for layout; only passed back unchanged in onResult so the caller can tell which
     * list entry the dialog was for.
     */
    public final int position;
    public final Dialog dialog;
    public final View rootView;
    /**
     * One player shared by every audio view; it is set to null on dismiss, and AudioClickListener
     * checks for null so taps after dismissal do nothing.
     */
    public MediaPlayer mediaPlayer;
    /**
     * A single instance attached to the header icons and every example row that has audio, so all
     * of them drive the same mediaPlayer.
     */
    public final AudioClickListener audioClickListener;
    /**
     * Id of the view whose clip was last started; the player's prepared and completion callbacks
     * look the view up again by this id to change its icon level.
     */
    public int clickedViewId;

    /**
     * Reads the entry, fills static fields, resolves or downloads media, builds the example rows,
     * then auto-plays the first header clip that is ready. If the video folder is missing and
     * cannot be created, it returns early, and nothing after that point runs: no image, examples,
     * extra sections or auto-play.
     */
    @SuppressLint("InflateParams")
    public WordDialog(Context context, JSONArray rawItem, int position, WordDialogListener callback) {
        resources = context.getResources();
        this.callback = callback;
        this.position = position;
        dialog = new Dialog(context, R.style.DialogTools);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_oneword, null);
        Button btReturn = rootView.findViewById(R.id.btReturn);
        btReturn.setOnClickListener(this);
        // Registered before the player is created so closing the dialog always frees native player
        // resources, whatever audio state the dialog is in.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops only when playing, because stop() on a player that is in an idle or error
                // state is not a valid transition; release() is then done unconditionally.
                if (mediaPlayer != null) {
                    // 停掉正在播放的音频，并释放资源
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        // Created once per dialog and reused for every clip through reset() in AudioClickListener,
        // instead of creating a player per tap.
        mediaPlayer = new MediaPlayer();
        // Level 0 on the tapped icon marks it as busy while its clip plays; completion restores
        // level 1 through markAudioReady.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Example rows are created with new TextView and never given an id, so this lookup
                // only ever yields one of the two header ImageViews.
                View currentView = rootView.findViewById(clickedViewId);
                if (currentView instanceof ImageView) {
                    ((ImageView) currentView).setImageLevel(0);
                }
            }
        });
        // Restores the ready icon of the view that was playing once its clip ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == null) {
                    return;
                }
                View currentView = rootView.findViewById(clickedViewId);
                if (currentView instanceof ImageView) {
                    markAudioReady((ImageView) currentView);
                }
            }
        });
        // All media for an entry lives under per-book folders built from filesDir, "/book", the
        // current book index and a subfolder; the same pattern is used for the img and video
        // folders below.
        String audioDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/audio/");
        // Snapshot of the names already on disk; it is later extended with names whose download
        // has been started, so each file is fetched at most once per dialog.
        ArrayList<String> audioFiles = CommonUtils.listFileNames(audioDir);
        String imgDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/img/");
        ArrayList<String> imgFiles = CommonUtils.listFileNames(imgDir);

        //索引从0开始
        String word = rawItem.optString(0, "");
        // Index 0 is the word and 1 is the example list. Indices 2–10 give the phonetic and the
        // name/URL pairs for two audio clips, one video and one image. Higher indices hold the
        // text sections, meanings and per-line audio names and URLs. A missing index yields ""
        // rather than throwing.
        String exam = rawItem.optString(1, "");
        String phonetic = rawItem.optString(2, "");
        String audioName1 = rawItem.optString(3, "");
        String audioUrl1 = rawItem.optString(4, "");
        String audioName2 = rawItem.optString(5, "");
        String audioUrl2 = rawItem.optString(6, "");
        String videoName = rawItem.optString(7, "");
        String videoUrl = rawItem.optString(8, "");
        String imageName = rawItem.optString(9, "");
        String imageUrl = rawItem.optString(10, "");
        String antonym = rawItem.optString(13, "");
        String synonym = rawItem.optString(14, "");
        String derived = rawItem.optString(15, "");
        String collocation = rawItem.optString(16, "");
        String mean1 = rawItem.optString(17, "");
        String audioContents = rawItem.optString(19, "");
        String audioNames = rawItem.optString(18, "");
        String spelling = rawItem.optString(20, "");
        String mean2 = rawItem.optString(21, "");
        String audioContents2 = rawItem.optString(23, "");
        String audioNames2 = rawItem.optString(22, "");
        String forms = rawItem.optString(24, "");
        String note = rawItem.optString(25, "");
        String differ = rawItem.optString(26, "");
        ((TextView) rootView.findViewById(R.id.tvWorden)).setText(word);
        // The video view and the word image share one frame and take turns being visible.
        final CustomVideoView videoView = rootView.findViewById(R.id.vvWord);
        TextView tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        tvPhonetic.setText(phonetic);
        // Created before the header icons so they can be wired to it immediately.
        audioClickListener = new AudioClickListener();
        ImageView ivAudio1 = rootView.findViewById(R.id.ivAudio1);
        String fileusc1 = AppUtils.concatTwo(audioDir, audioName1);
        // Reused for both header icons; it decides setEnabled, and therefore whether the icon can
        // be the auto-play target at the end.
        boolean audioReady = false;
        // A local file makes the icon playable at once: its tag holds the full path, level 1 shows
        // the ready state, and taps go to the shared listener.
        if (audioFiles.contains(audioName1)) {
            ivAudio1.setTag(fileusc1);
            audioReady = true;
            ivAudio1.setImageLevel(1);
            ivAudio1.setOnClickListener(audioClickListener);
        } else {
            // When the download finishes and the file is non-empty, loadAudioIcon sets the tag,
            // level 1, the click listener and enables the icon; until then it stays disabled at
            // level 0.
            loadAudioIcon(audioUrl1, audioDir + audioName1, ivAudio1);
            // Recorded now so a later view naming the same file is treated as present instead of
            // starting a second download.
            audioFiles.add(audioName1);
            ivAudio1.setImageLevel(0);
        }
        ivAudio1.setEnabled(audioReady);
        ImageView ivAudio2 = rootView.findViewById(R.id.ivAudio2);
        audioReady = false;
        String fileusc2 = AppUtils.concatTwo(audioDir, audioName2);
        // If audioName2 equals audioName1 and that file was just queued above, this branch takes
        // the name as present and enables the icon at once, before the download completes.
        if (audioFiles.contains(audioName2)) {
            ivAudio2.setTag(fileusc2);
            audioReady = true;
            ivAudio2.setImageLevel(1);
            ivAudio2.setOnClickListener(audioClickListener);
        } else {
            loadAudioIcon(audioUrl2, audioDir + audioName2, ivAudio2);
            audioFiles.add(audioName2);
            audioReady = false;
            ivAudio2.setImageLevel(0);
        }
        ivAudio2.setEnabled(audioReady);

        // Touch handling for the video is delegated to VideoTouchListener, which receives the view
        // itself.
        videoView.setOnTouchListener(new VideoTouchListener(videoView));

        // The frame keeps a 0.56 height-to-width ratio, close to 16:9, on the screen width minus
        // 40 px. For example, a 1080 px screen gives a width of 1040 and a height of 582.4,
        // truncated to 582.
        int screenWidth = MainApp.screenWidth;
        int frameWidth = screenWidth - 40;
        double frameHeight = frameWidth * 0.56;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.height = (int) frameHeight;
        // The layout width and the computed height are stored on the view before being applied, so
        // the custom view can return to this size later.
        videoView.originalWidth = layoutParams.width;
        videoView.originalHeight = layoutParams.height;
        videoView.setLayoutParams(layoutParams);
        final ImageView ivWord = rootView.findViewById(R.id.ivWord);
        // The image gets the same params object, so it occupies exactly the video's box.
        ivWord.setLayoutParams(layoutParams);

        // The image is shown by default; the video only appears after the play button is pressed.
        videoView.setVisibility(View.GONE);
        String vdoDir = AppUtils.appendIntAndString(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.currentBookIndex, "/video/");
        // The video folder is created up front so a download has a place to write; failure to
        // create it ends the constructor here.
        File fvdoDir = new File(vdoDir);
        if (!fvdoDir.exists()) {
            if (!fvdoDir.mkdirs()) {
                return;
            }
        }
        // Hidden until a local video exists or a download has finished.
        final TextView playVideo = rootView.findViewById(R.id.tvPlayvideo);
        playVideo.setVisibility(View.GONE);
        // Names of two characters or fewer are treated as having no video.
        if (videoName != null && videoName.length() > 2) {
            String filepVdo = AppUtils.concatTwo(vdoDir, videoName);
            File fpVdo = new File(filepVdo);
            // With the video already on disk, the button appears at once and the player callbacks
            // are wired to switch between picture and video.
            if (fpVdo.exists()) {
                playVideo.setVisibility(View.VISIBLE);
                videoView.setVideoPath(vdoDir + videoName);
                // At the end of playback the button goes back to its play icon and label, and the
                // image replaces the video.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Drawable dImage = resources.getDrawable(R.drawable.ic_play_video);
                        dImage.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideo.setCompoundDrawables(dImage, null, null, null);
                        playVideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }
                });
                // The image is hidden only when the first video frame is rendered, not at prepare
                // time, so the picture stays in place until there is something to show.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(false);
                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                // Returning true marks this info event as handled; other events
                                // fall through.
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                    ivWord.setVisibility(View.GONE);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                });
            } else if (videoUrl != null && videoUrl.length() > 2) {
                // The download target is the same path that the local-file check used, so the next
                // time the dialog opens the file is found locally.
                String videoPath = filepVdo;
                // Progress is ignored; only the finished result matters.
                AsyncTask<String, Integer, String> downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onDownloadProgress(Integer... values) {
                    }

                    @Override
                    public void onDownloadFinished(String resultMsg) {
                        // The button is made visible whatever the result, even when the download
                        // reports an error.
                        playVideo.setVisibility(View.VISIBLE);
                        // The task's result string counts as success only when it equals the
                        // target path; any other string is shown to the user as the error text.
                        if (resultMsg.equals(videoPath)) {
                            File vdoFile = new File(videoPath);
                            if (vdoFile.exists()) {
                                videoView.setVideoPath(videoPath);
                                playVideo.setVisibility(View.VISIBLE);
                                // Completion here shows the image again and keeps the button
                                // visible, but leaves the button's icon and label as they were.
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        ivWord.setVisibility(View.VISIBLE);
                                        videoView.setVisibility(View.GONE);
                                        playVideo.setVisibility(View.VISIBLE);
                                    }
                                });
                                // Same prepare setup as the local case: no looping, scale to fit,
                                // and hide the image on the first rendered frame.
                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.setLooping(false);
                                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                            @Override
                                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                                    ivWord.setVisibility(View.GONE);
                                                    return true;
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // Long toast with the task's message appended to the fixed prefix.
                            Toast.makeText(context, "Download error: " + resultMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Arguments are source URL then destination path, run on the shared cached
                // executor rather than the serial AsyncTask default, so several downloads can run
                // at once.
                downloadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, videoUrl, videoPath);
            }
            // The button's own label serves as its state: "播放视频" (play video) means the video is
            // currently hidden.
            playVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching to video changes the label to "回到图片" (back to picture), hides the
                    // image, and starts playback from the current position.
                    if (playVideo.getText().toString().equals("播放视频")) {
                        Drawable dImage = resources.getDrawable(R.drawable.ic_play_picture);
                        dImage.setBounds(0, 0,
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideo.setCompoundDrawables(dImage, null, null, null);
                        playVideo.setText("回到图片");
                        ivWord.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        // Switching back pauses rather than stops, so pressing play again resumes
                        // where it left off.
                        Drawable dImage = resources.getDrawable(R.drawable.ic_play_video);
                        dImage.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playVideo.setCompoundDrawables(dImage, null, null, null);
                        playVideo.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                        videoView.pause();
                    }
                }
            });
        }

        // The image is considered only when its URL is longer than two characters, even when a
        // local file with that name exists.
        if (imageUrl.length() > 2) {
            String filepImg = AppUtils.concatTwo(imgDir, imageName);
            // The cached copy is decoded on the UI thread. On an IOException, or if decoding
            // fails, bitmap stays null and the image view is cleared.
            if (imgFiles.contains(imageName)) {
                Bitmap bitmap = null;
                try (FileInputStream fis = new FileInputStream(filepImg)) {
                    bitmap = BitmapFactory.decodeStream(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ivWord.setImageBitmap(bitmap);
            } else {
                // A missing image is fetched in the background from imageUrl into filepImg, and
                // the view is filled when the bitmap arrives.
                AsyncTask<String, Integer, Bitmap> loadTask = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        ivWord.setImageBitmap(bitmap);
                    }
                }, true);
                loadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, imageUrl, filepImg);
            }
        }
        // The whole media frame is hidden only when both the image and the video names are shorter
        // than three characters.
        if (imageName == null || imageName.length() < 3) {
            if (videoName == null || videoName.length() < 3) {
                FrameLayout flVideo = rootView.findViewById(R.id.flVideo);
                flVideo.setVisibility(View.GONE);
            }
        }

        // Makes sure the split calls below always have a string to work on.
        if (audioContents == null) {
            audioContents = "";
        }
        if (audioNames == null) {
            audioNames = "";
        }
        if (audioContents2 == null) {
            audioContents2 = "";
        }
        if (audioNames2 == null) {
            audioNames2 = "";
        }
        // Example rows are added in order: a bold sample sentence, then its meaning lines from
        // mean1 and mean2, each with an optional note row, then a divider before the next sample.
        LinearLayout llexample = rootView.findViewById(R.id.llExample);
        boolean hasExample = false;

        // Examples and both meaning lists are split on "|" and paired by position, so meaning i
        // belongs to example i. Java's split drops trailing empty parts, so an input made only of
        // separators gives an empty array.
        String exampleArray[] = exam.split("\\|");

        String mean1Array[] = mean1.split("\\|");
        // Audio names and their URLs are split on "##" and paired by position with each other, not
        // with the examples.
        String note1Array[] = audioContents.split("##");
        String nameArray[] = audioNames.split("##");

        String mean2Array[] = mean2.split("\\|");
        String note2Array[] = audioContents2.split("##");
        String name2Array[] = audioNames2.split("##");

        // These cursors run across all examples, not per example: the n-th meaning line longer
        // than three characters takes the n-th audio name. For example, names "a.mp3## ##b.mp3"
        // give a.mp3 to the first such line, no audio to the second, and b.mp3 to the third.
        int mindex = 0, mindex2 = 0;
        // Only non-empty samples produce output, but their index still selects the matching
        // meanings.
        for (int i = 0; i < exampleArray.length; i++) {
            // Line breaks are stripped from the sample so it renders as one HTML paragraph.
            String sample = exampleArray[i].replace("\r\n", "");
            if (sample.length() > 0) {
                String meaning1 = "", meaning2 = "";
                // A sample with no matching meaning entry just gets an empty meaning and shows the
                // sentence alone.
                if (i < mean1Array.length) {
                    meaning1 = mean1Array[i];
                }
                if (i < mean2Array.length) {
                    meaning2 = mean2Array[i];
                }
                TextView tviewE = new TextView(context);
                LinearLayout.LayoutParams layoutParamsE = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsE.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                tviewE.setLayoutParams(layoutParamsE);
                tviewE.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tviewE.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // Samples are treated as HTML, so markup inside them is rendered rather than shown
                // literally.
                tviewE.setText(Html.fromHtml(sample));
                tviewE.setTextColor(resources.getColor(R.color.colorLightBlack));
                llexample.addView(tviewE);
                // Each meaning entry may hold several lines separated by CRLF, and each line
                // becomes its own row.
                if (meaning1.length() > 0) {
                    String meanArray1[] = meaning1.split("\r\n");
                    for (String meanItem : meanArray1) {
                        // Lines of three characters or fewer are skipped entirely and do not take
                        // an audio slot.
                        if (meanItem.length() > 3) {
                            String audioname = "", audionote = "";
                            // Blank names map to "\" (a single backslash), the marker for no
                            // audio. Once the names run out, every later line also gets that
                            // marker without moving the cursor.
                            if (mindex < nameArray.length) {
                                audioname = nameArray[mindex];
                                if (audioname.trim().length() == 0) {
                                    audioname = "\\";
                                }
                                if (mindex < note1Array.length) {
                                    audionote = note1Array[mindex];
                                }
                                mindex = mindex + 1;
                            } else {
                                // Past the end of the name list no cursor advance is needed, since
                                // every remaining line is given no audio.
                                audioname = "\\";
                            }
                            // A line that is just the backslash marker still takes an audio slot
                            // and sets hasExample, but adds no rows.
                            if (!meanItem.trim().equals("\\")) {
                                String text = meanItem;
                                String textNote = "";
                                // "##" splits a line into display text and a smaller note. For
                                // example, "He runs.##present tense" shows "He runs." with a note
                                // "present tense". A trailing "##" gives no note.
                                int indexNote = meanItem.indexOf("##");
                                if (indexNote >= 0) {
                                    text = meanItem.substring(0, indexNote);
                                    if (indexNote + 2 < meanItem.length()) {
                                        textNote = meanItem.substring(indexNote + 2);
                                    }
                                }
                                // Underlined words are given a highlight color by wrapping their
                                // contents in a font tag inside the underline.
                                text = text.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                // Tracks the note's start margin so the note lines up under the
                                // text, past the audio icon when one is shown.
                                int imgLeft = 0;
                                if (text.length() > 0) {
                                    TextView tviewM = new TextView(context);

                                    // 8 dp is the text row's own start margin; with an icon, 24 dp
                                    // for the icon and 2 dp of padding are added, giving 34 dp.
                                    imgLeft = imgLeft + resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams layoutParamsM = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParamsM.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tviewM.setLayoutParams(layoutParamsM);
                                    tviewM.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    tviewM.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    tviewM.setText(Html.fromHtml(text));
                                    tviewM.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    // Rows marked with the backslash marker get no icon and no
                                    // click handler.
                                    if (!audioname.trim().equals("\\")) {
                                        String sfpt3 = audioDir + audioname;
                                        // A file already on disk gets the indicator icon now, and
                                        // its full path goes into the tag that AudioClickListener
                                        // reads.
                                        if (audioFiles.contains(audioname)) {
                                            int resId = R.drawable.ic_icon_indicator;
                                            Object myobj = ResourceConstants.sharedObject;
                                            Drawable dR1 = context.getDrawable(resId);
                                            if (dR1 != null) {
                                                dR1.setBounds(0, 0,
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            tviewM.setCompoundDrawables(dR1, null, null, null);
                                            // Only this branch widens the note indent. A row whose
                                            // icon arrives later through a download keeps the 8 dp
                                            // indent for its note.
                                            imgLeft = imgLeft + resources.getDimensionPixelSize(R.dimen.App_size_dp24) +
                                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tviewM.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            tviewM.setTag(sfpt3);
                                            tviewM.setOnClickListener(audioClickListener);
                                        } else {
                                            // The URL must be longer than two characters to be
                                            // tried. Without one the row has no audio, and the
                                            // name is not added to audioFiles.
                                            if (audionote.length() > 2) {
                                                loadAudioIcon(audionote, sfpt3, tviewM);
                                                // Recording the name stops repeated downloads when
                                                // the same clip appears on several lines, but those
                                                // later lines get the icon and tag before the file
                                                // exists.
                                                audioFiles.add(audioname);
                                            }
                                        }
                                    }
                                    llexample.addView(tviewM);
                                }
                                // The note row is added even when the display text before "##" is
                                // empty; its indent is then 0.
                                if (textNote.length() > 0) {
                                    TextView tviewNote = new TextView(context);
                                    LinearLayout.LayoutParams layoutParamsNote = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParamsNote.setMarginStart(imgLeft);
                                    tviewNote.setLayoutParams(layoutParamsNote);
                                    tviewNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tviewNote.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    tviewNote.setText(Html.fromHtml(textNote));
                                    llexample.addView(tviewNote);
                                }
                            }
                            // Set for every line longer than three characters, including
                            // marker-only lines that added no rows.
                            hasExample = true;
                        }
                    }
                }
                // Second meaning list, handled exactly like the first but with its own names, URLs
                // and cursor mindex2.
                if (meaning2.length() > 0) {
                    String meanArray1[] = meaning2.split("\r\n");
                    for (String meanItem : meanArray1) {
                        if (meanItem.length() > 3) {
                            String audioname = "", audionote = "";
                            if (mindex2 < name2Array.length) {
                                audioname = name2Array[mindex2];
                                if (audioname.trim().length() == 0) {
                                    audioname = "\\";
                                }
                                if (mindex2 < note2Array.length) {
                                    audionote = note2Array[mindex2];
                                }
                                mindex2++;
                            } else {
                                audioname = "\\";
                            }
                            if (!meanItem.trim().equals("\\")) {
                                String text = meanItem;
                                String textNote = "";
                                int indexNote = meanItem.indexOf("##");
                                if (indexNote >= 0) {
                                    text = meanItem.substring(0, indexNote);
                                    if (indexNote + 2 < meanItem.length()) {
                                        textNote = meanItem.substring(indexNote + 2);
                                    }
                                }
                                text = text.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                int imgLeft = 0;
                                if (text.length() > 0) {
                                    TextView tviewM = new TextView(context);

                                    imgLeft = imgLeft + resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams layoutParamsM = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParamsM.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    tviewM.setLayoutParams(layoutParamsM);
                                    tviewM.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    tviewM.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    tviewM.setText(Html.fromHtml(text));
                                    tviewM.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    if (!audioname.trim().equals("\\")) {
                                        String sfpt3 = audioDir + audioname;
                                        if (audioFiles.contains(audioname)) {
                                            int resId = R.drawable.ic_icon_indicator;
                                            Object myobj = ResourceConstants.sharedObject;
                                            Drawable dR1 = context.getDrawable(resId);
                                            if (dR1 != null) {
                                                dR1.setBounds(0, 0,
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            tviewM.setCompoundDrawables(dR1, null, null, null);
                                            imgLeft = imgLeft + resources.getDimensionPixelSize(R.dimen.App_size_dp24) +
                                                    resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            tviewM.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            tviewM.setTag(sfpt3);
                                            tviewM.setOnClickListener(audioClickListener);
                                        } else {
                                            if (audionote.length() > 2) {
                                                loadAudioIcon(audionote, sfpt3, tviewM);
                                                audioFiles.add(audioname);
                                            }
                                        }
                                    }
                                    llexample.addView(tviewM);
                                }
                                if (textNote.length() > 0) {
                                    TextView tviewNote = new TextView(context);
                                    LinearLayout.LayoutParams layoutParamsNote = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParamsNote.setMarginStart(imgLeft);
                                    tviewNote.setLayoutParams(layoutParamsNote);
                                    tviewNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    tviewNote.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    tviewNote.setText(Html.fromHtml(textNote));
                                    llexample.addView(tviewNote);
                                }
                            }
                            hasExample = true;
                        }
                    }
                }

                // A thin divider goes after every non-empty sample except the one at the last
                // index, so a trailing empty sample still leaves a divider before it.
                if (i < exampleArray.length - 1) {
                    View vunder = new View(context);
                    LinearLayout.LayoutParams layoutParamsU = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                    layoutParamsU.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    vunder.setLayoutParams(layoutParamsU);
                    vunder.setBackgroundColor(resources.getColor(R.color.colorLTGray));
                    llexample.addView(vunder);
                }

            }
        }
        // The example section is hidden when no meaning line qualified, even if sample sentences
        // were added above.
        if (!hasExample || exampleArray.length == 0) {
            llexample.setVisibility(View.GONE);
        }

        // Each text section below follows one pattern: when its field is non-empty, one smaller
        // HTML-rendered row is added to the section, otherwise the section is hidden.
        LinearLayout llAntonym = rootView.findViewById(R.id.llAntonym);
        if (antonym.length() > 0) {
            llAntonym.setVisibility(View.VISIBLE);
            TextView tviewN = new TextView(context);
            LinearLayout.LayoutParams layoutParamsN = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsN.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tviewN.setLayoutParams(layoutParamsN);
            tviewN.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tviewN.setTextColor(resources.getColor(R.color.colorAndroidText));
            tviewN.setText(Html.fromHtml(antonym));
            llAntonym.addView(tviewN);
        } else {
            llAntonym.setVisibility(View.GONE);
        }
        LinearLayout llSynonym = rootView.findViewById(R.id.llSynonym);
        if (synonym.length() > 0) {
            llSynonym.setVisibility(View.VISIBLE);
            TextView tviewS = new TextView(context);
            LinearLayout.LayoutParams layoutParamsS = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsS.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tviewS.setLayoutParams(layoutParamsS);
            tviewS.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tviewS.setTextColor(resources.getColor(R.color.colorAndroidText));
            tviewS.setText(Html.fromHtml(synonym));
            llSynonym.addView(tviewS);
        } else {
            llSynonym.setVisibility(View.GONE);
        }
        LinearLayout llCollocation = rootView.findViewById(R.id.llCollocation);
        if (collocation.length() > 0) {
            llCollocation.setVisibility(View.VISIBLE);
            TextView tviewC = new TextView(context);
            LinearLayout.LayoutParams layoutParamsC = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsC.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tviewC.setLayoutParams(layoutParamsC);
            tviewC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tviewC.setTextColor(resources.getColor(R.color.colorAndroidText));
            tviewC.setText(Html.fromHtml(collocation));
            llCollocation.addView(tviewC);
        } else {
            llCollocation.setVisibility(View.GONE);
        }

        // Spelling, forms, note and difference notes use the same row layout as the sections
        // above.
        LinearLayout llSpelling = rootView.findViewById(R.id.llSpelling);
        if (spelling.length() > 0) {
            llSpelling.setVisibility(View.VISIBLE);
            TextView tview = new TextView(context);
            LinearLayout.LayoutParams layoutParamsT = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsT.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tview.setLayoutParams(layoutParamsT);
            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tview.setTextColor(resources.getColor(R.color.colorAndroidText));
            tview.setText(Html.fromHtml(spelling));
            llSpelling.addView(tview);
        } else {
            llSpelling.setVisibility(View.GONE);
        }

        LinearLayout llForms = rootView.findViewById(R.id.llForms);
        if (forms.length() > 0) {
            llForms.setVisibility(View.VISIBLE);
            TextView tview = new TextView(context);
            LinearLayout.LayoutParams layoutParamsT = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsT.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tview.setLayoutParams(layoutParamsT);
            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tview.setTextColor(resources.getColor(R.color.colorAndroidText));
            tview.setText(Html.fromHtml(forms));
            llForms.addView(tview);
        } else {
            llForms.setVisibility(View.GONE);
        }

        LinearLayout llNote = rootView.findViewById(R.id.llNote);
        if (note.length() > 0) {
            llNote.setVisibility(View.VISIBLE);
            TextView tview = new TextView(context);
            LinearLayout.LayoutParams layoutParamsT = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsT.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tview.setLayoutParams(layoutParamsT);
            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tview.setTextColor(resources.getColor(R.color.colorAndroidText));
            tview.setText(Html.fromHtml(note));
            llNote.addView(tview);
        } else {
            llNote.setVisibility(View.GONE);
        }

        LinearLayout llDiffer = rootView.findViewById(R.id.llDiffer);
        if (differ.length() > 0) {
            llDiffer.setVisibility(View.VISIBLE);
            TextView view = new TextView(context);
            LinearLayout.LayoutParams layoutParamsT = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsT.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            view.setLayoutParams(layoutParamsT);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setTextColor(resources.getColor(R.color.colorAndroidText));
            view.setText(Html.fromHtml(differ));
            llDiffer.addView(view);
        } else {
            llDiffer.setVisibility(View.GONE);
        }

        LinearLayout llDerived = rootView.findViewById(R.id.llDerived);
        if (derived.length() > 0) {
            llDerived.setVisibility(View.VISIBLE);
            TextView tviewD = new TextView(context);
            LinearLayout.LayoutParams layoutParamsD = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsD.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            tviewD.setLayoutParams(layoutParamsD);
            tviewD.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tviewD.setTextColor(resources.getColor(R.color.colorAndroidText));
            tviewD.setText(Html.fromHtml(derived));
            llDerived.addView(tviewD);
        } else {
            llDerived.setVisibility(View.GONE);
        }

        // At this point the enabled header icons are those whose file was found on disk, plus any
        // whose download has already finished. The first one in order is played.
        ImageView audioView = null;
        if (ivAudio1.isEnabled()) {
            audioView = ivAudio1;
        } else if (ivAudio2.isEnabled()) {
            audioView = ivAudio2;
        } else {
            return;
        }
        // Auto-play goes through the same path as a tap, so clickedViewId and the icon levels stay
        // consistent with user-started playback.
        audioClickListener.onClick(audioView);
    }

    /**
     * Puts a header icon back to its ready look, but only when it is enabled, its tag holds a path
     * of at least three characters, and that path is an existing, non-empty regular file. Any
     * failed check leaves the level unchanged.
     */
    public void markAudioReady(ImageView currentView) {
        if (currentView == null) {
            return;
        }
        if (!currentView.isEnabled()) {
            return;
        }
        final ImageView ivLocal = currentView;
        // The tag is expected to be a String path, as set by the constructor or loadAudioIcon.
        String path = (String) ivLocal.getTag();
        if (path == null || path.length() < 3) {
            return;
        }
        final String clickedFile = path;
        File fClick = new File(clickedFile);
        if (!fClick.exists() || !fClick.isFile() || fClick.length() <= 0) {
            return;
        }
        ivLocal.setImageLevel(1);
    }

    /**
     * Downloads url to path on the shared executor. When it finishes, the file on disk is checked
     * rather than the result message, and the target is turned into a playable audio view.
     */
    public final void loadAudioIcon(final String url, final String path, final View target) {
        AsyncTask<String, Integer, String> downloadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Integer... progress) {
                // 可显示下载进度
            }

            @Override
            public void onDownloadFinished(String resultMsg) {
                // Success means the file exists and has a non-zero size, so an empty or partial
                // file leaves the target unchanged.
                File fs = new File(path);
                if (fs.exists() && fs.isFile() && fs.length() > 0) {
                    int resId = R.drawable.ic_icon_indicator;
                    Drawable dR = resources.getDrawable(resId);
                    if (dR != null) {
                        dR.setBounds(0, 0,
                                resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    // Text rows get the indicator drawable on their start side with 2 dp padding;
                    // their note indent is not changed afterwards.
                    if (target instanceof TextView) {
                        TextView tView = ((TextView) target);
                        tView.setCompoundDrawables(dR, null, null, null);
                        tView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        tView.setTag(path);
                        tView.setOnClickListener(audioClickListener);
                    } else if (target instanceof ImageView) {
                        // Header icons get their path, level 1 and the shared listener, and are
                        // enabled so later checks such as markAudioReady accept them.
                        ImageView imageView = ((ImageView) target);
                        imageView.setTag(path);
                        imageView.setImageLevel(1);
                        imageView.setOnClickListener(audioClickListener);
                        imageView.setEnabled(true);
                    }
                }
            }
        });
        // Arguments are URL then destination path, the same order the video and image downloads
        // use.
        downloadTask.executeOnExecutor(ApiRequestTask.cachedExecutor, url, path);
    }

    /**
     * Plays the clip whose file path is stored in the tapped view's tag, first stopping any clip
     * already playing.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Null after the dialog was dismissed and the player released.
            if (mediaPlayer == null) {
                return;
            }
            // Stopping first and restoring the previous icon means only one clip plays at a time
            // and its icon does not stay in the busy state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                // Looked up before clickedViewId is overwritten, so it still names the previous
                // view.
                View oldClickedView = rootView.findViewById(clickedViewId);
                if (oldClickedView instanceof ImageView) {
                    markAudioReady((ImageView) oldClickedView);
                }
            }
            // The id is recorded before the path check, so even a tap on a view without a valid
            // path becomes the current view.
            clickedViewId = v.getId();
            String path = (String) v.getTag();
            // A path shorter than three characters is treated as no audio.
            if (path == null || path.length() < 3) {
                return;
            }
            // reset() returns the player to idle whatever its state, which setDataSource requires
            // when a player is reused.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(path);
                // prepare() is synchronous and blocks the UI thread while it opens the local file.
                // On failure the error is printed and nothing plays.
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Starts playback; the completion listener set in the constructor restores the icon
            // when the clip ends.
            mediaPlayer.start();
        }
    }

    /**
     * Only btReturn is registered with this listener in the constructor.
     */
    @Override
    public void onClick(View v) {
        // Maps the view to the code passed back: 1 for the return button and 2 for anything else.
        int clickId = v.getId() == R.id.btReturn ? 1 : 2;
        if (callback != null) {
            callback.onResult(clickId, position, "");
        }

        // Dismissing triggers the dismiss listener, which releases the media player.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
