/*
 * Sets up process-wide static state when the app launches: screen metrics and storage paths, a
 * one-time copy of the letter-sound asset, an uppercase SHA-1 hex key hash, and user settings read
 * from shared preferences into the UserPrefs singleton. Other code reads these statics directly,
 * so they hold real values only after onCreate has run. It also lazily builds one shared video
 * caching proxy whose file names depend on the current book. It throttles an ad dialog with a
 * counter, and finishes the activities registered in the map.
 */
package com.nordetor.mjgzyytbx.application;

import app.util.AppUtils;
import app.settings.UserPrefs;
import app.startup.dialog.BeforeMainDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.nordetor.mjgzyytbx.data.bookdata.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    public static String filesDir;
    public static String videoCacheDir;
    public static int pendingCount = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int selectedIndex;
    public static String sessionKey;
    public static UserPrefs settings;
    public static MainApp app;

    public static String appId;
    public static String appKeyHash;
    public static String deviceId;
    /**
     * Registry of open activities keyed by string; finishAllActivities and exitApp walk it to
     * finish each one.
     */
    public static Map<String, Activity> activities = new HashMap<>();

    public static boolean skipAd = false;
    public static BookInfo currentBook;
    public static float fontScale = 0f;

    @Override
    public void onCreate() {
        app = this;
        super.onCreate();
        // An existing singleton is reused, so settings placed on it earlier are not replaced by a
        // fresh object.
        if (UserPrefs.instance == null) {
            UserPrefs.instance = new UserPrefs();
        }
        settings = UserPrefs.instance;

        // Starts the ad counter at a random value from 0 to 4, so the first ad appears after a
        // varying number of calls.
        adCounter = new Random().nextInt(5);

        appId = String.valueOf(100001);
        MessageDigest digest = null;
        byte[] result = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            String temp = "APP_SECRET_PLACEHOLDER";
            digest.update(temp.getBytes());
            result = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Result stays null only when SHA-1 is unavailable, and the key hash then falls back to an
        // empty string.
        if (result != null) {
            StringBuilder sb = new StringBuilder();
            // SHA-1 yields 20 bytes, giving 40 hex characters; for example, byte -1 becomes 255
            // and then "ff", while byte 10 becomes "a" and is padded to "0a".
            for (byte b : result) {
                //获取低八位有效值
                int i = b & 0xFF;
                //将整数转化为16进制
                String hexString = Integer.toHexString(i);
                if (hexString.length() == 1) {
                    //如果是一位的话，补0
                    sb.append("0");
                }
                sb.append(hexString);
            }
            String hash = sb.toString();
            appKeyHash = hash.toUpperCase();
        } else {
            appKeyHash = "";
        }

        sessionKey = "";
        deviceId = "";

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        density = getResources().getDisplayMetrics().density;

        filesDir = getFilesDir().toString();
        videoCacheDir = AppUtils.appendTwoStrings(new StringBuilder(), filesDir, "/videocache/");
        // The letter-sound clips (Letter.data, indexed by ResourceTables.offsets) ship in the
        // assets; the word cards read them from filesDir.
        File letterData = new File(filesDir, "Letter.data");
        // The existence check makes the asset copy happen only once, on the first launch.
        if (!letterData.exists()) {
            try (InputStream in = getAssets().open("Letter.data"); OutputStream out = new FileOutputStream(letterData)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file so the existence check fails next launch and the
                // copy is retried.
                letterData.delete();
            }
        }
        SharedPreferences sharedPreferences;
        sharedPreferences = getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        settings.userId = sharedPreferences.getInt("UserID", 0);
        settings.soundOn = sharedPreferences.getBoolean("OpenAudio", true);
        settings.letterSound = sharedPreferences.getBoolean("LetterSound", true);
        settings.autoNext = sharedPreferences.getBoolean("AutoNext", true);
        settings.autoNextInterval = sharedPreferences.getInt("AutoNextInterval", 0);
        settings.autoNextRepeat = sharedPreferences.getInt("AutoNextRepeat", 1);
        // A missing stored UserID reads as the default 0, which marks the user as new.
        settings.newUser = (settings.userId == 0);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Names each cached file from the URL's filename query parameter, prefixed by the current book
     * index when a book is set; index 3 with ?filename=a.mp4 gives "3_a.mp4", so the same clip
     * from different books is cached separately.
     */
    public static class UserFileNameGenerator implements FileNameGenerator {

        public UserFileNameGenerator() {
        }

        @Override
        public String generate(String url) {
            String fileName = "";
            Uri uri = Uri.parse(url);
            if (MainApp.currentBook != null) {
                fileName = MainApp.currentBook.currentBookIndex + "_" + uri.getQueryParameter("filename");
            } else {
                fileName = uri.getQueryParameter("filename");
            }
            return fileName;
        }
    }

    public HttpProxyCacheServer proxyServer;

    /**
     * Builds the proxy on first call and returns the same instance afterwards; it relies on
     * onCreate having set app and videoCacheDir, and uses the library's default directory if the
     * cache folder cannot be created.
     */
    public static HttpProxyCacheServer getProxy() {
        if (app.proxyServer == null) {
            String videoCacheFolder = videoCacheDir;
            File cacheFolder = new File(videoCacheFolder);
            if (cacheFolder.exists() || cacheFolder.mkdirs()) {
                // Cache folder exists or was just created
                app.proxyServer = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new UserFileNameGenerator())
                        .cacheDirectory(cacheFolder)
                        .build();
            } else {
                // Fallback to default location if folder creation fails
                app.proxyServer = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new UserFileNameGenerator())
                        .build();
            }
        }
        return app.proxyServer;
    }

    public int adCounter;

    /**
     * Counts only calls made while a book is open, not loading, and ads are not skipped, and shows
     * the dialog when the counter is a multiple of interval, which must not be zero; starting at 2
     * with interval 3, the next call shows nothing and the one after shows the dialog.
     */
    public void maybeShowAd(Context ctx, int interval) {

        if (currentBook == null) {
            return;
        }
        if (currentBook.isLoading) {
            return;
        }
        if (skipAd) {
            return;
        }

        if (adCounter % interval == 0) {
            BeforeMainDialog bmd = new BeforeMainDialog(ctx);
            bmd.show();
        }
        adCounter++;
    }

    public void finishAllActivities() {
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            Activity a = entry.getValue();
            if (a != null) {
                a.finish();
            }
        }
        // Clearing after finishing drops the references, so a later call does not finish the same
        // activities again.
        activities.clear();
    }

    public static void exitApp() {
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            Activity a = entry.getValue();
            if (a != null) {
                a.finish();
            }
        }
        // The map is not cleared here because System.exit ends the whole process.
        System.exit(0);
    }

}
