/*
 * Drives a book purchase screen. onViewCreated requests the book's details, and onAudioChunk turns
 * each reply code into UI: price labels and a feature table (5), the order history list (7), or
 * the start of a WeChat (6, 8) or Alipay (10, 11) payment. Those codes equal the funcid values
 * sent by the detail request, the order tab and the two pay buttons. MainApp.currentBook.isLoading
 * picks between the 本书您已购买 layout and the for-sale layout in several places. Alipay results go
 * from a worker thread through PayHandler to the Alipayresult screen.
 */
package com.nordetor.mjgzyytbx.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjgzyytbx.R;
import com.nordetor.mjgzyytbx.aliapi.Alipayresult;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.qcode.Qcodepay;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;
import app.phonetic.fragment.PhoneticFragment;
import app.media.ApiRequestTask;
import app.media.BitmapLoadTask;
import app.startup.dialog.BeforeMainDialog;
import app.util.CommonUtils;

/**
 * Fragment whose views are looked up in onViewCreated, so every field below holding a view is null
 * until that method has run.
 */
public class goBuy extends PhoneticFragment {

    public TableLayout contentTable;
    public TextView bookDetail;
    public ScrollView buyScrollView;
    public ListView orderListView;
    public String originalPrice;
    public TextView oldPrice;
    public Button wxPayButton;
    public Button aliPayButton;
    public Button codePayButton;
    /**
     * Sale price as an integer in hundredths; 1990 is shown as ￥19.90 and is sent unformatted as
     * the saleprice request value and Qcodepay extra.
     */
    public int salePrice;

    /**
     * Created afresh in the code 10/11 branch and used by the payment thread to post its result
     * back.
     */
    public Handler payHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        text="GoBuy";
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    /**
     * One row of the order history, filled from one inner array of the code 7 reply; bookTitle
     * already joins the book number and title with a space.
     */
    public static class OrderItem {
        public String bookTitle;
        public String payTime;
        public String validDate;
        public String payType;
        public String faceFileName;
        public int    bookId;
        public String faceUrl;
        public String tradeNo;
    }

    /**
     * Feeds orderListView from the list built in the code 7 branch and recycles row views through
     * ViewHolder.
     */
    public static class OrderAdapter extends BaseAdapter {
        public ArrayList<OrderItem> items;
        public LayoutInflater inflater;

        public OrderAdapter(Context context, ArrayList<OrderItem> items) {
            this.items    = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override public int getCount()                  { return items.size(); }
        @Override public Object getItem(int position)    { return null; }
        @Override public long getItemId(int position)    { return position; }

        /**
         * Reuses convertView and its ViewHolder tag when given one, so findViewById runs only for
         * freshly inflated rows; the cover is then loaded from disk or fetched, and the four text
         * lines are labelled.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view   = inflater.inflate(R.layout.item_orderlist, parent, false);
                holder = new ViewHolder();
                holder.bookImage        = view.findViewById(R.id.imgBook);
                holder.bookName         = view.findViewById(R.id.tvBookname);
                holder.payDateText      = view.findViewById(R.id.tvPaydate);
                holder.validDateText    = view.findViewById(R.id.tvValiddate);
                holder.tradeNoText      = view.findViewById(R.id.tvTradeno);
                holder.payTypeText      = view.findViewById(R.id.tvUsertype);
                view.setTag(holder);
            } else {
                view   = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final OrderItem item = items.get(position);
            final String faceFilePathlocal = MainApp.filesDir+"/book"+item.bookId+"/face/"+item.faceFileName;
            holder.bookImage.setTag(faceFilePathlocal);
            File faceFile=new File(faceFilePathlocal);
            // A cover is fetched again when its file is missing, is not a regular file, or is zero
            // bytes long, so an empty leftover file does not count as cached.
            boolean downloadFaceFile=!(faceFile.exists()&&faceFile.isFile()&&faceFile.length()>0);
            if(downloadFaceFile) {
                final ViewHolder finalHolder = holder;
                BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(new BitmapLoadTask.BitmapCallback() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // The holder captured here belongs to the row view at request time; the
                        // bitmap goes to that view only if it still shows the same cover path.
                        if(faceFilePathlocal.equals(finalHolder.bookImage.getTag()))
                            finalHolder.bookImage.setImageBitmap(bitmap);
                    }
                }, true);
                // Passes the remote URL and the local target path to BitmapLoadTask on the shared
                // cached executor, so the list scroll is not blocked by the download.
                bitmapLoadTask.executeOnExecutor(ApiRequestTask.cachedExecutor,item.faceUrl,faceFilePathlocal);
            }else{
                // A cached cover is decoded synchronously on the calling thread; the tag set above
                // stays current for any later async load of the same view.
                Bitmap bmp=BitmapFactory.decodeFile(faceFilePathlocal);
                holder.bookImage.setImageBitmap(bmp);
            }
            holder.bookName.setText(item.bookTitle);
            holder.payDateText.setText(AppUtils.startBuilder("付款时间：").append(item.payTime).toString());
            holder.validDateText.setText(AppUtils.startBuilder("有效期：").append(item.validDate).toString());
            holder.tradeNoText.setText(AppUtils.startBuilder("单号：").append(item.tradeNo).toString());
            holder.payTypeText.setText(AppUtils.startBuilder("支付方式：").append(item.payType).toString());
            return view;
        }

        /**
         * Holds the six row views so a recycled row skips the lookups.
         */
        public static class ViewHolder {
            public ImageView bookImage;
            public TextView  bookName;
            public TextView  payDateText;
            public TextView  validDateText;
            public TextView  tradeNoText;
            public TextView  payTypeText;
        }
    }

