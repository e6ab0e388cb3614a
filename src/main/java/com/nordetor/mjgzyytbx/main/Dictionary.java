/*
 * Runs a dictionary lookup screen. A query sends a request tagged 78 through ApiRequestTask, and
 * the response arrives in onAudioChunk. If that response carries an attribute array, it fills a
 * WordResult directly. If not, it starts a translator dictionary lookup whose TranslationCallback
 * may in turn fire example requests (ExampleCallback), speech-synthesis downloads and a tag 104
 * translation fallback. Every path writes into the single WordResult held at
 * MainApp.currentBook.dictionaryRef and ends in showResult, which rebuilds the word header, audio,
 * image, video and grouped definition boxes from it. queryWord, isChinese and the four credential
 * fields must be set by the query click and the tag 78 response before any later callback reads
 * them.
 */
package com.nordetor.mjgzyytbx.main;

import app.util.CommonUtils;
import app.market.ui.DictionaryHolder;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.media.FileDownloadTask;
import app.media.HttpRequestTask;
import app.media.SpeechSynthesisTask;
import app.media.view.VideoTouchListener;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.mjview.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//词典
public class Dictionary extends PhoneticFragment {
    /**
     * View fields are bound in onViewCreated and stay null if the audio directory cannot be
     * created there.
     */
    public Button clearButton;
    public View splitView;
    public EditText wordInput;
    public TextView wordText;
    public TextView playVideoButton;
    public ImageView wordImage;
    public CustomVideoView videoView;
    public ScrollView resultScroll;
    public LinearLayout definitionContainer;
    public FrameLayout videoContainer;
    public Button addWordButton;

    /**
     * Trimmed text of the current query; showResult overwrites it with the rendered result's
     * headword so a restored result and the input box stay in step.
     */
    public String queryWord;

    /**
     * A single player shared by every audio icon; releasePlayer sets it to null, and
     * AudioClickListener then ignores clicks.
     */
    public MediaPlayer mediaPlayer;
    public AudioClickListener audioClickListener;
    /**
     * Animated icon of the audio view that last started playing, reset to frame 0 when playback
     * stops, completes or fails.
     */
    public AnimationDrawable currentAnimation;

    /**
     * These four values are copied from slots 0 to 3 of the tag 78 response and reused by the
     * lookup, example and speech-synthesis requests of the same query.
     */
    public String audioEndpoint;
    public String audioToken;
    public String subscriptionKey;
    public String subscriptionRegion;
    /**
     * Per-book folder, for example filesDir + "/book3/audio/" for book index 3; downloaded audio,
     * images and synthesized speech are all written here.
     */
    public String audioDir;
    /**
     * True when the query contains at least one character in the range U+4E00 to U+9FA5; it picks
     * the lookup direction and where speech markers are placed.
     */
    public boolean isChinese;
    /**
     * Set on each new query so that only the first main audio button shown afterwards plays by
     * itself; showAudioButton clears it again.
     */
    public boolean autoPlayAudio;

    /**
     * Id returned when the tag 78 request is sent; a response with any other id belongs to an
     * older query and is dropped.
     */
    public String pendingRequestId;
    public ProgressBar progressBar;

    /**
     * Playback position captured by pauseVideo; 0 means nothing to resume, so resumeVideo does
     * nothing in that case.
     */
    public int savedVideoPosition;
    /**
     * Number of example requests sent by TranslationCallback, compared with completedRequests to
     * decide when ExampleCallback re-renders.
     */
    public int expectedExampleRequests;
    public int completedRequests;

