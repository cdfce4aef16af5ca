/*
 * Package-private compile-time constants (three boolean flags and two function-name strings) that
 * Java inlines into the classes reading them, so changing one means recompiling those classes.
 */
package com.dalvitor.sync.ahje.ouyou;

public class SDKConfig {

	static final boolean HIDDEN_LOGIN_BUTTON = false;

	static final boolean CLEAR_LOGIN_CALLBACK = true;

	static final boolean CLEAR_LOGOUT_CALLBACK = false;

	static final String LOGIN_FUNCNAME = "login";

	static final String LOGOUT_FUNCNAME = "logout";
}
