/*
 * Google Play in-app billing behind the IIAP interface, where one class plays two roles. Used as
 * an IIAP object, it checks purchase arguments and starts itself as an Activity, passing the app
 * id, transaction id and product id as intent extras. Running as that Activity, it reads the
 * extras, makes sure the shared helper is set up, launches the purchase flow, hands the activity
 * result back to the helper, and then closes. The static mHelper and mContext let setup done
 * through initialize carry over to the Activity instance the system creates. Purchase, consume and
 * inventory outcomes go to static IAP callbacks, and purchases are saved to and removed from
 * DataManager by transaction id.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64DecoderException;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabHelper;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabResult;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Inventory;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.SkuDetails;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;

/**
 * An instance used only through IIAP is never attached by the system, so Activity methods such as
 * getApplicationContext can throw on it; getContext covers that case, while purchase() and
 * onActivityResult run only in the attached Activity.
 */
public class GooglePlayIAP extends Activity implements IIAP {

    private static final String TAG = "GooglePlayIAP";

    /**
     * Holds the context from the most recent getHelper call, as a fallback for getContext when
     * this instance has no base context.
     */
    private static Context mContext = null;
    /**
     * Created on the first getHelper call and then shared by every instance, so its setup state
     * survives between the IIAP object and the purchase Activity.
     */
    private static IabHelper mHelper = null;

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    /**
     * Results are matched to purchases by position, so results.get(i) is taken to belong to
     * purchases.get(i). Each success removes that purchase's stored record, and failure messages
     * are joined into one text. For example, with three results where the second and third fail,
     * the first purchase is removed and the message is "msgB ,msgC".
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<PurchaseImpl> purchases, List<IabResult> results) {

            IAP.logIAP(TAG, "OnConsumeMultiFinishedListener: End consumption flow.");

            boolean success = true;
            StringBuffer message = new StringBuffer();
            int errorCount = 0;
            int index = 0;

            for(IabResult result : results){
                if (result.isFailure()) {
                    success = false;

                    if(errorCount > 0){
                        message.append(" ,");
                    }

                    message.append(result.getMessage());
                    errorCount++;

                } else {
                    removeTransaction(purchases.get(index));
                }

                index++;
            }

            // A single failure reports the whole batch as MARKET_ERROR, even though records for
            // the successful items were already removed above.
            if(success){
                IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                IAP.onConsumeItems(result);
            }else{
                IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), message.toString());
                IAP.onConsumeItems(result);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The stored record is removed only on success, so after a failed consume it stays
        // findable by transaction id for another attempt.
        public void onConsumeFinished(PurchaseImpl purchase, IabResult result) {

            IAP.logIAP(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                removeTransaction(purchase);
                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                IAP.onConsumeItems(iapResult);

            } else {
                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getMessage());
                IAP.onConsumeItems(iapResult);
            }
        }
    };

    /**
     * Set by initialize in the IIAP role and forwarded as the "appid" extra; in the Activity role
     * it is read back from that extra.
     */
    private String applicationId;
    /**
     * The caller's transaction id. purchase() sends it as the developer payload string, and
     * mPurchaseFinishedListener stamps it on the finished purchase.
     */
    private long transactionId;
    private String itemId;

    /**
     * getApplicationContext throws on an unattached instance, and the catch then falls back to the
     * static mContext; the result is null if neither is available.
     */
    private Context getContext(){
        Context context = null;

        try{
            context = getApplicationContext();

        }catch(Exception e){

            if(mContext != null){
                context = mContext;
            }
        }

        return context;
    }

    /**
     * These three wrappers route DataManager calls through getContext so that both roles can use
     * them.
     */
    private void saveTransaction(Purchase purchase){
        DataManager.saveTransaction(getContext(), purchase);
    }

    private void removeTransaction(Purchase purchase){
        DataManager.removeTransaction(getContext(), purchase);
    }

    private boolean haveTransaction(long tid){
        return DataManager.haveTransaction(getContext(), tid);
    }

