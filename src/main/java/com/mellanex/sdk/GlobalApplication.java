/*
 * A concrete application that registers an AdjustEventImpl built on itself as the shared event
 * library.
 */
package com.mellanex.sdk;

public class GlobalApplication extends BaseApplication {


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected YENMXBSBaseEvent getBaseEventLib() {
        return YENMXBSBaseEvent.getInstance().init(new AdjustEventImpl(this));
    }
}
