/*
 * Application subclass that hands the application context to Tools at startup and forwards
 * low-memory notices to the Cocos2d-x native renderer.
 */
package com.game.sync.app;

import com.mellanex.sdk.GlobalApplication;

import org.cocos2dx.lib.Cocos2dxRenderer;

public class App extends GlobalApplication {

    private static final String TAG = "tj_log";

	@Override
	public void onCreate() {
		super.onCreate();
		Tools.setContext(getApplicationContext());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Cocos2dxRenderer.nativeOnMemoryWarning();
	}

}
