/*
 * Wraps android.util.Log with one tag-and-message method per level. ENABLE_LOG is a compile-time
 * false constant, so every method returns before logging and all calls in the app stay silent.
 */
package net.talveren.android.pf.greeapp57503a;

import android.util.Log;

public class MLog {
	public static final boolean ENABLE_LOG = false;
	public MLog() {
	}

	public static void v(String tag, String mes) {
		if( !ENABLE_LOG ){
			return;
		};
		Log.v(tag, mes);
	}
	
	public static void d(String tag, String mes) {
		if( !ENABLE_LOG ){
			return;
		};
		Log.d(tag, mes);
	}
	
	public static void i(String tag, String mes) {
		if( !ENABLE_LOG ){
			return;
		};
		Log.i(tag, mes);
	}

	public static void w(String tag, String mes) {
		if( !ENABLE_LOG ){
			return;
		};
		Log.w(tag, mes);
	}
	
	public static void e(String tag, String mes) {
		if( !ENABLE_LOG ){
			return;
		};
		Log.e(tag, mes);
	}
}
