/*
 * Receives an operation's result as an untyped Object, tagged with its Method.
 */
package com.renledex.buttonsdk.interfs;

public interface ResultCallback {
	public void onResult(Method method,Object result);
}
