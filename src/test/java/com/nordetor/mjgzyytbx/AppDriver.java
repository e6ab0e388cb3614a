package com.nordetor.mjgzyytbx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the app as its launcher does, against the stand-in server, for tests and the start command. */
public final class AppDriver {
    private static StubServer server;

    /** Starts the stand-in server once and points the app's requests at it (the app.server setting). */
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("app.server", server.baseUrl());
        }
    }

    /** Chooses a book in the app's preferences, as the app's own book choice does. */
    public static void chooseBook(int bookId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("CurBook", bookId).commit();
    }

    /**
     * Starts as a user who has logged in before: stores a user id as a login does (setUserId), so
     * the launcher goes on without a new user's consent and login (LoginTest covers those).
     */
    public static void existingUser() {
        com.nordetor.mjgzyytbx.application.MainApp.settings.setUserId(RuntimeEnvironment.getApplication(), 1);
        com.nordetor.mjgzyytbx.application.MainApp.settings.newUser = false;
    }

    /** Runs the main looper, advancing its clock, until the condition holds (replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for main's home grid and taps its item with this title, as the user does. */
    public static void tapHomeItem(MainActivity main, String title) {
        waitFor(() -> main.state instanceof HomeFragment && ((HomeFragment) main.state).functionItems != null
                && ((HomeFragment) main.state).functionItems.size() > 0);
        HomeFragment home = (HomeFragment) main.state;
        GridView grid = home.rootView.findViewById(R.id.gvFunctions);
        for (int i = 0; i < home.functionItems.size(); i++) {
            if (title.equals(home.functionItems.get(i).title)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no home item " + title);
    }

    /** Waits for the next activity that the app starts, and creates it as the system would. */
    public static Activity next() {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app's launcher activity and follows it to the activity of the given class. */
    public static <T extends Activity> T launchTo(Class<T> target) {
        // Robolectric's media player plays any file the app names, as a device would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        existingUser();
        Activity activity = Robolectric.buildActivity(com.nordetor.mjgzyytbx.login.SplashActivity.class).setup().get();
        while (!target.isInstance(activity)) {
            activity = next();
        }
        return target.cast(activity);
    }

    /** Collects the texts of the visible TextViews under a view, in layout order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** How many buy prompts (BeforeMainDialog, the dialog with btSelect) show now. */
    public static int buyPrompts() {
        int n = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btSelect) != null) n++;
        }
        return n;
    }

    /** The microphone, with RECORD_AUDIO granted: a loud 440 Hz tone, or silence, at about real speed. */
    public static void microphone(final boolean loud) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = loud ? (short) (8000 * Math.sin(2 * Math.PI * 440 * (t++) / 16000.0)) : 0;
                    buffer[offset + i] = (byte) v;
                    buffer[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(Math.max(1, size / 32));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Robolectric's media player has no playback speed (getPlaybackParams gives null); a device's has. */
    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }
}
