/*
 * Robolectric tests of the SDK payment flow, run against the server that Net starts before each
 * test. YENMXBSPayActivity is driven either from the intent the game's "pay" call starts or from a
 * hand-built intent. It opens a custom tab on the server's checkout page, and the browser returns
 * to it through a "pay?data=" deep link whose JSON decides what happens next. Purchases are
 * confirmed through callbackPay. The game's Lua function is answered only when the game activity
 * resumes after the pay screen has closed.
 */
package com.mellanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvitor.sync.ahje.ouyou.LogicCommunicator;
import com.game.sync.app.AppActivity;
import com.game.sync.app.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Bundle for the game's "pay" call, naming the item, player, server and role.
     */
    private static final String PAY = "{\"itemCode\":\"gold_60\",\"productDesc\":\"60 gold\",\"passport\":\"u1001\","
            + "\"serverKey\":\"S\",\"area_id\":\"1\",\"roleId\":\"r1\",\"roleLevel\":\"10\",\"extInfo\":\"x\"}";

    @Before
    public void setUp() throws Exception {
        Net.start();
    }

    /** A pay screen for the item, as YENMXBSSDK.pay starts it. */
    private static ActivityController<YENMXBSPayActivity> payScreen(String itemCode) {
        Bundle extras = new Bundle();
        // Every extra except "ic" is set to its key plus "1", so "uid" becomes "uid1". Only the
        // item code varies between tests.
        for (String key : new String[]{"in", "uid", "sc", "icd", "ri", "rl", "tp"}) {
            extras.putString(key, key + "1");
        }
        extras.putString("ic", itemCode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YENMXBSPayActivity.class).putExtras(extras);
        return Robolectric.buildActivity(YENMXBSPayActivity.class, intent).setup();
    }

    /** Waits for the custom tab that the pay screen opens, and gives its address. */
    private static Uri customTab(YENMXBSPayActivity pay) throws Exception {
        // The tab is started only after the server replies, so the test polls for it.
        Net.await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent tab = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        return tab.getData();
    }

    private static Intent browserResult(String data) {
        // Deep link into the app's scheme, with the browser's JSON URL-encoded into the data query
        // parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.jjaq.krhq.bbqy://pay?data=" + Uri.encode(data)));
    }

    @Test
    public void payGoesThroughTheWebCheckoutThenGoogleBillingAndAnswersOkOnResume() throws Exception {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        LogicCommunicator.callJava("pay", PAY, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent payIntent = shadowOf(game.get()).getNextStartedActivity();
        // The game is paused while the pay screen is in front, as Android would do.
        game.pause();
        ActivityController<YENMXBSPayActivity> pay = Robolectric.buildActivity(YENMXBSPayActivity.class, payIntent).setup();
        Uri checkout = customTab(pay.get());
        assertTrue(checkout.toString().startsWith(System.getProperty("yenmxbs.host") + "web/checkout?orderId="));

        // A result with isGooglePay set leads to billing, which here ends in a dialog saying
        // billing is unavailable.
        pay.pause().newIntent(browserResult("{\"isGooglePay\":1}")).resume();
        Net.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("unavailable"));
        // Confirming the dialog closes the pay screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.get().isFinishing());

        pay.pause().stop().destroy();
        // Resuming the game after the pay screen is gone answers the pending pay call with "ok".
        game.resume();
        assertEquals("ok", Net.answer(1));
        // A second pause and resume must not answer again, so exactly one answer line and one "UI
        // Resume" log are expected.
        game.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().filter(item -> item.msg.startsWith("1 <- ")).count());
        assertEquals("the game is called once for the closed pay screen", 1, ShadowLog.getLogsForTag("UI Resume").size());

        // Comes right after the first pay, inside its 5-second window, so nothing is started.
        LogicCommunicator.callJava("pay", PAY, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a second pay within 5 seconds is dropped", shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void aBrowserResultWithTypeFinishesThePayScreen() throws Exception {
        ActivityController<YENMXBSPayActivity> pay = payScreen("gold_60");
        customTab(pay.get());
        // A result carrying a "type" field finishes the screen at once, without the looper being
        // idled.
        pay.pause().newIntent(browserResult("{\"type\":\"success\"}"));
        assertTrue(pay.get().isFinishing());
    }

    @Test
    public void anUnknownItemToastsItsMsgAndFinishes() throws Exception {
        YENMXBSPayActivity pay = payScreen("no_such_item").get();
        // The server rejects the item, and its msg is toasted before the screen closes.
        Net.await(pay::isFinishing);
        assertEquals("unknown item no_such_item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfirmedPurchaseCallsThePayCallbackOnceOnly() throws Exception {
        List<String> paid = new ArrayList<>();
        YENMXBSSDK.getInstance().setYFSDKPayCallBack(() -> paid.add("paid"));
        YENMXBSPayActivity pay = payScreen("gold_300").get();
        // The order id is read from the checkout address, so the purchase JSON can name the same
        // order.
        String orderId = customTab(pay).getQueryParameter("orderId");
        String purchase = "{\"productId\":\"gold_300\",\"purchaseState\":0,\"obfuscatedAccountId\":\"" + orderId + "\"}";

        pay.callbackPay(pay, "signature", purchase);
        Net.await(pay::isFinishing);
        assertEquals(List.of("paid"), paid);
        assertEquals("Payment completed", ShadowToast.getTextOfLatestToast());

        YENMXBSPayActivity again = payScreen("gold_300").get();
        // Replaying the same purchase on a new pay screen is rejected as already paid, and the pay
        // callback is not called again.
        again.callbackPay(again, "signature", purchase);
        Net.await(again::isFinishing);
        assertEquals("unknown or already paid order " + orderId, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("paid"), paid);
    }

    @Test
    public void theCustomerServicePageOpensWithThePlayersDetails() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Opens customer service for player u1001 on server 7, with role r1 at level 10.
        YENMXBSSDK.getInstance().kf(game, "u1001", "7", "r1", "10");
        Uri page = shadowOf(game).getNextStartedActivity().getData();
        assertTrue(page.toString().startsWith(YENMXBSHost.KF_URL + "?"));
        // "sc" joins the lowercased game code with the server number, so "ENJXMCG" and "7" give
        // "enjxmcg7".
        String[][] expected = {{"pn", "com.jjaq.krhq.bbqy"}, {"gc", "ENJXMCG"}, {"lang", "English"}, {"os", "android"},
                {"ps", "u1001"}, {"sc", "enjxmcg7"}, {"ri", "r1"}, {"rl", "10"}};
        for (String[] parameter : expected) {
            assertEquals(parameter[1], page.getQueryParameter(parameter[0]));
        }
    }
}
