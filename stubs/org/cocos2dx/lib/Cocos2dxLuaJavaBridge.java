/*
 * Stand-in for the cocos2d-x engine's Lua bridge, which is not served. There is no Lua here: each
 * value handed to a Lua function is logged under the tag Cocos2dxLuaJavaBridge with the
 * function's id, so a run can read what the game got.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, luaFunctionId + " <- " + value);
        // Fixed 0; the engine returns what the native Lua call gives.
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        return 0;
    }
}
