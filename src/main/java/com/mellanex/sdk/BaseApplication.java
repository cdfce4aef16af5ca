/*
 * Gives every activity automatic lifecycle reporting. At startup the subclass supplies an event
 * library, and a registered callback object forwards create, resume and pause transitions to it.
 * The library is fetched once into a field that the inner callbacks share and check for null, so a
 * subclass that returns null turns reporting off.
 */
package com.mellanex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class BaseApplication extends Application {


    //定义一个属性,不再局部变量中使用
    private YENMXBSBaseEvent mBaseEventLib;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before the callbacks are registered, so every callback already sees the final
        // value.
        mBaseEventLib = getBaseEventLib();
        registerActivityLifecycleCallbacks(new BaseLifecycleCallbacks());
    }

    /**
     * 由子类实现 调用基础库统计
     */
    protected abstract YENMXBSBaseEvent getBaseEventLib();

    /**
     * 内部类
     * 实现一个功能：为每一个启动都实现添加生命周期变化
     */
    private final class BaseLifecycleCallbacks implements ActivityLifecycleCallbacks {


        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            if (mBaseEventLib != null) {
                // The event name is the local class name with the callback name appended and no
                // separator, e.g. ui.MainActivity gives ui.MainActivityonActivityCreated.
                mBaseEventLib.addEvent(YENMXBSHost.ADJUST_APP_ACTION, activity.getLocalClassName() + "onActivityCreated");
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (mBaseEventLib != null) {
                // Resume and pause go to the library first, then the action event is added.
                mBaseEventLib.onActivityResumed(activity);
                mBaseEventLib.addEvent(YENMXBSHost.ADJUST_APP_ACTION, activity.getLocalClassName() + "onActivityResumed");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (mBaseEventLib != null) {
                mBaseEventLib.onActivityPaused(activity);
                mBaseEventLib.addEvent(YENMXBSHost.ADJUST_APP_ACTION, activity.getLocalClassName() + "onActivityPaused");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
