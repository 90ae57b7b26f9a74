/*
 * The sample activity runs under Robolectric while a Collector captures each report the SDK sends,
 * as a body and signature pair in a queue. report takes the next pair, checks its HMAC against the
 * sample app's secret, and checks its event name and app key. The tests check the order and fields
 * of the reports the sample buttons send, the options menu size, and that nothing is sent when
 * context is null.
 */
package com.talrevan.sampleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.widget.PopupMenu;

import com.talrevan.Collector;
import com.talrevan.TalreVanSDK;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Collector collector;

    @Before
    public void startCollector() throws Exception {
        // A fresh collector for each test, stopped afterwards, so each test sees only its own
        // reports.
        collector = new Collector(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    /** The next report, checked for its event, app key and signature. */
    private JSONObject report(String event) throws Exception {
        // Waits up to 5 seconds; a timeout gives null, and reading report[0] then fails the test.
        String[] report = collector.reports.poll(5, TimeUnit.SECONDS);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MainActivity.talreVanAppSecret.getBytes("UTF-8"), "HmacSHA256"));
        // Recomputes the signature the way send does, over the received UTF-8 body, and compares
        // it with the received header.
        assertEquals(String.format("%064x", new BigInteger(1, mac.doFinal(report[0].getBytes("UTF-8")))), report[1]);
        JSONObject body = new JSONObject(report[0]);
        assertEquals(event, body.getString("event"));
        assertEquals(MainActivity.talreVanAppKey, body.getString("appKey"));
        return body;
    }

    @Test
    public void launchAndButtonsReport() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launching the activity is expected to send "open" before anything else.
        report("open");

        SampleAppStart.tap(activity, "Report IAP");
        JSONObject iap = report("inAppPurchase");
        // The float 1.99 comes back as the JSON text "1.99".
        assertEquals("USD 1.99", iap.getString("currency") + " " + iap.getString("amount"));
        SampleAppStart.tap(activity, "Report Action");
        JSONObject action = report("action");
        assertEquals("Level Up 3", action.getString("action") + " " + action.getString("value"));
        SampleAppStart.tap(activity, "Report Ad View");
        assertEquals("Admob", report("adView").getString("network"));
        SampleAppStart.tap(activity, "Report Offer Wall");
        JSONObject offerWall = report("offerWall");
        assertEquals("0.3 Tapjoy", offerWall.getString("amount") + " " + offerWall.getString("network"));

        SampleAppStart.tap(activity, "Show Device Data");
        // The device text the activity shows must equal the "device" value the last report
        // carried.
        assertEquals(offerWall.getString("device"), activity.editText.getText().toString());
    }

    @Test
    public void optionsMenuInflates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
    }

    @Test
    public void reportBeforeInitializeSendsNothing() throws Exception {
        Field context = TalreVanSDK.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clears the static context by reflection to recreate the state before initialize.
        context.set(null, null);
        TalreVanSDK.reportAdView("Admob");
        // One second without a report counts as nothing sent.
        assertNull(collector.reports.poll(1, TimeUnit.SECONDS));
    }
}
