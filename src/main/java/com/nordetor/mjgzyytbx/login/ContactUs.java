/*
 * Shows a contact page with three collapsible sections: a WeChat code with a QR image, a service
 * code, and a report text. Opening the view sends one contact-info request, and each section's tap
 * may send its own request. Every reply comes back through onAudioChunk, which picks its branch by
 * requestType; that number matches the funcid sent (98, 68 or 109). The view fields are shared
 * between the click listeners and these replies. The QR bitmap is built on the first reply and
 * cached as a file for later visits, and tapping it shares a webpage link through the WeChat SDK.
 */
package com.nordetor.mjgzyytbx.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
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

import app.util.CommonUtils;
import app.media.ApiRequestTask;
import app.phonetic.fragment.PhoneticFragment;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

public class ContactUs extends PhoneticFragment {

    public LinearLayout wxLayout;
    /**
     * These views are fields, not locals, because the reply handlers in onAudioChunk update them
     * after onViewCreated has returned.
     */
    public ImageView serviceArrow,contactArrow,reportArrow,wxCodeImage;
    public TextView wxCodeText, serviceText,reportText, emailText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = "ContactUs";
        return inflater.inflate(R.layout.fragment_contactus, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.selectBookHint, "联系我们");

        LinearLayout llContactus = rootView.findViewById(R.id.llContactus);
        contactArrow = rootView.findViewById(R.id.ivContactArrow);
        wxLayout = rootView.findViewById(R.id.llWX);
        wxCodeImage = rootView.findViewById(R.id.ivWXCode);
        wxCodeText = rootView.findViewById(R.id.tvWXCode);
        LinearLayout llService = rootView.findViewById(R.id.llService);
        serviceArrow = rootView.findViewById(R.id.ivServiceArrow);
        serviceText = rootView.findViewById(R.id.tvService);
        LinearLayout llReport = rootView.findViewById(R.id.llReport);
        reportArrow = rootView.findViewById(R.id.ivReportArrow);
        reportText = rootView.findViewById(R.id.tvReport);
        emailText = rootView.findViewById(R.id.tvEmail);

        LinearLayout llWXService = rootView.findViewById(R.id.llWXService);
        // When skipAd is set, the whole WeChat service row is hidden. Its views are still looked
        // up and filled by the replies.
        if ( MainApp.skipAd) {
            llWXService.setVisibility(View.GONE);
        }

        // All sections start collapsed. The report text gets a scrolling movement method so long
        // HTML can scroll inside its own view.
        reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
        reportText.setVisibility(View.GONE);
        wxLayout.setVisibility(View.GONE);
        // Tag 0: service code hidden, 1: service code shown
        serviceText.setTag(0);


