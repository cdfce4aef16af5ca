/*
 * Immutable holder for the four ggi values that saveLoginInfo hands to the SDK login callback.
 */
package com.mellanex.sdk;

public class YENMXBSLoginBean {
    private String uid;
    private String t;
    private String scd;
    private String ck;

    /**
     * Keeps the values in the order they are read from ggi.
     */
    public YENMXBSLoginBean(String uid, String t, String scd, String ck) {
        this.uid = uid;
        this.t = t;
        this.scd = scd;
        this.ck = ck;
    }

    public String getUid() {
        return uid;
    }

    public String getT() {
        return t;
    }

    public String getScd() {
        return scd;
    }

    public String getCk() {
        return ck;
    }
}
