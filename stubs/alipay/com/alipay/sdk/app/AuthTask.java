// Stand-in for com.alipay.sdk.app.AuthTask of the Alipay SDK (alipaysdk-android), which replaces the
// SDK's own class in the build (build/aapt.sh leaves the SDK's copy out). The real authV2 waits for
// the Alipay app or Alipay's web sign-in, neither of which is on this machine; this one answers at
// once as the service does for a sign-in the user refuses: resultStatus "6001", no result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /** The result map of a refused sign-in (keys resultStatus, result, memo). */
    public synchronized Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
