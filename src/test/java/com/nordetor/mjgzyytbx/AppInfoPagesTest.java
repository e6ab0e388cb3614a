/*
 * Drives the app under Robolectric from its start with book 1 to four drawer pages: contact,
 * product info, app market and system settings. The tests check what each page shows, the files
 * and preferences it writes, and the dialogs and activities it opens. The server is started once
 * for the class, and every test builds a fresh MainActivity through start(). openFromDrawer then
 * taps a drawer item and waits until main.state holds a page of the wanted class with its rootView
 * inflated. waitForDialogWith picks the newest showing dialog by a view it must contain. prefs
 * reads the preferences file the app writes, and after each test the published version is reset.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.ContactUs;
import com.nordetor.mjgzyytbx.main.AppMarket;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.settings.productInfo;
import com.nordetor.mjgzyytbx.settings.sysInfo;
import com.nordetor.mjgzyytbx.utilitis.PagerIndicator;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.media.ApiRequestTask;
import stubserver.AppCalls;
import stubserver.StubServer;

/** The drawer's 联系我们, 产品信息, 应用市场 and 系统设置 pages, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoPagesTest {

    /**
     * Runs once before every test of the class, so all tests share the one started server.
     */
    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void noUpdate() {
        // Resets the version the server publishes after each test.
        // systemSettingsOfferAnUpdateAndAskForTheInstallPermission raises it, and the no-update
        // check in systemSettingsWriteTheSettingsAndThePreferences must not depend on test order.
        AppCalls.publishVersion(0, false);
    }

    /** Starts with book 1 and picks a drawer item, as the user does; returns the page. */
    static <T> T openFromDrawer(MainActivity main, int itemId, Class<T> page) {
        // The drawer is the NavigationView of the activity itself, so the item goes through the
        // app's own menu handling.
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction dispatches the item as a tap would, so the activity's listener
        // does the navigation.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Navigation completes later, so both conditions are polled. Waiting only for the class
        // could return a page whose rootView is still null.
        AppDriver.waitFor(() -> page.isInstance(main.state) && main.state.rootView != null);
        // The cast cannot fail, since the wait above already proved the instance.
        return page.cast(main.state);
    }

    static MainActivity start() {
        // The book is stored before launchTo so the app reads book 1 from its preferences as it
        // starts.
        AppDriver.chooseBook(1);
        return AppDriver.launchTo(MainActivity.class);
    }

    @Test
    public void contactUsShowsTheContactDataTheServiceCodeAndTheReport() {
        MainActivity main = start();
        ContactUs page = openFromDrawer(main, R.id.menu_contactus, ContactUs.class);
        // The contact data comes from the server, so an empty WeChat text means the reply has not
        // been shown yet.
        AppDriver.waitFor(() -> page.wxCodeText.getText().length() > 0);
        assertEquals("微信号：learning_service", page.wxCodeText.getText().toString());
        assertEquals("邮箱：service@learning.example", page.emailText.getText().toString());
        // The QR image is saved in filesDir under a name ending in the book number, and a
        // non-empty file shows it was drawn and written.
        assertTrue(new File(MainApp.filesDir, "qr_service_1.jpg").length() > 0);
        assertNotNull(page.wxCodeImage.getDrawable());

        // The first click fetches a code, and the tag turns 1 once it is shown as six digits with
        // no leading zero.
        page.rootView.findViewById(R.id.llService).performClick();
        AppDriver.waitFor(() -> ((Integer) page.serviceText.getTag()) == 1);
        assertTrue(page.serviceText.getText().toString().matches("[1-9][0-9]{5}"));
        // A second click hides the code again as six asterisks, and it is checked with no wait.
        page.rootView.findViewById(R.id.llService).performClick();
        assertEquals("******", page.serviceText.getText().toString());

        // The report text becomes visible only after its row is clicked and the content has
        // arrived.
        page.rootView.findViewById(R.id.llReport).performClick();
        AppDriver.waitFor(() -> page.reportText.getVisibility() == android.view.View.VISIBLE);
        assertTrue(page.reportText.getText().toString().contains("report@learning.example"));

        // Sharing builds a WeChat request under a fresh "Share" state (WeChat itself is not here).
        page.wxCodeImage.performClick();
        // The state is "Share" plus eight letters or digits, and it is matched by pattern because
        // the suffix differs from share to share.
        assertTrue(MainApp.settings.wxState.matches("Share[0-9A-Za-z]{8}"));
    }

    @Test
    public void theQrCodeIsDrawnOnceAndReusedFromItsFile() {
        // The file time taken after the first visit must stay the same on a second visit. This
        // shows the page loads the saved image instead of drawing and writing it anew, while still
        // setting a drawable.
        MainActivity main = start();
        ContactUs page = openFromDrawer(main, R.id.menu_contactus, ContactUs.class);
        AppDriver.waitFor(() -> page.wxCodeText.getText().length() > 0);
        File qr = new File(MainApp.filesDir, "qr_service_1.jpg");
        long drawn = qr.lastModified();
        // Leaving for home first makes the drawer action build a new ContactUs state rather than
        // reuse the shown one.
        main.navController.navigate(R.id.id_home);
        ContactUs again = openFromDrawer(main, R.id.menu_contactus, ContactUs.class);
        AppDriver.waitFor(() -> again.wxCodeText.getText().length() > 0);
        assertEquals(drawn, qr.lastModified());
        assertNotNull(again.wxCodeImage.getDrawable());
    }

    @Test
    public void productInfoShowsTheBookAndUserAndOpensTheThreeTexts() {
        MainActivity main = start();
        productInfo page = openFromDrawer(main, R.id.menu_productinfo, productInfo.class);
        assertEquals("当前课本：高中英语 必修一 新课标版 高一上", ((TextView) page.rootView.findViewById(R.id.tvBook)).getText().toString());
        // The user line joins "E", the user id from settings and "-B1" for book 1.
        assertEquals("用户ID：E" + MainApp.settings.userId + "-B1", ((TextView) page.rootView.findViewById(R.id.tvUser)).getText().toString());
        assertEquals("版本：1.0.1(10000100)", page.rootView.<TextView>findViewById(R.id.tvVersion).getText().toString());

        page.rootView.findViewById(R.id.llPolicy).performClick();
        assertEquals(android.view.View.VISIBLE, page.tvP1.getVisibility());
        page.tvP1.performClick();
        // btReject appears only in the policy dialog, so waiting for it skips any older dialog.
        Dialog policy = waitForDialogWith(R.id.btReject);
        assertTrue(((TextView) policy.findViewById(R.id.tvPolicy)).getText().toString().contains("本应用只在学习所需"));
        policy.findViewById(R.id.btAgree).performClick();
        // Agreeing closes the dialog.
        assertFalse(policy.isShowing());

        page.tvP2.performClick();
        // The earlier policy dialog is closed, so only the newly shown one passes the isShowing
        // check.
        Dialog kids = waitForDialogWith(R.id.tvPolicy);
        assertTrue(((TextView) kids.findViewById(R.id.tvPolicy)).getText().toString().contains("儿童"));
        // The dialog is dismissed here so the license dialog is the latest one for the next wait.
        kids.dismiss();

        page.rootView.findViewById(R.id.llLicense).performClick();
        Dialog license = waitForDialogWith(R.id.tvLicense);
        assertTrue(((TextView) license.findViewById(R.id.tvLicense)).getText().toString().contains("用户协议"));

        page.rootView.findViewById(R.id.llRecommend).performClick();
        // Recommending starts a share, which sets the Share prefix. The app's QR image is written
        // under app/ only later, hence the wait.
        assertTrue(MainApp.settings.wxState.startsWith("Share"));
        AppDriver.waitFor(() -> new File(MainApp.filesDir, "app/img_appqcode.jpg").length() > 0);

        // Choose another book.
        page.rootView.findViewById(R.id.llProduct).performClick();
        // The product row leads on to the book choice page.
        AppDriver.waitFor(() -> main.state instanceof com.nordetor.mjgzyytbx.main.selectBook);
    }

    /**
     * Dialogs show after asynchronous work, so the wait polls. All three conditions must hold for
     * the same latest dialog, so a closed or unrelated dialog never matches.
     */
    static Dialog waitForDialogWith(int viewId) {
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theMarketListsTheAppsWithTheirImagesAndButtons() {
        MainActivity main = start();
        AppMarket page = openFromDrawer(main, R.id.menu_market, AppMarket.class);
        // A null popupWindow together with three apps means the list reply has been handled and
        // the waiting popup is gone.
        AppDriver.waitFor(() -> page.popupWindow == null && page.apps.size() == 3);
        ListView list = page.rootView.findViewById(R.id.lvApps);
        // Row 0 is built straight from the adapter, so the list needs no layout.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("单词游戏", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        // The first app has three images, and both the pager and the indicator count all of them.
        assertEquals(3, ((ViewPager) row.findViewById(R.id.vpAppImg)).getAdapter().getCount());
        assertEquals(3, ((PagerIndicator) row.findViewById(R.id.piAppImg)).dotCount);
        assertTrue(new File(MainApp.filesDir, "app/wordgame_2.png").length() > 0);
        // Index 3 of getCompoundDrawables is the bottom drawable, where the row shows its QR code.
        assertNotNull(((TextView) row.findViewById(R.id.tvQcode)).getCompoundDrawables()[3]);

        row.findViewById(R.id.btMarket).performClick();
        // Each click starts one activity, and getNextStartedActivity takes them off the shadow
        // queue in order, so every check reads the intent of the click just before it.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.wordgame", market.getDataString());
        row.findViewById(R.id.btBrowser).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(browser.getDataString().contains("wxlink?appid=com.example.wordgame"));
        row.findViewById(R.id.btLocal).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith("/v3/files/wordgame.apk"));

        // An app with no images still gets its row.
        android.view.View last = list.getAdapter().getView(2, null, list);
        assertEquals("口语练习", ((TextView) last.findViewById(R.id.tvAppTitle)).getText().toString());
    }

    @Test
    public void aFailedMarketReplyClosesTheWaitingPopup() {
        MainActivity main = start();
        // The next server call of that number fails with the message. The page must toast it,
        // close the popup and keep the list empty.
        StubServer.failNext(34, "应用列表暂不可用");
        AppMarket page = openFromDrawer(main, R.id.menu_market, AppMarket.class);
        AppDriver.waitFor(() -> "应用列表暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(page.popupWindow);
        assertEquals(0, page.apps.size());
    }

    @Test
    public void systemSettingsWriteTheSettingsAndThePreferences() throws Exception {
        MainActivity main = start();
        sysInfo page = openFromDrawer(main, R.id.menu_sysinfo, sysInfo.class);
        // The app info has answered (its one executor is past it): no update, no dialog.
        ApiRequestTask.singleExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog shown so far is searched, not only the latest, for the update dialog marked
        // by btMarket.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.btMarket) != null));
        assertEquals("系统设置", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        Switch sound = page.rootView.findViewById(R.id.swSound);
        // The starting value is read so the test holds whether sound starts on or off.
        boolean before = MainApp.settings.soundOn;
        sound.performClick();
        assertEquals(!before, MainApp.settings.soundOn);
        // The default is the old value, so a missing key also fails the check.
        assertEquals(!before, prefs().getBoolean("OpenAudio", before));

        SeekBar repeat = page.rootView.findViewById(R.id.sbRepeat);
        // The stored count is the progress plus one. Progress 4 gives 5 repeats in settings, in
        // preferences and in the label, and progress 0 would mean once.
        repeat.setProgress(4);
        assertEquals(5, MainApp.settings.autoNextRepeat);
        assertEquals(5, prefs().getInt("AutoNextRepeat", 0));
        assertEquals("重复次数：5次", ((TextView) page.rootView.findViewById(R.id.tvRepeat)).getText().toString());
        SeekBar interval = page.rootView.findViewById(R.id.sbInterval);
        // The interval is stored as the progress itself, with no offset, so 8 gives 8.
        interval.setProgress(8);
        assertEquals(8, MainApp.settings.autoNextInterval);
        assertEquals(8, prefs().getInt("AutoNextInterval", 0));
    }

    @Test
    public void systemSettingsOfferAnUpdateAndAskForTheInstallPermission() {
        MainActivity main = start();
        // A newer version is published so the page offers an update. Install requests are denied
        // beforehand, so starting the download needs the permission dialog.
        AppCalls.publishVersion(100002, false);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        sysInfo page = openFromDrawer(main, R.id.menu_sysinfo, sysInfo.class);
        // btOK on the update dialog starts the download path, which opens permissionDialog.
        waitForDialogWith(R.id.btMarket).findViewById(R.id.btOK).performClick();
        ((AlertDialog) page.permissionDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您拒绝了权限申请，无法下载更新。", ShadowToast.getTextOfLatestToast());
        assertFalse(page.permissionDialog.isShowing());

        // Opened again: 去设置, allowed there, and back on the page the package is downloaded.
        main.navController.navigate(R.id.id_home);
        sysInfo again = openFromDrawer(main, R.id.menu_sysinfo, sysInfo.class);
        waitForDialogWith(R.id.btMarket).findViewById(R.id.btOK).performClick();
        ((AlertDialog) again.permissionDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        // The permission is granted before the result is delivered, so on RESULT_OK the page
        // continues and enqueues exactly one DownloadManager request.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * This is the preferences file name the app writes, so reads here see the app's own values.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
    }
}
