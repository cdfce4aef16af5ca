/*
 * An event-library base class that acts as a replaceable singleton: getInstance lazily creates a
 * plain instance, and init swaps in a subclass that later getInstance calls return. Its own event
 * and lifecycle methods only log or do nothing, leaving real reporting to the registered
 * implementation.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustThirdPartySharing;

import java.util.Map;

public class YENMXBSBaseEvent {

    private static YENMXBSBaseEvent sBaseEvent;
    /**
     * YENMXBSBaseEvent实现类对象
     */
    private static YENMXBSBaseEvent sBaseEventImpl;
    YENMXBSBaseEvent mYENMXBSBaseEvent;

    YENMXBSBaseEvent() {
    }

    /**
     * 返回YENMXBSBaseEvent实例
     */
    public static YENMXBSBaseEvent getInstance() {
        // Returns whatever init last registered; otherwise it creates a plain base instance once.
        if (sBaseEventImpl == null) {
            sBaseEventImpl = new YENMXBSBaseEvent();
        }
        return sBaseEventImpl;
    }

    void addEvent(String eventToken, String name) {
        Log.e("tester", "addEvent: "+ eventToken +" "+name);
    }

    //DMA合规
    public void sendDMA() {
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);

        // Three google_dma options are set to 1 before the sharing settings are sent to Adjust.
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1");

        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization","1");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data","1");

        Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    /**
     * 添加自定义事件
     */
    void addEvent(String name, Map<String, Object> arguments) {
    }

    /**
     * 初始化，本质是注册YENMXBSBaseEvent实现类
     */
    public YENMXBSBaseEvent init(YENMXBSBaseEvent mBaseEventImpl) {
        // Replaces the shared instance no matter which object init is called on, and returns the
        // argument so the call can be chained.
        YENMXBSBaseEvent.sBaseEventImpl = mBaseEventImpl;
        return mBaseEventImpl;
    }

    /**
     * 记录事件,使用默认参数
     */
    void addEvent(String action) {
    }

    /**
     * 用于YENMXBSBaseEvent实现类继承
     */
    public void onActivityPaused(Activity activity) {

    }

    /**
     * 用于YENMXBSBaseEvent实现类实现
     */
    public void onActivityResumed(Activity activity) {

    }

}
