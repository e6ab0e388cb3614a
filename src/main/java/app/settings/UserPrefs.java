/*
 * Mutable holder for user settings and session values, reachable through the static instance
 * field, where only the user id is written to storage. setUserId stores a changed, nonzero id in
 * the private SharedPreferences file under the key "UserID", and the nested Entry type describes
 * one item of the entries list.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPrefs {
    /**
     * Starts null until some code assigns it, so callers must not assume it is set.
     */
    public static UserPrefs instance;

    public String deviceId;
    public String authToken;
    public String lastKey;
    public boolean autoPlay = true;
    public int volume = 0;
    public int speed = 1;
    public boolean enabled;
    public String label;
    public int level = 0;
    public ArrayList<Entry> entries;
    public int maxItems;
    public int retryCount;

    public int userId = 0;

    public boolean saved = false;
    public boolean soundOn = true;
    public Map<String, String> extras = new HashMap<>();
    public boolean letterSound = true;
    public boolean autoNext = true;
    public int autoNextInterval = 0;
    public int autoNextRepeat = 1;
    /** Word study mode: 0 learn, 1 follow, 2 dictate, 3 review. */
    public int studyMode = 0;
    public boolean newUser;
    public int logTimes;
    public String tradeNo;
    public String wxState = "";

    public void setUserId(Context context, int userId) {
        // Zero is ignored, so it can never overwrite a stored id; passing the current id again
        // also skips the write.
        if (userId == 0) {
            return;
        }
        if (this.userId == userId) {
            return;
        }
        this.userId = userId;
        // The application context keeps the preferences lookup independent of any single activity;
        // apply writes asynchronously, after the field has already changed.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("UserID", userId);
        e.apply();
    }

    @Override
    public void finalize() {
    }

    public static class Entry {
        public String key;
        public String value;
        public int start;
        public int end;
        public int adType;
        public String fileName;
        public int actionType;
        public String actionTarget;
        public int priority;
    }
}
