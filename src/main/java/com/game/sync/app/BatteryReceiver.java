/*
 * Remembers the battery charge from each battery-change broadcast it receives, as a whole percent,
 * and hands it out as a string. Before any broadcast arrives it reports "0".
 */
package com.game.sync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery percent of the last ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private int batteryPercent;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer arithmetic truncates: level 37 of scale 50 gives 3700 / 50 = 74.
        batteryPercent = level * 100 / scale;
    }

    public String getBatteryPercent() {
        return String.valueOf(batteryPercent);
    }
}
