/*
 * Plain mutable holder grouping a function name, bundle, callback id and message id, with no
 * behaviour of its own.
 */
package com.dalvitor.sync.ahje.ouyou;

public class CallInfo {

	public String bundle;
	public int callbackId;
	public String funcName;
	public int msgID;
}
