/*
 * Stand-in for the cocos2d-x engine's activity, which is not served. It has only the members that
 * the game shell calls. There is no GL thread here, so the UI thread stands in for it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void setEnableVirtualButton(boolean value) {
    }

    public void runOnGLThread(Runnable runnable) {
        // cocos2d-x queues this on its GL render thread instead.
        runOnUiThread(runnable);
    }
}