    /**
     * Dispatches on errorCode; each case reads fields by position from paramsStr, so the server's
     * array order is part of the contract.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void onAudioChunk(int errorCode, String audioStr, JSONArray paramsStr, String signStr, byte[] data) {
        switch (errorCode) {
            case 5:{
                // A missing detail array leaves the screen entirely by going back to id_home, and
                // so does a zero flag in slot 0, which also shows BeforeMainDialog first.
                if(paramsStr==null){
                    Toast.makeText(activity.getApplicationContext(), "获取书本信息出错。",
                            Toast.LENGTH_LONG).show();
                    activity.navController.navigate(R.id.id_home, null, null);
                    return ;
                }
                if(paramsStr.optInt(0,0)==0){
                    new BeforeMainDialog(activity).show();
                    activity.navController.navigate(R.id.id_home, null, null);
                    return ;
                }
                // Missing price slots default to 9999, which formats as 99.99; a missing paid
                // amount defaults to -1, which the bought branch shows as ￥0.00.
                int oPrice=paramsStr.optInt(1,9999);
                salePrice=paramsStr.optInt(2,9999);
                String bdText=paramsStr.optString(3,"");
                String rtText=paramsStr.optString(4,"");
                int buyMoney=paramsStr.optInt(5,-1);
                String payTime                  = paramsStr.optString(6,"");
                String validDate                = paramsStr.optString(7,"");
                bookDetail.setText(Html.fromHtml(bdText));
                // Formats hundredths by cutting the last two digits off the decimal string: 1990
                // gives "19" and "90", so the label reads 原价：19.90.
                if(oPrice>=100){
                    originalPrice=String.valueOf(oPrice);
                    originalPrice=AppUtils.startBuilder("原价：")
                            .append(originalPrice.substring(0,originalPrice.length()-2))
                            .append(".")
                            .append(originalPrice.substring(originalPrice.length()-2))
                            .toString();
                }else{
                    // Adding 100 forces at least three digits so the last two can be cut: 5
                    // becomes "105", then "05", giving 原价：0.05.
                    originalPrice=String.valueOf(oPrice+100);
                    originalPrice=AppUtils.startBuilder("原价：0.").append(originalPrice.substring(originalPrice.length()-2)).toString();
                }
                TextView newPrice=rootView.findViewById(R.id.tvNewprice);
                String realPriceStr="";
                String[] array;
                // In the 本书您已购买 layout the sale price label is hidden and the table lists the paid
                // amount, pay time and valid date instead of the feature lines.
                if(MainApp.currentBook.isLoading) {
                    oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    oldPrice.setText("本书您已购买");
                    newPrice.setVisibility(View.INVISIBLE);
                    if(buyMoney>=100){
                        realPriceStr=String.valueOf(buyMoney);
                        realPriceStr=AppUtils.startBuilder("￥")
                                .append(realPriceStr.substring(0,realPriceStr.length()-2))
                                .append(".")
                                .append(realPriceStr.substring(realPriceStr.length()-2))
                                .toString();
                    }else if(buyMoney>=0) {
                        realPriceStr = String.valueOf(buyMoney + 100);
                        realPriceStr = AppUtils.startBuilder("￥0.").append(realPriceStr.substring(realPriceStr.length() - 2)).toString();
                    }else realPriceStr="￥0.00";
                    // This branch always yields three rows, and the loop below drops none of them,
                    // because each one has a non-empty label prefix.
                    array=new String[]{AppUtils.concatTwo("支付金额：", realPriceStr),
                            AppUtils.concatTwo("支付时间：", payTime),
                            AppUtils.concatTwo("有效日期：", validDate)};
                }else {
                    // The struck-through original price shows only when it exceeds the sale price
                    // by more than 50: 1990 over 1950 is only 40, so the label is set GONE.
                    if (oPrice > salePrice + 50) {
                        oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPrice.setText(originalPrice);
                        oldPrice.setVisibility(View.VISIBLE);
                    } else {
                        oldPrice.setVisibility(View.GONE);
                    }
                    newPrice.setVisibility(View.VISIBLE);
                    if(salePrice>=100){
                        realPriceStr=String.valueOf(salePrice);
                        realPriceStr=AppUtils.startBuilder("￥")
                                .append(realPriceStr.substring(0,realPriceStr.length()-2))
                                .append(".")
                                .append(realPriceStr.substring(realPriceStr.length()-2))
                                .toString();
                    }else{
                        realPriceStr=String.valueOf(salePrice+100);
                        realPriceStr=AppUtils.startBuilder("￥0.").append(realPriceStr.substring(realPriceStr.length()-2)).toString();
                    }
                    newPrice.setText(realPriceStr);
                    // Feature lines come as one string split on CRLF; empty pieces, such as one
                    // left by a trailing CRLF, are skipped by the length check below.
                    array = rtText.split("\r\n");
                }
                for(String str:array){
                    String trimStr=str;
                    // Each non-empty line becomes its own TableRow with a single TextView carrying
                    // a 28dp indicator icon on its start side, and is appended to contentTable.
                    if(trimStr.length()>0){
                        TableRow tableRow=new TableRow(activity);
                        TextView textView=new TextView(activity);
                        textView.setLineSpacing(0,(float)1.2);
                        textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                0,getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                        textView.setText(str);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_indicator);
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                        textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textView.setCompoundDrawables(drawable, null, null, null);
                        tableRow.addView(textView);
                        contentTable.addView(tableRow);

                    }
                }
                // The pay buttons follow the bought flag (a bought book offers 打分支持 only).
                refreshPayButtons();
                break;
            }
            // Builds the order history; getJSONArray throws when an element is not an array, and
            // that exception ends the loop with the list left unset.
            case 7:{
                try {
                    ArrayList<OrderItem> itemList=new ArrayList<>();
                    if(paramsStr!=null) {
                        for(int i=0;i<paramsStr.length();i++){
                            JSONArray arr=paramsStr.getJSONArray(i);
                            String bookNo     = arr.optString(0,"");
                            String bookTitle  = arr.optString(1,"");
                            String faceFile = arr.optString(2,"");
                            String tradeNo    = arr.optString(3,"");
                            String payDate   = arr.optString(4,"");
                            String validDate  = arr.optString(5,"");
                            int amount    = arr.optInt(6,-1);
                            int payStatus = arr.optInt(7,0);
                            int payType = arr.optInt(8,0);
                            int bookID  = arr.optInt(9,0);
                            String faceUrl = arr.optString(10,"");
                            String payTypeStr;
                            String storagePath = MainApp.filesDir + "/book" + bookID+"/face/";
                            File faceFolder = new File(storagePath);
                            // An order is listed only if its cover folder exists or can be
                            // created, so getView can later write the downloaded cover there.
                            if (faceFolder.exists() || faceFolder.mkdirs()) {
                                OrderItem item=new OrderItem();
                                item.bookTitle=bookNo + " " + bookTitle;
                                item.faceFileName=faceFile;
                                item.tradeNo=tradeNo;
                                item.payTime=payDate;
                                item.validDate=validDate;
                                // Maps the numeric pay type to a label; any value not listed,
                                // including a missing slot past the defaulted 0, falls into 未知
                                // only when it is not 0.
                                switch (payType) {
                                    case 0:  payTypeStr = "微信支付"; break;
                                    case 1:  payTypeStr = "支付宝支付"; break;
                                    case 2:  payTypeStr = "微信扫码"; break;
                                    case 3:  payTypeStr = "支付宝扫码"; break;
                                    case 99: payTypeStr = "客服手动生成"; break;
                                    case 101:payTypeStr = "验证码"; break;
                                    default: payTypeStr = "未知"; break;
                                }
                                item.payType=payTypeStr;
                                item.bookId=bookID;
                                item.faceUrl=faceUrl;
                                itemList.add(item);
                            }
                        }
                    }
                    // An empty result, including a null paramsStr, shows the no-orders toast
                    // instead of replacing the adapter.
                    if(itemList.size()>0){
                        orderListView.setAdapter(new OrderAdapter(getContext(),itemList));
                    }else Toast.makeText(activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Sits after the try block, so the waiting popup opened by the order tab closes
                // even when parsing threw.
                if(popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow=null;
                }
                break;
            }
            // Codes 6 and 8 share the WeChat path; a reply must carry code 0 and the text
            // "success" before anything else is read.
            case 6:
            case 8:{
                if(paramsStr==null){
                    Toast.makeText(activity, "微信支付调用返回错误。",
                            Toast.LENGTH_LONG).show();
                    break;
                }
                int retCode=paramsStr.optInt(0,-1);
                String retMsg=paramsStr.optString(1,"");
                if(retCode!=0||!retMsg.equals("success"))break;
                // The trade number is stored in MainApp.settings before the payment request is
                // sent.
                MainApp.settings.tradeNo=paramsStr.optString(2,"");
                JSONObject dataObject=paramsStr.optJSONObject(3);
                if(dataObject!=null) {
                    String toastmsg;
                    // Missing return_code or result_code count as SUCCESS because of the defaults;
                    // a real failure picks its toast text from err_code_des or return_msg.
                    if (dataObject.optString("return_code","SUCCESS").equals("SUCCESS")) {
                        // 从服务器返回的微信参数对象中取出发起支付所需的字段
                        if(dataObject.optString("result_code","SUCCESS").equals("SUCCESS")){
                            String appId               = dataObject.optString("appid");
                            String noncestr            = dataObject.optString("noncestr");            // 随机字符串
                            String packages            = dataObject.optString("package");             // 扩展字段
                            String partnerid           = dataObject.optString("partnerid");           // 商户号
                            String prepayid            = dataObject.optString("prepayid");            // 预支付交易会话ID
                            String timestamp           = dataObject.optString("timestamp");           // 时间戳
                            String sign                = dataObject.optString("sign");                // 签名
                            // The app id comes from the reply, so the IWXAPI instance is created
                            // and registered with it on each payment attempt.
                            IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, appId);    // 通过WXAPIFactory工厂获得IWXAPI的实例
                            wxapi.registerApp(appId);
                            // If CommonUtils.checkWeChatLogin rejects the API, no request is sent
                            // and no toast is shown, because the break below skips the toast.
                            boolean checkWXApp = CommonUtils.checkWeChatLogin(wxapi);
                            if(checkWXApp) {
                                PayReq payReq = new PayReq();
                                payReq.appId = appId;
                                payReq.nonceStr = noncestr;
                                payReq.packageValue = packages;
                                payReq.partnerId = partnerid;
                                payReq.prepayId = prepayid;
                                payReq.timeStamp = timestamp;
                                payReq.sign = sign;
                                wxapi.sendReq(payReq);
                            }
                            break;
                        }else{
                            toastmsg=dataObject.optString("err_code_des","微信支付失败。");
                        }
                    }else{
                        toastmsg=dataObject.optString("return_msg","微信支付调用返回错误。");
                    }
                    Toast.makeText(activity, toastmsg,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Codes 10 and 11 share the Alipay path; slot 0 is the order number and slot 1 the
            // order string, with FAIL meaning none was issued.
            case 10:
            case 11:{
                // The Handler is created before the null check, so a PayHandler exists even when
                // no payment is started.
                payHandler=new PayHandler();
                if(paramsStr==null)break;
                String ordno=paramsStr.optString(0,"");
                final String payInfo=paramsStr.optString(1,"FAIL");
                if(!payInfo.equals("FAIL")){
                    MainApp.settings.tradeNo=ordno;
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(payInfo, true); // 调用支付接口

                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    // PayTask.payV2 blocks until the payment flow returns, so it runs on a
                    // separate thread and hands its result map to payHandler as message 1.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
                break;
            }
        }

    }

    /**
     * Closes the order-tab waiting popup if one is open and marks the views as ready.
     */
    @Override
    public void dismissWaiting(){
        viewsReady=true;
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow=null;
        }
    }

