/*
 * Test helper shared by the app and SDK tests. start launches an SdkServer once and publishes its
 * address in the "yenmxbs.host" system property. On every call it also seeds the device's
 * ANDROID_ID and a sticky battery broadcast. stop discards the server, so a later start creates a
 * new one. await, lastAnswer and answer let tests block until an answer to a Lua function shows up
 * in the engine bridge's log.
 */
package com.game.sync.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Starts the stand-in server, points YENMXBSHost at it, and waits on the network. */
public class Net {

    private static SdkServer server;
    /**
     * Zero until the first start, which records whatever port the server got. Later starts pass
     * that port back, so the address stays the same.
     */
    private static int port;

    /**
     * Call before anything reads YENMXBSHost. Also gives the device its ANDROID_ID and, before
     * AppActivity starts, its battery state: the sticky ACTION_BATTERY_CHANGED that a device keeps.
     */
    public static void start() throws IOException {
        if (server == null) {
            server = new SdkServer(port);
            port = URI.create(server.getAddress()).getPort();
            System.setProperty("yenmxbs.host", server.getAddress());
        }
        // Runs outside the server check, so each test's device gets the id and battery state even
        // when the server already exists.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Stops the server; the next start() brings it back at the same address. */
    public static void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so work that is already posted can satisfy the
        // condition without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Server replies come from background threads and need real time, and what they post
            // to the main looper only runs when the looper is idled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last value handed to the game's Lua function, as the engine stand-in logs it, or null. */
    public static String lastAnswer(int luaFunction) {
        String prefix = luaFunction + " <- ";
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // The last match wins: after "1 <- first" and "1 <- second" this returns "second".
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }

    /** Waits for a value handed to the game's Lua function. */
    public static String answer(int luaFunction) throws InterruptedException {
        // Fails with an AssertionError after ten seconds if the function is never answered.
        await(() -> lastAnswer(luaFunction) != null);
        return lastAnswer(luaFunction);
    }
}
