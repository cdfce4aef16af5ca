/*
 * Robolectric tests of the game's app side. They launch AppActivity from the package's launch
 * intent, drive the Lua bridge through LogicCommunicator.callJava and read results from log tags
 * written by the engine and SDK classes. Answers to Lua functions are awaited through Net.answer,
 * which polls the "Cocos2dxLuaJavaBridge" log. Each call in a test uses its own Lua function
 * number, so its answer and its "release n" line can be matched.
 */
package com.game.sync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.dalvitor.sync.ahje.ouyou.CallInfo;
import com.dalvitor.sync.ahje.ouyou.LogicCommunicator;
import com.mellanex.sdk.AdjustEventImpl;
import com.mellanex.sdk.YENMXBSAdBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static List<String> logs(String tag) {
        // Only the messages are kept, in logging order, so tests can compare whole sequences.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static ActivityController<AppActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, which produces the created and resumed events
        // checked below.
        return Robolectric.buildActivity(AppActivity.class, launcher).setup();
    }

    @Test
    public void appStartTracksLifecycleAndRestoresTheAdid() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // pause adds the third event, giving one tracked event per lifecycle step, all under the
        // same token.
        launch().pause();
        assertEquals(List.of("addEvent: l5zsa8 com.game.sync.app.AppActivityonActivityCreated",
                "addEvent: l5zsa8 com.game.sync.app.AppActivityonActivityResumed",
                "addEvent: l5zsa8 com.game.sync.app.AppActivityonActivityPaused"), logs("tester"));

        // commit writes synchronously, so the key is in place before the constructor reads it.
        app.getSharedPreferences("AdInfo", Context.MODE_PRIVATE).edit().putString("adid", "cached-adid").commit();
        // Constructing the implementation restores the cached adid into YENMXBSAdBean straight
        // away.
        new AdjustEventImpl(app);
        assertEquals("cached-adid", YENMXBSAdBean.getAdid());

        app.onLowMemory();
        assertEquals(List.of("memory warning"), logs("Cocos2dxRenderer"));
    }

    @Test
    public void gameCallsAnswerTheirLuaFunctionThenReleaseIt() throws Exception {
        launch();
        // Level 37 of scale 50 is expected to come back from getBattery as "74".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        // Delivers the broadcast to registered receivers before the game asks for the battery.
        shadowOf(Looper.getMainLooper()).idle();

        LogicCommunicator.callJava("getPackageName", "{}", 1);
        LogicCommunicator.callJava("getBattery", "{}", 2);
        LogicCommunicator.callJava("isHasNotchScreen", "{}", 3);
        LogicCommunicator.callJava("isHiddenLoginButton", "{}", 4);
        LogicCommunicator.callJava("commitRoleInfo", "{}", 5);
        LogicCommunicator.callJava("contactCustomerService", "{\"vip\":\"3\"}", 6);
        assertEquals("com.jjaq.krhq.bbqy", Net.answer(1));
        assertEquals("74", Net.answer(2));
        assertEquals("false", Net.answer(3));
        assertEquals("true", Net.answer(4));
        assertEquals("ok", Net.answer(5));
        assertEquals("ok", Net.answer(6));
        // Every answered call also released its Lua function, since none of these calls is login
        // or logout.
        for (int function = 1; function <= 6; function++) {
            assertTrue(logs("Cocos2dxLuaJavaBridge").contains("release " + function));
        }
    }

    @Test
    public void bundlesThatAreNotJsonAnswerErrorAndOtherCallsStaySilent() throws Exception {
        launch();
        // The first four calls have bundles that cannot be parsed, and each is expected to answer
        // "error".
        LogicCommunicator.callJava("contactCustomerService", "not json", 1);
        LogicCommunicator.callJava("submitGameRole", "not json", 2);
        LogicCommunicator.callJava("upgradeLevel", "not json", 3);
        LogicCommunicator.callJava("pay", "not json", 4);
        LogicCommunicator.callJava("submitGameRole", "{\"id\":\"r1\",\"level\":\"9\",\"code\":\"S\",\"area_id\":\"2\"}", 5);
        LogicCommunicator.callJava("upgradeLevel", "{\"level\":\"10\"}", 6);
        LogicCommunicator.callJava("trackEvent", "{}", 7);
        LogicCommunicator.callJava("noSuchCall", "{}", 8);
        for (int function = 1; function <= 4; function++) {
            assertEquals("error", Net.answer(function));
        }
        // The expected third value pairs the lowercased code with area_id, so "S" and "2" become
        // "s2".
        assertEquals(List.of("r1", "9", "s2"), logs("GameRole Param"));
        assertEquals(List.of("10"), logs("Upgrade Param"));
        // Eight lines are expected: an answer and a release for each of the four errors. The valid
        // submitGameRole and upgradeLevel calls, trackEvent and the unknown call add nothing.
        assertEquals(8, logs("Cocos2dxLuaJavaBridge").size());
        // The unknown name only reaches the NoSuchMethodException branch of callJava.
        assertEquals(List.of("no game call named noSuchCall"), logs("LogicCommunicator"));
    }

    /** Answers logout from the test, as the SDK would; AppActivity's own logout stays silent. */
    public static class LogoutActivity extends AppActivity {
        /**
         * Stored so the test can answer with the call's own msgID.
         */
        CallInfo logoutCall;

        @Override
        public void logout(CallInfo argv) {
            logoutCall = argv;
        }
    }

    @Test
    public void theLogoutFunctionIsKeptAndUnknownAnswersAreIgnored() throws Exception {
        LogoutActivity activity = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        LogicCommunicator.callJava("logout", "{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The same msgID is answered twice, and both answers reach Lua because the logout function
        // is kept.
        activity.messageHandler.callbackToLua(activity.logoutCall.msgID, "first");
        activity.messageHandler.callbackToLua(activity.logoutCall.msgID, "second");
        // An id that was never issued is dropped without touching Lua.
        activity.messageHandler.callbackToLua(activity.logoutCall.msgID + 100, "unknown");
        shadowOf(Looper.getMainLooper()).idle();
        // No "release 1" line follows the two answers, which shows the function was kept.
        assertEquals(List.of("1 <- first", "1 <- second"), logs("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void theBackKeyEndsTheProcess() {
        AppActivity activity = launch().get();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Pressing back ends the process instead of only finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
