/*
 * Activity hosting the Cocos2d-x game that serves calls from the Lua side through a
 * LogicCommunicator. Each public handler gets a CallInfo carrying a msgID and a JSON bundle, and
 * answers through callbackToLua with that msgID. Login replies from the SDK callback. Pay defers
 * its reply to onResume through the callbackID field. A battery receiver lives from onCreate to
 * onDestroy. messageHandler exists only when this activity is the task root, yet every handler
 * calls it directly.
 */
package com.game.sync.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.mellanex.sdk.YENMXBSSDK;
import com.mellanex.sdk.YENMXBSLoginBean;
import com.dalvitor.sync.ahje.ouyou.CallInfo;
import com.dalvitor.sync.ahje.ouyou.LogicCommunicator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	private AppActivity instance = null;
    /**
     * msgID of the pay call still waiting for its reply; 0 means none is pending, and onResume
     * only acts when it is greater than 0.
     */
    private int callbackID = 0;
    /**
     * The login call being served; the SDK callbacks read its msgID when they fire, so a second
     * login before the first finishes gets every reply sent to the newer msgID.
     */
    private CallInfo currInfo = null;
	LogicCommunicator messageHandler = null;

    /**
     * Registered in every onCreate, before the task-root check, so the unregister in onDestroy
     * always has a matching registration.
     */
    BatteryReceiver receiver;

	@Override
	public void onCreate(Bundle bundle) {
        super.setEnableVirtualButton(false);
		super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BatteryReceiver();
        registerReceiver( receiver, filter );

        if (!this.isTaskRoot()) {
            // Only the task root goes on to set up the game logic bridge
            return;
        }
		instance = this;
		messageHandler = new LogicCommunicator(this);
	}

    /**
     * On success, replies with a JSON object holding site_code, t, passport and ck from the login
     * bean; on any failure, replies "error".
     */
    public void login(CallInfo argv) {
        currInfo = argv;
        YENMXBSSDK.getInstance().login(this, new YENMXBSSDK.YFSDKLoginCallBack() {
            @Override
            public void onLoginSuccess(YENMXBSLoginBean loginBean) {
                JSONObject resJson = new JSONObject();
                try {
					resJson.put("site_code", loginBean.getScd());
					resJson.put("t", loginBean.getT());
					resJson.put("passport", loginBean.getUid());
					resJson.put("ck", loginBean.getCk());
					Log.e("AppActivity.Login", "result value json built");
					messageHandler.callbackToLua(currInfo.msgID, resJson.toString());
                } catch (JSONException e ) {
                    Log.e("AppActivity.Login", "parse result error: " + e.getStackTrace());
                    messageHandler.callbackToLua(currInfo.msgID, "error");
                }
            }

            @Override
            public void onLoginError() {
                messageHandler.callbackToLua(currInfo.msgID, "error");
            }
        });
    }

    /**
     * This handler and the next three accept the call and never send a reply.
     */
    public void trackEvent(CallInfo argv) {
    }
    public void createRole(CallInfo argv) {
    }
    public void logout(CallInfo argv) {}
    public void passTutorial(CallInfo argv) {}
    /**
     * Replies "ok" once the bundle parses, whatever vip holds; a malformed bundle gets "error"
     * instead.
     */
    public void contactCustomerService(CallInfo argv) {
		try {
			JSONObject jsonObj = new JSONObject(argv.bundle);
			String vip = jsonObj.optString("vip", "");
			Log.e("Service Params", vip);

			messageHandler.callbackToLua(argv.msgID, "ok");
		} catch (JSONException e) {
			Log.e("Service Params", e.getLocalizedMessage());
			messageHandler.callbackToLua(argv.msgID, "error");
		}
	}
	
	/**
	 * Missing keys become empty strings through optString, so only a bundle that is not valid JSON
	 * reaches the "error" reply.
	 */
	public void pay(CallInfo argv) {
        try {
            JSONObject jsonObj = new JSONObject(argv.bundle);
            String itemCode = jsonObj.optString("itemCode", "");
            String productDesc = jsonObj.optString("productDesc", "");
            String passport = jsonObj.optString("passport", "");
            String serverKey = jsonObj.optString("serverKey", "").toLowerCase();
            String area_id = jsonObj.optString("area_id", "");
            // serverKey is lowercased before the join, so "S1" and area "7" give "s17"; this value
            // is only logged, and the SDK receives area_id alone.
            String serverCode = serverKey + area_id;
			// Reads the same productDesc key, so productName always equals productDesc.
			String productName = jsonObj.optString("productDesc", "");
			String roleId = jsonObj.optString("roleId", "");
            String roleLevel = jsonObj.optString("roleLevel", "");
            String orderInfo = jsonObj.optString("extInfo", "");
            
            Log.e("Pay Params", itemCode);
            Log.e("Pay Params", productDesc);
            Log.e("Pay Params", passport);
            Log.e("Pay Params", serverCode);
            Log.e("Pay Params", productName);
            Log.e("Pay Params", roleId);
            Log.e("Pay Params", roleLevel);
            Log.e("Pay Params", orderInfo);

            // The game is notified from onResume once the payment UI closes
            callbackID = argv.msgID;

            // onPaySuccess does nothing; the "ok" comes from onResume whenever the activity
            // resumes with an id pending, whatever the payment outcome.
            YENMXBSSDK.getInstance().pay(this, itemCode, productDesc, passport, area_id, productName, roleId, roleLevel, orderInfo, new YENMXBSSDK.YFSDKPayCallBack(){

                @Override
                public void onPaySuccess() {
                }
            });
        } catch (JSONException e) {
            Log.e("Pay ParseError", e.getLocalizedMessage());
            messageHandler.callbackToLua(argv.msgID, "error");
        }
	}
	
	public void getPackageName(CallInfo argv) {
		Context ctx = this.getApplicationContext();
		Log.e("package name", ctx.getPackageName());
		messageHandler.callbackToLua(argv.msgID, ctx.getPackageName());
	}
	
	/**
	 * Acknowledges with "ok" without reading the bundle.
	 */
	public void commitRoleInfo(CallInfo argv) {
		messageHandler.callbackToLua(argv.msgID, "ok");
	}
	
	/**
	 * Only logs the parsed values; a reply is sent only when parsing fails.
	 */
	public void submitGameRole(CallInfo argv) {
		try {
			JSONObject jsonObj = new JSONObject(argv.bundle);
			String id = jsonObj.optString("id", "");
			String level = jsonObj.optString("level", "");
			String code = jsonObj.optString("code", "").toLowerCase();
			String area_id = jsonObj.optString("area_id", "");
			// Same join as in pay: code "Ab" with area_id "3" gives "ab3".
			String serverCode = code + area_id;

			Log.e("GameRole Param", id);
			Log.e("GameRole Param", level);
			Log.e("GameRole Param", serverCode);
		} catch ( JSONException e ) {
			Log.e("GameRole ParseError", e.getLocalizedMessage());
			messageHandler.callbackToLua(argv.msgID, "error");
		}
	}
	
	/**
	 * Like submitGameRole, replies only on a parse error.
	 */
	public void upgradeLevel(CallInfo argv) {
		try {
			JSONObject jsonObj = new JSONObject(argv.bundle);
			String level = jsonObj.optString("level", "");

			Log.e("Upgrade Param", level);
		} catch ( JSONException e ) {
			Log.e("Upgrade Param ParseError", e.getLocalizedMessage());
			messageHandler.callbackToLua(argv.msgID, "error");
		}
	}

    public void isHiddenLoginButton(CallInfo argv) {
        messageHandler.callbackToLua(argv.msgID, "true");
    }

    /**
     * Forwards whatever value the receiver last holds.
     */
    public void getBattery(CallInfo argv) {
        messageHandler.callbackToLua(argv.msgID, receiver.getBatteryPercent());
    }

    public void isHasNotchScreen(CallInfo argv) { messageHandler.callbackToLua(argv.msgID, Tools.hasNotchScreen(this)); }

    @Override
    public void onResume() {
        super.onResume();
        // A pay call with msgID 5 sets callbackID to 5. The next resume sends (5, "ok") and resets
        // the field to 0, so later resumes send nothing.
        if (callbackID > 0) {
            Log.i("UI Resume", "onResume call Game logic");
            messageHandler.callbackToLua(callbackID, "ok");
            callbackID = 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of the back key kills the process; key repeats and ACTION_UP
        // fall through to the base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
