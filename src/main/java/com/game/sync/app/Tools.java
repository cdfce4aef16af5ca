/*
 * Holds a static context and reports whether the activity's window has a display cutout, as the
 * string "true" or "false".
 */
package com.game.sync.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

public class Tools {

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * "true" when the activity's window reports a display cutout (API 28 and up), else "false".
     */
    public static String hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets returns null while the decor view is not attached, so an early
            // call yields "false".
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) {
                return "true";
            }
        }
        return "false";
    }
}
