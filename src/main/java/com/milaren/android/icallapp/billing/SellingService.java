/*
 * Connects the app to the Android Market in-app billing service and passes its results on to
 * screens. onCreate binds to the market's billing interface and starts a worker thread that fills
 * the shared ProductList; onServiceConnected later stores the interface that every billing request
 * goes through. Activities reach the service through SellingServiceBinder to request purchases and
 * to register as listeners. Market intents arrive through onStartCommand, and a purchase state
 * change is accepted only if its nonce was issued by this class. The notifications are then
 * confirmed on a worker thread, the outcome is broadcast, and another information request follows
 * 10 seconds later.
 */
package com.milaren.android.icallapp.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.milaren.android.R;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Android Market Billing service.
 */

public class SellingService extends Service implements ServiceConnection {

    // Generates the nonces sent with purchase information requests.
    private static final SecureRandom RANDOM = new SecureRandom();

    // Nonces still waiting for a purchase state change. NONCE = number used once.
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    private final String logTag = "iCall.SellingService";
    /**
     * Every client that binds gets this one binder, so all callers share this service's listener
     * set and state.
     */
    private final IBinder serviceBinder = new SellingServiceBinder();

    /**
     * Being a set, it gives one callback per event even if a listener registers twice; each access
     * synchronizes on it because listeners are added from UI callbacks while events are broadcast
     * from worker threads.
     */
    private Set<SellingServiceListener> listeners;

    // The Android Market billing service API interface
    private IMarketBillingService marketService;;

    /**
     * Written by getPurchaseInformation and read later by confirmNotifications and the delayed
     * re-request, so both act on the IDs of the most recent request.
     */
    private String[] notifyIds; // Notification IDs of the last purchase information request

    /**
     * broadcastEvent picks the callback from the event type and calls it on the broadcasting
     * thread, which may not be the UI thread.
     */
    public interface SellingServiceListener {
        void onPurchaseComplete(SellingEvent event);
        void onProductListLoaded(SellingEvent event);
    }


    public SellingService() {
        listeners = new HashSet<SellingServiceListener>();
    }

    /**
     * Bound clients see only these four calls, each forwarded to the enclosing service.
     */
    public class SellingServiceBinder extends Binder {
        public boolean checkBillingSupported() {
            return SellingService.this.checkBillingSupported();
        }

        public SellingResponse requestPurchase(final String productId) {
            return SellingService.this.requestPurchase(productId);
        }

        public void addSellingServiceListener(final SellingServiceListener listener) {
            SellingService.this.addSellingServiceListener(listener);
        }

        public void removeSellingServiceListener(final SellingServiceListener listener) {
            SellingService.this.removeSellingServiceListener(listener);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"onBind: intent = " + intent);
        }

