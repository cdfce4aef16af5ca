/*
 * Starts Adjust tracking for the application and keeps the advertising ids in YENMXBSAdBean. The
 * constructor first restores the adid saved in the "AdInfo" preferences. It then configures Adjust
 * for production with the attribution listener, requests the Google ad id and sends DMA consent.
 * Later attribution changes overwrite both the saved adid and the one in memory. Tracked events
 * and activity pause and resume go to the base class first and then to Adjust, and DMA consent is
 * sent again before each event.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

/**
 * Adjust-backed event implementation. GlobalApplication registers it as the shared instance, and
 * it forwards events and pause/resume to Adjust.
 */
public class AdjustEventImpl extends YENMXBSBaseEvent {

    /**
     * Set in init before Adjust is created, because the attribution listener needs it to save the
     * adid.
     */
    private Application mApplication;
    /**
     * A field initializer, so the listener already exists when init passes it to the config.
     */
    private OnAttributionChangedListener onAttributionChangedListener = new OnAttributionChangedListener() {
        @Override
        public void onAttributionChanged(AdjustAttribution attribution) {
            Log.e("adjust", "onAttributionChanged:" + attribution);
            if (attribution != null) {
                try {
                    Log.e("AdjustEventImpl", "onAttributionChanged.adid:" + attribution.adid);
                    // The adid is persisted before it is set in memory, so the next launch can
                    // restore it in init before any attribution callback arrives.
                    saveAdInfo(mApplication, attribution.adid);
                    YENMXBSAdBean.setAdid(attribution.adid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public AdjustEventImpl(Application application) {
        init(application);
    }

    private void init(Application application) {
        this.mApplication = application;
        // This is the adid cached by a previous run. It is an empty string on first launch until
        // attribution is received.
        String adInfo = getAdInfo(application);
        YENMXBSAdBean.setAdid(adInfo);
        AdjustConfig config = new AdjustConfig(application, YENMXBSHost.APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        //设置Adjust监听器,监听转化归因信息
        config.setOnAttributionChangedListener(onAttributionChangedListener);
        Adjust.onCreate(config);
        // The Google ad id arrives later through a callback, and until then YENMXBSAdBean keeps
        // whatever it held.
        getGoogleAdId(application);
        // This runs inside the constructor, before GlobalApplication registers this object, so
        // getInstance may return a plain base instance. sendDMA behaves the same on either.
        YENMXBSBaseEvent.getInstance().sendDMA();
    }

    public void getGoogleAdId(Application application) {
        try {
            Adjust.getGoogleAdId(application, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    // Empty ids are ignored, so any earlier value is kept.
                    if (!TextUtils.isEmpty(googleAdId)) {
                        Log.e("AdjustEventImpl", "onGoogleAdIdRead:" + googleAdId);
                        YENMXBSAdBean.setGoogleAdId(googleAdId);
                    }
                }
            });
        } catch (Exception e) {
            // A failure to start the lookup is only printed, so construction goes on without a
            // Google ad id.
            e.printStackTrace();
        }
    }

    //保存归因信息
    public void saveAdInfo(Context context, String adid) {
        SharedPreferences sp = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("adid", adid);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // getAdInfo in the same process reads the new adid immediately.
        edit.apply();
    }

    //获取保存的归因adid
    public String getAdInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AdInfo", Context.MODE_PRIVATE);
        String adid = sp.getString("adid", "");
        Log.e("AdjustEventImpl", "onAttributionChanged.sp.adid:" + adid);
        return adid;
    }

    @Override
    void addEvent(String eventToken, String name) {
        // The base class sees the event before Adjust does, and the name travels to Adjust as the
        // "action" callback parameter.
        super.addEvent(eventToken, name);
        // DMA consent options are sent again with every tracked event.
        YENMXBSBaseEvent.getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addCallbackParameter("action", name);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    void addEvent(String eventToken) {
        // Same order as the two-argument form, but without a callback parameter.
        super.addEvent(eventToken);
        YENMXBSBaseEvent.getInstance().sendDMA();
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // Adjust is paused after the base handling, and the resume override below mirrors this
        // with Adjust.onResume.
        Adjust.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        Adjust.onResume();
    }
}
