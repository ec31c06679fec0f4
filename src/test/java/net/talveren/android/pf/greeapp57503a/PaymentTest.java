/*
 * Tests the gacha, shop and furniture payment links the web view takes over, and the engine's
 * in-battle shop call. Each test checks the PaymentItem and callback URL that Payment recorded,
 * then the page loaded afterwards. That page opens only when Payment.setPaid(true) made the
 * payment succeed. GAME is the http base of the callbacks and GAME_PAGE the https base of the
 * pages, which also carry the sign-in parameters.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.talveren.asdk.api.wallet.Payment;
import net.talveren.asdk.api.wallet.PaymentItem;

import org.junit.Test;

import stubs.engine.ShadowMusouSPSJni;

public class PaymentTest extends GameTestBase {
    static final String GAME = "http://localhost/sd/";
    static final String GAME_PAGE = "https://localhost/sd/";

    private PaymentItem requestedItem(Payment payment, String callbackUrl) {
        assertEquals(callbackUrl, payment.getCallbackUrl());
        assertEquals(1, payment.getItems().size());
        return payment.getItems().get(0);
    }

    @Test
    public void gachaOpensItsPageOnlyWhenPaid() {
        signIn();
        Payment.setPaid(true);
        // item_id and type become gacha_id and gacha_type in the callback; the item count is 1 and
        // the page gets only gacha_id.
        assertTrue(follow("musouslash://gacha?item_id=7&type=2"));
        PaymentItem item = requestedItem(Payment.takeLastRequest(), GAME + "gacha_callback.php?gacha_id=7&gacha_type=2");
        assertEquals("7", item.getId());
        assertEquals(1, item.getNum());
        assertEquals(GAME_PAGE + "gacha_disp.php?gacha_id=7&" + SIGN_IN_PARAMS, lastUrl());

        activity.getJni().callbackShowBrowser("http://example.com/page");
        idle();
        // Unpaid, the request is still made but the earlier page stays loaded.
        Payment.setPaid(false);
        follow("musouslash://gacha?item_id=8&type=1");
        assertEquals("8", requestedItem(Payment.takeLastRequest(), GAME + "gacha_callback.php?gacha_id=8&gacha_type=1").getId());
        assertEquals("http://example.com/page", lastUrl());
    }

    @Test
    public void shopAndFurnitureBuildTheirItems() {
        signIn();
        Payment.setPaid(true);
        // name: "アイテム" percent-encoded in Windows-31J
        follow("musouslash://shop?item_id=3&num=2&price=100&name=%83A%83C%83e%83%80&image=item/s/x&msg=m&finish=done.php");
        PaymentItem item = requestedItem(Payment.takeLastRequest(), GAME + "shop_buy_coin_callback.php?item_id=3&buy_num=2");
        assertEquals("3", item.getId());
        assertEquals("アイテム", item.getName());
        assertEquals(100, item.getPrice());
        assertEquals(2, item.getNum());
        assertEquals("http://localhost/img/item/s/x.png", item.getImageUrl());
        assertEquals("m", item.getDescription());
        assertEquals(GAME_PAGE + "done.php?item_id=3&buy_num=2&" + SIGN_IN_PARAMS, lastUrl());

        // Without item_id, eq supplies the id and keeps its own name in the callback and page.
        follow("musouslash://shop?eq=5&num=1&price=300&finish=coin.php");
        assertEquals("5", requestedItem(Payment.takeLastRequest(), GAME + "shop_buy_coin_callback.php?eq=5&buy_num=1").getId());
        assertEquals(GAME_PAGE + "coin.php?eq=5&buy_num=1&" + SIGN_IN_PARAMS, lastUrl());

        // An empty segment from && and a bare flag without '=' are tolerated; a furniture item
        // always has count 1 despite num=4, and its page gets an empty coin value.
        follow("musouslash://furniture?furniture_id=9&&price=50&num=4&sale");
        item = requestedItem(Payment.takeLastRequest(), GAME + "guild_furniture_callback.php?id=9");
        assertEquals("9", item.getId());
        assertEquals(1, item.getNum());
        assertEquals(GAME_PAGE + "guild_furniture_buy_disp.php?id=9&coin=&" + SIGN_IN_PARAMS, lastUrl());
    }

    @Test
    public void emptyShopQueryRequestsNothing() {
        signIn();
        // The link is still taken over, but an empty query requests nothing.
        assertTrue(follow("musouslash://shop?"));
        assertNull(Payment.takeLastRequest());
    }

    @Test
    public void recoverItemInBattleIsPricedByTheEngine() {
        // The price property is set before sign-in; the engine's shop call buys item 1 once, named
        // from string resources, and is followed by UpdateItemInfo while the page stays put.
        System.setProperty("engine.recover_item_price", "250");
        signIn();
        String page = lastUrl();
        Payment.setPaid(true);
        activity.getJni().callbackCallShop();
        idle();
        PaymentItem item = requestedItem(Payment.takeLastRequest(), GAME + "shop_buy_coin_callback.php?item_id=1&buy_num=1");
        assertEquals(activity.getString(R.string.call_payment_in_battle_name), item.getName());
        assertEquals(activity.getString(R.string.call_payment_in_battle_msg), item.getDescription());
        assertEquals(250, item.getPrice());
        assertTrue(ShadowMusouSPSJni.received.contains("UpdateItemInfo()"));
        assertEquals(page, lastUrl());
    }
}
