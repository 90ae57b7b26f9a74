/*
 * Robolectric tests that drive IAP on the Google Play store type against the PlayStore Binder,
 * bound in place of the Play billing service. Each IAP call reports through a lambda that stores
 * its answer in the result, purchase or purchases field, and the test reads that field after
 * idling or polling the main looper. A test must bind the store before initialize succeeds, and
 * must initialize before it buys, consumes or queries. Purchases pass from the started intent
 * through a GooglePlayIAP activity that is fed the store screen's result.
 */
package net.zalvovan.m.billing.raven;

import static android.os.Looper.getMainLooper;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlayStore store = new PlayStore(app);
    private Activity game;
    /**
     * The last answer any callback gave; helpers that wait for a later answer reset it to null
     * first, so a stale answer from an earlier call is not read.
     */
    private IAPResult result;
    private Purchase purchase;
    private List<Purchase> purchases;

    @Before
    public void setUp() throws Exception {
        // GooglePlayIAP shares one helper for the whole process; each test starts without it.
        Field helper = GooglePlayIAP.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        helper.set(null, null);
        // The price is in micros, so 1990000 is 1.99 USD; remainTransactions expects it back as
        // "USD 1990000".
        store.addProduct("gem", 1990000, "USD");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void bindStore() {
        // Robolectric hands the store Binder to bindService for this exact intent; unbound,
        // initialize answers NO_SUPPORTED_GOOGLEPLAY, as the first check in initialize() shows.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
    }

    private int initialize(String applicationId) {
        IAP.initialize(game, StoreType.GooglePlay, applicationId, r -> result = r);
        // The callback must have run during this idle, because result is not reset here and is
        // read right away.
        shadowOf(getMainLooper()).idle();
        return result.getResponse();
    }

    /** Runs the purchase activity the call starts, through the store's purchase screen. */
    private int purchase(Runnable call) throws Exception {
        result = null;
        call.run();
        // This is null when the call started no activity, and then the answer must already be in
        // result.
        Intent started = shadowOf(game).getNextStartedActivity();
        if (started != null) {
            Activity flow = Robolectric.buildActivity(GooglePlayIAP.class, started).setup().get();
            // Request code 10001 with RESULT_OK and the purchase data when paid, or
            // RESULT_CANCELED with USER_CANCELED (1) when unpaid, and the activity must then
            // finish.
            shadowOf(flow).callOnActivityResult(10001, store.paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, store.purchaseScreenResult());
            assertTrue(flow.isFinishing());
            shadowOf(game).getNextStartedActivity(); // the store's purchase screen
        }
        return result.getResponse();
    }

    private Purchase buy(long transactionId) throws Exception {
        store.paid = true;
        purchase(() -> IAP.purchase(game, transactionId, "gem", (r, p) -> { result = r; purchase = p; }));
        return purchase;
    }

    /** Waits for a store answer that comes from another thread. */
    private int await() throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds, each idling the main looper so that an
        // answer posted there runs; with no answer, result stays null and the return throws.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result.getResponse();
    }

    private void start() {
        bindStore();
        initialize("game");
    }

    @Test
    public void initialize() {
        assertEquals(NO_SUPPORTED_GOOGLEPLAY.getResponse(), initialize("game"));
        bindStore();
        // isBillingSupported now answers 3, so even a bound store gives NO_SUPPORTED_GOOGLEPLAY.
        store.billingSupported = false;
        assertEquals(NO_SUPPORTED_GOOGLEPLAY.getResponse(), initialize("game"));
        store.billingSupported = true;
        assertEquals(PARAMETER_INVALIDATE.getResponse(), initialize(""));
        assertEquals(RESPONSE_OK.getResponse(), initialize("game"));
        assertEquals(StoreType.GooglePlay, IAP.getStoreType());
    }

    @Test
    public void purchaseByProductId() throws Exception {
        start();
        // paid is still false, so the store's cancelled screen answer of 1 comes through as the
        // response.
        assertEquals(PlayStore.USER_CANCELED, purchase(() -> IAP.purchase(game, 7, "gem", (r, p) -> result = r)));
        assertEquals(PARAMETER_INVALIDATE.getResponse(), purchase(() -> IAP.purchase(game, 7, "", (r, p) -> result = r)));

        assertEquals(7, buy(7).getTransactionId());
        assertEquals(RESPONSE_OK.getResponse(), result.getResponse());
        assertEquals("gem", DataManager.findTransaction(app, 7).getProductId());
    }

    @Test
    public void purchaseByItemInfo() throws Exception {
        start();
        store.paid = true;
        // The item info is JSON naming the product; the plain string "gem" at the next call is
        // refused with PARAMETER_INVALIDATE.
        assertEquals(RESPONSE_OK.getResponse(), purchase(() -> IAP.purchase(game, "{\"productId\": \"gem\"}", 8, (r, p) -> result = r)));
        assertTrue(DataManager.haveTransaction(app, 8));
        assertEquals(PARAMETER_INVALIDATE.getResponse(), purchase(() -> IAP.purchase(game, "gem", 9, (r, p) -> result = r)));
    }

    @Test
    public void remainTransactions() throws Exception {
        start();
        // Only the local record of 7 goes, while the store still owns it, so getRemainTransactions
        // must rebuild it from the store's purchase list, price included.
        DataManager.removeTransaction(app, buy(7));
        result = null;
        IAP.getRemainTransactions(app, (r, list) -> { result = r; purchases = list; });
        assertEquals(RESPONSE_OK.getResponse(), await());
        assertEquals(7, purchases.get(0).getTransactionId());
        Purchase saved = DataManager.findTransaction(app, 7);
        assertEquals("USD 1990000", saved.getCurrencyCodeOnMarket() + " " + saved.getAmountMicrosOnMarket());
    }

    @Test
    public void consumeItems() throws Exception {
        start();
        Purchase first = buy(7), second = buy(8), third = buy(9);
        result = null;
        IAP.consumeItems(app, Arrays.asList(first), r -> result = r);
        assertEquals(RESPONSE_OK.getResponse(), await());
        assertFalse(DataManager.haveTransaction(app, 7));

        // The store no longer holds the third purchase, so consuming it fails there.
        store.consumePurchase(3, app.getPackageName(), ((PurchaseImpl) third).getToken());
        result = null;
        IAP.consumeItems(app, Arrays.asList(second, third), r -> result = r);
        // 8 is consumed and removed, 9 fails at the store and stays recorded, and the call as a
        // whole answers MARKET_ERROR.
        assertEquals(MARKET_ERROR.getResponse(), await());
        assertFalse(DataManager.haveTransaction(app, 8));
        assertTrue(DataManager.haveTransaction(app, 9));

        result = null;
        IAP.consumeItems(app, Arrays.asList(first), r -> result = r);
        // 7 was consumed and removed earlier; this answer is read without await, so the callback
        // runs before consumeItems returns.
        assertEquals(EXCEPTION_OCCURE.getResponse(), result.getResponse());
    }
}
