/*
 * Holds the server endpoints, event keys and fixed strings the SDK reads as constants. HOST can be
 * overridden with the yenmxbs.host system property, and the endpoint URLs below are built from it
 * once, when the class is initialized.
 */
package com.mellanex.sdk;

public class YENMXBSHost {

    /**
     * Changing HOST after the class loads does not change YF_INIT and the other URLs, because they
     * are final and computed during initialization.
     */
    public static String HOST = System.getProperty("yenmxbs.host", "https://api.example/");
    public static String CDN = "https://cdn.example/";

    //游戏渠道token
    public final static String APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    //adjust
    public final static String ADJUST_APP_ACTION = "l5zsa8";  //游戏初始化上报
    public final static String ADJUST_LOGIN_KEY = "9ttez1";
    public final static String ADJUST_CALL_LOGIN_KEY = "mzhiz8";
    public final static String ADJUST_PAY_KEY = "oe6egh";       //支付回调
    public final static String ADJUST_WEB_EVENT = "7zutjb";     //h5点击事件上报
    public final static String ADJUST_WEB_VIEW_LIFECYCLE = "46ntbn";   //h5生命周期入口

    //游戏子渠道值
    public static String GC = "ENJXMCG";

    //初始化接口
    public final static String YF_INIT = HOST + "taoner/odc/initVersion.do";
    /**
     * Paths are joined to HOST with no separator, so HOST must end with a slash, as the default
     * does.
     */
    public final static String YF_LOGIN = HOST + "taones/login/v3/first";
    public final static String YF_PAY = HOST + "taoneg/iapGc/v5/init";
    public final static String YF_CALLBACK = HOST + "taoneg/iapGc/v5/notify";
    //客服功能
    public final static String KF_URL = CDN + "customer_service/index.html";
    public final static String LANG = "English";
}
