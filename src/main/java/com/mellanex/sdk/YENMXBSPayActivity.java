/*
 * Runs one purchase: it reads the item and role details from the launch extras, posts an order
 * request to the pay endpoint and branches on the reply code. Code "1000" with a returnUrl opens a
 * Custom Tab for web payment, while code "9" hands the productId and orderId to the billing
 * helper. On billing success, callbackPay posts the signed purchase to the callback endpoint. A
 * reply of "1" there records revenue with Adjust and calls the SDK pay callback. mUrl, mIsShowed
 * and mData connect chromeBrowserLoad, onPause, onResume and onChromeResult, so the activity
 * closes when the user returns from the tab with no result.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YENMXBSPayActivity extends YENMXBSBaseActivity {

    private String mOrderId;
    /**
     * Billing-failure dialog, kept so that a later failure replaces it and onDestroy can dismiss
     * it.
     */
    private AlertDialog mConfirm;
    /**
     * Filled once by getPayInfo from the launch extras; any extra that is absent stays null.
     */
    private String itemCode, itemName, uid, serverCode, itemDescription, roleId, roleLevel,
            token;
    /**
     * URL of the last Custom Tab launched; a non-null value makes onPause set mIsShowed.
     */
    private String mUrl;
    /**
     * True once the activity has paused after a tab was launched.
     */
    private boolean mIsShowed;
    /**
     * Last result given to onChromeResult; onResume treats empty or null as "the tab returned
     * nothing".
     */
    private String mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must be read first because pay reads the fields they fill; the first order
        // goes out with an empty tag.
        getPayInfo(getIntent());
        pay(uid, itemCode, YENMXBSHost.GC, serverCode, itemDescription, roleId, token, "");
    }

    /**
     * The keys match the ones YENMXBSSDK.pay writes: "ic" to itemCode, "sc" to serverCode, "tp" to
     * token, and so on.
     */
    private void getPayInfo(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                itemCode = extras.getString("ic");
                itemName = extras.getString("in");
                uid = extras.getString("uid");
                serverCode = extras.getString("sc");
                itemDescription = extras.getString("icd");
                roleId = extras.getString("ri");
                roleLevel = extras.getString("rl");
                token = extras.getString("tp");
            }
        }
    }

    @Override
    protected void onChromeResult(String data) {
        // Stored before parsing, so onResume does not finish the activity even when the data is
        // malformed. For example, {"isGooglePay":1} re-sends the order tagged "web", and a "type"
        // key finishes; with both keys, both happen.
        mData = data;
        super.onChromeResult(data);
        try {
            JSONObject object = new JSONObject(data);
            if (object.has("isGooglePay")) {
                pay(uid, itemCode, YENMXBSHost.GC, serverCode, itemDescription, roleId, token, "web");
            }
            if (object.has("type")) {
                finish();
            }
        } catch (JSONException e) {
            showTs(this, e.toString());
            finish();
            e.printStackTrace();
        }
    }


    /**
     * gameCode goes only to "gc"; "scd" and "sc" always use YENMXBSHost.GC. For example, with GC
     * "AB" and serverCode "3", scd is "ABANDROID" and sc is "ab3". The level comes from the
     * roleLevel field, not from a parameter.
     */
    private void pay(String puid, String itemCode, String gameCode, String serverCode, String itemDescription, String roleId, String token, String tag) {
        // Every branch of the callback below calls disDialog on the UI thread before it does
        // anything else.
        showDialog();

        // With retries turned off, a dropped connection goes straight to onFailure instead of
        // sending the order request again.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("psd", puid)
                .add("icd", itemCode)//item code
                .add("scd", YENMXBSHost.GC + "ANDROID")
                .add("gc", gameCode)//game code
                .add("sc", YENMXBSHost.GC.toLowerCase() + serverCode)//server
                .add("pck", getPackageName())
                .add("roleid", roleId)//role id
                .add("os", "android")
                .add("lang", YENMXBSHost.LANG)
                .add("cdn", YENMXBSHost.CDN.replace("https://", "").replace("/", ""))
                .add("onid", getAndroidID(this))
                .add("desc", itemDescription)
                .add("version", "v1.2")
                .add("token", token)
                .add("level", roleLevel)
                .add("googleAdid", TextUtils.isEmpty(YENMXBSAdBean.getGoogleAdId()) ? "" : YENMXBSAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YENMXBSAdBean.getAdid()) ? "" : YENMXBSAdBean.getAdid())
                .add("tag", tag)
                .build();
        Request request = new Request.Builder()
                .url(YENMXBSHost.YF_PAY)
                .post(formBody)
                .build();
        printRequestBodyParameters(YENMXBSHost.YF_PAY, formBody);

        // OkHttp calls these callbacks on a background thread, so each UI step is wrapped in
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            private AlertDialog.Builder mBuilder;

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        // A network failure closes the activity without any message.
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the network thread, because reading it does I/O; only
                // the string is passed to the UI thread.
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String code = jsonObject.getString("code");
                            // Three outcomes: "1000" means web payment or no further action, "9"
                            // means native billing, and any other code shows the server's "msg".
                            if ("1000".equals(code)) {
                                if (jsonObject.has("returnUrl")) {
                                    String returnUrl = jsonObject.getString("returnUrl");
                                    //web pay
                                    chromeBrowserLoad(returnUrl);
                                } else {
                                    finish();
                                }
                            } else if ("9".equals(code)) {
                                mOrderId = jsonObject.getString("orderId");
                                String productId = jsonObject.getString("productId");
                                // The listener below decides how the activity ends: onSuccess goes
                                // on to callbackPay, onFailed shows a confirm dialog and onCancel
                                // finishes.
                                YENMXBSGooglePay.getInstance(YENMXBSPayActivity.this).startBilling(productId, mOrderId, new YENMXBSGooglePay.GPPurchasesListener() {
                                    @Override
                                    public void onSuccess(String sign, String psData) {
                                        //call back
                                        showDialog();
                                        callbackPay(YENMXBSPayActivity.this, sign, psData);
                                    }

                                    @Override
                                    public void onFailed(String msg) {
                                        // Checked once before posting and again inside the
                                        // runnable, because the activity may finish in between; an
                                        // earlier dialog is dismissed first.
                                        if (!YENMXBSPayActivity.this.isFinishing()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mBuilder = new AlertDialog.Builder(YENMXBSPayActivity.this);
                                                    mBuilder.setCancelable(false);
                                                    if (mConfirm != null && mConfirm.isShowing()) {
                                                        mConfirm.dismiss();
                                                    }
                                                    if (YENMXBSPayActivity.this.isFinishing()) {
                                                        return;
                                                    }
                                                    // Because the dialog cannot be cancelled, the
                                                    // confirm button is the only way out, and it
                                                    // finishes the activity.
                                                    mConfirm = mBuilder.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    }).setMessage(msg).show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                            } else {
                                String msg = jsonObject.getString("msg");
                                showTs(YENMXBSPayActivity.this, msg);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showTs(YENMXBSPayActivity.this, e.toString());
                            finish();
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window.
        if (mConfirm != null && mConfirm.isShowing()) {
            mConfirm.dismiss();
        }
    }

    /**
     * Unlike pay, this sends the raw serverCode under both "serverCode" and "sc", without the
     * lowercased GC prefix; uid and roleId come from the fields.
     */
    public void callbackPay(final Activity context, String sign, String psData) {
        showDialog();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        FormBody formBody = new FormBody.Builder()
                .add("psdata", psData)
                .add("sign", sign)
                .add("gc", YENMXBSHost.GC)
                .add("pck", getPackageName())
                .add("os", "android")
                .add("lang", YENMXBSHost.LANG)
                .add("serverCode", serverCode)
                .add("rid", roleId)
                .add("sc", serverCode)
                .add("uid", uid)
                .build();

        Request request = new Request.Builder()
                .url(YENMXBSHost.YF_CALLBACK)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String code = jsonObject.getString("code");
                            // "amount" is parsed as a double, so "4.99" records 4.99 USD. A value
                            // that is not a number throws before the Adjust event and before
                            // onPaySuccess, and the catch shows a toast and finishes.
                            if ("1".equals(code)) {
                                String amount = jsonObject.getString("amount");
                                AdjustEvent adjustEvent = new AdjustEvent("PAY_EVENT_TOKEN");
                                adjustEvent.setRevenue(Double.parseDouble(amount), "USD");
                                Adjust.trackEvent(adjustEvent);
                                YENMXBSSDK.getInstance().getYFSDKPayCallBack().onPaySuccess();
                                // The callback is already on the UI thread, so posting to the main
                                // looper runs the toast and finish after this runnable returns.
                                if (!YENMXBSPayActivity.this.isFinishing()) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "Payment completed", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            } else {
                                showTs(context, jsonObject.getString("msg"));
                                finish();
                            }
                        } catch (Exception e) {
                            showTs(YENMXBSPayActivity.this, e.toString());
                            finish();
                        }
                    }
                });
            }
        });
    }

    protected void chromeBrowserLoad(String url) {
        // Set before launch so that the pause caused by opening the tab marks mIsShowed.
        mUrl = url;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(YENMXBSPayActivity.this, Uri.parse(url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In the native billing path mUrl stays null, so pausing for the billing UI never triggers
        // the finish in onResume.
        if (mUrl != null) {
            mIsShowed = true;
        } else {
            mIsShowed = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the user closes the tab without paying, onResume runs with mIsShowed true and
        // mData null, and the activity finishes.
        if (mIsShowed && TextUtils.isEmpty(mData)) {
            finish();
        }
    }
}