    /**
     * mContext is overwritten on every call, even when the helper already exists, but the helper
     * itself keeps the context it was created with.
     */
    private IabHelper getHelper(Context context){

        if(mHelper == null){
            mHelper = new IabHelper(context);
        }

        mContext = context;
        return mHelper;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            IAP.logIAP(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                IAP.logIAP(TAG, "Failed to query inventory: " + result );
                IAPResult iapResult = new IAPResult(result.getResponse(), result.getMessage());
                IAP.onGetRemainTransactions(iapResult, null);

            } else {

                // Each owned purchase is rebuilt from the data string and signature at the same
                // index in the two parallel lists.
                int listSize = inventory.getPurchasesListSize();
                if(listSize > 0){
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    for(int i = 0; i < listSize; i++){

                        String data = inventory.getPurchasesDataList().get(i);
                        String signature = inventory.getSignatureList().get(i);

                        try {

                            PurchaseImpl purchase = new PurchaseImpl(data, signature);

                            String productId = purchase.getProductId();
                            // The payload holds the transaction id that purchase() wrote as a
                            // decimal string, so "123456789" becomes 123456789; an empty payload
                            // leaves the id at 0.
                            String strTid = purchase.getDeveloperPayload();

                            long transactionId = 0;
                            if(strTid != null && strTid.length() > 0){
                                transactionId = Long.parseLong(strTid);
                            }

                            String orderId = purchase.getOrderId();
                            // A purchase without an order id is flagged "S", and it gets a
                            // generated transaction id if its payload carried none.
                            if(orderId == null || orderId.length() <= 0){

                                purchase.setPromoFlag("S");

                                if(transactionId == 0){

                                    transactionId = Utility.generateTransactionId();
                                }
                            }

                            purchase.setTransactionId(transactionId);

                            // Market price and currency are copied only when the inventory holds
                            // SKU details for that product id.
                            SkuDetails skuDetails = inventory.getSkuDetails(productId);
                            if(skuDetails != null){
                                purchase.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                                purchase.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                            }

                            purchases.add(purchase);

                            // Both branches end in a save; an existing record is first removed so
                            // the stored copy reflects the latest data, including the price fields
                            // set above.
                            if(haveTransaction(transactionId)){
                                removeTransaction(purchase);
                                saveTransaction(purchase);

                            }else{
                                saveTransaction(purchase);
                            }
                        } catch (JSONException e) {
                            // A purchase whose JSON fails to parse is left out, and the rest are
                            // still reported.
                            e.printStackTrace();
                        }
                    }

                    // The list can be empty here if every purchase failed to parse, while the
                    // branch below sends null when there were none.
                    IAPResult iapResult = new IAPResult(result.getResponse(),result.getMessage());
                    IAP.onGetRemainTransactions(iapResult, purchases);

                }else{
                    IAPResult iapResult = new IAPResult(result.getResponse(),result.getMessage());
                    IAP.onGetRemainTransactions(iapResult, null);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs in the Activity instance. Both outcomes report through IAP.onPurchase and then call
        // onBackPressed, which closes this purchase screen.
        public void onIabPurchaseFinished(IabResult result, PurchaseImpl purchase) {
            IAP.logIAP(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                IAP.logIAP(TAG, "Purchase fail.");
                IAP.onPurchase(new IAPResult(result.getResponse(), result.getMessage()), null);
                onBackPressed();

            }else{
                IAP.logIAP(TAG, "Purchase successful.");

                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                // The id comes from the intent extras, because the purchase returned by the helper
                // carries only the market data.
                purchase.setTransactionId(transactionId);

                String orderId = purchase.getOrderId();
                // A purchase without an order id is flagged "A" here, unlike the "S" set when
                // purchases are restored from inventory.
                if(orderId == null || orderId.length() <= 0){
                    purchase.setPromoFlag("A");
                }

                // Saved before the callback so that a later consume can find it through
                // DataManager.findTransaction by this transaction id.
                saveTransaction(purchase);
                IAP.onPurchase(iapResult, purchase);
                onBackPressed();
            }
        }
    };

    /**
     * Checks run in a fixed order, and only the first missing value is logged. getLong returns 0
     * when the key is absent, so a missing transaction id counts as empty.
     */
    private boolean checkingIntentData(Bundle extras){

        boolean isSetIntentData = true;

        applicationId = extras.getString("appid");
        transactionId = extras.getLong("transactionId");
        itemId = extras.getString("pid");

        if(applicationId == null || applicationId.length() == 0){
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            isSetIntentData = false;

        }else if(0 == transactionId){
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            isSetIntentData = false;

        }else if(itemId == null || itemId.length() == 0){
            IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
            isSetIntentData = false;
        }

        return isSetIntentData;
    }

    /**
     * The Activity shows only an empty RelativeLayout. Missing or invalid extras report
     * PARAMETER_INVALIDATE and close the screen without contacting the store.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        IAP.logIAP(TAG, "GooglePlayIAP onCreate");
        super.onCreate(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            if(checkingIntentData(extras)){
                purchase();
            }else{
                IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(result, null);
                onBackPressed();
            }

        }else{

            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(result, null);
            onBackPressed();
        }
    }

    /**
     * Sets up the shared helper if needed, then launches the flow with the transaction id as its
     * payload string; a setup failure reports NO_SUPPORTED_GOOGLEPLAY.
     */
    private void purchase(){

        Context context = getApplicationContext();
        final IabHelper helper = getHelper(context);

        final String strTid = String.valueOf(transactionId);

        IAP.logIAP(TAG,"start purchase - tid : " + strTid + " , itemId : " + itemId);

        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {

                        IAP.logIAP(TAG, "Problem setting up in-app billing: (" + result.getResponse()+ ") " + result.getMessage() );
                        IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY), null);

                    }else{

                        // GooglePlayIAP.this is needed because plain this would refer to the
                        // anonymous setup listener here.
                        helper.launchPurchaseFlow(GooglePlayIAP.this, itemId, RC_REQUEST, strTid, mPurchaseFinishedListener);
                    }
                }
            });

        }else{

            helper.launchPurchaseFlow(this, itemId, RC_REQUEST, strTid, mPurchaseFinishedListener);
        }
    }

    /**
     * The helper handles results for its own purchase request and then finishes through
     * mPurchaseFinishedListener; any other result simply closes this Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IAP.logIAP(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        Context context = getApplicationContext();
        IabHelper helper = getHelper(context);

        if (helper.handleActivityResult(context, requestCode, resultCode, data)) {
            return;
        }

        onBackPressed();

    }

    @Override
    public StoreType getStoreType() {
        return StoreType.GooglePlay;
    }

    /**
     * A null or empty app id is rejected with PARAMETER_INVALIDATE. Otherwise the id is kept for
     * later purchase extras, and helper setup runs only if it has not been done yet. This is the
     * one operation that reports to its listener directly.
     */
    @Override
    public void initialize(Context context, String applicationId, final OnInitializeListener listener) {

        IAP.logIAP(TAG, "initialize call");

        if (applicationId == null) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            listener.onInitialize(result);
            return;
        }

        if (applicationId.length() == 0) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            listener.onInitialize(result);

        } else {
            this.applicationId = applicationId;
            final IabHelper helper = getHelper(context);

            if (!helper.checkSetupDone()) {
                helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        IAP.logIAP(TAG, "Setup finished.");

                        if (!result.isSuccess()) {

                            IAP.logIAP(TAG, "Problem setting up in-app billing: ("+ result.getResponse() + ") " + result.getMessage());
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY);
                            listener.onInitialize(iapResult);

                        } else {
                            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            listener.onInitialize(iapResult);
                        }

                    }
                });

            }else{

                IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                listener.onInitialize(iapResult);
            }
        }
    }

    /**
     * Sets up the helper if needed and queries the inventory; the outcome reaches
     * IAP.onGetRemainTransactions through mGotInventoryListener.
     */
    @Override
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {

        final IabHelper helper = getHelper(context);

        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {

                        IAP.logIAP(TAG, "Problem setting up in-app billing: ("+ result.getResponse() + ") " + result.getMessage());
                        IAP.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY), null);

                    } else {

                        helper.queryInventoryAsync(context, mGotInventoryListener);
                    }

                }
            });

        }else{
            helper.queryInventoryAsync(context, mGotInventoryListener);
        }
    }

    /**
     * Each check may overwrite result, and any failure leads to a single PARAMETER_INVALIDATE
     * report. The "appid" extra comes from this object's initialize call, so without it onCreate
     * rejects the request.
     */
    @Override
    public void purchase(Activity activity, long transactionId, String itemId, final OnPurchaseListener listener) {

        IAPResult result = null;

        if(0 == transactionId){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(itemId == null){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        }else if(itemId.length() == 0){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(result != null){
            IAP.onPurchase(result, null);

        }else{

            Intent intent = new Intent(activity, GooglePlayIAP.class);

            intent.putExtra("appid", this.applicationId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("pid", itemId);

            activity.startActivity(intent);
        }
    }

    /**
     * Same as the other purchase overload, except that the product id is read from the item-info
     * JSON; if that JSON fails to parse, the error is reported at once.
     */
    @Override
    public void purchase(Activity activity, String itemInfo, long transactionId, final OnPurchaseListener listener) {

        IAPResult result = null;
        String itemId = null;

        try {
            ItemInfomation info = new ItemInfomation(itemInfo);
            itemId = info.getProductId();

        } catch (JSONException e) {
            e.printStackTrace();

            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

            IAP.onPurchase(result, null);
            return;
        }

        if(0 == transactionId){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(itemId == null){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        }else if(itemId.length() == 0){
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(result != null){
            IAP.onPurchase(result, null);

        }else{
            Intent intent = new Intent(activity, GooglePlayIAP.class);

            intent.putExtra("appid", this.applicationId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("pid", itemId);

            activity.startActivity(intent);
        }
    }

    /**
     * Runs helper setup first when needed, because consume relies on a ready helper.
     */
    @Override
    public void consumeItems(final Context context, final List<Purchase> purchases, final OnConsumeItemsListener listener) {

        final IabHelper helper = getHelper(context);

        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        IAP.logIAP(TAG, "Problem setting up in-app billing: (" + result.getResponse() + ") " + result.getMessage());
                        IAP.onConsumeItems(new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY));

                    } else {
                        consume(context, purchases, listener);
                    }
                }
            });

        } else {
            consume(context, purchases, listener);
        }
    }

    /**
     * An empty list succeeds at once. Otherwise each purchase is looked up again in DataManager by
     * its transaction id, and that stored data and signature are what get consumed; the caller's
     * purchase data is used only if Base64 decoding fails.
     */
    private void consume(final Context context, final List<Purchase> purchases, final OnConsumeItemsListener listener){

        final IabHelper helper = getHelper(context);

        if(purchases.size() <= 0){
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            IAP.onConsumeItems(iapResult);

        }else{

            if(1 < purchases.size()){

                List<PurchaseImpl> products = new ArrayList<PurchaseImpl>();

                for(Purchase purchase : purchases){
                    long tid = purchase.getTransactionId();

                    // A missing stored record aborts the whole batch with EXCEPTION_OCCURE, before
                    // anything is sent to the store.
                    Purchase p = DataManager.findTransaction(context, tid);
                    if(p == null) {
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                        IAP.onConsumeItems(result);
                        return;
                    }

                    String data = p.getPurchaseData();
                    String signature = p.getSignature();

                    String originalJson;
                    try {
                        // Stored purchase data is Base64-decoded back into the JSON that
                        // PurchaseImpl parses.
                        originalJson = new String(Base64.decode(data));
                    } catch (Base64DecoderException e) {
                        e.printStackTrace();
                        originalJson = purchase.getPurchaseData();
                    }

                    try {
                        PurchaseImpl value = new PurchaseImpl(originalJson, signature);
                        // The id is set again because the parsed JSON does not carry it.
                        value.setTransactionId(tid);
                        products.add(value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                        IAP.onConsumeItems(result);
                    }
                }

                // All purchases go to the store in one call, and the results come back through
                // mConsumeMultiFinishedListener.
                helper.consumeAsync(context, products, mConsumeMultiFinishedListener);

            }else{
                // A single purchase uses the one-item consume and mConsumeFinishedListener, with
                // the same lookup and decoding steps as above.
                long tid = purchases.get(0).getTransactionId();

                Purchase p = DataManager.findTransaction(context, tid);
                if(p == null) {
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    IAP.onConsumeItems(result);
                    return;
                }

                String data = p.getPurchaseData();
                String signature = p.getSignature();

                String originalJson;
                try {
                    originalJson = new String(Base64.decode(data));
                } catch (Base64DecoderException e) {
                    e.printStackTrace();
                    originalJson = purchases.get(0).getPurchaseData();
                }

                try {
                    PurchaseImpl value = new PurchaseImpl(originalJson, signature);
                    value.setTransactionId(tid);
                    helper.consumeAsync(context, value, mConsumeFinishedListener);

                } catch (JSONException e) {
                    e.printStackTrace();

                    IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    IAP.onConsumeItems(result);
                }
            }
        }
    }

}