        ApiRequestTask task = new ApiRequestTask(activity);
        // Funcid 98 is the number that onAudioChunk later matches to fill the WeChat code, QR
        // image and email.
        AppUtils.submitTwoEntries("funcid",String.valueOf(98), "servtype", "1", task);
        task.requestType = 1;
        task.url = "https://app.study.example/v3/Ufiles/getqcode";
        // Running on the shared cachedExecutor lets this request overlap with requests from the
        // section taps.
        task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);

        llContactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This section only toggles visibility. Its content comes from the request sent on
                // entry.
                if (wxLayout.getVisibility() == View.VISIBLE) {
                    wxLayout.setVisibility(View.GONE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    wxLayout.setVisibility(View.VISIBLE);
                    contactArrow.setImageResource(R.drawable.ic_arrow_up);

                }

            }
        });

        llService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tag 0 means the code is masked or not yet fetched, so a tap asks the server for
                // one. Tag 1 means it is shown, so a tap masks it again.
                if ( ((Integer) serviceText.getTag()) == 0 ) {

                    ApiRequestTask task = new ApiRequestTask(activity);
                    HashMap<String, String> params = AppUtils.createMapOfPairs("funcid", String.valueOf(68), "marketid", "E");
                    params.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
                    params.put("versdk", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("mobileinfo", CommonUtils.getDeviceInfo());
                    params.put("deviceid", MainApp.deviceId);
                    // nextInt(899999) yields 0 to 899998, so adding 100000 gives a six-digit
                    // number from 100000 to 999998.
                    params.put("servcode", String.valueOf(new Random().nextInt(899999) + 100000));
                    params.put("innerversion", "10000100");
                    task.addSignedParams(params);
                    task.requestType = 1;
                    task.url = "https://app.study.example/v3/Serve/servicecode";
                    task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);
                } else {
                    // Masking resets the tag to 0, so the next tap fetches a fresh code rather
                    // than reusing the old one.
                    serviceText.setText("******");
                    serviceText.setTag(0);
                    serviceArrow.setImageResource(R.drawable.ic_arrow_down);
                }
            }
        });

        llReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing only hides the report. Expanding always fetches it again as file 109,
                // and the 109 branch of onAudioChunk is what makes it visible.
                if (reportText.getVisibility() == View.VISIBLE) {
                    reportText.setVisibility(View.GONE);
                    reportArrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    ApiRequestTask task = new ApiRequestTask(activity);
                    task.fetchHtmlFile("109",getString(R.string.report_file));
                }
            }
        });
    }

    @Override
    public void onAudioChunk(int requestType, String engineId, JSONArray chineseAudio, String dataType, byte[] audio) {

        // The reply is read by position: 0 is the WeChat code, 1 the QR file name, 2 the text to
        // encode, and 5 the email. optString returns "" for any position the array lacks.
        if ( requestType == 98) {
            String wxCode = chineseAudio.optString(0,"");
            String qrFileName = chineseAudio.optString(1,"");
            String qrText = chineseAudio.optString(2,"");
            String extraKey = chineseAudio.optString(3,"");
            String cofDir = chineseAudio.optString(4,"");
            String email = chineseAudio.optString(5,"");


            wxCodeText.setText(wxCode);
            emailText.setText(email);

            // Generate the QR code once and cache it as a file; later reuse the cached file
            Bitmap icon = null;
            // The server supplies the file name, so a new name in a later reply produces a new
            // cached image.
            String qrFile = MainApp.filesDir + "/" + qrFileName;
            File targetFile = new File(qrFile);
            if ( !targetFile.exists() ) {
                try {
                    // The file is created before drawing. If generation or compression fails, it
                    // is deleted so that a later reply rebuilds it instead of decoding an empty
                    // file.
                    if (targetFile.createNewFile() ) {
                        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
                        // The code is 240 by 240 pixels, black on white, with the logo passed in.
                        // "H" is the highest QR error-correction level.
                        icon = CommonUtils.createQrCodeBitmap(qrText, 240, 240,"UTF-8","H", "1", Color.BLACK, Color.WHITE, logo, 0.2F);
                        if ( icon != null) {
                            FileOutputStream fos = new FileOutputStream(targetFile);
                            // JPEG at quality 100. compress returns false if the bitmap could not
                            // be written to the stream.
                            boolean written = icon.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            if (!written) {
                                targetFile.delete();
                            }
                        } else {
                            targetFile.delete();
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure also removes the partial file so the next reply retries the
                    // generation.
                    targetFile.delete();
                    e.printStackTrace();
                }
            } else {
                // On later replies the cached file is decoded instead of being regenerated.
                icon = BitmapFactory.decodeFile(qrFile);
            }
            BitmapDrawable qrImg = new BitmapDrawable(getResources(), icon);
            wxCodeImage.setImageDrawable(qrImg);

            // The share listener is attached unless skipAd is set and the current book has no
            // bought flag (isLoading).
            if ( !MainApp.skipAd || MainApp.currentBook.isLoading)
                wxCodeImage.setOnClickListener(new WeChatShareListener());
            // A successful reply expands the WeChat section by itself, as if the header had been
            // tapped.
            contactArrow.setImageResource(R.drawable.ic_arrow_up);
            wxLayout.setVisibility(View.VISIBLE);
        } else if ( requestType == 68 ) {
            int serviceCode = chineseAudio.optInt(0, -1);
            // A missing value defaults to -1, and any code of zero or below is ignored. The tag
            // stays 0, so the next tap asks again.
            if (serviceCode <= 0) {
                return;
            }
            serviceText.setText(String.valueOf(serviceCode));
            // Tag 1 makes the next tap on the service header mask the code.
            serviceText.setTag(1);
            serviceArrow.setImageResource(R.drawable.ic_arrow_up);
        } else if ( requestType == 109) {
            if ( chineseAudio != null) {
                String html = chineseAudio.optString(0, "");
                reportText.setText(Html.fromHtml(html));
                reportText.setVisibility(View.VISIBLE);
                reportArrow.setImageResource(R.drawable.ic_arrow_up);
            }
        }
    }

    /**
     * Each tap builds and sends a fresh share request. Nothing is reused between taps.
     */
    public class WeChatShareListener implements View.OnClickListener {
        public WeChatShareListener() {}

        @Override
        public void onClick(View v) {
            // The API is created and registered with MainApp.sessionKey as the app id before any
            // request is sent.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, MainApp.sessionKey, true);
            api.registerApp(MainApp.sessionKey);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://mp.weixin.qq.com/mp/appmsgalbum?__biz=YOUR_BIZ_ID&action=getalbum&album_id=YOUR_ALBUM_ID";

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "App推荐";
            // The description is the prefix followed by the app's name from resources.
            msg.description = AppUtils.startBuilder("推荐使用").append(getString(R.string.app_name)).toString();
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore);

            // The launcher icon is scaled to 96 by 96 and turned into PNG bytes to serve as the
            // share thumbnail.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(icon, 96, 96, true);
            byte[] imgBytes = CommonUtils.bitmapToPngBytes(scaledBmp, true);
            msg.thumbData = imgBytes;
            // A new state string, "Share" plus eight random characters, is stored on the shared
            // settings object for every share.
            MainApp.settings.wxState = AppUtils.startBuilder("Share").append(CommonUtils.randomAlphaNumeric(8)).toString();

            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is a timestamp-based name with a "webpage" prefix, so each
            // request gets its own id.
            req.transaction = CommonUtils.buildTimestampName("webpage");
            req.message = msg;
            // Scene 0 is the SDK's chat-session scene, so the link is sent to a chat rather than
            // posted to the timeline.
            req.scene = 0;
            api.sendReq(req);
        }
    }
}
