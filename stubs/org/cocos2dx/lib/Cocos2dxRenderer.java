/*
 * Stand-in for the cocos2d-x engine's renderer, which is not served. The engine's native memory
 * warning is only logged.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxRenderer {

    public static void nativeOnMemoryWarning() {
        Log.i("Cocos2dxRenderer", "memory warning");
    }
}