        return serviceBinder;
    }

    /**
     * bindService connects asynchronously, so marketService stays null until onServiceConnected
     * runs; the product-list load started here does not use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"onCreate");
        }

        try {
            // BIND_AUTO_CREATE starts the market service if it is not running, and setPackage
            // limits the bind to the store's own package.
            boolean bindResult = bindService(new Intent(
                    "com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this,
                    Context.BIND_AUTO_CREATE);

            if (bindResult) {
                if (Log.isLoggable(logTag, android.util.Log.INFO)) {
                    Log.i(logTag,"Market Service bind successful.");
                }
            } else {
                Log.e(logTag, "Could not bind to the MarketBillingService.");
            }

            retrieveProductList();

            if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
                Log.d(logTag,"onCreate: started retrieveProductList().. ");
            }

        } catch (SecurityException ex) {
            // Because retrieveProductList sits inside the same try, a SecurityException from
            // binding also skips loading the product list.
            Log.e(logTag, "Security exception: " + ex);
        }
    }

    /**
     * Each market intent is dispatched on its action, and unrecognised actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"onStartCommand: Received action: " + action + ": " + intent);
        }

        if ("com.example.subscriptions.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // The single notification ID is wrapped in an array because purchase information
            // requests take a list.
            getPurchaseInformation(startId, new String[] { notifyId });

        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");

            purchaseStateChanged(startId, signedData, signature);

        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id reads as -1, and a missing response_code falls back to
            // RESULT_ERROR's ordinal.
            final long requestId = intent.getLongExtra("request_id", -1);
            final int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            final Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);

            // Only logged; no listener is told.
            checkResponseCode(requestId, responseCode);
        }

        // Asks the system to recreate the service if its process is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
            Log.i(logTag,"MarketBillingService connected.");
        }

        // Turns the raw binder into the generated proxy that all later sendBillingRequest calls
        // use.
        marketService = IMarketBillingService.Stub.asInterface(service);

        // Runs only once marketService is set; the result is not stored.
        checkBillingSupported();
    }

    /**
     * No reconnect is attempted, and marketService is left as it was.
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
            Log.i(logTag,"onServiceDisconnected: component name = " + name);
        }

        // Not much we can do here...
    }

    /**
     * Returns true only when the market replies with RESULT_OK's ordinal; a RemoteException leaves
     * it false. It needs marketService, so it only gives a real answer after onServiceConnected.
     */
    public boolean checkBillingSupported() {
        boolean billingSupported = false;

        final Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");

        try {
            final Bundle response = marketService.sendBillingRequest(request);
            final int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode == Consts.ResponseCode.RESULT_OK.ordinal()) {
                billingSupported = true;
            } else {
                billingSupported = false;
            }
        } catch (RemoteException e) {
            Log.w(logTag,"BillingService.checkBillingSupported - RemoteException", e);
        }

        return billingSupported;
    }

    public SellingResponse requestPurchase(final String productId) {
        // Starts as an error with the invalid request ID, which is what callers get when the
        // product is unknown or the remote call fails.
        SellingResponse billingResponse = new SellingResponse(Consts.ResponseCode.RESULT_ERROR.ordinal());
        billingResponse.setRequestId(Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);

        final Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);

        final ICallApplication iCallApp = (ICallApplication) getApplication();
        final Settings settings = iCallApp.getSettings();
        final ProductList productList = ProductList.getInstance(settings);
        // Only products already in the shared list can be bought, and the product's type decides
        // the ITEM_TYPE sent.
        final Product product = productList.get(productId);

        if (product == null) {
            Log.e(logTag, "requestPurchase: product not in list: " + productId);
        } else {
            // "subs" requests a subscription, "inapp" a regular item
            final String itemType = product.getType() == Product.Type.SUBSCRIPTION ? "subs" : "inapp";

            request.putString("ITEM_TYPE", itemType);

            try {
                final Bundle response = marketService.sendBillingRequest(request);
                final int responseCode = response.getInt("RESPONSE_CODE");

                // From here on the market's own code is returned, even when the check below finds
                // no pending intent to attach.
                billingResponse = new SellingResponse(responseCode);

                final PendingIntent pendingIntent = (PendingIntent) response
                        .getParcelable("PURCHASE_INTENT");

                if (pendingIntent == null) {
                    Log.e(logTag,"requestPurchase: Error with requestPurchase, pendingIntent == null");
                } else {
                    billingResponse.setPendingIntent(pendingIntent);

                    // The request ID falls back to the invalid constant if the market's bundle
                    // omits it.
                    final long requestId = response.getLong("REQUEST_ID",
                            Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);

                    billingResponse.setRequestId(requestId);
                }
            } catch (RemoteException e) {
                Log.e(logTag,"BillingService.requestPurchase - RemoteException", e);
            }
        }
        return billingResponse;
    }

    /**
     * Every billing request carries its method name, API version 2 and this app's package name.
     */
    private Bundle makeRequestBundle(final String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

    /**
     * Asks the market for the purchase information of the given notifications.
     */
    private long getPurchaseInformation(final int startId, final String[] notifyIds) {

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"getPurchaseInformation: startId = " + startId + ": notifyIds = " + notifyIds);
        }

        // Stored before the call so that confirmNotifications and the delayed re-request reuse
        // these IDs.
        this.notifyIds = notifyIds;

        // The nonce is checked again when the purchase state arrives.
        long backoff = generateNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        // generateNonce has added this value to the known set; purchaseStateChanged accepts the
        // matching signed data only while the value is still there.
        request.putLong("NONCE", backoff);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        // Returns the market's REQUEST_ID, the invalid constant if the reply lacks one, or 0 after
        // a RemoteException.
        long requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;

        try {
            Bundle response = marketService.sendBillingRequest(request);

            requestId = response.getLong("REQUEST_ID",
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);

        } catch (RemoteException e) {
            Log.e(logTag,"SellingService.getPurchaseInformation - RemoteException", e);
            requestId = 0L;
        }

        return requestId;
    }

    /**
     * This is called with the results of a getPurchaseInformation() request.
     */
    private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"purchaseStateChanged: startId = " + startId + ": signature = " + signature);
        }

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"purchaseStateChanged: signedData = " + signedData);
        }

        // verified turns true only when signedData parses as JSON and carries a known nonce; a
        // missing nonce reads as 0.
        boolean verified = false;
        JSONObject jo;
        try {
            jo = new JSONObject(signedData);
            long nonce = jo.optLong("nonce");
            if (isNonceKnown(nonce)) {
                verified = true;
                // Removing the nonce once it is used means the same signed data arriving again is
                // rejected.
                removeNonce(nonce);
            } else {
                Log.e(logTag, "SellingService.purchaseStateChanged - nonce not found: " + nonce);
            }
        } catch (JSONException e) {
            Log.e(logTag,"SellingService.purchaseStateChanged - JSONException", e);
        }

        // Base64 encode the signedData
        if (verified) {
            final String encodeData = Base64.encodeToString(signedData.getBytes(), Base64.DEFAULT);
            
            // Confirming makes a blocking binder call followed by listener callbacks, so it runs
            // off the calling thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    confirmNotifications(true /* success */);

                    // postDelayed receives 10 * 1000 = 10000 ms.
                    long backoffSeconds = 10;

                    // The worker thread has no looper, so the delayed re-request is posted to the
                    // main looper.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Get the status of this purchase or inquire about other purchases
                            // that might have completed while this wasn't running.
                            getPurchaseInformation(0, notifyIds);
                        }
                    }, backoffSeconds * 1000L);

                }
            });

            thread.start();
        }
    }

    /**
     * Background process to retrieve list of products that can be purchased with In App Billing.
     * For debugging use the test ID: "android.test.purchased"
     */
    private void retrieveProductList() {
        // Product lookups through the API client run on this worker thread so the calling thread
        // is not held up.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ICallApplication iCallApp = (ICallApplication) getApplication();

                final Settings settings = iCallApp.getSettings();

                // IDs of supported products.
                final List<String> availableProductIds = new ArrayList<String>();

                // For simplicity, return reserved test product ID.
                availableProductIds.add("android.test.purchased");

                // Set the policy for thread management to be more permissive
                final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();
                // permitAll lifts StrictMode checks such as network access for this worker thread
                // only, since thread policies are per thread; the old policy is restored after the
                // loop.
                StrictMode.ThreadPolicy newThreadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
                StrictMode.setThreadPolicy(newThreadPolicy);

                final Resources res = iCallApp.getResources();

                final ProductList productList = ProductList.getInstance(settings);

                for(String productId: availableProductIds) {
                    if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
                        Log.d(logTag,"retrieveProductList: product ID = " + productId);
                    }


                    // A null result means the API returned no product for this ID; a local one is
                    // then built and stored back with setProduct.
                    final Product product = iCallApp.getApiClient().getProduct(productId);

                    if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
                        Log.d(logTag,"retrieveProductList: product = " + product);
                    }

                    if (product != null) {
                        productList.add(product);

                    } else {
                        final Product newProduct = new Product(iCallApp);

                        newProduct.setId(productId);
                        // Only the reserved test ID gets filled-in details; any other unknown ID
                        // is added with just its ID set.
                        if (productId.equals("android.test.purchased")) {
                            newProduct.setTitle("Test Product");
                            newProduct.setDescription("Test product.");
                            newProduct.setType(Product.Type.SUBSCRIPTION);
                            newProduct.setPrice(0.0f);

                            final Bitmap newImageBmp = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
                            // The launcher icon is scaled to 48x48 pixels with filtering for use
                            // as a list-row icon.
                            final Bitmap resizedImageBmp = Bitmap.createScaledBitmap(newImageBmp, 48, 48, true);

                            newProduct.setImage(resizedImageBmp);
                            newProduct.setBrochure("<html><body><h2>" +  "Test product" + "</h2></body></html>");
                        }
                        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
                            Log.i(logTag,"retrieveProductList: adding newProduct = " + newProduct);
                        }

                        iCallApp.getApiClient().setProduct(newProduct);
                        // In production builds ProductList.add drops the test product, so it is
                        // stored with the API client but never listed.
                        productList.add(newProduct);
                    }

                    final SellingEvent event = new SellingEvent(SellingEvent.Type.PRODUCT_LIST_LOADED);
                    // Broadcast once per product ID, so list screens refresh after each addition
                    // rather than once at the end.
                    broadcastEvent(event);
                }

                // Go back to earlier thread policy.
                StrictMode.setThreadPolicy(oldThreadPolicy);
            }
        });

        thread.start();

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"retrieveProductList: started thread... ");
        }

    }

    /**
     * Confirms receipt of purchase transaction
     */
    final long confirmNotifications(boolean success) {
        // These defaults report FAILURE with the invalid request ID and stay in place when success
        // is false (no market call is made) or when the remote call throws.
        long requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        SellingEvent.Type type = SellingEvent.Type.FAILURE;

        if (success) {
            try {
                Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
                request.putStringArray("NOTIFY_IDS", notifyIds);
                // Confirms the IDs stored by the latest getPurchaseInformation call.
                final Bundle response = marketService.sendBillingRequest(request);
                requestId = response.getLong("REQUEST_ID",
                        Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
                type = SellingEvent.Type.SUCCESS;
            } catch (RemoteException e) {
                Log.e(logTag,"SellingService.confirmNotifications - RemoteException", e);
            }
        }
        final SellingEvent event = new SellingEvent(type);

        // Listeners run on the current thread, which is the worker thread when called from
        // purchaseStateChanged.
        broadcastEvent(event);

        return requestId;
    }


    /**
     * Only logs the code; nothing else acts on it.
     */
    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"checkResponseCode: " + requestId + ": " + responseCode);
        }
    }

    /*
     * Creates a random nonce and remembers it until the matching purchase state arrives.
     */
    public static long generateNonce() {
        // A 64-bit value from SecureRandom; the set is static, so issued nonces outlive any single
        // service instance within the process.
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    public void addSellingServiceListener(final SellingServiceListener listener) {
        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"==> addSellingServiceListener: listener = " + listener);
        }

        // Uses the same lock as broadcastEvent, so the set never changes while it is being
        // iterated.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeSellingServiceListener(final SellingServiceListener listener) {
        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"<== addSellingServiceListener: listener = " + listener);
        }

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Holds the listener lock while calling out: SUCCESS and FAILURE go to onPurchaseComplete,
     * PRODUCT_LIST_LOADED goes to onProductListLoaded, and any other type reaches no one. A
     * register or unregister call from another thread waits until the broadcast finishes.
     */
    final void broadcastEvent(final SellingEvent event) {
        synchronized (listeners) {
            for(SellingServiceListener listener: listeners) {
                if (event.getType() == SellingEvent.Type.SUCCESS || event.getType() == SellingEvent.Type.FAILURE ) {
                    listener.onPurchaseComplete(event);
                } else if (event.getType() == SellingEvent.Type.PRODUCT_LIST_LOADED) {
                    listener.onProductListLoaded(event);
                }
            }
        }
    }
}
