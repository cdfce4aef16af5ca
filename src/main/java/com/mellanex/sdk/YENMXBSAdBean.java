/*
 * Holds the Google advertising id and the attribution adid as process-wide static strings, both
 * empty until set.
 */
package com.mellanex.sdk;

/**
 * Adjust归因信息
 */
public class YENMXBSAdBean {


    /*googleAdId*/
    private static String mGoogleAdId = "";

    /**获取googleAdId*/
    public static String getGoogleAdId() {
        return mGoogleAdId;
    }

    /**设置mGoogleAdId*/
    public static void setGoogleAdId(String mGoogleAdId) {
        // A null argument is stored as given, so the getter can then return null.
        YENMXBSAdBean.mGoogleAdId = mGoogleAdId;
    }

    /*默认adid*/
    private static String adid = "";

    /**
     * 获取归因adid
     */
    public static String getAdid() {
        return adid;
    }

    /**
     * 设置归因adid
     */
    public static void setAdid(String adid) {
        YENMXBSAdBean.adid = adid;
    }
}
