package app.common.base.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map that Alipay's AuthTask.authV2 returns (keys resultStatus, result, memo), with
 * result_code read from the result text ("key=value" pairs joined by "&").
 */
public class PayResult {
    public String resultStatus;
    public String result;
    public String memo;
    public String resultCode;

    /** With removeBrackets, quotes around the values inside the result text are dropped. */
    public PayResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"") && resultCode.length() > 1) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }
}
