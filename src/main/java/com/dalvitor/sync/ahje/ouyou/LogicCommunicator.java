/*
 * Routes calls from the game's Lua code to the activity and carries each answer back. callJava
 * records a CallInfo under a fresh message id in the shared calls map, then uses reflection to
 * find a public activity method of that name taking a CallInfo, and invokes it on the UI thread.
 * Whoever handles the call later passes its msgID to callbackToLua. That method finds the
 * CallInfo, runs the Lua function on the GL thread and normally forgets both. The static instance
 * is the communicator constructed most recently, so one must exist before Lua calls in.
 */
package com.dalvitor.sync.ahje.ouyou;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Lua-to-Java bridge. The game's Lua code calls {@link #callJava} with a function name, a JSON
 * bundle and a Lua function; the activity's method of that name answers through
 * {@link #callbackToLua}.
 */
public class LogicCommunicator {

    private static final String TAG = "LogicCommunicator";
    /**
     * Shared by all instances and incremented atomically, so message ids start at 1 and stay
     * unique across threads calling in from Lua.
     */
    private static final AtomicInteger lastMsgID = new AtomicInteger();
    private static LogicCommunicator instance;

    private final Cocos2dxActivity activity;
    /**
     * Pending calls keyed by msgID. The map is concurrent because entries are added on the calling
     * thread and removed on whichever thread runs callbackToLua.
     */
    private final Map<Integer, CallInfo> calls = new ConcurrentHashMap<>();

    public LogicCommunicator(Cocos2dxActivity activity) {
        this.activity = activity;
        // Replaces any earlier instance, so the static callJava always works against the
        // communicator constructed last.
        instance = this;
    }

    /**
     * Called from Lua: runs the activity's public method funcName(CallInfo) on the UI thread.
     */
    public static void callJava(final String funcName, String bundle, int callbackId) {
        final LogicCommunicator communicator = instance;
        final CallInfo info = new CallInfo();
        info.funcName = funcName;
        info.bundle = bundle;
        info.callbackId = callbackId;
        info.msgID = lastMsgID.incrementAndGet();
        // The call is stored before the UI-thread task is posted, so a handler that answers at
        // once still finds its entry.
        communicator.calls.put(info.msgID, info);
        communicator.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = communicator.activity.getClass().getMethod(funcName, CallInfo.class);
                    method.invoke(communicator.activity, info);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "no game call named " + funcName);
                } catch (Exception e) {
                    Log.e(TAG, "game call " + funcName + " failed", e);
                }
            }
        });
    }

    /**
     * Hands the result to the call's Lua function on the GL thread, then releases the function,
     * except a login or logout function that SDKConfig keeps.
     */
    public void callbackToLua(int msgID, final String result) {
        final CallInfo info = calls.get(msgID);
        // An unknown msgID is ignored, as is the msgID of a call that was already answered and
        // removed.
        if (info == null) {
            return;
        }
        // keep is true only for the login or logout function name, and only when SDKConfig's
        // matching clear flag is off. Such an entry stays in calls, so the same msgID can be
        // answered again.
        final boolean keep = (!SDKConfig.CLEAR_LOGIN_CALLBACK && SDKConfig.LOGIN_FUNCNAME.equals(info.funcName))
                || (!SDKConfig.CLEAR_LOGOUT_CALLBACK && SDKConfig.LOGOUT_FUNCNAME.equals(info.funcName));
        if (!keep) {
            // Removal happens here, before the GL task runs, so a repeated answer to the same id
            // stops at the null check above.
            calls.remove(msgID);
        }
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(info.callbackId, result);
                if (!keep) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(info.callbackId);
                }
            }
        });
    }
}
