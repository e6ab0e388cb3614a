/*
 * Robolectric tests of a new user's first run. SplashActivity shows a consent dialog and then a
 * login dialog. There, a radio button picks the method and the agreement box must be ticked before
 * anything is sent. Activities started for a result are built from their intents, and their
 * results are fed back into the splash. The pay-record tests call ApiRequestTask.findWxPay
 * directly to raise the record list. They check which record restores the user and book. Records
 * added with LoginCalls.addPayRecord are cleared after each test.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordetor.mjgzyytbx.aliapi.Alifind;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.login.SplashActivity;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import app.media.ApiRequestTask;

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
import org.robolectric.shadows.ShadowToast;

import stubserver.LoginCalls;

/**
 * A new user's consent and first login (WeChat 12, Alipay 13, the WeChat code login 95) at the
 * start, and restoring purchases from the pay records (96 → PayBookDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The toast expected when login is tried before the agreement box is ticked.
     */
    private static final String AGREE_FIRST = "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。";

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void noRecords() {
        LoginCalls.clearPayRecords();
    }

    /** The launcher for a new user (no UserID stored), with book 1 chosen. */
    private static SplashActivity newUserStart() {
        AppDriver.chooseBook(1);
        // Every media source gets an empty MediaInfo, so the splash can prepare its media under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Follows the activities the app starts up to the main screen. */
    private static void toMain() {
        // AppDriver.next gives the next started activity; the empty loop ends when that activity
        // is the MainActivity.
        while (!(AppDriver.next() instanceof MainActivity)) {
        }
    }

    private static Dialog dialogWith(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is showing and contains the id, and null
        // otherwise, so waitFor can poll it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }

    /** Waits for the consent, agrees, and returns the login dialog that follows. */
    private static Dialog agree() {
        AppDriver.waitFor(() -> dialogWith(R.id.btAgree) != null);
        dialogWith(R.id.btAgree).findViewById(R.id.btAgree).performClick();
        // The login dialog is recognised by its rgLogintype group.
        AppDriver.waitFor(() -> dialogWith(R.id.rgLogintype) != null);
        return dialogWith(R.id.rgLogintype);
    }

    private static ShadowActivity.IntentForResult login(SplashActivity splash, Dialog login, int method) {
        ((RadioButton) login.findViewById(method)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
        login.findViewById(R.id.btLogin).performClick();
        // The activity that the click started for a result, or null if none was started.
        return shadowOf(splash).getNextStartedActivityForResult();
    }

    @Test
    public void aNewUserAgreesLogsInWithWeChatAndGoesOnToTheBook() {
        SplashActivity splash = newUserStart();
        Dialog login = agree();
        // Agreeing alone starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ShadowActivity.IntentForResult started = login(splash, login, R.id.rbWX);
        // The WeChat path starts its activity with request code 12 and closes the login dialog.
        assertEquals(12, started.requestCode);
        assertFalse(login.isShowing());
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, started.intent).setup().get();

        // WeChat's answer to SendAuth.Req (its app is not on this machine): a state other than
        // the one sent is refused, the one sent ends the first login.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-1";
        resp.state = "FakeLoginOTHER123";
        wx.onResp(resp);
        assertEquals("微信验证失败。", ShadowToast.getTextOfLatestToast());
        // A response whose state differs from the one sent gets the failure toast, and the
        // activity stays open.
        assertFalse(wx.isFinishing());
        // The state sent with the request was kept in settings.wxState.
        resp.state = MainApp.settings.wxState;
        assertTrue(resp.state.startsWith("FakeLogin"));
        wx.onResp(resp);
        assertTrue(wx.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wx).getResultCode());

        // Feeds WXEntryActivity's result back to the splash, as when it returns.
        shadowOf(splash).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(wx).getResultIntent());
        assertTrue(AppDriver.next() instanceof Advert);
        toMain();
        assertEquals(1, MainApp.currentBook.currentBookIndex);
    }

    @Test
    public void withTheAgreementUntickedNothingIsSent() {
        SplashActivity splash = newUserStart();
        Dialog login = agree();
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        // cbAgree is left unticked here.
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(AGREE_FIRST, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        login.findViewById(R.id.tvCodeLogin).performClick();
        assertEquals(AGREE_FIRST, ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        // Neither the login button nor the code login starts an activity.
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
        assertEquals("", MainApp.settings.wxState);
    }

    @Test
    public void aRefusedAlipaySignInStaysOnItsScreenAndBackOffersTheLoginAgain() {
        SplashActivity splash = newUserStart();
        ShadowActivity.IntentForResult started = login(splash, agree(), R.id.rbALI);
        // The Alifind path uses request code 13.
        assertEquals(13, started.requestCode);
        Alifind ali = Robolectric.buildActivity(Alifind.class, started.intent).setup().get();

        ali.findViewById(R.id.btFind).performClick();
        // The sign-in does not succeed here; the toast appears and the screen stays open.
        AppDriver.waitFor(() -> "支付宝未能正常授权！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ali.isFinishing());

        TextView back = ali.findViewById(R.id.tvPrivatePolicy);
        ((Spanned) back.getText()).getSpans(0, back.length(), ClickableSpan.class)[0].onClick(back);
        assertTrue(ali.isFinishing());
        // Alifind's result code is passed on with no data; the splash shows the login dialog again
        // and keeps running.
        shadowOf(splash).receiveResult(started.intent, shadowOf(ali).getResultCode(), null);
        assertTrue(dialogWith(R.id.rgLogintype) != null);
        assertFalse(splash.isFinishing());
    }

    /** The home screen of book 1, then the pay records of the WeChat account, as after its QR login. */
    private static Dialog records(String account) {
        AppDriver.chooseBook(1);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        // Request code 96, given as a string, with the account whose records are fetched.
        new ApiRequestTask(main).findWxPay(String.valueOf(96), account);
        AppDriver.waitFor(() -> dialogWith(R.id.lvPayBook) != null);
        return dialogWith(R.id.lvPayBook);
    }

    @Test
    public void aNewUsersCodeLoginShowsTheQrCodeAndAPayRecordOfThisDeviceRestoresItsUserAndBook() {
        // A record for wx-user-7 with user 507 and book 2.
        LoginCalls.addPayRecord("wx-user-7", 507, 2, "", 2);
        SplashActivity splash = newUserStart();
        Dialog login = agree();
        ((RadioButton) login.findViewById(R.id.rbWX)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.cbAgree)).setChecked(true);
        // Code login opens the dialog that holds the QR code.
        login.findViewById(R.id.tvCodeLogin).performClick();
        AppDriver.waitFor(() -> dialogWith(R.id.ivQRCode) != null);
        // WeChat's QR service can't be reached from here: the SDK ends the authorisation
        AppDriver.waitFor(() -> "未正常扫码授权。".equals(ShadowToast.getTextOfLatestToast()));

        // the records of the account, as after a scan
        new ApiRequestTask(splash).findWxPay(String.valueOf(96), "wx-user-7");
        AppDriver.waitFor(() -> dialogWith(R.id.lvPayBook) != null);
        Dialog dialog = dialogWith(R.id.lvPayBook);
        ListView list = dialog.findViewById(R.id.lvPayBook);
        // Selects the record at list position 1, then logs in with it.
        list.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.btLogin).performClick();

        toMain();
        assertEquals(507, MainApp.settings.userId);
        // The restored book is saved as CurBook in the YSMJFiles preferences.
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("CurBook", 0));
        assertEquals(2, MainApp.currentBook.currentBookIndex);
    }

    @Test
    public void withoutRecordsOrWithARecordOfAnotherDeviceNobodyIsLoggedIn() {
        Dialog dialog = records("wx-user-8");
        // With no records, the dialog title says so; logging in anyway shows a toast and closes
        // the dialog.
        assertEquals("您没有付费记录，无需重新登录。", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btLogin).performClick();
        assertEquals("您没有选择付费记录，登录失败。", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // This record is tagged with another device.
        LoginCalls.addPayRecord("wx-user-9", 509, 2, "D-OTHER", 2);
        dialog = records("wx-user-9");
        ListView list = dialog.findViewById(R.id.lvPayBook);
        list.performItemClick(null, 1, 1);
        // Selecting it shows the per-device notice; the login still fails, and userId stays 1.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("本应用按设备授权"));
        dialog.findViewById(R.id.btLogin).performClick();
        assertEquals("您没有选择付费记录，登录失败。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainApp.settings.userId);
    }
}
