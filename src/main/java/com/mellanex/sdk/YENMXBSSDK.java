package com.mellanex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the last registered login and pay callbacks. Each login or pay call replaces the previous
 * one.
 */
public class YENMXBSSDK {
    private static YENMXBSSDK YFSDK;
    public YFSDKLoginCallBack mYFSDKLoginCallBack;
    public YFSDKPayCallBack mYFSDKPayCallBack;

    public YFSDKLoginCallBack getYFSDKLoginCallBack() {
        return mYFSDKLoginCallBack;
    }

    public void setYFSDKLoginCallBack(YFSDKLoginCallBack loginCallBack) {
        this.mYFSDKLoginCallBack = loginCallBack;
    }

    public YFSDKPayCallBack getYFSDKPayCallBack() {
        return mYFSDKPayCallBack;
    }

    public void setYFSDKPayCallBack(YFSDKPayCallBack payCallBack) {
        this.mYFSDKPayCallBack = payCallBack;
    }

    private YENMXBSSDK() {
    }

    public static YENMXBSSDK getInstance() {
        if (YFSDK == null) {
            YFSDK = new YENMXBSSDK();
        }
        return YFSDK;
    }

    /**
     * @return void
     * @apidetail init sdk
     */
    public void init(Activity activity, YFSDKInitCallBack yfsdkInitCallBack) {
        new YENMXBSVersion().init(activity, yfsdkInitCallBack);
    }

    /**
     * @return void
     * @apidetail go to login
     */
    public void login(Activity activity, YFSDKLoginCallBack loginCallBack) {
        // The callback is stored before the login activity starts, so it is already set when that
        // activity reports back.
        YENMXBSBaseEvent.getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent("LOGIN_EVENT_TOKEN");
        Adjust.trackEvent(adjustEvent);
        setYFSDKLoginCallBack(loginCallBack);
        activity.startActivity(new Intent(activity, YENMXBSLoginActivity.class));
    }

    public void logout(Activity activity) {
    }

    /**
     * @return void
     * @apidetail customer service
     */
    public void kf(Activity activity, String ps, String sc, String rid, String rl) {
        Map<String, String> params = new HashMap<>();
        params.put("pn", activity.getPackageName());
        params.put("gc", YENMXBSHost.GC);
        params.put("lang", YENMXBSHost.LANG);
        params.put("os", "android");
        params.put("ps", ps);
        // Same prefix rule as the order request, here lowercased with Locale.ROOT.
        params.put("sc", YENMXBSHost.GC.toLowerCase(Locale.ROOT) + sc);
        params.put("ri", rid);
        params.put("rl", rl);
        String url = urlJoint(YENMXBSHost.KF_URL, params);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    private String urlJoint(String url, Map<String, String> params) {
        // "?" is added only when absent. With params {a=1, b=2} and base "X", the result is
        // "X?a=1&b=2", in HashMap iteration order rather than insertion order. Each value is
        // URL-encoded. Empty params leave a trailing "?".
        if (!url.contains("?")) {
            url = url + "?";
        }

        StringBuilder sb = new StringBuilder(url);
        if (params != null && params.size() > 0) {
            int length = 0;
            for (String key : params.keySet()) {
                if (length != 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(Uri.encode(params.get(key)));
                length++;
            }
        }
        return sb.toString();
    }

    private static long mLastClickTime;

    /**
     * @param ic       ：item code
     * @param in       ：item name
     * @param uid      ：user id
     * @param sc       ：server code
     * @param icd      ：item description
     * @param ri       ：role id
     * @param rl       ：role level
     * @param tp       ：token
     * @return void
     * @apidetail go to purchase
     */
    public void pay(Activity activity, String ic, String in, String uid, String sc, String icd, String ri, String rl, String tp, YFSDKPayCallBack payCallBack) {
        // The callback is replaced even when the 5-second guard below drops the call.
        setYFSDKPayCallBack(payCallBack);
        long nowClickTime = System.currentTimeMillis();
        Intent intent = new Intent(activity, YENMXBSPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ic", ic);
        bundle.putString("in", in);
        bundle.putString("uid", uid);
        bundle.putString("sc", sc);
        bundle.putString("icd", icd);
        bundle.putString("ri", ri);
        bundle.putString("rl", rl);
        bundle.putString("tp", tp);
        intent.putExtras(bundle);
        // A pay call within 5000 ms of the last accepted one is dropped without notice.
        // mLastClickTime starts at 0, so the first call always passes.
        if ((nowClickTime - mLastClickTime) > 5000) {
            activity.startActivity(intent);
            mLastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * The login return value needs to be captured
     */
    public interface YFSDKLoginCallBack {
        void onLoginSuccess(YENMXBSLoginBean yenmxbsLoginBean);

        void onLoginError();
    }

    /**
     * The recharge return value needs to be captured
     */

    public interface YFSDKPayCallBack {
        void onPaySuccess();
    }

    public interface YFSDKInitCallBack {
        void onInitResult(boolean isResult);
    }
}
