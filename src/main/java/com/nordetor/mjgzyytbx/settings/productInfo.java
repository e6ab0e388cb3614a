/*
 * Builds the product information screen: the current book, user ID, app version, links to the
 * license and policy texts, a book chooser, a share action and a download QR code. onViewCreated
 * looks up the views, fills in text and images, and attaches one shared ProductClickListener to
 * the clickable rows. Clicking a document row starts an ApiRequestTask fetch tagged with 101, 102
 * or 108, and onAudioChunk turns a callback carrying one of those codes into the matching dialog.
 * The QR code image is cached in a directory under MainApp.filesDir; it is generated once on a
 * background thread and read from the file on later visits.
 */
package com.nordetor.mjgzyytbx.settings;

import app.dialog.PolicyDialog;
import app.dialog.LicenseDialog;
import app.dialog.PolicyDialog2;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;
import app.util.CommonUtils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class productInfo extends PhoneticFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        text = "ProductInfo";
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    /**
     * The directory MainApp.filesDir plus "/app/", which holds the book cover image and the cached
     * QR code; it is set in onViewCreated.
     */
    public String appDir;
    /**
     * The two policy links, shown or hidden together by the llPolicy row; imgArrow points up while
     * they are shown and down while they are hidden.
     */
    public TextView tvP1, tvP2;
    public ImageView imgArrow;

    /**
     * Each branch shows the first element of tts as the dialog content, or an empty string if that
     * element is missing. A null tts, or any other code, does nothing. The codes are the ones the
     * click handler passes to fetchHtmlFile: 102 for the license, and 101 and 108 for the two
     * policy links.
     */
    @Override
    public void onAudioChunk(int xmlBackCode, String text, JSONArray tts, String response_url,  byte[] audio_chunk) {
        String tmp;
        if (xmlBackCode == 102) { // 许可协议
            if (tts != null) {
                tmp = tts.optString(0, "");
                new LicenseDialog(activity, tmp).show();
            }
        } else if (xmlBackCode == 101) { // 隐私政策
            if (tts != null) {
                tmp = tts.optString(0, "");
                new PolicyDialog2(activity, tmp).show();
            }
        } else if (xmlBackCode == 108) { // 政策
            if (tts != null) {
                tmp = tts.optString(0, "");
                new PolicyDialog(activity, tmp).show();
            }
        }
    }

    /**
     * Dispatches on the view id, because the same instance is attached to several rows; every
     * click plays the click sound first.
     */
    public class ProductClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClick();
            int itemId = view.getId();
            if (itemId == R.id.llPolicy) {
                // Collapses both links and points the arrow down when the first link is visible;
                // otherwise it expands both links and points the arrow up.
                if (tvP1.getVisibility() == View.VISIBLE && tvP1.getVisibility() == View.VISIBLE) {
                    tvP1.setVisibility(View.GONE);
                    tvP2.setVisibility(View.GONE);
                    imgArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    imgArrow.setImageResource(R.drawable.ic_arrow_up);
                    tvP1.setVisibility(View.VISIBLE);
                    tvP2.setVisibility(View.VISIBLE);
                }
            }
            else if (itemId == R.id.llLicense) {
                // The code 102 matches the license branch of onAudioChunk.
                new ApiRequestTask(activity).fetchHtmlFile(String.valueOf(102), getString(R.string.license_file));
            }
            else if (itemId == R.id.llProduct) { // 选择课本
                // Navigation to book selection is skipped when currentBookIndex is 137. That is
                // the same case in which onViewCreated hides the chooser icon and attaches no
                // listener to this row.
                if (MainApp.currentBook.currentBookIndex != 137)
                    activity.navController.navigate(R.id.id_selectBook,
                            null,  null);
            }
            else if (itemId == R.id.llRecommend) {

                // Registers with the WeChat open SDK, using MainApp.sessionKey as the app id. It
                // then sends a webpage message that uses the app name plus a suffix as both title
                // and description.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.sessionKey, true);
                api.registerApp(MainApp.sessionKey);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://mp.weixin.qq.com/mp/appmsgalbum?__biz=YOUR_BIZ_ID&action=getalbum&album_id=YOUR_ALBUM_ID";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.app_name) + "App下载链接";
                msg.description = msg.title;
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);
                // The thumbnail is the launcher icon scaled to 96 by 96 pixels and then converted
                // to PNG bytes.
                msg.thumbData = CommonUtils.bitmapToPngBytes(Bitmap.createScaledBitmap(thumb, 96, 96, true),true);
                // Records a fresh state token in the shared settings before the request is sent:
                // "Share" followed by eight random alphanumeric characters.
                MainApp.settings.wxState = AppUtils.startBuilder("Share").append(CommonUtils.randomAlphaNumeric(8)).toString();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = CommonUtils.buildTimestampName("webpage");
                req.message = msg;
                req.scene = 0;
                api.sendReq(req);
            }
            else if (itemId == R.id.tvPolicy_1) {
                new ApiRequestTask(activity).fetchHtmlFile(String.valueOf(101), getString(R.string.policy_file));
            }
            else if (itemId == R.id.tvPolicy_2) {
                new ApiRequestTask(activity).fetchHtmlFile(String.valueOf(108), getString(R.string.kids_file));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.currentBook.selectBookHint,"产品信息");

        LinearLayout vProPolicy = rootView.findViewById(R.id.llPolicy);
        LinearLayout vProLicense = rootView.findViewById(R.id.llLicense);
        LinearLayout vProVendor = rootView.findViewById(R.id.llProduct);
        LinearLayout vProVip = rootView.findViewById(R.id.llRecommend);
        TextView tvAppVersion = rootView.findViewById(R.id.tvVersion);
        tvP1 = rootView.findViewById(R.id.tvPolicy_1);
        tvP2 = rootView.findViewById(R.id.tvPolicy_2);
        imgArrow = rootView.findViewById(R.id.ivPolicyArrow);

        // The directory is created on first use. If mkdirs fails, the method returns here, leaving
        // the version, book, user and QR views unset and attaching no click listeners.
        appDir = AppUtils.appendTwoStrings(new StringBuilder(), MainApp.filesDir, "/app/");
        File file = new File(appDir);
        if (!file.exists()) {
            boolean ret = file.mkdirs();
            if (!ret)
                return;
        }

        tvAppVersion.setText("版本：1.0.1(10000100)");

        // The cover file name is read from currentBook.emptyText inside appDir. decodeFile returns
        // null for a missing or unreadable file, which leaves the ImageView empty.
        Bitmap bitmap = BitmapFactory.decodeFile(appDir + MainApp.currentBook.emptyText);
        ((ImageView) rootView.findViewById(R.id.ivBook)).setImageBitmap(bitmap);
        String name = "当前课本：" + MainApp.currentBook.selectBookHint + " " + MainApp.currentBook.noBookSelectedHint;
        ((TextView) rootView.findViewById(R.id.tvBook)).setText(name);
        // The user line joins the user id and book index; user 42 with book 5 reads "E42-B5" after
        // the label.
        name = "用户ID：E" + MainApp.settings.userId + "-B" + MainApp.currentBook.currentBookIndex;
        ((TextView)rootView.findViewById(R.id.tvUser) ).setText(name);

        ProductClickListener listener = new ProductClickListener();
        vProPolicy.setOnClickListener(listener);
        vProLicense.setOnClickListener(listener);
        tvP1.setOnClickListener(listener);
        tvP2.setOnClickListener(listener);

        // setFlags replaces all paint flags, which is why anti-aliasing is switched back on in the
        // next line.
        tvP1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvP1.getPaint().setAntiAlias(true);//抗锯齿

        tvP2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvP2.getPaint().setAntiAlias(true);//抗锯齿

        ImageView ivVendor = rootView.findViewById(R.id.ivProduct);
        // For book index 137 the chooser icon is hidden but keeps its space (INVISIBLE), and the
        // row gets no listener, so it cannot be clicked.
        if (MainApp.currentBook.currentBookIndex == 137) {
            ivVendor.setVisibility(View.INVISIBLE);
        } else {
            ivVendor.setVisibility(View.VISIBLE);
            vProVendor.setOnClickListener(listener);
        }

        // The recommend row is hidden only when ads are skipped and the book is not bought.
        // Otherwise it is clickable.
        if (MainApp.skipAd && !MainApp.currentBook.isLoading)
            vProVip.setVisibility(View.GONE);
        else
            vProVip.setOnClickListener(listener);

        ((TextView)rootView.findViewById(R.id.tvAppname) ).setText(getString(R.string.app_name));
        ImageView imgView = rootView.findViewById(R.id.ivQRCode);
        // The QR view stays hidden until an image is ready, either from the cached file or from
        // the background thread.
        imgView.setVisibility(View.INVISIBLE);
        name =  AppUtils.appendTwoStrings(new StringBuilder(), appDir,"img_appqcode.jpg");
        File qrcodeFile = new File(name);
        // A missing file means the code has not been generated yet. Generation runs off the main
        // thread, and the result is saved as PNG for later visits.
        if (!qrcodeFile.exists()) {
            // Build the download QR code in the background and cache it as a file
            final Resources res = getResources();
            Thread thread = new Thread(){
                @Override
                public void run() {
                    try {
                        // createNewFile returns false if the file already exists by now. In that
                        // case this thread does nothing, and the image stays hidden for this view.
                        boolean mkOk = qrcodeFile.createNewFile();
                        if (mkOk) {
                            Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.logo_bar);
                            String url = "https://app.example/v3/Ufiles/wxlink?appid=com.example.app&source=com.example.app";
                            // Encodes the download URL into a 200 by 200 bitmap with logo_bar
                            // passed in, colored with colorPrimaryDark.
                            Bitmap v2Bitmap = CommonUtils.createQrCodeBitmap(url, 200, 200,
                                    "UTF-8", "H", "0",
                                    res.getColor(R.color.colorPrimaryDark), 0, logo,0.2F);
                            if (v2Bitmap != null) {
                                FileOutputStream fos = new FileOutputStream(qrcodeFile);
                                v2Bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                // Views may only be changed on the main thread, so the finished
                                // bitmap is posted to imgView to be displayed.
                                imgView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgView.setImageBitmap(v2Bitmap);
                                        imgView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // Deletes the empty file just created, so the next visit tries to
                                // generate the code again instead of loading an empty file.
                                qrcodeFile.delete();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On an I/O failure the partly written file is removed for the same
                        // reason.
                        qrcodeFile.delete();
                    }
                }
            };
            thread.start();
        } else {
            // A cached file is loaded by URI on the main thread, with no regeneration.
            imgView.setImageURI(Uri.fromFile(qrcodeFile));
            imgView.setVisibility(View.VISIBLE);
        }
    }
}
