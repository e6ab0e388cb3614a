/*
 * When tapped, disables the login button and, if the WeChat check passes, sends an authorization
 * request through the activity's shared API object.
 */
package app.feature.core.login;

import android.view.View;

import app.util.CommonUtils;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WxLoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public WxLoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the check and never re-enabled here, so a failed check
        // leaves it off.
        activity.loginButton.setEnabled(false);
        if (CommonUtils.checkWeChatLogin(WXEntryActivity.wxApi)) {
            SendAuth.Req req = new SendAuth.Req();
            // The state value comes back unchanged in the response, so it can be matched against
            // MainApp.settings.wxState.
            req.scope = "snsapi_userinfo";
            req.state = MainApp.settings.wxState;
            WXEntryActivity.wxApi.sendReq(req);
        }
    }
}
