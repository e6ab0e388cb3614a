/*
 * Drives the buy page of a chosen book through MainActivity under Robolectric, checking the price
 * detail, the prompt for a book not on sale, the refusal for a bought book, and each payment route
 * with its result screen. Every test reaches the page through openGoBuy, then polls with
 * AppDriver.waitFor because the server replies arrive asynchronously. Payment clicks store the
 * created order in MainApp.settings.tradeNo, the shared field that the result screens later query.
 * StubServer keeps the bought flag between tests, so the @After sets book 1 back to unbought.
 */
package com.nordetor.mjgzyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjgzyytbx.aliapi.Alipayresult;
import com.nordetor.mjgzyytbx.application.MainApp;
import com.nordetor.mjgzyytbx.login.Advert;
import com.nordetor.mjgzyytbx.main.HomeFragment;
import com.nordetor.mjgzyytbx.main.MainActivity;
import com.nordetor.mjgzyytbx.main.goBuy;
import com.nordetor.mjgzyytbx.qcode.Qcodepay;
import com.nordetor.mjgzyytbx.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Buying the chosen book: detail (5), orders (7), WeChat (6), Alipay (10), QR pay and the result screens' queries. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Button text that both result screens and the QR page show when the order query answers
     * unpaid; tests wait for it rather than assert at once, since the query runs in the
     * background.
     */
    private static final String UNPAID = "支付出现问题，请稍后再试，点击返回。";

    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @After
    public void unpaid() {
        StubServer.setBought(1, false);
    }

    /** Opens goBuy from the home screen of the book, as the drawer's 激活使用 does. */
    private static MainActivity openGoBuy(int book) {
        AppDriver.chooseBook(book);
        MainActivity main = AppDriver.launchTo(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_activateuse, 0);
        return main;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives an empty string rather than an exception, so the waitFor lambdas
        // keep polling while the page is still being built.
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void detailShowsPricesAndRights() {
        MainActivity main = openGoBuy(1);
        AppDriver.waitFor(() -> "￥29.90".equals(text(main, R.id.tvNewprice)));
        assertEquals("原价：39.90", text(main, R.id.tvOldprice));
        assertEquals(3, ((TableLayout) main.findViewById(R.id.tbContentlist)).getChildCount());
    }

    @Test
    public void aBookNotOnSaleShowsTheBuyPromptAndGoesHome() {
        MainActivity main = openGoBuy(3);
        // Book 3 never shows a price; the test waits for MainActivity to fall back to
        // HomeFragment, and the latest dialog, the one holding tvSelectBook, is the buy prompt.
        AppDriver.waitFor(() -> main.state instanceof HomeFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.tvSelectBook) != null);
    }

    @Test
    public void aBoughtBookRefusesPayAndListsItsOrder() {
        StubServer.setBought(1, true);
        MainActivity main = openGoBuy(1);
        // For a bought book the QR button's label turns into the rating text, which marks that the
        // purchase state has loaded.
        AppDriver.waitFor(() -> "打分支持".equals(text(main, R.id.btCodePay)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btWXBuy).getVisibility());
        // performClick runs the listener even though the button is invisible, and the listener
        // answers with the toast instead of starting a payment.
        main.findViewById(R.id.btWXBuy).performClick();
        assertEquals("本用户已经购买此书，请勿重复购买。", ShadowToast.getTextOfLatestToast());
        TabLayout tabs = main.findViewById(R.id.tbLayout);
        tabs.getTabAt(1).select();
        ListView orders = main.findViewById(R.id.lvOrderlist);
        AppDriver.waitFor(() -> orders.getAdapter() != null);
        assertEquals(1, orders.getAdapter().getCount());
    }

    @Test
    public void weChatPayKeepsTheOrderAndItsResultScreenQueriesIt() {
        MainActivity main = openGoBuy(1);
        AppDriver.waitFor(() -> "￥29.90".equals(text(main, R.id.tvNewprice)));
        // Cleared first so the next wait passes only once this click has stored a new order
        // number.
        MainApp.settings.tradeNo = null;
        main.findViewById(R.id.btWXBuy).performClick();
        AppDriver.waitFor(() -> MainApp.settings.tradeNo != null);
        // The WeChat order number begins with WXB, the book number and T, matching the chosen book
        // 1.
        assertTrue(MainApp.settings.tradeNo.startsWith("WXB1T"));
        // WeChat reports the payment done; the stand-in server still answers unpaid.
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // The screen answers by querying the order kept in tradeNo, and because book 1 is unbought
        // the reply is the unpaid text.
        result.onResp(resp);
        AppDriver.waitFor(() -> UNPAID.equals(text(result, R.id.ButtonBack)));
        result.findViewById(R.id.ButtonBack).performClick();
        assertTrue(AppDriver.next() instanceof Advert);
    }

    @Test
    public void alipayKeepsTheOrderAndItsResultScreenQueriesIt() {
        MainActivity main = openGoBuy(1);
        AppDriver.waitFor(() -> "￥29.90".equals(text(main, R.id.tvNewprice)));
        MainApp.settings.tradeNo = null;
        main.findViewById(R.id.btAliBuy).performClick();
        AppDriver.waitFor(() -> MainApp.settings.tradeNo != null);
        assertTrue(MainApp.settings.tradeNo.startsWith("ALIB1T"));
        // The RESULT extra is what Alipayresult reads on start; it still queries the server, so
        // with book 1 unbought the outcome is the unpaid text.
        Intent intent = new Intent(main, Alipayresult.class).putExtra("RESULT", "9000");
        Alipayresult result = Robolectric.buildActivity(Alipayresult.class, intent).setup().get();
        AppDriver.waitFor(() -> UNPAID.equals(text(result, R.id.ButtonBack)));
    }

    @Test
    public void qrPayAnswersUnpaidThenPaidWithTheRatePrompt() {
        MainActivity main = openGoBuy(1);
        AppDriver.waitFor(() -> "￥29.90".equals(text(main, R.id.tvNewprice)));
        main.findViewById(R.id.btCodePay).performClick();
        Qcodepay qr = (Qcodepay) AppDriver.next();
        AppDriver.waitFor(() -> qr.findViewById(R.id.ivWXCode).getVisibility() == View.VISIBLE
                && qr.findViewById(R.id.ivALICode).getVisibility() == View.VISIBLE);
        Button wx = qr.findViewById(R.id.btWXComplete);
        wx.performClick();
        AppDriver.waitFor(() -> UNPAID.equals(wx.getText().toString()));
        // The WeChat completion query used qr.wxPayUrl as the order it stored in tradeNo.
        assertEquals(qr.wxPayUrl, MainApp.settings.tradeNo);
        // Setting the book bought between the two clicks makes the Alipay query answer paid, so
        // the second click opens the thank-you dialog instead of the unpaid text.
        StubServer.setBought(1, true);
        qr.findViewById(R.id.btAliComplete).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        assertEquals("感谢购买", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
    }
}
