/*
 * startSetup must run first: it binds Play's billing service and stores its interface in mService,
 * and every later call goes through that field. A purchase is two steps: launchPurchaseFlow opens
 * Play's buy screen and remembers the request code and listener, and the activity must forward its
 * activity result to handleActivityResult, which parses the purchase and answers.
 * queryInventoryAsync and consumeAsync each start a new thread for the blocking service calls and
 * post the listener call to the main looper through mMainHandler.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, buys through its buy
 * intent, and queries and consumes owned purchases off the main thread, answering on the main
 * thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Helper codes for failures found on this side rather than answered by the service; both are
     * negative.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, PurchaseImpl purchase); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(PurchaseImpl purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<PurchaseImpl> purchases, List<IabResult> results); }

    private final String mPackageName;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the connection callbacks, which run on the main thread, and read on worker
     * threads, hence volatile; disconnection sets it back to null.
     */
    private volatile IInAppBillingService mService = null;
    /**
     * Set only when a connection arrives, and kept even after the service disconnects.
     */
    private boolean mSetupDone = false;
    /**
     * Only one purchase flow is tracked; a second launchPurchaseFlow replaces the code and
     * listener of the first.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    public boolean checkSetupDone() {
        return mSetupDone;
    }

    /** Fails where the service can't be bound, binds to nothing, or doesn't support in-app billing. */
    public void startSetup(Context context, final OnIabSetupFinishedListener listener) {
        // setPackage makes the intent explicit, as bindService requires for service intents, and
        // binds it only to the Play Store's package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) { mService = null; }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as "unavailable" so a null binder interface ends as a failed setup.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // A failed setup passes on the raw code, for example -1001 when the support check
                // throws.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
            }
        };
        // When bindService returns false, the listener answers at once on the caller's thread;
        // otherwise it answers later from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, String payload, OnIabPurchaseFinishedListener listener) {
        try {
            // A synchronous binder call on the caller's thread; payload is passed as the
            // purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after the service said OK, so a refused request leaves any earlier
            // flow's code and listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Play's result comes back to the activity's onActivityResult under requestCode, which
            // must be handed to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send the buy intent."), null);
        }
    }

    /** Returns false for a result that isn't the purchase flow's; otherwise reports it. */
    public boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // mRequestCode is 0 until a flow starts.
        if (requestCode != mRequestCode) {
            return false;
        }
        // No data counts as a cancel, while data without a RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                PurchaseImpl purchase = new PurchaseImpl(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Success."), purchase);
            } catch (JSONException e) {
                mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else {
            // A non-OK activity result whose response still says OK, such as the user backing out,
            // becomes USER_CANCELED (1); any other code passes through unchanged.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                response = BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        }
        return true;
    }

    public void queryInventoryAsync(Context context, final QueryInventoryFinishedListener listener) {
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
                result = new IabResult(owned.getInt(RESPONSE_CODE), "Owned purchases queried.");
                if (result.isSuccess()) {
                    // The two lists line up by position: the signature at index i belongs to the
                    // purchase JSON at index i.
                    inventory.purchasesDataList.addAll(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                    inventory.signatureList.addAll(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
                    // Product ids follow purchase order; a purchase JSON without productId adds
                    // "".
                    ArrayList<String> productIds = new ArrayList<String>();
                    for (String data : inventory.purchasesDataList) {
                        productIds.add(new JSONObject(data).optString("productId"));
                    }
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", productIds);
                    // A failed details query is not reported: the result stays the getPurchases
                    // one, skuDetails stays empty, and getSkuDetails returns null.
                    Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
                    if (details.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK) {
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            SkuDetails skuDetails = new SkuDetails(json);
                            // Keyed by product id, so a repeated id keeps the last details read.
                            inventory.skuDetails.put(skuDetails.productId, skuDetails);
                        }
                    }
                }
            } catch (RemoteException | JSONException e) {
                // The inventory sent with this failure can be partly filled, since purchases are
                // added before the JSON is parsed.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to query inventory: " + e);
            }
            final IabResult finalResult = result;
            mMainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    public void consumeAsync(Context context, final PurchaseImpl purchase, final OnConsumeFinishedListener listener) {
        // Wraps the one purchase in a list and answers with the first, and only, result.
        consumeAsync(context, Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    /** Consumes by purchase token, giving one result per purchase in the same order. */
    public void consumeAsync(Context context, final List<PurchaseImpl> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(() -> {
            final List<IabResult> results = new ArrayList<IabResult>();
            for (PurchaseImpl purchase : purchases) {
                int response;
                try {
                    // Consumes are made one at a time; a failed one does not stop the rest.
                    response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // For product "gem_pack", 0 gives "Consumed gem_pack" and any other code "Error
                // consuming gem_pack".
                results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getProductId()));
            }
            mMainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }
}
