/*
 * Thin wrappers over android.util.Log; e logs the throwable's text and its stack trace.
 */
package me.talredex.jinhuobao.Tools;

import android.util.Log;

/**
 * 日志
 */
public class Loger {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		Log.e(tag, tr.toString(), tr);
	}
}
