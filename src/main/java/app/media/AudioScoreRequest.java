/*
 * Uploads a recorded audio file for scoring through ApiRequestTask and turns the JSON array reply
 * into a single ScoreCallback.onScore call. The constructor builds and starts the task, then keeps
 * its nonce. onTaskFinished checks the reply's request type (21) and nonce against that value
 * before it reads the score. Most failures report negative status codes -1 to -5, and cancellation
 * reports 101. A reply carrying another type or nonce is dropped with no callback.
 */
package app.media;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.AppUtils;

public class AudioScoreRequest implements ApiRequestTask.TaskListener {
    public final String taskId;
    public final ScoreCallback listener;

    public interface ScoreCallback {
        void onScore(int status, String recognizedText, int fluency, String feedbackMessage);
    }

    public AudioScoreRequest(String mode, String filePath, String keyText, int unitId, String audioFormat, ScoreCallback listener) {
        ApiRequestTask task;

        this.listener = listener;
        task = new ApiRequestTask(this);
        HashMap<String, String> aMap = AppUtils.createMapOfPairs("funcid", String.valueOf(21), "unitid", String.valueOf(unitId));
        aMap.put("format", audioFormat);
        task.addSignedParams(aMap);

        task.requestType = 3;
        task.url = "https://app.example/v3/Ufiles/audioscore";
        task.payload = new ApiRequestTask.FormPayload("AudioScore", filePath, mode, keyText);

        task.executeOnExecutor(ApiRequestTask.cachedExecutor, new String[0]);

        // onTaskFinished compares this nonce with element 3 of the reply, so that replies to other
        // requests are ignored.
        this.taskId = task.nonce;
    }

    @Override
    public void onTaskStarted(String nonce) {
        
    }

    @Override 
    public void onTaskProgress(String nonce, int downloadCompleted, int downloadTotal) {
        
    }

    @Override
    public void onTaskFinished(ApiRequestTask task, ApiRequestTask.TaskResult result) {
        JSONArray response;
        String serverMd5;
        String serverNonce;
        String recognizedText;
        String feedbackMessage;
        int fluencyScore;
        String evalScore;
        int endCode;
        int requestType;
        JSONArray expand;

        if (TextUtils.isEmpty(result.json)) {
            if (listener != null) {
                listener.onScore(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }
        try {
            response = new JSONArray(result.json);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onScore(-2, "", 0, "-2：打分出现错误。");
            }
            return;
        }
        // Reply layout: [0] end code (0 means success, -1 if absent), [1] md5, [2] request type,
        // [3] nonce, [4] an array holding score, message and fluency.
        endCode = response.optInt(0, -1);
        serverMd5 = response.optString(1, "");
        if (endCode != 0) {
            if (listener != null) {
                listener.onScore(-3, "", 0, "-3：打分出现错误。");
            }
            return;
        }
        requestType = response.optInt(2, 0);
        serverNonce = response.optString(3, "");
        // An empty filePath is filled with the server md5 before the type and nonce checks, so it
        // is set even on replies that are then dropped.
        if (result.filePath.equals("")) {
            result.filePath = serverMd5;
        }
        if (requestType != 21) { // Unknown request type.
            return;
        }
        if (!serverNonce.equals(taskId)) { // Nonce does not match.
            return;
        }
        expand = response.optJSONArray(4);
        if (expand == null) {
            if (listener != null) {
                listener.onScore(-4, "", 0, "-4：打分出现错误。");
            }
            return;
        }
        // A missing score defaults to "-1.0", which the next check reports as status -5. On
        // success the score string is passed in the recognizedText position.
        evalScore = expand.optString(0, "-1.0");
        feedbackMessage = expand.optString(1, "加油哦～");
        fluencyScore = expand.optInt(2, 0);
        if (evalScore.equals("-1.0")) {
            if (listener != null) {
                listener.onScore(-5, "", 0, "-5：打分失败，请重试。");
            }
            return;
        }
        if (listener != null) {
            listener.onScore(0, evalScore, fluencyScore, feedbackMessage);
        }
    }

    @Override 
    public void onTaskCancelled(String nonce) {
        // Cancellation reports status 101 without checking any nonce.
        if (listener != null) {
            listener.onScore(101, "", 0, "101：网络连接中断。");
        }
    }
}
