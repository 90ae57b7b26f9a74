/*
 * Every public report method turns its arguments into an event name plus name, value pairs and
 * passes them to report. report builds the JSON body and starts a new thread per report to call
 * send, which posts it to serverUrl. initialize must run first: it fills the static server
 * address, keys and context that report and send read, and report returns without sending while
 * context is null. Each report runs on its own thread, so reports can reach the server in any
 * order.
 */
package com.talrevan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Reports the app's events to the analytics server named by the manifest's meta-data
 * com.talrevan.SERVER_URL. Each report is one JSON POST, sent off the main thread and signed with
 * an HMAC-SHA256 of its body in the X-Signature header.
 */
public final class TalreVanSDK {

    private static final String TAG = "TalreVanSDK";

    /**
     * Only send checks this flag; the errors initialize and report log are written whatever its
     * value.
     */
    private static boolean logging = false;
    /**
     * Null until initialize, and report treats null as "not initialized"; getDeviceInfo reads it
     * without that check, so it needs initialize to have run.
     */
    private static Context context = null;
    private static String appKey;
    private static String appSecret;
    /**
     * Stays null when the package lookup throws; send then fails when it builds the URL, and its
     * catch absorbs the failure.
     */
    private static String serverUrl;

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }

    public static void initialize(Context context, String appKey, String appSecret) {
        try {
            // NameNotFoundException is only logged here; the keys and context below are still
            // stored, so reports go on being built.
            serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.talrevan.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No server setting", e);
        }
        TalreVanSDK.appKey = appKey;
        TalreVanSDK.appSecret = appSecret;
        TalreVanSDK.context = context;
    }

    public static void reportOpen() {
        report("open");
    }

    public static void reportInAppPurchase(String currency, float amount) {
        report("inAppPurchase", "currency", currency, "amount", amount);
    }

    public static void reportAction(String action, String value) {
        report("action", "action", action, "value", value);
    }

    public static void reportAdView(String network) {
        report("adView", "network", network);
    }

    public static void reportOfferWall(float amount, String network) {
        report("offerWall", "amount", amount, "network", network);
    }

    /**
     * Joins manufacturer, model, Android release, API level, default locale, screen width x height
     * in pixels and the Android ID into one comma-separated line, the same string each report
     * carries as "device".
     */
    public static String getDeviceInfo() {
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Locale.getDefault() + ", "
                + screen.widthPixels + "x" + screen.heightPixels + ", id "
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Sends nothing until initialize has run. The values come as name, value pairs. */
    private static void report(String event, Object... values) {
        if (context == null) {
            return;
        }
        try {
            // "time" is device clock milliseconds; a pair below with the same name, such as
            // "event", would replace the value put here.
            JSONObject body = new JSONObject().put("appKey", appKey).put("event", event)
                    .put("device", getDeviceInfo()).put("time", System.currentTimeMillis());
            // Walks values two at a time: the even slot is cast to String as the key.
            // reportInAppPurchase("USD", 1.99f) gives two puts, currency "USD" and amount 1.99.
            // With an odd count, the last index read throws, the catch logs it, and nothing is
            // sent.
            for (int i = 0; i < values.length; i += 2) {
                body.put((String) values[i], values[i + 1]);
            }
            // Serialized on the caller's thread, so the sending thread gets a fixed string.
            final String json = body.toString();
            new Thread(() -> send(json)).start();
        } catch (Exception e) {
            Log.e(TAG, "Report failed", e);
        }
    }

    private static void send(String json) {
        try {
            // These same bytes are both signed and written, so the signature matches the body byte
            // for byte.
            byte[] bytes = json.getBytes("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));

            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // BigInteger(1, …) reads the 32-byte MAC as positive; %064x pads to 64 hex digits, so
            // leading zero bytes keep their "00" and are not dropped.
            connection.setRequestProperty("X-Signature", String.format("%064x", new BigInteger(1, mac.doFinal(bytes))));
            // The stream is closed before getResponseCode waits for the answer; any status code
            // counts as sent, with no retry.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int answer = connection.getResponseCode();
            if (logging) {
                Log.d(TAG, "Sent " + json + ", server answered " + answer);
            }
            connection.disconnect();
        } catch (Exception e) {
            if (logging) {
                Log.e(TAG, "Send failed: " + json, e);
            }
        }
    }
}