    /**
     * Sets the three buttons for the current bought state; in the bought layout the scan button
     * becomes 打分支持, and QrPayClickListener branches on that text.
     */
    @Override
    public void refreshPayButtons(){
        viewsReady=true;
        // Resets the strike-through and text of oldPrice but not its visibility, so a label set
        // GONE in the code 5 branch stays hidden.
        if(MainApp.currentBook.isLoading) {
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            oldPrice.setText("本书您已购买");
            wxPayButton.setVisibility(View.INVISIBLE);
            aliPayButton.setVisibility(View.INVISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("打分支持");
        }else {
            oldPrice.getPaint().setFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPrice.setText(originalPrice);
            wxPayButton.setVisibility(View.VISIBLE);
            aliPayButton.setVisibility(View.VISIBLE);
            codePayButton.setVisibility(View.VISIBLE);
            codePayButton.setText("扫码支付");
        }
        // Text fitting is posted so it runs from each button's message queue, after the text and
        // visibility changes above.
        wxPayButton.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fitButtonText(wxPayButton,0);
            }
        });
        aliPayButton.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fitButtonText(aliPayButton,0);
            }
        });

        codePayButton.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.fitButtonText(codePayButton,0);
            }
        });
    }

    /**
     * Turns the Alipay result map into the RESULT extra of Alipayresult; resultInfo stays null
     * when the map is null or has no resultStatus key.
     */
    @SuppressLint("HandlerLeak")
    public class PayHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Map<String, String> result= (Map<String, String>) msg.obj;
                String resultInfo=null;
                // Only resultStatus is kept; the result and memo values are read but not passed
                // on.
                if (null != result) {
                    for (String key : result.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            resultInfo=result.get(key);
                        } else if (TextUtils.equals(key, "result")||TextUtils.equals(key, "memo")) {
                            String retValue=result.get(key);
                        }
                    }
                }
                Intent intent = new Intent(activity, Alipayresult.class);
                intent.putExtra("RESULT", resultInfo);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends the detail request first, then binds views, fills the tabs and wires the buttons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.selectBookHint, "激活使用");
        ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
        // funcid 5 and the current book index form the signed detail request whose reply the code
        // 5 branch reads.
        HashMap<String, String> map = AppUtils.createMap("funcid", String.valueOf(5));
        map.put("bookid", String.valueOf(MainApp.currentBook.currentBookIndex));
        apiRequestTask.addSignedParams(map);
        apiRequestTask.requestType=1;
        apiRequestTask.url="https://api.bookshop.example/v3/bookdata/bookdetail";
        apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);

        contentTable=rootView.findViewById(R.id.tbContentlist);
        bookDetail=rootView.findViewById(R.id.tvBookDetail);
        buyScrollView=rootView.findViewById(R.id.svBuy);
        orderListView=rootView.findViewById(R.id.lvOrderlist);
        orderListView.setVisibility(View.GONE);

        TabLayout tabLayout = rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tabBuy = tabLayout.getTabAt(0);
        TabLayout.Tab tabOrder = tabLayout.getTabAt(1);
        if(tabBuy!=null)tabBuy.setText("付费购买");
        if(tabOrder!=null)tabOrder.setText("历史订单");

        // Tabs are told apart by their title text, so any tab not titled 付费购买 shows the order list
        // and starts a new order fetch.
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence tabTitle = tab.getText();
                String title = (tabTitle != null) ? tabTitle.toString() : "";
                if(title.equals("付费购买")){
                    buyScrollView.setVisibility(View.VISIBLE);
                    orderListView.setVisibility(View.GONE);
                }else {
                    // Each order-tab selection opens a focusable waiting popup centred on the
                    // window, which the code 7 branch or dismissWaiting closes.
                    popupWindow = new PopupWindow();
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    View popview = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                    popupWindow.setContentView(popview);
                    popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    // funcid 7 with no book id asks for all of the user's orders; the reply fills
                    // orderListView.
                    ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("funcid", String.valueOf(7));
                    apiRequestTask.addSignedParams(map);
                    apiRequestTask.requestType=1;
                    apiRequestTask.url="https://api.bookshop.example/v3/userdata/getpays";
                    apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
                    buyScrollView.setVisibility(View.GONE);
                    orderListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // 必须实现，但可以不做任何事
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 同样必须实现，通常也留空
            }
        };

        // 添加选项卡监听器，已添加过的不会重复添加
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // 手动触发第一个选项卡的选择事件
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        // If tab 0 is already selected, TabLayout reports a reselect, which does nothing here;
        // orderListView was set GONE above, so the buy panel still shows.
        if (firstTab != null) {
            firstTab.select();
        }

        // A cover image is decoded from the app folder only when MainApp.currentBook.emptyText is
        // non-empty; otherwise the layout's own image stays.
        if(MainApp.currentBook.emptyText.length()>0){
            Bitmap bitmap=BitmapFactory.decodeFile(MainApp.filesDir+"/app/"+MainApp.currentBook.emptyText);
            ImageView myImage = rootView.findViewById(R.id.ivBookface);
            myImage.setImageBitmap(bitmap);
        }
        TextView bookTitle=rootView.findViewById(R.id.tvBuybook);
        bookTitle.setText(MainApp.currentBook.selectBookHint);
        TextView bookSub=rootView.findViewById(R.id.tvBuybooksub);
        bookSub.setText(MainApp.currentBook.noBookSelectedHint);
        // Starts empty so that refreshPayButtons, if it runs before the detail reply, shows a
        // blank old price rather than null.
        originalPrice="";
        oldPrice=rootView.findViewById(R.id.tvOldprice);
        oldPrice.getPaint().setFlags(oldPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        wxPayButton=rootView.findViewById(R.id.btWXBuy);
        aliPayButton=rootView.findViewById(R.id.btAliBuy);
        codePayButton=rootView.findViewById(R.id.btCodePay);
        wxPayButton.setText("微信支付");
        wxPayButton.setOnClickListener(new com.nordetor.mjgzyytbx.main.goBuy.WxPayClickListener());
        aliPayButton.setText("支付宝支付");
        aliPayButton.setOnClickListener(new com.nordetor.mjgzyytbx.main.goBuy.AliPayClickListener());
        codePayButton.setText("扫码支付");
        codePayButton.setOnClickListener(new com.nordetor.mjgzyytbx.main.goBuy.QrPayClickListener());
    }

    /**
     * Opens the QR payment screen with the sale price while the button reads 扫码支付; in the 打分支持
     * state it opens the app's store listing instead.
     */
    public class QrPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if("扫码支付".equals(codePayButton.getText().toString())) {
                Intent it = new Intent(activity, Qcodepay.class);
                it.putExtra("saleprice", String.valueOf(salePrice));
                startActivity(it);
            }else{
                // A device with no app for the market URI makes startActivity throw, which is
                // turned into a short toast.
                try {
                    Uri uri = Uri.parse("market://details?id=com.nordetor.mjgzyytbx");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场",
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refuses a second purchase in the bought state, then sends a signed order request with funcid
     * 10, market E, book, sale price and device id.
     */
    public class AliPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(MainApp.currentBook.isLoading) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
            // funcid 10 equals the code handled by the Alipay branch of onAudioChunk.
            HashMap<String, String> map = AppUtils.createMapOfPairs("funcid", String.valueOf(10), "marketid", "E");
            AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, map, "bookid", "saleprice", String.valueOf(salePrice));
            map.put("deviceid", MainApp.deviceId);
            apiRequestTask.addSignedParams(map);
            apiRequestTask.requestType=1;
            apiRequestTask.url="https://api.bookshop.example/v3/ALIpay/alireqpay";
            apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }
    }

    /**
     * Same flow as AliPayClickListener, but with funcid 6, which equals the code handled by the
     * WeChat branch of onAudioChunk.
     */
    public class WxPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(MainApp.currentBook.isLoading) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
            HashMap<String, String> map = AppUtils.createMapOfPairs("funcid", String.valueOf(6), "marketid", "E");
            AppUtils.putIntAndString(MainApp.currentBook.currentBookIndex, map, "bookid", "saleprice", String.valueOf(salePrice));
            map.put("deviceid", MainApp.deviceId);
            apiRequestTask.addSignedParams(map);
            apiRequestTask.requestType=1;
            apiRequestTask.url="https://api.bookshop.example/v3/WXpay/wxreqpay";
            apiRequestTask.executeOnExecutor(ApiRequestTask.cachedExecutor);
        }
    }

}
