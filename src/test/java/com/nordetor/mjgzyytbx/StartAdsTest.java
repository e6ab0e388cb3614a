/*
 * Checks the launch from SplashActivity: the app info request and its failure, the update dialog
 * for forced and optional versions, the start Advert with its countdown, link and skip, and the
 * banners on HomeFragment. Tests either follow the launch with AppDriver.launchTo or stop at the
 * launcher with splash(), then read dialogs through ShadowDialog and started intents through the
 * application's shadow. AppCalls.publishVersion sets the version the server offers; the @After
 * sets it back to 0 so later tests start without an update dialog.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.login.SplashActivity;
import com.nordetor.mjgzyytbx.main.AppMarket;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import stubserver.AppCalls;

/** The start: app info, the start ad, the home banners, and the update offer. */
@RunWith(RobolectricTestRunner.class)
public class StartAdsTest {

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void noUpdate() {
        AppCalls.publishVersion(0, false);
    }

    /** Starts the launcher as AppDriver.launchTo does, without following it. */
    static SplashActivity splash() {
        // Every media source gets a default MediaInfo, so any player the launcher prepares has
        // media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppDriver.existingUser();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void theStartAdShowsItsImageCountdownAndActionThenSkipLeadsHome() {
        AppDriver.chooseBook(1);
        Advert advert = AppDriver.launchTo(Advert.class);
        // hasadv 1 shows that the launcher found a start ad for book 1 and passed that on to
        // Advert.
        assertEquals(1, advert.getIntent().getIntExtra("hasadv", 0));
        assertEquals("ad_start_1.png", advert.adInfo.fileName);
        assertNotNull(((ImageView) advert.findViewById(R.id.image_view)).getDrawable());
        Button skip = advert.findViewById(R.id.btJump);
        // The skip button carries the remaining seconds, 3 at this point, ahead of its label.
        assertEquals("3  跳过广告", skip.getText().toString());

        advert.findViewById(R.id.btGoAdv).performClick();
        // getNextStartedActivity takes the intent off the application's queue, so each call sees
        // only intents started after the last call.
        Intent action = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.example.com/ad/start1", action.getDataString());

        // back from the link, 跳过广告 goes on to the home
        skip.performClick();
        assertTrue(AppDriver.next() instanceof MainActivity);
    }

    @Test
    public void theHomeBannersComeFromTheSameEntriesAndOpenTheirTargets() {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        HomeFragment home = (HomeFragment) main.state;
        // Two banner views, built from the same ad entries that gave the start ad its image.
        assertEquals(2, home.bannerViews.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rladvs).getVisibility());

        home.bannerViews.get(0).performClick();
        assertEquals("https://www.example.com/ad/banner1",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The second banner opens the app market limited to its app.
        home.bannerViews.get(1).performClick();
        // AppMarket clears its popupWindow once its list has loaded, so waiting for null avoids
        // reading an empty apps list.
        AppDriver.waitFor(() -> main.state instanceof AppMarket && ((AppMarket) main.state).popupWindow == null);
        AppMarket market = (AppMarket) main.state;
        assertEquals(1, market.apps.size());
        assertEquals("com.example.wordgame", market.apps.get(0).packageId);
    }

    @Test
    public void anAdvertWithNoAdEntryIgnoresItsButton() {
        AppDriver.chooseBook(1);
        AppDriver.launchTo(MainActivity.class);
        // With the entries list emptied before Advert starts, it finds no ad entry: adInfo stays
        // null and the button's click starts nothing.
        MainApp.settings.entries = new ArrayList<>();
        Advert advert = Robolectric.buildActivity(Advert.class,
                new Intent(RuntimeEnvironment.getApplication(), Advert.class).putExtra("hasadv", 1)).setup().get();
        assertNull(advert.adInfo);
        advert.findViewById(R.id.btGoAdv).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateHasNoCancelAndAsksForTheInstallPermissionFirst() {
        AppCalls.publishVersion(100002, true);
        SplashActivity splash = splash();
        Dialog update = AppInfoPagesTest.waitForDialogWith(R.id.btMarket);
        assertEquals(View.GONE, update.findViewById(R.id.btCancel).getVisibility());
        assertTrue(update.findViewById(R.id.tvDetail) != null);

        // Without install permission the OK button first shows promptDialog instead of
        // downloading.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        update.findViewById(R.id.btOK).performClick();
        AlertDialog prompt = splash.promptDialog;
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!prompt.isShowing());
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // The settings screen is started for result with request code 3 and this package's URI, so
        // the app can go on when that result returns.
        assertEquals(3, settings.requestCode);
        assertEquals("package:" + splash.getPackageName(), settings.intent.getDataString());

        // Allowed in the settings: back in the app the package is downloaded, and the app waits.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Delivering the result with permission now granted queues exactly one download; the only
        // intent left in the application's queue is the settings one, so nothing else is started
        // while the download is pending.
        shadowOf(splash).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(settings.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anOptionalUpdateCanBeDeclinedAndTheStartGoesOn() {
        AppCalls.publishVersion(100002, false);
        splash();
        Dialog update = AppInfoPagesTest.waitForDialogWith(R.id.btMarket);
        assertEquals(View.VISIBLE, update.findViewById(R.id.btCancel).getVisibility());
        update.findViewById(R.id.btCancel).performClick();
        assertTrue(AppDriver.next() instanceof Advert);
    }

    @Test
    public void anOptionalUpdateGoesOnOnceEvenIfItsDownloadFails() {
        AppCalls.publishVersion(100002, false);
        SplashActivity splash = splash();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted beforehand, so OK goes straight to the download and, the update
        // being optional, the start goes on to Advert at once.
        AppInfoPagesTest.waitForDialogWith(R.id.btMarket).findViewById(R.id.btOK).performClick();
        assertTrue(AppDriver.next() instanceof Advert);
        DownloadManager dm = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        // Marks the queued download failed and broadcasts its completion; the check that no
        // activity starts afterwards shows the start went on only once.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedAppInfoReplyStillStarts() {
        // The next reply to call 1 becomes an error with this message; the launcher toasts it and
        // still opens Advert.
        stubserver.StubServer.failNext(1, "网络繁忙");
        splash();
        assertTrue(AppDriver.next() instanceof Advert);
        assertEquals("网络繁忙", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnUpdateNoDialogShows() {
        splash();
        assertTrue(AppDriver.next() instanceof Advert);
        // With version 0 published, no update dialog is ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
