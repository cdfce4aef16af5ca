/*
 * Robolectric tests of the SDK login and version check, run against the server that Net starts
 * before every test. The game's "login" call starts YENMXBSLoginActivity, which the helpers build
 * from the intent the game activity started. The activity either answers from credentials saved in
 * the LOGIN_INFO preferences or opens a web page, whose script bridge the tests call by
 * reflection. Answers are read from the engine bridge log through Net, and several tests check
 * that SDK callbacks arrive on the main thread. Tests that blank YENMXBSHost.GC or stop the server
 * restore both in finally blocks, because later tests rely on them.
 */
package com.mellanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalvitor.sync.ahje.ouyou.LogicCommunicator;
import com.facebook.login.LoginManager;
import com.game.sync.app.AppActivity;
import com.game.sync.app.Net;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Payload passed to chhCallRole. "ggi" holds what the game's answer is built from, and "cci"
     * holds the credentials saved for the next login.
     */
    private static final String ROLE = "{\"ggi\":{\"uid\":\"p77\",\"t\":\"1700000000\",\"scd\":\"ENJXMCGANDROID\",\"ck\":\"key7\"},"
            + "\"cci\":{\"uid\":\"u77\",\"token\":\"tk77\",\"time\":\"1700000000\"}}";

    private AppActivity game;

    @Before
    public void setUp() throws Exception {
        Net.start();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The game's login, then the login activity that it starts, as Android starts it. */
    private YENMXBSLoginActivity login(int luaFunction) {
        LogicCommunicator.callJava("login", "{}", luaFunction);
        shadowOf(Looper.getMainLooper()).idle();
        // Built from the intent the game activity started, as Android would deliver it.
        return Robolectric.buildActivity(YENMXBSLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private YENMXBSLoginActivity openLoginPage() throws Exception {
        YENMXBSLoginActivity activity = login(1);
        // The page is created only after the server replies, so the WebView may not exist right
        // after setup.
        Net.await(() -> activity.mWebView != null);
        return activity;
    }

    private static void callPage(YENMXBSLoginActivity activity, String name, String... args) throws Exception {
        Object bridge = shadowOf(activity.mWebView).getJavascriptInterface("WebAndroidBridge");
        // Page methods take either no argument or one String, so the parameter types follow
        // args.length.
        Method method = bridge.getClass().getMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        // Lets the call reach a method on a bridge class that may not be public.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }

    private SharedPreferences loginInfo() {
        return game.getSharedPreferences(YENMXBSLoginActivity.LOGIN_INFO, Context.MODE_PRIVATE);
    }

    @Test
    public void loginWithSavedCredentialsAnswersTheGameAndSavesNewOnes() throws Exception {
        // commit writes synchronously, so the login activity finds these credentials.
        loginInfo().edit().putString("uid", "u1001").putString("token", "tk1").putString("time", "1").commit();
        YENMXBSLoginActivity activity = login(1);
        // The saved credentials are enough for the answer, and no page is involved.
        JSONObject answer = new JSONObject(Net.answer(1));
        assertEquals("ENJXMCGANDROID", answer.getString("site_code"));
        assertEquals("u1001", answer.getString("passport"));
        assertFalse(answer.getString("t").isEmpty());
        assertFalse(answer.getString("ck").isEmpty());
        assertEquals("tk1", loginInfo().getString("token", ""));
        // The token is kept while the time changes, so a successful login refreshes the saved
        // time.
        assertNotEquals("1", loginInfo().getString("time", ""));
        assertTrue(activity.isFinishing());
        // A "release 1" line means callbackToLua did not keep the login function.
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().anyMatch(item -> item.msg.equals("release 1")));
    }

    @Test
    public void loginWithoutCredentialsIsAnsweredByTheWebPage() throws Exception {
        YENMXBSLoginActivity activity = openLoginPage();
        // Without saved credentials, the page is loaded from the server's "web/login" path.
        assertTrue(shadowOf(activity.mWebView).getLastLoadedUrl().startsWith(System.getProperty("yenmxbs.host") + "web/login"));
        YENMXBSSDK.YFSDKLoginCallBack gameCallback = YENMXBSSDK.getInstance().getYFSDKLoginCallBack();
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        // Wraps the game's callback to record the calling thread, then passes the result on
        // unchanged.
        YENMXBSSDK.getInstance().setYFSDKLoginCallBack(new YENMXBSSDK.YFSDKLoginCallBack() {
            @Override
            public void onLoginSuccess(YENMXBSLoginBean bean) {
                onMainThread.add(Looper.getMainLooper().isCurrentThread());
                gameCallback.onLoginSuccess(bean);
            }

            @Override
            public void onLoginError() {
                gameCallback.onLoginError();
            }
        });
        // The page's script reaches the bridge on the WebView's own thread, not the UI thread.
        FutureTask<Void> script = new FutureTask<>(() -> {
            callPage(activity, "chhCallRole", ROLE);
            return null;
        });
        // Running the script on another thread checks that the SDK moves the success callback onto
        // the main thread.
        new Thread(script).start();
        script.get();
        // Built from the "ggi" part of ROLE: uid becomes passport, scd becomes site_code, and t
        // and ck pass through.
        assertEquals("{\"site_code\":\"ENJXMCGANDROID\",\"t\":\"1700000000\",\"passport\":\"p77\",\"ck\":\"key7\"}", Net.answer(1));
        assertEquals(List.of(true), onMainThread);
        // The "cci" token was saved for later logins.
        assertEquals("tk77", loginInfo().getString("token", ""));
    }

    @Test
    public void anErrorCodeOrNoServerToastsAndAnswersError() throws Exception {
        String gameCode = YENMXBSHost.GC;
        // With an empty game code, the server's error message is shown as a toast and Lua receives
        // "error".
        YENMXBSHost.GC = "";
        try {
            login(1);
            assertEquals("error", Net.answer(1));
            assertEquals("unknown game", ShadowToast.getTextOfLatestToast());
        } finally {
            YENMXBSHost.GC = gameCode;
        }
        // With the server stopped the connection fails, and the toast carries the exception's
        // name.
        Net.stop();
        try {
            login(2);
            assertEquals("error", Net.answer(2));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        } finally {
            // Restarting in finally brings back the same address for later tests.
            Net.start();
        }
    }

    @Test
    public void theLoginPageLogsEventsAndSignsInWithFacebook() throws Exception {
        YENMXBSLoginActivity activity = openLoginPage();
        String page = shadowOf(activity.mWebView).getLastLoadedUrl();
        callPage(activity, "eventLog", "start_click");
        // Page events are tracked under their own token, as the "tester" log shows.
        assertTrue(ShadowLog.getLogsForTag("tester").stream().anyMatch(item -> item.msg.equals("addEvent: 7zutjb start_click")));

        callPage(activity, "chhCallFb");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled Facebook sign-in leaves the page as it was.
        assertEquals(page, shadowOf(activity.mWebView).getLastLoadedUrl());

        callPage(activity, "chhCallFb");
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "10001"));
        shadowOf(Looper.getMainLooper()).idle();
        // A successful sign-in hands the token and user id to the page's FacebookForAndroid
        // function.
        assertEquals("javascript:FacebookForAndroid(\"fb-token\",\"10001\")", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void theVersionCheckIsTrueOnlyForCode1000WithTag1() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        YENMXBSSDK.YFSDKInitCallBack callback = result -> {
            onMainThread.add(Looper.getMainLooper().isCurrentThread());
            results.add(result);
        };
        YENMXBSSDK.getInstance().init(game, callback);
        // A normal check with the server running yields true.
        Net.await(() -> results.size() == 1);
        String gameCode = YENMXBSHost.GC;
        YENMXBSHost.GC = "";
        try {
            // An empty game code makes the check false.
            YENMXBSSDK.getInstance().init(game, callback);
            Net.await(() -> results.size() == 2);
        } finally {
            YENMXBSHost.GC = gameCode;
        }
        Net.stop();
        try {
            YENMXBSSDK.getInstance().init(game, callback);
            // With no server the check also comes back false, still on the main thread.
            Net.await(() -> results.size() == 3);
        } finally {
            Net.start();
        }
        assertEquals(List.of(true, false, false), results);
        assertEquals(List.of(true, true, true), onMainThread);
    }
}
