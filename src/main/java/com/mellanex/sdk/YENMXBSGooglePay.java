/*
 * Wraps the Play Billing client to buy and consume one-time in-app products from one Activity,
 * reporting results through a GPPurchasesListener. startBilling stores the caller's listener, asks
 * for owned purchases to consume them, then looks up the product and opens the purchase screen.
 * Both steps go through executeServiceRequest, which runs work at once when the client is ready
 * and otherwise connects first. Results arrive later in mPurchasesUpdatedListener, which consumes
 * successful purchases and forwards each signature and JSON. Every failure path ends in showTips
 * and so in onFailed, and all calls share the one client, handler and stored listener.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YENMXBSGooglePay {
    private static final String TAG = "YENMXBSGooglePay";
    /**
     * Volatile so that the double-checked lock in getInstance never lets another thread see a
     * partly built instance.
     */
    private static volatile YENMXBSGooglePay INSTANCE = null;
    private Activity mContext;
    private Runnable mQueryToExecute;
    private String mSignedData;
    private String mSignature;
    private String mItemCode;
    /**
     * mSpPurchasesListener is replaced on every startBilling and receives all success and failure
     * callbacks; mGPPurchasesListener is only read, by getPurchasesListener.
     */
    private GPPurchasesListener mSpPurchasesListener, mGPPurchasesListener;
    private boolean mIsServiceConnected;
    private BillingClient mBillingClient;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object; it is
     * used only to poll the connection state.
     */
    private Handler mHandler = new Handler();

    /**
     * The activity is used only by the first call that creates the instance; later calls return
     * that same instance whatever activity they pass.
     */
    public static YENMXBSGooglePay getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (YENMXBSGooglePay.class) {
                if (INSTANCE == null) {
                    INSTANCE = new YENMXBSGooglePay(activity);
                }
            }
        }
        return INSTANCE;
    }

    public YENMXBSGooglePay(Activity activity) {
        this.mContext = activity;
        // Field initializers, including mPurchasesUpdatedListener declared further down, run
        // before this constructor body, so the listener handed to the builder is already set.
        mBillingClient = BillingClient.newBuilder(activity).setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();
    }

    /**
     * Runs executeOnSuccess once the client is connected: at once if already connected, by polling
     * every 300 ms while a connection is in progress, or after a new startConnection otherwise. A
     * failed setup passes its debug message to showTips and the task never runs.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
            return;
        }
        if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            // Poll until the pending connection completes
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                        executeOnSuccess.run();
                    } else {
                        // Reposts this same Runnable, so the check repeats every 300 ms until the
                        // state reads CONNECTED.
                        mHandler.postDelayed(this, 300);
                    }
                }
            }, 300);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        showTips(billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }


    /**
     * Receives the outcome of every launchBillingFlow. On OK it starts consuming the purchases in
     * state PURCHASED so that the product can be bought again, then hands each purchase's
     * signature and original JSON to the current listener. Any other code becomes a short message
     * for onFailed. Even USER_CANCELED is reported this way, through onFailed with fixed text.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Consumption is only started here; onSuccess below is called without waiting for
                // the consume result.
                consumeAsync(purchases);
                for (Purchase purchase : purchases) {
                    String signature = purchase.getSignature();
                    String signedData = purchase.getOriginalJson();
                    if (mSpPurchasesListener != null) {
                        mSpPurchasesListener.onSuccess(signature, signedData);
                    }
                }
            } else {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        showTips("user canceled");
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        showTips("service unavailable");
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        showTips("billing unavailable");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        showTips("item unavailable");
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        showTips("developer unavailable");
                        break;
                    case BillingClient.BillingResponseCode.ERROR:
                        showTips(debugMessage);
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        showTips("item already owned");
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        showTips("item not owned");
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        showTips("feature not supported");
                        break;
                    default:
                        // Codes not listed above are reported with their number and debug message
                        // joined into one string.
                        showTips("responseCode : " + billingResult.getResponseCode() + "   " + billingResult.getDebugMessage());
                        break;
                }
            }
        }

    };

    /**
     * Callback contract for one purchase. onSuccess gets the signature first and the purchase's
     * original JSON second, the reverse of setReceipt's argument order.
     */
    public interface GPPurchasesListener {
        void onSuccess(String signature, String signedData);

        void onFailed(String msg);

        void onCancel();
    }

    /**
     * The listener is stored first so that failures raised by clear or by the flow reach it. clear
     * and launchPurchaseFlow each queue their own async request and neither waits for the other,
     * so their callbacks may arrive in either order.
     */
    public void startBilling(String itemCode, final String orderId, final GPPurchasesListener listener) {
        this.mSpPurchasesListener = listener;
        clear();
        launchPurchaseFlow(itemCode, orderId);
    }

    /**
     * Consumes every owned in-app purchase in state PURCHASED, so that items left unconsumed by an
     * earlier session can be bought again. A non-OK result or an empty list does nothing and
     * reports nothing.
     */
    public void clear() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                !list.isEmpty()) {
                            consumeAsyncPurchases(list);
                        }
                    }

                });
            }
        });
    }


    /**
     * Uses the ProductDetails API when the PRODUCT_DETAILS feature is supported and falls back to
     * the older SkuDetails query otherwise. Either way itemCode is looked up as an INAPP product
     * and the billing screen opens on mContext. The purchase result comes to
     * mPurchasesUpdatedListener, not to this method.
     */
    private void launchPurchaseFlow(final String itemCode, final String orderId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(itemCode).setProductType(BillingClient.ProductType.INAPP).build());
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                                        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                        // The query names a single product, so the entry at index
                                        // 0 is the one asked for.
                                        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build());
                                        BillingFlowParams billingFlowParams =
                                                BillingFlowParams.newBuilder().setObfuscatedAccountId(orderId)
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .build();
                                        mBillingClient.launchBillingFlow(mContext, billingFlowParams);
                                    } else {
                                        showTips(billingResult.getDebugMessage());
                                    }
                                }
                            });
                } else {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(itemCode);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                                    int responseCode = billingResult.getResponseCode();
                                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                                        // An OK response with a null or empty list means the SKU
                                        // was not found, and it is reported as "Failure".
                                        if (list == null || list.size() <= 0) {
                                            showTips("Failure");
                                            return;
                                        }
                                        for (SkuDetails skuDetails : list) {
                                            // TextUtils.isEmpty treats null as empty, so a null or
                                            // empty orderId launches the flow with no account
                                            // identifier.
                                            if (!TextUtils.isEmpty(orderId)) {
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(orderId).build();
                                                mBillingClient.launchBillingFlow(mContext, flowParams);
                                            } else {
                                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                                mBillingClient.launchBillingFlow(mContext, flowParams);
                                            }
                                        }
                                    } else {
                                        showTips("responseCode : " + billingResult.getResponseCode() + billingResult.getDebugMessage());
                                    }
                                }
                            });
                }
            }
        });
    }


    /**
     * Called from clear with the owned purchases, and null or empty input is ignored. For each
     * PURCHASED entry, setReceipt gets the original JSON first and the signature second.
     */
    private void consumeAsyncPurchases(List<Purchase> purchases) {
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    setReceipt(purchase.getOriginalJson(), purchase.getSignature());
                    consumeAsync(purchases);
                }
            }
        }
    }

    /**
     * Single entry point for billing work. When isReady is true the task runs now on the calling
     * thread. Otherwise it is deferred to startServiceConnection and runs later from a callback or
     * a handler post.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    public GPPurchasesListener getPurchasesListener() {
        return mGPPurchasesListener;
    }


    /**
     * Consumes each purchase in state PURCHASED by its token; pending purchases are skipped and
     * stay owned. Each consume goes through executeServiceRequest separately, so a connection is
     * made first if needed. The consume result is not examined.
     */
    public void consumeAsync(final List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                executeServiceRequest(new Runnable() {
                    @Override
                    public void run() {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Every error path in this class ends here. The listener is read once into a local, and with
     * no listener set the message is simply dropped.
     */
    private void showTips(String msg) {
        GPPurchasesListener listener = mSpPurchasesListener;
        if (listener != null) {
            listener.onFailed(msg);
        }
    }


    public void setReceipt(String signedData, String signature) {
        Map<String, String> args = new HashMap<>();

    }
}