    public static final int defaultIndex=0;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        text="Dictionary";
        View v = inflater.inflate(R.layout.fragment_dictionary, viewGroup, false);
        return v;
    }

    /**
     * Restarts the video from the saved position only when pauseVideo recorded a non-zero
     * position.
     */
    @Override
    public void resumeVideo() {
        lifecycleCalled =true;
        if (savedVideoPosition != 0) {
            videoView.seekTo(savedVideoPosition);
            videoView.start();
        }
    }
    /**
     * Saves the position after pausing so resumeVideo can seek back to it.
     */
    @Override
    public void pauseVideo() {
        lifecycleCalled =true;
        videoView.pause();
        savedVideoPosition = videoView.getCurrentPosition();
    }

    /**
     * Binds and wires the views, then redraws any result already stored on the current book, so
     * the screen looks the same when it is recreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.selectBookHint,"词典查询");

        savedVideoPosition = 0;
        autoPlayAudio=false;

        // If the directory is missing and mkdirs fails, the method returns before any view is
        // looked up or any listener is attached.
        audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookIndex + "/audio/";
        File targetDir = new File(audioDir);
        if (!targetDir.exists()) {
            boolean success = targetDir.mkdirs();
            if (!success) return;
        }

        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        wordInput = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);
        wordText = rootView.findViewById(R.id.tvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        playVideoButton = rootView.findViewById(R.id.tvPlayvideo);
        videoView = rootView.findViewById(R.id.vvWord);
        resultScroll = rootView.findViewById(R.id.svQuery);
        definitionContainer = rootView.findViewById(R.id.llDef);
        videoContainer = rootView.findViewById(R.id.flVideo);
        addWordButton = rootView.findViewById(R.id.btAddword);
        progressBar = rootView.findViewById(R.id.pbLoading);
        // 初始状态
        resultScroll.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);


        videoView.setupView();
        // The video's layout size is recorded as originalWidth and originalHeight before the touch
        // listener is attached, and the image receives the same params object so both fill the
        // same frame.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoView.getLayoutParams();
        videoView.originalWidth = params.width;
        videoView.originalHeight = params.height;
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        videoView.setLayoutParams(params);
        wordImage.setLayoutParams(params);

        videoView.setVisibility(View.GONE);
        wordImage.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        splitView.setVisibility(View.GONE);
        playVideoButton.setVisibility(View.GONE);

        // Created once per view; every audio icon plays through this player via the shared
        // audioClickListener.
        mediaPlayer = new MediaPlayer();
        audioClickListener = new AudioClickListener();


        // Only a non-blank query does anything: it stops current media, sends the lookup, hides
        // the keyboard and reveals the clear button.
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryWord = wordInput.getText().toString().trim();
                if (queryWord.length() > 0) {
                    if (mediaPlayer != null) mediaPlayer.pause();
                    videoView.setVisibility(View.GONE);
                    wordImage.setVisibility(View.GONE);
                    videoView.pause();
                    autoPlayAudio = true;
                    // A single CJK character is enough, so a mixed query such as "apple苹果" is sent
                    // in Chinese mode "1"; pure Latin text uses mode "0".
                    Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
                    isChinese = pattern.matcher(queryWord).find();
                    if (isChinese) {
                        // The returned id is kept so onAudioChunk can ignore responses to earlier
                        // queries that arrive late.
                        pendingRequestId=new ApiRequestTask(activity).lookupDictionary(String.valueOf(78), queryWord, "1");
                    } else {
                        pendingRequestId=new ApiRequestTask(activity).lookupDictionary(String.valueOf(78), queryWord, "0");
                    }
                    // The keyboard is hidden only on API 23 and later, and only while some view
                    // has focus.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager != null && activity.getCurrentFocus() != null)
                            manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    clearButton.setVisibility(View.VISIBLE);
                    splitView.setVisibility(View.VISIBLE);

                    MainApp.app.maybeShowAd(activity,5);
                }
            }
        });

        // Empties only the input and hides its controls; the shown result and dictionaryRef are
        // left as they are.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordInput.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });

        // Swaps the still image for the video and starts it; showLoading is given the progress bar
        // and 0 before playback begins.
        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.showLoading(progressBar,0);
                playVideoButton.setVisibility(View.GONE);
                wordImage.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });

        // After playback ends, the image and the play button come back; the paused flag skips this
        // while the fragment is paused.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(paused)return;
                wordImage.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                playVideoButton.setVisibility(View.VISIBLE);
            }
        });

        // Each time a source is prepared, looping is turned off, the video is scaled to fit, and
        // an info listener is attached that hides the still image only once the first frame
        // renders, so no blank frame shows.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if(paused)return;
                player.setLooping(false);
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                        if(paused)return false;
                        // 视频开始渲染时隐藏图片
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            wordImage.setVisibility(View.GONE);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        // Deletes the file at videoPath when it is a regular file, so a broken cached video is not
        // reused; a proxy URL path is not a file and nothing is deleted.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if(paused)return false;
                File integrityFile = new File(videoView.videoPath);
                if(integrityFile.isFile() && integrityFile.exists()){ integrityFile.delete();}
                // The player is reset and false is returned, so the error is still reported as not
                // handled here.
                player.reset();
                return false;
            }
        });

        // Adds the shown word to the current book only when the result carries a positive wordId;
        // the outcome comes back as tag 72 in onAudioChunk.
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApp.currentBook.dictionaryRef == null) return;
                if (MainApp.currentBook.dictionaryRef.wordId > 0){
                    new ApiRequestTask(activity).addWordToBook(String.valueOf(72), "1", String.valueOf(MainApp.currentBook.dictionaryRef.wordId), "0", String.valueOf(MainApp.currentBook.currentBookIndex));
                }
            }
        });

        // Redraws the result kept on the current book when the view is created again.
        if (MainApp.currentBook.dictionaryRef != null) showResult(MainApp.currentBook.dictionaryRef);
    }

    /**
     * Handles server responses by tag: 78 is the main lookup, 104 the translation fallback, and 72
     * the add-word reply. Other tags are ignored.
     */
    @Override
    public void onAudioChunk(int tag,String messageId,JSONArray results,String status,byte[] audioData) {
        if (tag==78) {
            // Drops a lookup response whose id is not the one stored by the most recent query
            // click.
            if(!messageId.equals(pendingRequestId))return;
            // The same WordResult object is reused across queries; clear resets its fields so
            // nothing from the previous word remains.
            if (MainApp.currentBook.dictionaryRef == null) {
                MainApp.currentBook.dictionaryRef = new WordResult();
            } else {
                MainApp.currentBook.dictionaryRef.clear();
            }
            MainApp.currentBook.dictionaryRef.headword = queryWord;
            // Slots 0 to 3 hold the audio endpoint, token, subscription key and region as strings;
            // a missing slot becomes an empty string.
            audioEndpoint = results.optString(0, "");
            audioToken = results.optString(1, "");
            subscriptionKey = results.optString(2, "");
            subscriptionRegion = results.optString(3, "");
            JSONArray attrs = results.optJSONArray(4);

            // With no attribute array, the word is looked up in the translator dictionary instead.
            // The body is a one-element JSON array such as [{"Text":"apple"}]. The method returns
            // without drawing, because TranslationCallback fills and renders the result.
            if (attrs == null) {
                String requestUrl;
                if (isChinese) {
                    requestUrl = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=zh-Hans&to=en";
                } else {
                    requestUrl = "https://api.cognitive.microsofttranslator.com/dictionary/lookup?api-version=3.0&from=en&to=zh-Hans";
                }
                HashMap<String, String> requestHeaders = AppUtils.createMapOfPairs("Content-Encoding", "gzip", "Content-Type", "application/json");
                requestHeaders.put("Ocp-Apim-Subscription-Key",subscriptionKey);
                requestHeaders.put("Ocp-Apim-Subscription-Region",subscriptionRegion);
                JSONArray targetArray = new JSONArray();
                JSONObject item = new JSONObject();
                try {item.put("Text",queryWord);} catch (JSONException e) { e.printStackTrace(); }
                targetArray.put(item);
                String requestBody=targetArray.toString();
                new HttpRequestTask(requestUrl,4,requestHeaders,requestBody,new TranslationCallback()).executeOnExecutor(ApiRequestTask.cachedExecutor);
                return;
            } else {
                // Attribute slots: 0 and 1 are the two phonetic strings, 2 and 3 the audio file
                // and URL, 4 and 5 the image file and URL, 6 and 7 the video file and URL.
                String pinyinP1 = attrs.optString(0, "");
                String pinyinP2 = attrs.optString(1, "");
                MainApp.currentBook.dictionaryRef.ukAudioFile = attrs.optString(2, "");
                MainApp.currentBook.dictionaryRef.audioUrl = attrs.optString(3, "");
                MainApp.currentBook.dictionaryRef.imageFile = attrs.optString(4, "");
                MainApp.currentBook.dictionaryRef.imageUrl = attrs.optString(5, "");
                MainApp.currentBook.dictionaryRef.videoFile = attrs.optString(6, "");
                MainApp.currentBook.dictionaryRef.videoUrl = attrs.optString(7, "");

                // Builds the header text. With both phonetics "a" and "b" the header for "word" is
                // "word 美: a  英:b"; with only one it is "word a"; with none it is the bare word.
                String posValue;
                if (pinyinP1.length() > 0 && pinyinP2.length() > 0) {
                    posValue = queryWord + " 美: " + pinyinP1 + "  英:" + pinyinP2;
                } else if (pinyinP1.length() > 0) {
                    posValue = queryWord + " " + pinyinP1;
                } else if (pinyinP2.length() > 0) {
                    posValue = queryWord + " " + pinyinP2;
                } else {
                    posValue = queryWord;
                }
                MainApp.currentBook.dictionaryRef.summary = posValue;

                // 提取数据
                String meaning = attrs.optString(9, "");
                String example = attrs.optString(10, "");
                String exampleAudio = attrs.optString(11, "");
                String exampleAudioUrl = attrs.optString(12, "");
                String syllable = attrs.optString(13, "");
                String wordChange = attrs.optString(14, "");
                String synonym = attrs.optString(15, "");
                String antonym = attrs.optString(16, "");
                String homophone = attrs.optString(17, "");
                String derivation = attrs.optString(18, "");
                String root = attrs.optString(19, "");
                String prefix = attrs.optString(20, "");
                String suffix = attrs.optString(21, "");
                String collocation = attrs.optString(22, "");
                String mnemonic = attrs.optString(23, "");
                String analysis = attrs.optString(24, "");
                String spelling = attrs.optString(25, "");
                String funNote = attrs.optString(26, "");
                MainApp.currentBook.dictionaryRef.wordId = attrs.optInt(27, 0);

                // Meanings are separated by '^'. Each piece becomes one line, and addLine drops
                // blank pieces.
                if (meaning.trim().length() > 0) {
                    ResultSection newSection = new ResultSection("【释义】", false);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    String[] lines = meaning.split("\\^");
                    for (String line : lines) {
                        newSection.addLine(line);
                    }
                }
                // Examples need more than five non-blank characters. Examples are separated by
                // CRLF, while the audio file names and URLs are separate "##"-joined lists matched
                // by position; a missing position gives an empty string.
                if (example.trim().length() > 5) {
                    ResultSection newSection = new ResultSection("【例句】", true);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    String[] lines = example.split("\r\n");
                    String[] slArray = exampleAudio.split("##");
                    String[] tlArray = exampleAudioUrl.split("##");
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        String sl = i < slArray.length ? slArray[i] : "";
                        String tl = i < tlArray.length ? tlArray[i] : "";
                        int sepIndex = line.indexOf("##");
                        String en = "", zh = "";
                        if (sepIndex >= 0) {
                            en = line.substring(0, sepIndex);
                            zh = line.substring(sepIndex + 2);
                        } else {
                            en = line;
                        }
                        newSection.addLine(en);
                        newSection.addLine("##" + sl + "##" + tl);
                        newSection.addLine(zh);
                    }
                }
                // Sections that share a category number are drawn in one box by showResult, so
                // synonyms, antonyms and homophones (3) share a box, as do root, prefix and suffix
                // (5).
                if (syllable.length() > 0) {
                    ResultSection newSection = new ResultSection("【音节】", false);
                    newSection.category = 1;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(syllable);
                }
                if (wordChange.length() > 0) {
                    ResultSection newSection = new ResultSection("【变化】", false);
                    newSection.category = 2;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(wordChange);
                }
                if (synonym.length() > 0) {
                    ResultSection newSection = new ResultSection("【近义词】", false);
                    newSection.category = 3;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    // Items joined by "##" are shown as a sentence-like list, so "a##b" displays
                    // as "a. b".
                    newSection.addLine(synonym.replace("##", ". "));
                }
                if (antonym.length() > 0) {
                    ResultSection newSection = new ResultSection("【反义词】", false);
                    newSection.category = 3;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(antonym.replace("##", ". "));
                }
                if (homophone.length() > 0) {
                    ResultSection newSection = new ResultSection("【同音词】", false);
                    newSection.category = 3;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(homophone.replace("##", ". "));
                }
                if (derivation.length() > 0) {
                    ResultSection newSection = new ResultSection("【词义推导】", false);
                    newSection.category = 4;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(derivation);
                }
                if (root.length() > 0) {
                    ResultSection newSection = new ResultSection("【词根】", false);
                    newSection.category = 5;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(root);
                }
                if (prefix.length() > 0) {
                    ResultSection newSection = new ResultSection("【前缀】", false);
                    newSection.category = 5;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(prefix);
                }
                if (suffix.length() > 0) {
                    ResultSection newSection = new ResultSection("【后缀】", false);
                    newSection.category = 5;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(suffix);
                }
                if (collocation.length() > 0) {
                    ResultSection newSection = new ResultSection("【搭配】", false);
                    newSection.category = 6;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(collocation);
                }
                if (mnemonic.length() > 0) {
                    ResultSection newSection = new ResultSection("【助记】", false);
                    newSection.category = 7;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(mnemonic);
                }
                if (analysis.length() > 0) {
                    ResultSection newSection = new ResultSection("【辨析】", false);
                    newSection.category = 8;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(analysis);
                }
                if (spelling.length() > 0) {
                    ResultSection newSection = new ResultSection("【拼读】", false);
                    newSection.category = 9;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(spelling);
                }
                if (funNote.length() > 0) {
                    ResultSection newSection = new ResultSection("【趣记】", false);
                    newSection.category = 10;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(funNote);
                }
            }
            // Drawn once every non-empty section has been appended in the fixed order above, which
            // is also the on-screen order.
            showResult(MainApp.currentBook.dictionaryRef);
        }else if (tag == 104) {
            if (MainApp.currentBook.dictionaryRef == null) return;
            int queryType = results.optInt(0, 0);
            JSONArray item1 = results.optJSONArray(1);
            String translation = "", audio = "";
            // Slot 1 of the response is an array whose items 1, 2 and 3 are an audio URL, the
            // translated text and a TTS URL.
            audio = item1.optString(1, "");
            translation = item1.optString(2, "");
            String ttsUrl = item1.optString(3, "");
            // Clearing the local file name makes showResult stream audioUrl directly instead of
            // looking for a downloaded file.
            MainApp.currentBook.dictionaryRef.ukAudioFile = "";
            if (translation.length() > 0) {
                ResultSection newSection = new ResultSection("【译文】", false);
                newSection.category = 0;
                MainApp.currentBook.dictionaryRef.sections.add(newSection);
                newSection.addLine(translation);
            }
            // Type 0 entries use the TTS URL as audio, and fill the header from the reference
            // translations and the sections from the explanation and idiom fields.
            if (queryType == 0) {
                MainApp.currentBook.dictionaryRef.audioUrl = ttsUrl;
                JSONArray referenceTranslations = results.optJSONArray(2);
                JSONArray facialMessages = results.optJSONArray(3);
                JSONArray explanations = results.optJSONArray(4);
                JSONObject classicalSource = results.optJSONObject(5);

                StringBuilder phonetics = new StringBuilder();
                if (referenceTranslations != null && referenceTranslations.length() > 0) {
                    for (int i = 0; i < referenceTranslations.length(); i++) {
                        String refeTrslt = referenceTranslations.optString(i, "");
                        // Entries that are the literal text "null" or "NULL" are skipped. The
                        // others are joined with a full-width semicolon, and the trailing one is
                        // deleted below, so ["a","b"] gives "word [a；b]".
                        if (refeTrslt != null && !refeTrslt.equals("null") && !refeTrslt.equals("NULL")) {
                            phonetics.append(refeTrslt);
                            phonetics.append("；");
                        }
                    }
                }
                String summary = queryWord;
                if (phonetics.length() > 0) {
                    phonetics.deleteCharAt(phonetics.length() - 1);
                    summary += " [" + phonetics + "]";
                }
                MainApp.currentBook.dictionaryRef.summary = summary;

                // These sections are HTML, so each item ends with "；<br>" to put it on its own
                // line.
                if (facialMessages != null && facialMessages.length() > 0) {
                    StringBuilder refeContent = new StringBuilder();
                    for (int i = 0; i < facialMessages.length(); i++) {
                        String faceTrslt = facialMessages.optString(i, "");
                        refeContent.append(faceTrslt);
                        refeContent.append("；<br>");
                    }
                    ResultSection newSection = new ResultSection("【参考释义】", true);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(refeContent.toString());
                }
                if (explanations != null && explanations.length() > 0) {
                    StringBuilder explainContent = new StringBuilder();
                    for (int i = 0; i < explanations.length(); i++) {
                        explainContent.append(explanations.optString(i, ""));
                        explainContent.append("<br>");
                    }
                    ResultSection newSection = new ResultSection("【解释】", true);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(explainContent.toString());
                }
                // Only the idiom fields that are present are listed, each indented with two
                // non-breaking spaces and ended with <br>; the JSON keys are read exactly as
                // spelled.
                if (classicalSource != null) {
                    String classicalContent = "";
                    if (classicalSource.optString("from", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;来源：" + classicalSource.optString("from", "") + "<br>";
                    }
                    if (classicalSource.optString("grammer", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;用法：" + classicalSource.optString("grammer", "") + "<br>";
                    }
                    if (classicalSource.optString("pinyin", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;拼音：" + classicalSource.optString("pinyin", "") + "<br>";
                    }
                    if (classicalSource.optString("explain", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;含义：" + classicalSource.optString("explain", "") + "<br>";
                    }
                    if (classicalSource.optString("example", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;例句：" + classicalSource.optString("example", "") + "<br>";
                    }
                    if (classicalSource.optString("synonyms", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;同义：" + classicalSource.optString("synonyms", "") + "<br>";
                    }
                    if (classicalSource.optString("antonym", "").length() > 0) {
                        classicalContent += "&nbsp;&nbsp;反义：" + classicalSource.optString("antonym", "") + "<br>";
                    }
                    ResultSection newSection = new ResultSection("【成语】", true);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(classicalContent);
                }

            } else if (queryType == 1) {
                MainApp.currentBook.dictionaryRef.audioUrl = audio;
                JSONArray grammar = results.optJSONArray(2);
                JSONObject tense = results.optJSONObject(3);
                JSONArray synonyms = results.optJSONArray(4);
                String summary = "";
                if (grammar != null && grammar.length() > 0) {
                    StringBuilder grammarContent = new StringBuilder();
                    for (int i = 0; i < grammar.length(); i++) {
                        JSONArray grammarDetail = grammar.optJSONArray(i);
                        if (grammarDetail != null) {
                            JSONObject audioPart = grammarDetail.optJSONObject(0);
                            JSONArray grammerType = grammarDetail.optJSONArray(1);
                            JSONArray grammarInfo = grammarDetail.optJSONArray(2);
                            // With uk "x" and us "y", summary becomes "(英音)[x]/(美音)[y]/", and the
                            // trailing slash is cut to give "(英音)[x]/(美音)[y]".
                            if (audioPart != null) {
                                if (audioPart.optString("uk", "").length() > 0) {
                                    summary += "(英音)" + "[" + audioPart.optString("uk", "") + "]/";
                                }
                                if (audioPart.optString("us", "").length() > 0) {
                                    summary += "(美音)" + "[" + audioPart.optString("us", "") + "]/";
                                }
                                if (summary.length() > 0) {
                                    summary = summary.substring(0, summary.length() - 1);
                                }
                            }
                            int grammarLen = grammarInfo.length();
                            int grammerLen = grammerType.length();
                            // Each info array j is joined with "；" and prefixed by the type at the
                            // same position when one exists. Type "n." with ["苹果","苹果树"] gives
                            // "n.&nbsp;苹果；苹果树；<br>".
                            for (int j = 0; j < grammarLen; j++) {
                                StringBuilder types = new StringBuilder();
                                JSONArray singleGrammar = grammarInfo.optJSONArray(j);
                                for (int k = 0; k < singleGrammar.length(); k++) {
                                    types.append(singleGrammar.optString(k, ""));
                                    types.append("；");
                                }
                                if (j < grammerLen) {
                                    types.insert(0, grammerType.optString(j, "") + "&nbsp;");
                                }
                                grammarContent.append(types);
                                grammarContent.append("<br>");
                            }
                        }
                        // A full-width semicolon is appended after every grammar entry, even one
                        // that added nothing to the header.
                        summary += "；";
                    }
                    ResultSection newSection = new ResultSection("【词义】", true);
                    newSection.category = 0;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(grammarContent.toString());
                }
                MainApp.currentBook.dictionaryRef.summary = queryWord + " " + summary;

                // Each form key that is present becomes one indented HTML line. Its values are
                // joined with "/" and passed through AppUtils.cutSuffix with 1 and 0 before being
                // appended.
                if (tense != null) {
                    StringBuilder tenseContent = new StringBuilder();
                    JSONArray pl = tense.optJSONArray("pl");
                    if (pl != null) {
                        tenseContent.append("&nbsp;&nbsp;复数：");
                        StringBuilder plLineTemp = new StringBuilder();
                        for (int i = 0; i < pl.length(); i++) {
                            plLineTemp.append(pl.optString(i,""));
                            plLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(plLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray third = tense.optJSONArray("third");
                    if (third != null) {
                        tenseContent.append("&nbsp;&nbsp;第三人称单数：");
                        StringBuilder thirdLineTemp = new StringBuilder();
                        for (int i = 0; i < third.length(); i++) {
                            thirdLineTemp.append(third.optString(i,""));
                            thirdLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(thirdLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray ing = tense.optJSONArray("ing");
                    if (ing != null) {
                        tenseContent.append("&nbsp;&nbsp;进行时：");
                        StringBuilder ingLineTemp = new StringBuilder();
                        for (int i = 0; i < ing.length(); i++) {
                            ingLineTemp.append(ing.optString(i,""));
                            ingLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(ingLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray past = tense.optJSONArray("past");
                    if (past != null) {
                        tenseContent.append("&nbsp;&nbsp;过去时：");
                        StringBuilder pastLineTemp = new StringBuilder();
                        for (int i = 0; i < past.length(); i++) {
                            pastLineTemp.append(past.optString(i,""));
                            pastLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(pastLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray done = tense.optJSONArray("done");
                    if (done != null) {
                        tenseContent.append("&nbsp;&nbsp;完成时：");
                        StringBuilder doneLineTemp = new StringBuilder();
                        for (int i = 0; i < done.length(); i++) {
                            doneLineTemp.append(done.optString(i,""));
                            doneLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(doneLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray er = tense.optJSONArray("er");
                    if (er != null) {
                        tenseContent.append("&nbsp;&nbsp;比较级：");
                        StringBuilder erLineTemp = new StringBuilder();
                        for (int i = 0; i < er.length(); i++) {
                            erLineTemp.append(er.optString(i,""));
                            erLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(erLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    JSONArray est = tense.optJSONArray("est");
                    if (est != null) {
                        tenseContent.append("&nbsp;&nbsp;最高级：");
                        StringBuilder estLineTemp = new StringBuilder();
                        for (int i = 0; i < est.length(); i++) {
                            estLineTemp.append(est.optString(i,""));
                            estLineTemp.append("/");
                        }
                        tenseContent.append(AppUtils.cutSuffix(estLineTemp,1,0));
                        tenseContent.append("<br>");
                    }
                    ResultSection newSection = new ResultSection("【词形变化】", true);
                    newSection.category = 1;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(tenseContent.toString());
                }
                // The synonyms are joined with "/" into one plain line in a section of their own
                // (category 2).
                if (synonyms != null && synonyms.length() > 0) {
                    StringBuilder MeanContent = new StringBuilder();
                    for (int i = 0; i < synonyms.length(); i++) {
                        MeanContent.append(synonyms.optString(i,""));
                        MeanContent.append("/");
                    }
                    ResultSection newSection = new ResultSection("【近义词】", false);
                    newSection.category = 2;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection);
                    newSection.addLine(MeanContent.toString());
                }
            } else {
                // Any other type means no entry: only the header shows, with an apology after the
                // word.
                MainApp.currentBook.dictionaryRef.summary = queryWord + "  抱歉，没有查到这个单词。";
            }
            showResult(MainApp.currentBook.dictionaryRef);
        } else if (tag == 72) {
            if (MainApp.currentBook.dictionaryRef == null) return;
            String info = queryWord;
            if (status.equals("OK")) {
                MainApp.currentBook.isEnabled = true;
                info = "添加" + "单词“" + info + "”成功。";
            } else {
                info = "未能正确" + "添加" + "单词“" + info + "，请稍后再试。";
            }
            Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the whole result area from the given result. It is called again whenever a late
     * callback adds sections, so it must fully replace what was shown before.
     */
    public final void showResult(WordResult result) {
        queryWord = result.headword;
        wordInput.setText(queryWord);
        wordText.setText(result.summary);

        // The add button is only offered for results that carry a server word id.
        if (result.wordId > 0){addWordButton.setVisibility(View.VISIBLE);}else{addWordButton.setVisibility(View.GONE);}

        // The media frame shows when either a video or an image file is named; its two children
        // are shown or hidden separately below.
        if (result.videoFile.length() > 0 || result.imageFile.length() > 0) {
            videoContainer.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
        }

        String fileName = "";
        File target = null;
        boolean downloadNeeded = false;
        // A named audio file is looked for under audioDir. A missing or zero-length file is
        // downloaded only when audioUrl has more than three characters and the path stays inside
        // audioDir.
        if (result.ukAudioFile.length() > 0) {
            fileName = audioDir + result.ukAudioFile;
            final String audioFile = fileName;
            target = new File(fileName);
            downloadNeeded = !(target.exists() && target.isFile() && target.length() > 0);
            if (downloadNeeded) {
                if (result.audioUrl.length() > 3 && isInAudioDir(fileName)) {
                    new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                        @Override
                        public void onDownloadFinished(String targetFile) {
                            // The download reports the path it wrote to. Anything other than the
                            // requested path is shown as an error, and only a match gets the audio
                            // icon.
                            if (!targetFile.equals(audioFile)) {
                                Toast.makeText(activity, "Download error: "+targetFile, Toast.LENGTH_LONG).show();
                            }else{
                                showAudioButton(audioFile);}}
                        @Override
                        public void onDownloadProgress(Integer... progress) {}
                    }).executeOnExecutor(ApiRequestTask.cachedExecutor, result.audioUrl, fileName);
                }
            } else {
                showAudioButton(fileName);
            }
        } else {
            // Without a local file, an audioUrl of more than three characters is played by
            // streaming; otherwise the icon and click handler are removed, so a stale one from the
            // last word does not remain.
            if (result.audioUrl.length() <= 3) {
                wordText.setCompoundDrawables(null, null, null, null);
                wordText.setOnClickListener(null);
            } else {
                showAudioButton(result.audioUrl);
            }
        }
        // The image is shown at once. It is loaded from the cached file when one exists with data;
        // otherwise BitmapLoadTask fetches imageUrl into that path and sets the bitmap when it
        // finishes.
        if (result.imageFile.length() > 0) {
            target = new File(audioDir + result.imageFile);
            downloadNeeded = !(target.exists() && target.isFile() && target.length() > 0);
            wordImage.setVisibility(View.VISIBLE);
            if (downloadNeeded) {
                if (isInAudioDir(audioDir + result.imageFile))
                new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ApiRequestTask.cachedExecutor, result.imageUrl,audioDir + result.imageFile);
            } else {
                wordImage.setImageBitmap(BitmapFactory.decodeFile(audioDir + result.imageFile));
            }
        } else {
            wordImage.setVisibility(View.GONE);
        }

        // No video is prepared while MainApp.skipAd is set, and the file name must be longer than
        // two characters.
        if ( !MainApp.skipAd && (result.videoFile != null) && (result.videoFile.length() > 2)) {
            // Cached videos are named per book, for example videoCacheDir + "2_cat.mp4" for book
            // 2. A missing file is fetched through the proxy with "&filename=" and the name
            // appended to the URL.
            fileName = MainApp.videoCacheDir + MainApp.currentBook.currentBookIndex + "_" + result.videoFile;
            target = new File(fileName);
            downloadNeeded = !(target.exists() && target.isFile() && target.length() > 0);
            if (downloadNeeded) {
                String url=result.videoUrl;
                String name=result.videoFile;
                if(!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(name)) {
                    String proxyUrl = MainApp.getProxy().getProxyUrl(url + "&filename=" + name);
                    videoView.setVideoPath(proxyUrl);
                    // Only the path is set here; playback waits for the play button.
                    playVideoButton.setVisibility(View.VISIBLE);
                }
            } else {
                videoView.setVideoPath(fileName);
                playVideoButton.setVisibility(View.VISIBLE);
            }
        } else {
            playVideoButton.setVisibility(View.GONE);
        }

        // Every child of the container is a LinearLayout created below, so the cast holds; each
        // box is emptied before the container itself is cleared.
        for (int i = 0; i < definitionContainer.getChildCount(); i++) {
            LinearLayout section = (LinearLayout) definitionContainer.getChildAt(i);
            if (section != null) {
                section.removeAllViews();
            }
        }
        definitionContainer.removeAllViews();

        // A new box starts whenever a section's category differs from the previous section's.
        // Grouping is therefore by runs: categories 0,0,3,3,5 give three boxes, while 0,3,0 also
        // gives three because the two 0s are not adjacent.
        LinearLayout sectionShow = null;
        int lastCategory = -1;

        for (int j = 0; j < result.sections.size(); j++) {
            ResultSection section = result.sections.get(j);
            if (lastCategory != section.category){
                sectionShow = new LinearLayout(activity);
                sectionShow.setOrientation(LinearLayout.VERTICAL);
                sectionShow.setBackgroundResource(R.drawable.shape_item_view);
                sectionShow.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                sectionParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                sectionShow.setLayoutParams(sectionParams);
                definitionContainer.addView(sectionShow);
            }
            lastCategory = section.category;

            // If the first section had category -1 it would match the starting value and find no
            // box; such a section is skipped.
            if(sectionShow==null)continue;

            TextView titleText = new TextView(activity);
            titleText.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, 0);
            titleText.setTextColor(Color.BLACK);
            titleText.setText(section.title);
            sectionShow.addView(titleText);

            // The most recent text line of this section; an audio marker line attaches its sound
            // to this view.
            TextView lastAudioView = null;

            for (int i = 0; i < section.lines.size(); i++) {
                String line = section.lines.get(i).trim();
                if (line.equals("")) continue;
                // A marker is "##file" or "##file##url". "##a.mp3##u" gives file "a.mp3" and
                // source "u". For the example case with no audio, the marker is "####"; its inner
                // "##" sits at index 0, so the file becomes "##" with no source and nothing is
                // attached.
                if (line.length() > 2 && line.startsWith("##")) {
                    if (lastAudioView != null) {
                        fileName = line.substring(2);
                        String sourceText = "";
                        int slIndex = fileName.indexOf("##");
                        if (slIndex > 0) {
                            sourceText = fileName.substring(slIndex + 2);
                            fileName = fileName.substring(0, slIndex);
                        }
                        final String localFile = audioDir + fileName;
                        target = new File(localFile);
                        downloadNeeded = !(target.exists() && target.isFile() && target.length() > 0);
                        // A missing file is downloaded only when the marker carries a source URL
                        // and the path resolves inside audioDir. A bare "##file" marker is
                        // attached only once that file already exists.
                        if (downloadNeeded) {
                            if (sourceText.length() > 0 && isInAudioDir(localFile)) {
                                // The view is captured in a final local, because lastAudioView
                                // moves on to later lines before the download finishes.
                                final TextView audioView = lastAudioView;
                                new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                                    @Override
                                    public void onDownloadFinished(String targetFile) {
                                        if (!targetFile.equals(localFile)) {
                                            Toast.makeText(activity, "Download error: "+targetFile, Toast.LENGTH_LONG).show();
                                        }else{
                                            showAudioView(localFile, audioView);
                                        }
                                    }
                                    @Override
                                    public void onDownloadProgress(Integer... progress) {}
                                }).executeOnExecutor(ApiRequestTask.cachedExecutor, sourceText, localFile);
                            }
                        } else {
                            showAudioView(localFile, lastAudioView);
                        }
                    }
                    // Marker lines are never displayed, and a marker with no text line before it
                    // in the section is ignored.
                    continue;
                }
                // Underlined terms get an orange-red font colour; it takes effect in sections
                // rendered with Html.fromHtml.
                line = line.replace("<u>", "<u><font color=\"#F96037\">");
                line = line.replace("</u>", "</font></u>");

                lastAudioView = new TextView(activity);
                lastAudioView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                lastAudioView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                if (section.isHtml) {
                    lastAudioView.setText(Html.fromHtml(line));
                } else {
                    lastAudioView.setText(line);
                }
                sectionShow.addView(lastAudioView);
            }
        }
        // The result area starts hidden in onViewCreated and is revealed by the first render.
        resultScroll.setVisibility(View.VISIBLE);

        // Posted so it runs after layout, when the parent's width is known. Available width is the
        // parent's width minus both views' horizontal padding.
        wordText.post(new Runnable() {
            @Override
            public void run() {
                float titleTextSize = wordText.getTextSize();
                float relativeLayoutW = ((LinearLayout)wordText.getParent()).getWidth()-((LinearLayout)wordText.getParent()).getPaddingLeft()-((LinearLayout)wordText.getParent()).getPaddingRight()-wordText.getPaddingLeft()-wordText.getPaddingRight()-0;
                float textW;
                // Each pass sets size s, lowers it by 2 and measures the text at s. Starting at
                // 40px with room for 300px: if the text measures 360 at 40, the loop sets 38 and
                // measures again. It stops at the first size that fits, or once the next size
                // would be 2px or less.
                do {
                    wordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                    titleTextSize -= 2;
                    textW = wordText.getPaint().measureText(wordText.getText().toString());
                } while (titleTextSize > 2 && textW > relativeLayoutW);
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A path is accepted
     * only strictly below audioDir plus a separator: "audio/../a.mp3" and a sibling "audio2/x" are
     * both rejected. An IOException counts as outside.
     */
    private boolean isInAudioDir(String path) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts a 16dp animated icon left of the header and stores the file path or URL in the view's
     * tag, where AudioClickListener reads it back.
     */
    public final void showAudioButton(String fileName) {
        Drawable Drawableleft = getResources().getDrawable(R.drawable.animation_playaudio);
        Drawableleft.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
        wordText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
        wordText.setCompoundDrawables(Drawableleft, null, null, null);
        wordText.setTag(fileName);
        wordText.setOnClickListener(audioClickListener);
        // Plays once right after a new query; the flag is cleared so later redraws of the same
        // result stay silent.
        if (autoPlayAudio) {
            audioClickListener.onClick(wordText);
            autoPlayAudio=false;
        }
    }

    /**
     * Same as the header icon but 14dp with no padding, for example lines; it never plays by
     * itself.
     */
    public final void showAudioView(String fileName, TextView view) {
        Drawable Drawableleft = getResources().getDrawable(R.drawable.animation_playaudio);
        Drawableleft.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp14), getResources().getDimensionPixelSize(R.dimen.App_size_dp14));
        view.setCompoundDrawablePadding(0);
        view.setCompoundDrawables(Drawableleft, null, null, null);
        view.setTag(fileName);
        view.setOnClickListener(audioClickListener);
    }

    /**
     * After this, mediaPlayer is null; the query click and AudioClickListener both check for null
     * before using it.
     */
    @Override
    public void releasePlayer() {
        lifecycleCalled = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // TTS请求（语音合成）
    public static void startDownload(Dictionary dic,String url, String token, String fileName, String sourceText){
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(token))return;
        SpeechSynthesisTask task=new SpeechSynthesisTask(new DictionaryHolder(dic));
        task.executeOnExecutor(ApiRequestTask.cachedExecutor, url, token, fileName, sourceText);
    }

    // 例句请求回调
    public class ExampleCallback implements HttpRequestTask.Listener{
        public final int sectionIndex;
        public ExampleCallback(int index){sectionIndex=index;}
        @Override public void onStart(URL url) {}
        @Override public void onProgress(URL url, int progress, int splits) {}
        @Override
        public void onComplete(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            // Counted before any early return, so a dropped or empty response still moves the
            // count toward expectedExampleRequests.
            completedRequests++;
            if(paused)return;
            if (MainApp.currentBook.dictionaryRef == null) return;
            if (response == null || TextUtils.isEmpty(response.content)) {
                Toast.makeText(activity,"没有例句。",Toast.LENGTH_LONG).show(); return;}
            JSONArray array;
            try {array = new JSONArray(response.content); } catch (JSONException e) {
                Toast.makeText(activity,"解析数据错误。", Toast.LENGTH_LONG).show(); return;}
            // The examples come as a JSON array whose first object holds an "examples" list; a
            // missing or empty list adds nothing.
            JSONArray examples = array.optJSONObject(0).optJSONArray("examples");
            if (examples == null) return;
            int count = examples.length();
            if (count <= 0) return;
            ResultSection section = new ResultSection("【例句】", true);
            section.category=sectionIndex;
            // At most five examples are kept. Each sentence is prefix + underlined term + suffix,
            // so "I ", "run", " fast" gives "I <u>run</u> fast".
            int resultCount = Math.min(count, 5);
            for (int j = 0; j < resultCount; j++) {
                JSONObject example = examples.optJSONObject(j);
                String sps = example.optString("sourcePrefix");
                String spt = example.optString("sourceTerm");
                String sss = example.optString("sourceSuffix");
                String tps = example.optString("targetPrefix");
                String tpt = example.optString("targetTerm");
                String tss = example.optString("targetSuffix");
                String ttsfile= CommonUtils.randomAlphaNumeric(8)+".mp3";
                String sFormatted = sps+ "<u>" + spt + "</u>" + sss;
                String tFormatted = tps + "<u>" + tpt + "</u>" + tss;
                section.addLine(sFormatted);
                // Only the first example gets synthesized audio, and always for its English
                // sentence: after the source line for English queries and after the target line
                // for Chinese ones, so the marker follows that line.
                if(j==0&&!isChinese) {
                    section.addLine("##"+ttsfile);
                    Dictionary.startDownload(Dictionary.this,audioEndpoint,audioToken,audioDir + ttsfile,AppUtils.concatThree(sps,spt,sss));
                }
                section.addLine(tFormatted);
                if(j==0&&isChinese) {
                    section.addLine("##"+ttsfile);
                    Dictionary.startDownload(Dictionary.this,audioEndpoint,audioToken,audioDir + ttsfile,AppUtils.concatThree(tps,tpt,tss));
                }
            }
            // Inserts after the first section with the same category. With categories [0,0,1] and
            // sectionIndex 0, insertPos is 0; oldSize drops to 2, and since 0 < 2 the examples go
            // to index 1. For sectionIndex 1, insertPos 2 is not below 2, so they are appended, as
            // they are when no category matches.
            int oldSize = MainApp.currentBook.dictionaryRef.sections.size();
            int insertPos = oldSize;
            for (int j = 0; j < oldSize; j++) {
                ResultSection sec = MainApp.currentBook.dictionaryRef.sections.get(j);
                if(sectionIndex==sec.category){insertPos=j;break;}
            }
            oldSize--;
            if (insertPos < oldSize) {
                MainApp.currentBook.dictionaryRef.sections.add(insertPos+1, section);
            } else {MainApp.currentBook.dictionaryRef.sections.add(section);}
            // Redraws only when the count of finished requests reaches the expected number;
            // earlier arrivals just add their section.
            if (completedRequests >= expectedExampleRequests) {
                showResult(MainApp.currentBook.dictionaryRef);
            }
        }
        @Override public void onError2(String message) {}
    }
    // 词典查询回调
    public class TranslationCallback implements HttpRequestTask.Listener{
        @Override public void onStart(URL url) {}
        @Override public void onProgress(URL url, int progress, int splits) {}
        @Override
        public void onComplete(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            if(paused)return;
            if (MainApp.currentBook.dictionaryRef == null) {
                MainApp.currentBook.dictionaryRef = new WordResult();
            } else {
                MainApp.currentBook.dictionaryRef.clear();
            }
            MainApp.currentBook.dictionaryRef.headword = queryWord;
            // An empty response, like an empty translation list below, falls back to translateWord
            // with tag 104, using "zh" for Chinese queries and "en" for others.
            if (response==null||TextUtils.isEmpty(response.content)) {
                if(isChinese){new ApiRequestTask(activity).translateWord(String.valueOf(104), queryWord, "zh");}
                else{new ApiRequestTask(activity).translateWord(String.valueOf(104), queryWord, "en");}
                return;
            }
            JSONArray array;
            // A body that is not a JSON array is shown as an error message in the header.
            try {array = new JSONArray(response.content);} catch (JSONException e) {
                MainApp.currentBook.dictionaryRef.summary="解析数据错误，请重试。";
                showResult(MainApp.currentBook.dictionaryRef); return;
            }
            JSONObject object = array.optJSONObject(0);
            // The normalized source is used to match back-translations; the display form becomes
            // the header. Both default to the query.
            String usedWord=object.optString("normalizedSource", queryWord);
            String displayWord = object.optString("displaySource", queryWord);
            MainApp.currentBook.dictionaryRef.summary = displayWord;
            // For English queries the headword's speech is synthesized into a random
            // eight-character .mp3 name, stored as the result's audio file.
            if(!isChinese){
                String ttsfile=CommonUtils.randomAlphaNumeric(8)+".mp3";
                MainApp.currentBook.dictionaryRef.ukAudioFile=ttsfile;
                Dictionary.startDownload(Dictionary.this,audioEndpoint,audioToken,audioDir + ttsfile,displayWord);
            }
            JSONArray translations = object.optJSONArray("translations");
            if (translations == null || translations.length() <= 0) {
                if (isChinese) {
                    new ApiRequestTask(activity).translateWord(String.valueOf(104), queryWord, "zh");
                } else {
                    new ApiRequestTask(activity).translateWord(String.valueOf(104), queryWord, "en");
                }
                return;
            }
            int meanSize = translations.length();
            // 添加释义（原始词到翻译词）
            for (int i = 0; i < meanSize; i++) {
                JSONObject transJector = translations.optJSONObject(i);
                String translation = transJector.optString("normalizedTarget");
                String displayTarget = transJector.optString("displayTarget");
                String prefix = "";
                String posTag = transJector.optString("posTag");
                // Known part-of-speech tags get a short prefix such as "n. "; any other tag gives
                // no prefix.
                switch (posTag) {
                    case "NOUN":prefix = "n. ";break;
                    case "VERB":prefix = "v. ";break;
                    case "MODAL":prefix = "modal v. ";break;
                    case "ADJ":prefix = "adj. ";break;
                    case "ADV":prefix = "adv. ";break;
                    case "CONJ":prefix = "conj. ";break;
                    case "DET":prefix = "det. ";break;
                    case "PRON":prefix = "pron. ";break;
                    case "PREP":prefix = "prep. ";break;
                }
                ResultSection newSection = new ResultSection("【释义】", false);
                newSection.category = i;
                MainApp.currentBook.dictionaryRef.sections.add(newSection);
                newSection.addLine(prefix + displayTarget);
                // For Chinese queries each English translation gets its own synthesized audio,
                // attached through a marker line after it.
                if (isChinese) {
                    String ttsfile=CommonUtils.randomAlphaNumeric(8)+".mp3";
                    newSection.addLine("##"+ttsfile);
                    Dictionary.startDownload(Dictionary.this,audioEndpoint,audioToken,audioDir + ttsfile,displayTarget);
                }
                //翻译回原始词（近义词）
                StringBuilder refTrans = new StringBuilder();
                JSONArray back = transJector.optJSONArray("backTranslations");
                if(back==null)continue;
                // Both counters are reset for each translation that has back-translations, before
                // its example requests are counted.
                expectedExampleRequests = 0;
                completedRequests = 0;
                int backSize = back.length();
                // 回译词与原词相同时请求例句
                for (int j = 0; j < backSize; j++) {
                    JSONObject backTransJector = back.optJSONObject(j);
                    String backWord = backTransJector.optString("normalizedText");
                    // A back-translation equal to the normalized source asks for examples of that
                    // word pair; every other back-translation is listed as a synonym ending in
                    // ";".
                    if (usedWord.equals(backWord)) {
                        String requestUrl;
                        if (isChinese) {
                            requestUrl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=zh-Hans&to=en";
                        } else {
                            requestUrl = "https://api.cognitive.microsofttranslator.com/dictionary/examples?api-version=3.0&from=en&to=zh-Hans";
                        }
                        HashMap<String, String> requestHeaders = AppUtils.createMapOfPairs("Content-Encoding", "gzip","Content-Type", "application/json");
                        requestHeaders.put("Ocp-Apim-Subscription-Key",subscriptionKey);
                        requestHeaders.put("Ocp-Apim-Subscription-Region",subscriptionRegion);

                        JSONArray targetArray = new JSONArray();
                        JSONObject item = new JSONObject();
                        try {
                            item.put("Text",backWord);
                            item.put("Translation", translation);
                        } catch (JSONException e) { e.printStackTrace(); }
                        targetArray.put(item);

                        String requestBody=targetArray.toString();
                        // Runs through execute() on the task's default executor rather than
                        // cachedExecutor, and the count is raised only after the task has started.
                        new HttpRequestTask(requestUrl,4,requestHeaders,requestBody,new ExampleCallback(i)).execute();
                        expectedExampleRequests++;
                    } else {refTrans.append(backTransJector.optString("displayText")).append(";");}
                }
                if(refTrans.toString().trim().length()>0) {
                    ResultSection newSection2 = new ResultSection("【近义词】", false);
                    newSection2.category = i;
                    MainApp.currentBook.dictionaryRef.sections.add(newSection2);
                    newSection2.addLine(refTrans.toString());
                }
            }
            // Draws right away; example callbacks insert their sections and redraw later.
            showResult(MainApp.currentBook.dictionaryRef);
        }
        @Override public void onError2(String message) {}
    }

    /**
     * One titled block of display lines. category decides which sections showResult groups into
     * one box, and isHtml decides whether lines go through Html.fromHtml.
     */
    public static class ResultSection {
        public int category;
        public String title;
        public boolean isHtml;
        public ArrayList<String> lines;

        public ResultSection(String title,boolean html) {
            this.title = title;
            isHtml = html;
            lines = new ArrayList<>();
        }
        /**
         * Lines are stored trimmed and blank ones are dropped, so "  a " is kept as "a" and "  "
         * is ignored.
         */
        public void addLine(String lineContent) {
            if (lineContent.trim().length() > 0) lines.add(lineContent.trim());
        }
    }

    /**
     * Holds everything showResult draws for one word. Every string starts as "" rather than null,
     * so showResult can call length() on them directly.
     */
    public static class WordResult {
        public int wordId;
        public String headword;
        public String summary;
        public String ukAudioFile;
        public String audioUrl;
        public String imageFile;
        public String imageUrl;
        public String videoFile;
        public String videoUrl;
        public ArrayList<ResultSection> sections;

        public WordResult() {
            wordId=0;
            headword = "";
            summary = "";
            ukAudioFile = "";
            audioUrl = "";
            imageFile = "";
            imageUrl = "";
            videoFile = "";
            videoUrl = "";
            sections = new ArrayList<>();
        }
        /**
         * Resets to the constructor's values but keeps the same list, so references to this object
         * elsewhere stay valid; trimToSize releases the spare capacity.
         */
        public void clear() {
            wordId=0;
            headword = "";
            summary = "";
            ukAudioFile = "";
            audioUrl = "";
            imageFile = "";
            imageUrl = "";
            videoFile = "";
            videoUrl = "";
            sections.clear();
            sections.trimToSize();
        }
    }

    /**
     * Plays the path or URL stored in the clicked view's tag through the shared player, animating
     * that view's icon while it plays.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String filePath = (String) v.getTag();
            final TextView textView = (TextView) v;
            if (mediaPlayer == null) return;
            // Stops any sound already playing and puts its icon back to the first frame before
            // starting the new one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (currentAnimation != null) {
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                }
            }
            // The left compound drawable is cast to AnimationDrawable; showAudioButton and
            // showAudioView set it from the animation_playaudio resource.
            currentAnimation = (AnimationDrawable) textView.getCompoundDrawables()[0];
            if (currentAnimation != null)currentAnimation.start();
            // Reset is required before setDataSource, because the player may still hold the
            // previous source.
            mediaPlayer.reset();
            try {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if(paused)return;
                        if(currentAnimation!=null){
                            currentAnimation.selectDrawable(0);
                            currentAnimation.stop();
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if(paused)return false;
                        if(currentAnimation!=null){
                            currentAnimation.selectDrawable(0);
                            currentAnimation.stop();
                        }
                        mediaPlayer.reset();
                        return false;
                    }
                });
                mediaPlayer.setDataSource(filePath);
                // prepare() is synchronous, so start() runs only after the source is ready. If
                // loading throws an IOException, the icon and player are reset below.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                if(currentAnimation!=null){
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                }
                mediaPlayer.reset();
            }
        }
    }
}
